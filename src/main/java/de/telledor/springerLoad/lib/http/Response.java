/*
 * Records an executed method's Content-Type header at construction and serves the body later,
 * either as a cached string or as a raw stream.
 */
package de.telledor.springerLoad.lib.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;

public class Response {

    private String content;
    private String contentType;
    private HttpMethod httpMethod;

    public Response(HttpMethod method) {
        this.httpMethod = method;
        this.contentType = "";
        // The loop does not stop early, so the last matching header wins. Matching is
        // case-sensitive, so a header named "content-type" leaves the type as "".
        for(Header header : method.getResponseHeaders()) {
            if(header.getName().equals("Content-Type")) {
                this.contentType = header.getValue();
            }
        }
    }

    public String getContentType() {
        return contentType;
    }

    public String getContentString() throws HttpIOException {
        // A null value marks the body as not yet read.
        if(this.content == null) {
            try {
                this.content = "";
                this.content = httpMethod.getResponseBodyAsString();
            } catch (IOException ex) {
                // Resetting to null lets a later call try the read again.
                this.content = null;
                throw new HttpIOException(ex);
            } catch (IllegalStateException ex) {
                // Here content stays "" from the assignment above, and that empty string is
                // returned now and on later calls.
                Logger.getLogger(Response.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return this.content;
    }

    public InputStream getContent() throws HttpIOException {
        try {
            // This bypasses the cached string entirely.
            return httpMethod.getResponseBodyAsStream();
        } catch (IOException ex) {
            throw new HttpIOException(ex);
        }
    }
}
