/*
 * A checked exception that keeps the underlying failure as its cause.
 */
package de.telledor.springerLoad.lib.http;

public class HttpIOException extends Exception {

    public HttpIOException(Throwable t) {
        super(t);
    }
}
