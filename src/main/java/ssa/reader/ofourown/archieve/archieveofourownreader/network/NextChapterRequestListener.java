/*
 * Receives the chapter markup and the next and previous chapter links of a fetched chapter page.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.network;

public interface NextChapterRequestListener {
    void onWorkRequestCompleted(String work, String next, String prev);
}
