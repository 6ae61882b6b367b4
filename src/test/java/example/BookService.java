/*
 * Exposes Book and Author operations as RPC methods over the two repositories. The methods cover
 * plain writes, a write that must fail because it is read-only, a write that is rolled back, lazy
 * author loading, and the three queries.
 */
package example;

import dev.paoding.longan.annotation.Prop;
import dev.paoding.longan.annotation.RpcMethod;
import dev.paoding.longan.core.ModelService;
import dev.paoding.longan.exception.ServiceException;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * The services of books and their authors: /api/book/...
 */
@Component
public class BookService extends ModelService<Book> {

    @Resource
    private AuthorRepository authorRepository;

    @Resource
    private BookRepository bookRepository;

    /**
     * Writes need readOnly = false, as addReadOnly shows by failing without it.
     */
    @RpcMethod(readOnly = false)
    public Author addAuthor(@Prop(name = "name", notBlank = true) String name) {
        Author author = new Author();
        author.setName(name);
        return authorRepository.insert(author);
    }

    /**
     * With exists = true, an author id that is not in the table, such as -1, is rejected with a
     * 400 before the method runs.
     */
    @RpcMethod(readOnly = false)
    public Book add(@Prop(name = "book", notNull = true) Book book,
                    @Prop(name = "author", notNull = true, exists = true) Author author) {
        // Links the book to the checked author, so the insert stores that author's id.
        book.setAuthor(author);
        return bookRepository.insert(book);
    }

    /**
     * Read-only, as @RpcMethod is by default, so the insert fails.
     */
    @RpcMethod
    public Book addReadOnly(Book book) {
        return bookRepository.insert(book);
    }

    /**
     * The insert is rolled back by the exception that follows it.
     */
    @RpcMethod(readOnly = false)
    public Book addThenFail(Book book) {
        // The insert runs first; the ServiceException then answers code 409 and leaves the
        // author's book count at 0.
        bookRepository.insert(book);
        throw new ServiceException(409, "added, then failed");
    }

    @RpcMethod
    public Book get(Long id) {
        return bookRepository.get(id);
    }

    /**
     * The author of that id, loaded when it is serialized.
     */
    @RpcMethod
    public Author author(Long id) {
        Author author = new Author();
        author.setId(id);
        // attach returns the author with only its id set. For an unknown id, such as -1, the
        // response is code 500404.
        return attach(author);
    }

    @RpcMethod(readOnly = false)
    public int rename(Long id, String title) {
        Book book = bookRepository.get(id);
        book.setTitle(title);
        // Answers the update count, which is 1 for an existing book.
        return bookRepository.update(book);
    }

    @RpcMethod(readOnly = false)
    public int remove(Long id) {
        // Answers 1 when a row was removed. After that, get on the same id answers 204.
        return bookRepository.delete(id);
    }

    @RpcMethod
    public List<Book> list(Long authorId) {
        return bookRepository.findByAuthor(authorId);
    }

    @RpcMethod
    public long count(Long authorId) {
        return bookRepository.countByAuthor(authorId);
    }

    @RpcMethod
    public List<Book> search(Long authorId, String title) {
        return bookRepository.search(authorId, title);
    }
}
