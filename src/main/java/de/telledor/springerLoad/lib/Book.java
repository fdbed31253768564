/*
 * Resolves a URL or search text to a SpringerLink book and scrapes its table-of-contents page into
 * a title and an ordered list of Chapter entries. Book.lookup tries three routes in turn. First it
 * uses the text itself as a contents URL, then a page whose HTML links to one, then the site
 * search, taking the first book hit. Every route ends in the constructor, which downloads the
 * contents page through the shared Browser and parses it with regular expressions. So a Book
 * exists only once both the fetch and the parse have succeeded.
 */
package de.telledor.springerLoad.lib;

import de.telledor.springerLoad.lib.http.Browser;
import de.telledor.springerLoad.lib.http.HttpIOException;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Book {

    /**
     * Contents page that loadBook downloads; it is also quoted in the IllegalStateException
     * messages.
     */
    private URI bookContentLocation;

    private List<Chapter> chapters;
    private String title;

    /**
     * Prefix for the site-relative paths that the page patterns capture, for example the
     * /content/.../contents/ path or a chapter PDF href.
     */
    private final static String baseURI = "http://www.springerlink.com";

    /**
     * Main contructor of a book.
     * @param bookContentLocation The url to the buch <b>table of contents</b> location
     * @throws URISyntaxException
     * @throws HttpIOException
     */
    public Book(URI bookContentLocation) throws URISyntaxException, HttpIOException {
        // Must be set before loadBook, which fetches this location. Construction therefore
        // performs network I/O, and an IllegalStateException escapes here if the page has no
        // ContentPrimary block or no title.
        this.bookContentLocation = bookContentLocation;
        loadBook();
    }

    /**
     * String parameter for the constructor of the book.
     * @param urlString Url to the booktable of contents
     * @throws URISyntaxException
     */
    public Book(String urlString) throws URISyntaxException, HttpIOException {
        this(new URI(urlString));
    }

    /**
     * Search for the url lookupString. if it is a valid url direct go to the
     * site of the buch otherwise go to the search the lookupString within
     * the springerlink search and return the first result.
     * @param lookupString url or name of a buch
     * @param bookListener listener for infobut
     * @return A book or null if there is no book
     */
    public static Book lookup(String lookupString, BookLookupListener bookListener) throws HttpIOException {
        URI uri;


        lookupString = lookupString.trim(); //entferne whitespaces
        bookListener.bookUpdate("Anfrage wird verarbeitet : " + lookupString + " ...");
        Pattern p = Pattern.compile("/content/[0-9-]+/contents/");
        Matcher m = p.matcher(lookupString);
        if (m.find()) {
            try {
                //Frage ist schon eine URL
                bookListener.bookUpdate("Gültige URL -> Lade Buch...");
                return new Book(lookupString);
            } catch (URISyntaxException ex) {
                // A malformed URI is only logged; the method then falls through to the page and
                // search routes.
                Logger.getLogger(Book.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        //Keine Übereinstimmung, versuche Seite herunterzuladen
        try {
            // Second route: fetch the text as a page and look for a contents link in its HTML.
            // HttpIOException and any RuntimeException are swallowed here, including an
            // IllegalStateException from a Book whose page cannot be parsed, so the search still
            // runs.
            uri = new URI(lookupString);
            String pageContent = Browser.getBrowser().getContent(uri);

            m = p.matcher(pageContent);

            //Buch URL
            if (m.find()) {
                bookListener.bookUpdate("Gültige URL -> Lade Buch...");
                // group(0) is the whole site-relative match, so "/content/123-45/contents/"
                // becomes baseURI followed by that path.
                uri = new URI(baseURI + m.group(0));
                return new Book(uri);
            }

        } catch (URISyntaxException ex) {
            Logger.getLogger(Book.class.getName()).log(Level.SEVERE, null, ex);

        }catch (HttpIOException ex){
            //Normal wenn Seite nicht gefunden wurde
        }catch (RuntimeException ex){
            //Seite nicht verwertbar, weiter mit der Suche
        }

        //Das hilft alles nix ... also suchen wir
        try {
            bookListener.bookUpdate("Keine gültige URL -> Starte suche...");
            // Unlike the previous stage, an HttpIOException from this search request propagates to
            // the caller.
            String urlString = "http://www.springerlink.com/content/?k=" + URLEncoder.encode(lookupString);
            uri = new URI(urlString);
            String pageContent = Browser.getBrowser().getContent(uri);

            //Nur erstes ergebniss nehmen
            p = Pattern.compile("<p class=\"itemTag\">Book(?: Chapter)?</p>.*?href=\"/content/([0-9-]+)");
            m = p.matcher(pageContent);
            if (m.find()) {
                // A "Book Chapter" hit yields the same kind of id, so it is also turned into a
                // contents URL.
                uri = new URI(baseURI + "/content/" + m.group(1) +"/contents/" );
                return new Book(uri);
            }

        } catch (URISyntaxException ex) {
            Logger.getLogger(Book.class.getName()).log(Level.SEVERE, null, ex);
        }

        bookListener.bookUpdate("Kein gültiges Buch gefunden");
        // Reached only when no route produced a book; the listener has already been told.
        return null;
    }

    /**
     * Get the chapters of the book
     * @return chapters
     */
    public List<Chapter> getChapters() {
        return chapters;
    }

    /**
     * Get the Title of the buch
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Load and parse the book content from springerlink and extract
     * the information of the book like the chapters and its locations.
     * Regex explaration:
     *    <div id="ContentPrimary"> start of the main content
     *    .*? minimum of all character
     *    </div> end of main content
     *    DOTALL | CASE_INSENSITIVE => . will now match line terminators, case insensitive
     *
     * @throws URISyntaxException
     * @throws HttpIOException
     * @throws IllegalStateException if the page holds no table of contents or no book title
     */
    private void loadBook() throws URISyntaxException, HttpIOException {
        Pattern p;
        Matcher m;

        String pageContent = Browser.getBrowser().getContent(bookContentLocation);

        // The lazy .*? ends the match at the first </div> after the opening tag, so primaryContent
        // is only that span.
        p = Pattern.compile("<div id=\"ContentPrimary\">.*?</div>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        m = p.matcher(pageContent);
        if (m.find()) {
            String primaryContent = m.group();


            //merke buch titel
            p = Pattern.compile("<h1.*?class=\"title\">([^<]*)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
            m = p.matcher(pageContent);
            if (!m.find()) {
                throw new IllegalStateException("Kein Buchtitel gefunden: " + bookContentLocation);
            }
            title = Tools.removeTags(m.group(1).trim());

            //merekt die chapter
            chapters = new LinkedList<Chapter>();

            // Only the first front-matter link in the whole page is used, and it is added only if
            // present; the back-matter step below works the same way.
            p = Pattern.compile("href=\"([^\"]*front-matter.pdf)\"");
            m = p.matcher(pageContent);
            if (m.find()) {
                chapters.add(new Chapter("Frontmatter", new URI(baseURI + m.group(1))));
            }

            //chapter gehalt
            p = Pattern.compile("<li[^>]*class=\"primitive contribution bookChapter\"[^>]*>.*?<p class=\"title\">(.*?)</p>.*?<li class=\"pdf\">.*?href=\"([^\"]*)\".*?</li>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
            // Chapters are matched only inside primaryContent. Each match gives the title
            // paragraph (tags removed) and the first href inside its pdf list item.
            m = p.matcher(primaryContent);
            while (m.find()) {
                chapters.add(new Chapter(Tools.removeTags(m.group(1)), new URI(baseURI + m.group(2))));
            }

            p = Pattern.compile("href=\"([^\"]*back-matter.pdf)\"");
            m = p.matcher(pageContent);
            if (m.find()) {
                chapters.add(new Chapter("Backmatter", new URI(baseURI + m.group(1))));
            }
        } else {
            throw new IllegalStateException("Kein Inhaltsverzeichnis gefunden: " + bookContentLocation);
        }
    }

    /**
     * Create a generate full text output of the book.
     * @return title and chapters of the book
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // chapters is never null here, because loadBook either fills it or throws. The output is
        // "===title===" followed by one chapter per line.
        sb.append("===").append(title).append("===").append("\n");
        for (Chapter chapter : chapters) {
            sb.append(chapter.toString()).append("\n");
        }
        return sb.toString();
    }
}
