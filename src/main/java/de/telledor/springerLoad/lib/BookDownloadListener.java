package de.telledor.springerLoad.lib;

/**
 * Listener interface to the download and merging of content 
 */
public interface BookDownloadListener {
    /**
     *
     * @param downloader Downloader class, which fired the event
     * @param chapter Current chapter to download
     * @param state the download state of the chapter
     */
    public void downloadChanged(BookDownloader downloader,Chapter chapter,BookDownloader.DownloadState state);
}
