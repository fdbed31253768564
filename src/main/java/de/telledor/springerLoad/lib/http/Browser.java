/*
 * Wraps one shared Apache Commons HttpClient in a lazily created singleton that sends GET and POST
 * requests and wraps each executed method in a Response. Callers get the instance through
 * getBrowser, and reset swaps in a fresh client, dropping prior proxy settings and client state.
 * setProxy changes the shared client, so it affects every later request. I/O failures during
 * execution are rethrown as HttpIOException.
 */
package de.telledor.springerLoad.lib.http;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class Browser {

    private HttpClient httpClient;
    private static Browser instance;

    private Browser() {
        initBrowser();
    }

    private void initBrowser() {
        httpClient = new HttpClient();
    }

    /**
     * The first call creates the instance, and later calls return that same one until reset
     * replaces it.
     */
    public static Browser getBrowser() {
        if (instance == null) {
            instance = new Browser();
        }
        return instance;
    }

    /**
     * Builds the replacement eagerly, but callers still holding the old reference keep using the
     * old client.
     */
    public static void reset() {
        instance = new Browser();
    }

    public String getContent(URI uri) throws HttpIOException {
        // The body is read through Response, which caches the string.
        return doHttpGet(uri).getContentString();
    }

    public Response doHttpGet(URI uri) throws  HttpIOException {
        GetMethod httpGet = new GetMethod(uri.toString());
        httpGet.setRequestHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:2.0.1) Gecko/20100101 Firefox/4.0.1");
        httpGet.setRequestHeader("Accept-Charset", "utf-8");
        try {
            // The status code returned here is ignored, so non-2xx replies still yield a Response.
            httpClient.executeMethod(httpGet);
            return new Response(httpGet);
        } catch (IOException ex) {
            throw new HttpIOException(ex);
        }
    }

    public Response doHttpPost(URI uri, Map<String, String> postVars) throws HttpIOException {
        PostMethod httpPost = new PostMethod(uri.toString());
        httpPost.setRequestHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:2.0.1) Gecko/20100101 Firefox/4.0.1");
        httpPost.setRequestHeader("Accept-Charset", "utf-8");

        // Each map entry becomes a form parameter, and an empty map sends none.
        for(Map.Entry<String,String> entry : postVars.entrySet()) {
            httpPost.setParameter(entry.getKey(), entry.getValue());
        }
        try {
            httpClient.executeMethod(httpPost);
            return new Response(httpPost);
        } catch (IOException ex) {
            throw new HttpIOException(ex);
        }
    }

    public void setProxy(String host, int port, String user, String pass) {
        httpClient.getHostConfiguration().setHost("www.springerlink.com");
        httpClient.getHostConfiguration().setProxy(host, port);
        List authPrefs = new ArrayList();
        authPrefs.add("Basic");
        authPrefs.add("Digest");
        authPrefs.add("NTLM");
        // Credentials are registered only when a user is given, scoped to the proxy host and port
        // for any realm, with empty workstation and domain.
        if (user != null) {
            httpClient.getState().setProxyCredentials(new AuthScope(host, port, null),
            new NTCredentials(user, pass, "", ""));
        }
        // Authentication schemes are tried in the order Basic, Digest, NTLM.
        httpClient.getParams().setParameter("http.auth.scheme-priority", authPrefs);
    }
}
