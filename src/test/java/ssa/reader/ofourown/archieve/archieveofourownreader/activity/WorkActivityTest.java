/*
 * Opens the work screen with a fetched work passed as a serialized extra and checks the title and
 * the first chapter. It then turns to the next chapter and back, raises the text size once, and
 * checks both the saved and the applied zoom. A default uncaught-exception handler records a crash
 * on any thread, so a failure off the main thread fails the final check instead of going unseen.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ssa.reader.ofourown.archieve.archieveofourownreader.R;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.Prefs;

public class WorkActivityTest extends Screens {

    @Test
    public void serializedWorkIsShownAndTurnsChaptersWithoutCrashing() {
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorkActivity.class).putExtra("work", fetch("101", true));
            WorkActivity a = Robolectric.buildActivity(WorkActivity.class, intent).setup().get();
            WebView web = a.findViewById(R.id.webView);
            assertEquals("The Keeper's Ledger", text(a, R.id.worktitle));
            assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("The fog came in"));

            a.findViewById(R.id.nextChapterBtn).performClick();
            // Chapters load asynchronously, so the test waits for the web view's HTML to change
            // instead of reading it at once.
            waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Every keeper"));
            assertEquals(View.VISIBLE, a.findViewById(R.id.prevChapterBtn).getVisibility());
            a.findViewById(R.id.prevChapterBtn).performClick();
            waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL().data.contains("The fog came in"));

            shadowOf(a).clickMenuItem(R.id.action_textsize);
            AlertDialog size = ShadowAlertDialog.getLatestAlertDialog();
            size.findViewById(R.id.increaseButton).performClick();
            size.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The stored size defaults to 100, and one press of the increase button followed by
            // the positive button gives 125. The web view must use the same 125 as its text zoom.
            waitFor(() -> Prefs.getIntPref(a, Prefs.FONT_SIZE, 100) == 125);
            assertEquals(125, web.getSettings().getTextZoom());
            assertNull(crash[0]);
        } finally {
            // Restoring the earlier handler keeps the recording handler from affecting later
            // tests.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
