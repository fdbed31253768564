/*
 * Checked exception thrown by BookDownloader.download when merging PDFs fails.
 */
package de.telledor.springerLoad.lib;

public class PdfMergeExeption extends Exception{
    public PdfMergeExeption(){super();};
    public PdfMergeExeption(String msg){super(msg);};
}
