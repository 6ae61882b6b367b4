/*
 * An entity with a title rule, a title index and a many-to-one link to Author.
 */
package example;

import dev.paoding.longan.annotation.Prop;
import dev.paoding.longan.persistence.Entity;
import dev.paoding.longan.persistence.Index;
import dev.paoding.longan.persistence.ManyToOne;
import dev.paoding.longan.persistence.Table;

@Entity(alias = "书", description = "a book of one author")
@Table(name = "book", indexes = {@Index(columns = {"title"})})
public class Book {

    private Long id;

    // An empty title breaks notBlank, and /book/add answers it with a 400.
    @Prop(name = "title", notBlank = true, size = {1, 100})
    private String title;

    private Integer pageCount;

    // A book read back carries its author's name, so the author is filled in on load.
    @ManyToOne(alias = "作者")
    private Author author;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getPageCount() {
        return pageCount;
    }

    public void setPageCount(Integer pageCount) {
        this.pageCount = pageCount;
    }

    public Author getAuthor() {
        return author;
    }

    public void setAuthor(Author author) {
        this.author = author;
    }
}
