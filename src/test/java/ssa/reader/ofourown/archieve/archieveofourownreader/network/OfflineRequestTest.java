/*
 * Switches the device offline, starts a GetWorkRequest for work 101 and a GetSerieRequest for
 * series 7, and records which thread each listener callback runs on. The test waits until both
 * slots of the thread array are filled, then compares each with the main looper's thread. The work
 * request is never started explicitly, while the series request needs startRequest.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.network;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

import ssa.reader.ofourown.archieve.archieveofourownreader.SiteTest;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.ChapterOnline;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.NewsFeedItem;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.PageItem;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.Serie;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.WorkItem;

/** With the device offline, a failed work or series request reaches the listener on its own thread, as a result does. */
public class OfflineRequestTest extends SiteTest {

    @Test
    public void workAndSeriesFailuresArriveOnTheMainThread() {
        goOffline();
        // Slot 0 is filled by the work callback and slot 1 by the series callback.
        Thread[] on = new Thread[2];
        WorkItem item = new WorkItem();
        item.workId = "101";
        new GetWorkRequest(new GetWorkRequestListener() {
            @Override
            public void onWorkRequestCompleted(WorkItem workItem, HashMap<Integer, ChapterOnline> chapters, boolean bookmarked) {
                on[0] = Thread.currentThread();
            }

            @Override
            public void onRequestStarted() {
            }
        }, item, "", true);
        new GetSerieRequest(new GetSeriesRequestListener() {
            @Override
            public void onSeriesRequestCompleted(Serie serie, ArrayList<NewsFeedItem> items, ArrayList<PageItem> pages, String found) {
                on[1] = Thread.currentThread();
            }

            @Override
            public void onRequestStarted() {
            }
        }, "/series/7").startRequest();
        // Both requests are in flight together, so the wait covers both slots at once.
        waitFor(() -> on[0] != null && on[1] != null);
        assertEquals(Looper.getMainLooper().getThread(), on[0]);
        assertEquals(Looper.getMainLooper().getThread(), on[1]);
    }
}
