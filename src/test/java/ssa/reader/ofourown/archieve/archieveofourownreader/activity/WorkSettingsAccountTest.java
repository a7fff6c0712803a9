/*
 * Exercises the work screen's settings dialog while signed in or not: kudos, bookmarks and the
 * file-download formats. SignedInSiteTest supplies helpers that take a work id and return a
 * WorkDetailActivity, return the settings AlertDialog of a screen, and pick an item by index. The
 * indexes are the LIKE, BOOKMARK and DOWNLOAD_FILE constants. Each test polls for a toast text,
 * the stats view or a dialog state rather than sleeping. Some tests switch the connection off
 * midway to check what the screen reports when a request cannot go through.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import ssa.archievereaderdao.model.WorkItem;
import ssa.archievereaderdao.model.WorkItemDao;
import ssa.reader.ofourown.archieve.archieveofourownreader.R;
import ssa.reader.ofourown.archieve.archieveofourownreader.ReaderApplication;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.DownloadWorkRequest;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.ObjectHolder;

public class WorkSettingsAccountTest extends SignedInSiteTest {

    /**
     * Positions of entries in the settings dialog's item list. The bookmark test expects the
     * add-bookmark label at BOOKMARK, so reordering the menu breaks these tests.
     */
    private static final int LIKE = 1, BOOKMARK = 3, DOWNLOAD_FILE = 4;

    @Test
    public void kudosAreAddedAndCountedOnceThenRefused() {
        logIn();
        WorkDetailActivity work = openWork("103");
        TextView stats = work.findViewById(R.id.stats);
        // Work 103 starts at 51 kudos; the test then expects exactly one more.
        assertTrue(stats.getText().toString().contains("Kudos: 51"));

        pick(settings(work), LIKE);
        waitFor(() -> stats.getText().toString().contains("Kudos: 52"));
        assertTrue(ShadowToast.showedToast("Kudos added! :)"));

        // A second kudos on the same work is expected to be refused, with the site's message as
        // the latest toast.
        pick(settings(work), LIKE);
        waitFor(() -> "You have already left kudos here. :)".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A saved work keeps its stored counts when the refresh after kudos fails. */
    @Test
    public void savedWorkKeepsItsCountsWhenTheRefreshAfterKudosFails() {
        logIn();
        ReaderApplication app = (ReaderApplication) RuntimeEnvironment.getApplication();
        // Stores work 102 in the database first, so the screen opened next is showing a saved
        // work.
        new DownloadWorkRequest(app, "102", true);
        waitFor(() -> app.openDb().getWorkItemDao().count() == 1);
        // Clears any work item left in ObjectHolder, so only the intent's workId extra names the
        // work to open.
        ObjectHolder.setWorkItem(null);
        WorkDetailActivity work = Robolectric.buildActivity(WorkDetailActivity.class, new Intent().putExtra("workId", "102")).setup().get();
        // LIKE is picked only once the activity holds a non-empty kudosToken.
        waitFor(() -> !work.kudosToken.isEmpty());
        pick(settings(work), LIKE);
        // Going offline after the pick lets the kudos itself through but not what follows it; the
        // stored count must then stay unchanged.
        goOffline();
        // Waits for both the success toast and the latest dialog being closed, so the database is
        // read only after the screen has finished handling the failure.
        waitFor(() -> ShadowToast.showedToast("Kudos added! :)") && !ShadowDialog.getLatestDialog().isShowing());
        // Looked up by WorkId because the row's own id is not known here; unique yields the single
        // matching row.
        WorkItem saved = app.openDb().getWorkItemDao().queryBuilder().where(WorkItemDao.Properties.WorkId.eq("102")).unique();
        // The stored kudos stays at 30, both in the kudos field and inside the stats text.
        assertEquals("30", saved.getKudos());
        assertTrue(saved.getStats().contains("Kudos: 30"));
    }

    @Test
    public void bookmarkIsAddedThenRemovedFromAFreshScreen() {
        logIn();
        WorkDetailActivity work = openWork("104");
        AlertDialog menu = settings(work);
        // Before the first pick the menu offers add-bookmark, since work 104 is not yet
        // bookmarked.
        assertEquals(work.getString(R.string.add_bmk), shadowOf(menu).getItems()[BOOKMARK]);
        pick(menu, BOOKMARK);
        waitFor(() -> ShadowToast.showedToast(
                "Bookmark was successfully created. It should appear in bookmark listings within the next few minutes."));

        // Two screens are opened while the bookmark exists. The screen named again deletes it, and
        // the screen named stale keeps showing the bookmarked state for the offline check below.
        WorkDetailActivity again = openWork("104");
        WorkDetailActivity stale = openWork("104");
        menu = settings(again);
        assertEquals(work.getString(R.string.remove_bmk), shadowOf(menu).getItems()[BOOKMARK]);
        pick(menu, BOOKMARK);
        waitFor(() -> "Bookmark was successfully deleted.".equals(ShadowToast.getTextOfLatestToast()));
        // A screen opened after the delete must offer add-bookmark once more.
        WorkDetailActivity fresh = openWork("104");
        assertEquals(work.getString(R.string.add_bmk), shadowOf(settings(fresh)).getItems()[BOOKMARK]);

        // Offline, neither change goes through, and each says so.
        goOffline();
        // fresh sees no bookmark, so its pick tries an add, while stale still sees one, so its
        // pick tries a delete; each offline failure has its own toast.
        pick(settings(fresh), BOOKMARK);
        waitFor(() -> work.getString(R.string.cannot_add_bmk).equals(ShadowToast.getTextOfLatestToast()));
        pick(settings(stale), BOOKMARK);
        waitFor(() -> work.getString(R.string.cannot_delete_bmk).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void withoutLogInBookmarksAreRefusedAndTheWorkPageGivesTheFileFormats() {
        // No logIn, so the work is opened signed out.
        WorkDetailActivity work = openWork("101");
        pick(settings(work), BOOKMARK);
        // Checked with no waitFor, so the refusal toast is expected by the time the pick returns.
        assertEquals(work.getString(R.string.login_for_bmk), ShadowToast.getTextOfLatestToast());

        pick(settings(work), DOWNLOAD_FILE);
        // The items of the dialog opened by DOWNLOAD_FILE are sorted before comparing, so only the
        // set of five formats matters, not their order.
        CharSequence[] formats = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        Arrays.sort(formats);
        assertArrayEquals(new String[]{"AZW3", "EPUB", "HTML", "MOBI", "PDF"}, formats);
    }
}
