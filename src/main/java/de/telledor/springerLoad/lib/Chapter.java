/*
 * Holds a chapter's title and the URI of its PDF, set once in the constructor; toString shows
 * both.
 */
package de.telledor.springerLoad.lib;

import java.net.URI;

/**
 * One chapter of a book: its title and the location of its PDF.
 */
public class Chapter {

    private String title;
    private URI location;

    public Chapter(String title, URI location) {
        this.title = title;
        this.location = location;
    }

    public String getTitle() {
        return title;
    }

    public URI getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return title + " (" + location + ")";
    }
}
