/*
 * Copies a whole stream into another in 8 KB steps and turns any I/O failure into HttpIOException,
 * so callers can treat a broken transfer like a failed connection.
 */
package de.telledor.springerLoad.lib;

import de.telledor.springerLoad.lib.http.HttpIOException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamHelper {

    /**
     * Copy the input to the output and close both streams
     * @param in source
     * @param out destination
     * @throws HttpIOException if reading or writing fails, e.g. the connection drops
     */
    public static void copy(InputStream in, OutputStream out) throws HttpIOException {
        byte[] buffer = new byte[8192];
        // Both streams are closed even when a read or write fails, output before input, so neither
        // can be used after the call.
        try (InputStream input = in; OutputStream output = out) {
            int read;
            // The loop ends only when read reports end of stream, and each pass writes exactly the
            // bytes just read.
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } catch (IOException ex) {
            throw new HttpIOException(ex);
        }
    }
}
