/*
 * Declares three @Query methods on Book: a list select, a scalar count and a dynamic search.
 */
package example;

import dev.paoding.longan.persistence.Query;
import dev.paoding.longan.persistence.Repository;

import java.util.List;

public interface BookRepository extends Repository<Book, Long> {

    @Query("select * from book where author_id = :authorId order by id")
    List<Book> findByAuthor(Long authorId);

    /**
     * A select with a long return goes down RepositoryProxy's scalar path and is read as one Long.
     */
    @Query("select count(*) from book where author_id = :authorId")
    long countByAuthor(Long authorId);

    /**
     * Leaves out the title condition when title is null.
     */
    @Query(value = "select * from book where author_id = :authorId and title = :title order by id", dynamic = true)
    List<Book> search(Long authorId, String title);
}
