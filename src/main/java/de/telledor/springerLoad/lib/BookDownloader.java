/*
 * Downloads each chapter PDF of a Book into a working folder named after the book. If the
 * SpringerlinkLogin setting says so, it then merges them into one file at the destination.
 * download walks the chapters in order, notifying attached BookDownloadListeners with DOWNLOADING
 * and then FINISHED or FAIL. currentBook and chaptersDownloaded feed getDownloadProcess for
 * progress polling.
 */
package de.telledor.springerLoad.lib;

import de.telledor.springerLoad.lib.http.Browser;
import de.telledor.springerLoad.lib.http.HttpIOException;
import de.telledor.springerLoad.lib.http.Response;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.util.PDFMergerUtility;

public class BookDownloader {

    public enum DownloadState {

        FAIL, DOWNLOADING, FINISHED
    }
    /**
     * Target file of the merged PDF; its parent folder also holds the per-book working folder.
     */
    private File destination;
    private List<BookDownloadListener> listeners = new LinkedList<BookDownloadListener>();
    private Book currentBook;
    private int chaptersDownloaded;
    private SpringerlinkLogin login;

    public BookDownloader(File destination) {
        this.destination = destination;
    }

    public File getDestination() {
        return destination;
    }

    public void setDestination(File destination) {
        this.destination = destination;
    }

    /**
     * Download the given book and fire all registered Listener
     * @param b
     * @throws FileNotFoundException
     * @throws PdfMergeExeption
     */
    public synchronized void download(Book b) throws FileNotFoundException, PdfMergeExeption,HttpIOException {
        // When checkLogin found neither a logged-in user nor a recognized institution, the shared
        // Browser is reset before any chapter is fetched.
        if(!SpringerlinkLogin.getInstance().loginOk())
            Browser.reset();

        currentBook = b;
        // The working folder is a sibling of the destination. For example, destination
        // /books/out.pdf gives /books/ plus the title passed through Tools.validFilename.
        File bookTmpDestination = new File(destination.getParentFile(), Tools.validFilename(b.getTitle()));
        if (!bookTmpDestination.exists()) {
            bookTmpDestination.mkdirs();
        }
        List<Chapter> chapters = b.getChapters();
        PDFMergerUtility merger = new PDFMergerUtility();
        // i only counts successfully downloaded chapters
        int i = 0;
        chaptersDownloaded = i + 1;
        // Chapters are fetched one after another on the calling thread, and listeners run
        // synchronously inside each step.
        for (Chapter chapter : chapters) {
            System.out.print("Downloading: " + chapter.getTitle() + " ...");
            fireDowloadCanged(chapter, DownloadState.DOWNLOADING);

            Response response = Browser.getBrowser().doHttpGet(chapter.getLocation());

            // Only the response content type is checked. Anything other than application/pdf is
            // reported as FAIL and nothing is written for it.
            if (response.getContentType().equalsIgnoreCase("application/pdf")) {

                // The success index is passed through Tools.fillWithZero and used as a prefix, so
                // a skipped chapter consumes no index and the file names follow merge order.
                File chapterFile = new File(bookTmpDestination, Tools.validFilename(Tools.fillWithZero(i, 2) + "_" + chapter.getTitle()) + ".pdf");
                FileOutputStream fos = new FileOutputStream(chapterFile);

                StreamHelper.copy(response.getContent(), fos);
                merger.addSource(chapterFile);

                System.out.println(" DONE!!");
                fireDowloadCanged(chapter, DownloadState.FINISHED);
                i++;
                chaptersDownloaded = i + 1;
            } else {
                fireDowloadCanged(chapter, DownloadState.FAIL);
            }
            

        }

        login = SpringerlinkLogin.getInstance();
        // The merge flag is read from the shared settings after all chapters are done. When it is
        // off, the chapter files stay in the working folder.
        if (login.isMergeAfterDownload()) {
            try (FileOutputStream fileOutputStream = new FileOutputStream(destination)) {
                merger.setDestinationStream(fileOutputStream);
                merger.mergeDocuments();
                fileOutputStream.close();
                // The working folder is deleted only after a successful merge. On any exception it
                // is kept, and the error is logged and rethrown as PdfMergeExeption.
                Tools.deleteDirectory(bookTmpDestination);
            } catch (Exception ex) {
                Logger.getLogger(BookDownloader.class.getName()).log(Level.SEVERE, null, ex);
                throw new PdfMergeExeption();
            }
        }

    }

    public Book getCurrentBook() {
        return currentBook;
    }

    /**
     * Attach a BookDownloadListener to this listener to get notifications about the progress.
     * @param bdl
     */
    public void attachListener(BookDownloadListener bdl) {
        listeners.add(bdl);
    }

    /**
     * Remove a BookDownloadListener from the listener.
     * @param bdl
     */
    public void removeListener(BookDownloadListener bdl) {
        listeners.remove(bdl);
    }

    private void fireDowloadCanged(Chapter c, DownloadState state) {
        for (BookDownloadListener bookDownloadListener : listeners) {
            bookDownloadListener.downloadChanged(this, c, state);
        }
    }

    public int getDownloadProcess() {
        if (currentBook != null) {
            // Integer percentage. For example, chaptersDownloaded 3 with 12 chapters gives 300 /
            // 12 = 25; it returns 0 before any download has started.
            return (chaptersDownloaded * 100) / currentBook.getChapters().size();
        }

        return 0;
    }
}
