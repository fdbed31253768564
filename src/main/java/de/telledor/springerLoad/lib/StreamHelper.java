package de.telledor.springerLoad.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StreamHelper {

    /**
     * Copy the input to the output and close both streams
     * @param in source
     * @param out destination
     */
    public static void copy(InputStream in, OutputStream out) {
        byte[] buffer = new byte[8192];
        try (InputStream input = in; OutputStream output = out) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } catch (IOException ex) {
            Logger.getLogger(StreamHelper.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
