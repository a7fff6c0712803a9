/*
 * Saves work 101 into the app database, then opens its details with only an id, so the screen
 * reads the work from the database. From there the read button leads into the offline reader,
 * where the test turns chapters with the next, contents and previous controls and checks the HTML
 * given to the web view each time. Finally the reader is rebuilt from the same intent to check
 * that it reopens at the chapter shown when it was closed.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ssa.reader.ofourown.archieve.archieveofourownreader.R;
import ssa.reader.ofourown.archieve.archieveofourownreader.ReaderApplication;
import ssa.reader.ofourown.archieve.archieveofourownreader.SiteTest;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.ObjectHolder;

/** Reading a saved work offline, chapter by chapter, from the database. */
public class OfflineReaderTest extends SiteTest {

    /**
     * Returns the HTML last passed to loadDataWithBaseURL, as recorded by the Robolectric web view
     * shadow; each chapter's text ends up there.
     */
    private static String shown(FavWorkActivity reader) {
        WebView webView = reader.findViewById(R.id.webView);
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void readsChaptersFromTheDatabaseAndReopensAtTheLastOne() {
        ReaderApplication app = (ReaderApplication) RuntimeEnvironment.getApplication();
        app.reDoalowadWorks(new ArrayList<>(List.of("101")));
        // The save finishes later, so the test waits until the work table holds exactly one row.
        waitFor(() -> app.openDb().getWorkItemDao().count() == 1);
        ObjectHolder.setWorkItem(null); // nothing handed over: the screen opens in database mode
        WorkDetailActivity detail = Robolectric.buildActivity(WorkDetailActivity.class,
                new Intent().putExtra("workId", "101")).setup().get();
        assertEquals("The Keeper's Ledger", detail.getSupportActionBar().getTitle().toString());

        detail.findViewById(R.id.readButton).performClick();
        Intent read = shadowOf(detail).getNextStartedActivity();
        assertEquals("101", read.getStringExtra("workId"));
        ActivityController<FavWorkActivity> controller = Robolectric.buildActivity(FavWorkActivity.class, read).setup();
        FavWorkActivity reader = controller.get();
        assertTrue(shown(reader).contains("The fog came in before the ferry did."));

        reader.findViewById(R.id.nextChapterBtn).performClick();
        assertTrue(shown(reader).contains("Chapter 2: The Ledger"));
        reader.findViewById(R.id.contentBtn).performClick();
        // Contents item 2 is the third chapter, the last of the work's three, so the next-chapter
        // button is hidden afterwards.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(shown(reader).contains("She wrote her own line at dawn."));
        assertEquals(View.GONE, reader.findViewById(R.id.nextChapterBtn).getVisibility());
        reader.findViewById(R.id.prevChapterBtn).performClick();
        assertTrue(shown(reader).contains("Every keeper had written one line a night."));
        controller.pause().stop().destroy();

        // The same intent is reused after destroy. The reader opens at chapter 2, the one shown
        // when it was closed, not at chapter 1.
        FavWorkActivity again = Robolectric.buildActivity(FavWorkActivity.class, read).setup().get();
        assertTrue(shown(again).contains("Chapter 2: The Ledger"));
    }
}
