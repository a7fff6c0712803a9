/*
 * Runs a DownloadWorkRequest for work 101 with a listener that copies the work and the chapter
 * list it receives into local holders, then checks them. Both holders are written inside the
 * callback. The test reads them only after waitFor sees the work set, and by then the chapters
 * have already been added.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import ssa.reader.ofourown.archieve.archieveofourownreader.SiteTest;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.ChapterOnline;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.WorkItem;

/** What a save downloads, as its listener receives it. */
public class DownloadWorkRequestTest extends SiteTest {

    @Test
    public void chaptersKeepTheirTextAroundLinksAndTheSeriesLinkIsKept() {
        // A one-element array lets the anonymous listener assign the result, since captured locals
        // must be effectively final.
        WorkItem[] work = new WorkItem[1];
        List<ChapterOnline> chapters = new ArrayList<>();
        new DownloadWorkRequest(new DownloadWorkRequestListener() {
            @Override
            public void onWorkRequestCompleted(WorkItem item, ArrayList<ChapterOnline> parts) {
                chapters.addAll(parts);
                work[0] = item;
            }

            @Override
            public void onRequestStarted() {
            }
        }, "101", true);
        waitFor(() -> work[0] != null);
        assertEquals("/series/7", work[0].serieUrl);
        // The first page and a follow-up chapter: links lose their tags only.
        assertTrue(chapters.get(0).content.contains("said see the other keepers and, in <em class=\"faded\">faded ink</em>, mind"));
        assertTrue(chapters.get(1).content.contains("read storm; night forty-one read <abbr title=\"the same as above\">ditto</abbr>."));
    }
}
