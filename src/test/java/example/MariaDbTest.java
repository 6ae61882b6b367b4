/*
 * Runs the example application against MariaDB at localhost:3306. It starts the Spring context,
 * then inserts, reads, updates, searches and deletes one book through the repositories, checking
 * each result.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Runs the example application on the MariaDB that .ci/run starts, through a jdbc:mysql: URL.
 */
public class MariaDbTest {

    private static final String URL = "jdbc:mysql://localhost:3306/longan?permitMysqlScheme";

    @Test
    public void tablesAndRepositoriesWorkOnMariaDb() throws Exception {
        ExampleApplicationTest.dropTables(URL);
        // Set before the context is built, because this constructor registers and refreshes the
        // configuration in one step.
        System.setProperty("longan.datasource.url", URL);
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExampleConfiguration.class);
        Author author = new Author();
        author.setName("Mao Dun");
        // The author is stored before the book that refers to it.
        context.getBean(AuthorRepository.class).insert(author);
        Book book = new Book();
        book.setTitle("Midnight");
        book.setAuthor(author);
        BookRepository bookRepository = context.getBean(BookRepository.class);
        // A jdbc:mysql: URL should give the repository the mysql name, even though the server is
        // MariaDB.
        assertEquals("RepositoryProxy of example.Book on mysql", bookRepository.toString());
        bookRepository.insert(book);

        assertEquals("Mao Dun", bookRepository.get(book.getId()).getAuthor().getName());
        book.setTitle("Spring Silkworms");
        assertEquals(1, bookRepository.update(book));
        // A search by the author's id with null as the second argument must find the updated
        // title.
        assertEquals("Spring Silkworms", bookRepository.search(author.getId(), null).get(0).getTitle());
        assertEquals(1, bookRepository.delete(book.getId()));
        assertNull(bookRepository.get(book.getId()));
    }
}
