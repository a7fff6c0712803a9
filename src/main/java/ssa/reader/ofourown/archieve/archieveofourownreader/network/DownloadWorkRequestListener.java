/*
 * Callback for DownloadWorkRequest: gets the parsed work, or null after a failure, and the
 * chapters collected so far.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.network;

import java.util.ArrayList;

import ssa.reader.ofourown.archieve.archieveofourownreader.object.ChapterOnline;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.WorkItem;

public interface DownloadWorkRequestListener {
    void onWorkRequestCompleted(WorkItem item,ArrayList<ChapterOnline> chapters);
    void onRequestStarted();
}
