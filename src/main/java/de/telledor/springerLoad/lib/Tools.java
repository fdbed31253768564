/*
 * Static helpers that strip markup tags, make names safe for the file system, pad numbers with
 * zeros and delete folder trees.
 */
package de.telledor.springerLoad.lib;

import java.io.File;

/**
 * Small static helpers for texts and files.
 */
public class Tools {

    /**
     * Remove all html tags of the text
     * @param text html text
     * @return text without tags
     */
    public static String removeTags(String text) {
        // Removes everything from a < up to the next >, so "a<b>c</b>" becomes "ac"; a < without a
        // closing > stays in the text.
        return text.replaceAll("<[^>]*>", "");
    }

    /**
     * Replace all characters a filename can't hold
     * @param name name of the file
     * @return valid filename
     */
    public static String validFilename(String name) {
        // Backslash, slash, colon, star, question mark, quote, angle brackets, bar and control
        // characters become underscores, so "A/B: C?" turns into "A_B_ C_".
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    }

    /**
     * Pad the number with leading zeros
     * @param number the number
     * @param width minimal count of digits
     * @return padded number
     */
    public static String fillWithZero(int number, int width) {
        StringBuilder sb = new StringBuilder(Integer.toString(number));
        // Numbers that already have width digits stay unchanged: fillWithZero(7, 3) gives "007",
        // fillWithZero(1234, 2) gives "1234".
        while (sb.length() < width) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    /**
     * Delete the directory with all its files
     * @param directory directory to delete
     * @return directory deleted
     */
    public static boolean deleteDirectory(File directory) {
        // listFiles returns null for a plain file, which ends the recursion there; children are
        // deleted first because delete fails on a non-empty folder.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDirectory(file);
            }
        }
        return directory.delete();
    }
}
