package ssa.reader.ofourown.archieve.archieveofourownreader.network;

import java.util.HashMap;

/**
 * Receives a string-to-string result map when a list request completes.
 */
public interface ChapterListRequestListener {
    void onListRequestCompleted(HashMap<String, String> result);
}
