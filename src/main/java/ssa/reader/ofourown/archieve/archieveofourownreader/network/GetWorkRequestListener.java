/*
 * Callback for GetWorkRequest. A null workItem means the request or the parse failed; otherwise it
 * carries the parsed work with chapters and bookmark state.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.network;

import java.util.HashMap;

import ssa.reader.ofourown.archieve.archieveofourownreader.object.ChapterOnline;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.WorkItem;

public interface GetWorkRequestListener {

    public void onWorkRequestCompleted(WorkItem workItem, HashMap<Integer, ChapterOnline> chapters, boolean bookmarked);
    public void onRequestStarted();

}
