// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;
import standin.Text;

/** Meta of a written book; it is an adventure Book, so it can be opened directly. */
public class BookMeta extends ItemMeta implements Book {
    private String title, author;
    private List<String> pages = new ArrayList<>();

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }
    public List<String> getPages() { return new ArrayList<>(pages); }
    public void setPages(List<String> pages) { this.pages = new ArrayList<>(pages); }

    /**
     * A missing title or author yields the text "null" here, whereas Paper's BookMeta returns
     * null.
     */
    @Override public Component title() { return Component.text(String.valueOf(title)); }
    @Override public Component author() { return Component.text(String.valueOf(author)); }

    @Override
    public List<Component> pages() {
        List<Component> out = new ArrayList<>();
        for (String p : pages) out.add(Component.text(p));
        return out;
    }

    @Override
    public Book title(Component t) { BookMeta c = clone(); c.title = Text.flat(t); return c; }

    @Override
    public Book author(Component a) { BookMeta c = clone(); c.author = Text.flat(a); return c; }

    @Override
    public Book pages(List<Component> list) {
        BookMeta c = clone();
        c.pages = new ArrayList<>();
        for (Component p : list) c.pages.add(Text.flat(p));
        return c;
    }

    @Override
    public BookMeta clone() {
        BookMeta c = (BookMeta) super.clone();
        c.pages = new ArrayList<>(pages);
        return c;
    }

    @Override
    public String toString() { return super.toString() + "{title=" + title + ", author=" + author + ", pages=" + pages + "}"; }
}
