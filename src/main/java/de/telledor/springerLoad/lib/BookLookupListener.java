/*
 * Receives the progress messages that Book.lookup reports while resolving input.
 */
package de.telledor.springerLoad.lib;

public interface BookLookupListener {
    public void bookUpdate(String message);
}
