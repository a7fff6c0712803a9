/*
 * Callbacks for a request that reports its start, its completion with a status flag and a token
 * string, or its end with an I/O error.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.network;

import java.io.IOException;

public interface PostKudoResponseListener {
    void requestStarted();
    void requestCompleted(boolean status, String token);
    void requestEndedWithError(IOException error);
}
