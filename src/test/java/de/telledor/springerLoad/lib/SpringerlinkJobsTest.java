/*
 * Runs the program's login, book lookup and download jobs against a local Python server. The class
 * start trusts the server's certificate in a new default SSL context, picks a free port, launches
 * the script on it and waits until it accepts connections. Every test logs in through the login
 * helper, which points the proxy setting of the SpringerlinkLogin singleton at that port, so all
 * requests reach the local server. Because the singleton is shared, each test sets all of its
 * settings again before logging in and does not depend on what an earlier test left behind.
 */
package de.telledor.springerLoad.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program's jobs against the Springerlink stand-in (stubs/springerlink.py), reached through
 * the program's own proxy setting. Its HTTPS certificate is trusted for these tests only.
 */
public class SpringerlinkJobsTest {

    private static Process server;
    private static int port;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // The key store holds only the certificate from the PEM file, and the trust factory built
        // from it accepts servers signed with that certificate alone.
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        try (InputStream pem = new FileInputStream("../stubs/springerlink.pem")) {
            trusted.setCertificateEntry("springerlink", CertificateFactory.getInstance("X.509").generateCertificate(pem));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        // Replaces the JVM-wide default, so HTTPS connections opened later by program code in this
        // test run use this trust store without any change to the program.
        SSLContext.setDefault(context);

        // Binding to port 0 lets the system pick a free port; the socket is closed at once so that
        // the script can bind the same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The script's output and errors both go to springerlink.log in the working directory,
        // which is the first place to look when it does not start.
        server = new ProcessBuilder("python3", "../stubs/springerlink.py", Integer.toString(port)).redirectErrorStream(true)
                .redirectOutput(new File("springerlink.log")).start();
        // Tries to connect up to 100 times with 100 ms pauses, about ten seconds in all; the first
        // connection that succeeds ends the wait.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException ex) {
                Thread.sleep(100);
            }
        }
        // Failing here stops the whole class at once, so no test runs against a port that nothing
        // listens on.
        throw new IllegalStateException("stand-in did not start");
    }

    @AfterClass
    public static void stopStandIn() {
        // Stops the server process once all tests in the class have run.
        server.destroy();
    }

    /**
     * Sets every setting of the singleton before each login, so the tests do not depend on values
     * left by earlier tests or stored settings.
     */
    private static SpringerlinkLogin login(String username, String password) throws Exception {
        SpringerlinkLogin login = SpringerlinkLogin.getInstance();
        login.setUseProxy(true);
        login.setProxyHost("localhost");
        login.setProxyPort(port);
        login.setProxyUser("proxy");
        login.setProxyPass("durchlass");
        login.setUseSpringerLogin(true);
        login.setUsername(username);
        login.setPassword(password);
        // Merging is turned on so that a download leaves one merged PDF, which the download helper
        // checks for.
        login.setMergeAfterDownload(true);
        login.doLogin();
        return login;
    }

    @Test
    public void loginReadsUserAndInstitutions() throws Exception {
        SpringerlinkLogin login = login("mmuster", "geheim");
        // A correct password yields the user's name and the institutions that the server reports,
        // joined into one string.
        assertTrue(login.loginOk());
        assertEquals("Max Muster", login.getLoggedinUser());
        assertEquals("Universität Musterstadt, Musterbibliothek", login.getSpringerRecognizedString());

        // The same singleton logs in again with a wrong password; the login state must fall back
        // instead of keeping the earlier user.
        login = login("mmuster", "falsch");
        assertFalse(login.loginOk());
        assertEquals("Nicht eingeloggt!", login.getLoggedinUser());
    }

    @Test
    public void lookupByUrlIsbnAndTitle() throws Exception {
        login("gast", "gast123");
        final List<String> messages = new ArrayList<String>();
        BookLookupListener listener = new BookLookupListener() {
            public void bookUpdate(String message) {
                messages.add(message);
            }
        };
        // Each row holds the query, the expected title and the expected chapter count as text. A
        // contents URL, a book URL, an ISBN and a lower-case title are all expected to resolve to
        // a book.
        String[][] cases = {
            {"http://www.springerlink.com/content/3-540-10011/contents/", "Compiler/Interpreter: Grundlagen und Praxis", "5"},
            {"http://www.springerlink.com/content/3-642-20022/", "Verteilte Systeme", "6"},
            {"978-3-540-10011-4", "Compiler/Interpreter: Grundlagen und Praxis", "5"},
            {"verteilte systeme", "Verteilte Systeme", "6"},
        };
        for (String[] c : cases) {
            Book book = Book.lookup(c[0], listener);
            // The query is the assertion message, so a failure names the input that went wrong.
            assertEquals(c[0], c[1], book.getTitle());
            assertEquals(c[0], Integer.parseInt(c[2]), book.getChapters().size());
        }

        // An unknown title gives null instead of a book, and the last message sent to the listener
        // carries the not-found text.
        assertNull(Book.lookup("Quantenchemie", listener));
        assertEquals("Kein gültiges Buch gefunden", messages.get(messages.size() - 1));
        // a contents URL whose page holds no table of contents gives an error, not a book without chapters
        assertThrows(IllegalStateException.class, () -> Book.lookup("http://www.springerlink.com/content/9-999-99999/contents/", listener));
    }

    @Test
    public void downloadMergesChapters() throws Exception {
        login("mmuster", "geheim");
        Book book = Book.lookup("Interpreter", new BookLookupListener() {
            public void bookUpdate(String message) {
            }
        });
        Map<String, BookDownloader.DownloadState> states = new LinkedHashMap<>();
        // With full access every one of the five chapters finishes, and the merged PDF holds five
        // pages.
        assertEquals(5, pages(download(book, states)));
        assertEquals(5, states.size());
        for (BookDownloader.DownloadState state : states.values()) {
            assertEquals(BookDownloader.DownloadState.FINISHED, state);
        }

        // The book from the first lookup is reused with a guest login. Only the front and back
        // matter finish while the introduction fails, so the merged PDF holds two pages.
        login("gast", "gast123");
        states.clear();
        assertEquals(2, pages(download(book, states)));
        assertEquals(BookDownloader.DownloadState.FINISHED, states.get("Frontmatter"));
        assertEquals(BookDownloader.DownloadState.FAIL, states.get("Einleitung"));
        assertEquals(BookDownloader.DownloadState.FINISHED, states.get("Backmatter"));
    }

    /**
     * Downloads the book into a new folder, records each chapter's last state and returns the
     * merged PDF.
     */
    private static File download(Book book, final Map<String, BookDownloader.DownloadState> states) throws Exception {
        // A fresh temporary folder for each call keeps the folder listing check limited to this
        // download.
        File folder = Files.createTempDirectory("springerLoad").toFile();
        BookDownloader downloader = new BookDownloader(new File(folder, "buch.pdf"));
        downloader.attachListener(new BookDownloadListener() {
            public void downloadChanged(BookDownloader d, Chapter chapter, BookDownloader.DownloadState state) {
                // Later states overwrite earlier ones, so each chapter title keeps only its last
                // reported state.
                states.put(chapter.getTitle(), state);
            }
        });
        downloader.download(book);
        // the chapter folder is gone after the merge
        assertEquals(Arrays.asList("buch.pdf"), Arrays.asList(folder.list()));
        return new File(folder, "buch.pdf");
    }

    private static int pages(File pdf) throws IOException {
        // The document is closed in finally, so the file is released even when reading the page
        // count throws.
        PDDocument document = PDDocument.load(pdf);
        try {
            return document.getNumberOfPages();
        } finally {
            document.close();
        }
    }
}
