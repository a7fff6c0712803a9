/*
 * Exercises the comments screen. A signed-in user reaches it from a work's settings menu, and it
 * shows the comments one page at a time in a WebView. It rejects an empty comment with a toast,
 * and a posted comment then shows on the second page. For work 106, opened without signing in, the
 * screen ends with the cannot_get_comments toast.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import ssa.reader.ofourown.archieve.archieveofourownreader.R;

public class ActivityCommentsTest extends SignedInSiteTest {

    /**
     * Position of the comments entry in the work's settings list, as handed to pick.
     */
    private static final int VIEW_COMMENTS = 2;

    /** The comments HTML that the screen last put in its WebView, after its short load delay. */
    private static String shown(ActivityComments screen) {
        // Advancing the looper by 50 ms lets the screen's delayed WebView load run before the HTML
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
    }

    private static void tapPage(ActivityComments screen, String name) {
        LinearLayout buttons = screen.findViewById(R.id.buttonsLayout);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (((Button) buttons.getChildAt(i)).getText().toString().equals(name)) {
                buttons.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no page button " + name);
    }

    @Test
    public void commentsShowByPageAndAPostedCommentAppears() {
        logIn();
        WorkDetailActivity work = openWork("101");
        pick(settings(work), VIEW_COMMENTS);
        Intent intent = shadowOf(work).getNextStartedActivity();
        assertEquals("101", intent.getStringExtra("wid"));
        ActivityComments screen = Robolectric.buildActivity(ActivityComments.class, intent).setup().get();
        LinearLayout buttons = screen.findViewById(R.id.buttonsLayout);
        // Page buttons are added only after the comments arrive, so their presence signals that
        // page one is shown.
        waitFor(() -> buttons.getChildCount() > 0);
        String page1 = shown(screen);
        assertTrue(page1.contains("Lovely opening!") && page1.contains("That ending!"));
        // Page one holds the first two comments but not the third, and its HTML carries no links.
        assertFalse(page1.contains("Reading it again.") || page1.contains("href"));

        screen.findViewById(R.id.postCommentBtn).performClick();
        assertEquals(screen.getString(R.string.comment_cannpt_be_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.comment_edittext)).setText("Read it by lamplight.");
        screen.findViewById(R.id.postCommentBtn).performClick();
        // Posting goes over the network, so the test waits for the comment_added toast.
        waitFor(() -> screen.getString(R.string.comment_added).equals(ShadowToast.getTextOfLatestToast()));

        tapPage(screen, "2");
        // The new comment lands on page two, after the earlier ones; waiting on it also covers the
        // reload that the page tap starts.
        waitFor(() -> shown(screen).contains("Read it by lamplight."));
        assertTrue(shown(screen).contains("Reading it again."));
    }

    @Test
    public void aWorkForMembersOnlyGivesNoComments() {
        // Started directly with the work id, without signing in or opening the work first.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityComments.class).putExtra("wid", "106");
        ActivityComments screen = Robolectric.buildActivity(ActivityComments.class, intent).setup().get();
        waitFor(() -> screen.getString(R.string.cannot_get_comments).equals(ShadowToast.getTextOfLatestToast()));
    }
}
