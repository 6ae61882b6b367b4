/*
 * Gives Author the four Repository methods with Long ids and no queries of its own.
 */
package example;

import dev.paoding.longan.persistence.Repository;

public interface AuthorRepository extends Repository<Author, Long> {
}
