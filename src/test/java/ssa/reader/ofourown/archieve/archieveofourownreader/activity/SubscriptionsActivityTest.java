/*
 * Logs in and exercises the subscriptions list. The first page has three rows; the star on a work
 * row saves that work to the database, a tapped work opens its details, and a series row on page
 * two opens the series screen. The second test covers rows that give no work: a followed user, and
 * a restricted work once the site has been restarted and the session lost. For these it checks the
 * toast, that the progress dialog is closed, and that the list is shown again.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sitestub.SiteStandIn;
import ssa.archievereaderdao.model.WorkItem;
import ssa.archievereaderdao.model.WorkItemDao;
import ssa.reader.ofourown.archieve.archieveofourownreader.R;
import ssa.reader.ofourown.archieve.archieveofourownreader.ReaderApplication;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.ObjectHolder;

public class SubscriptionsActivityTest extends SignedInSiteTest {

    @Test
    public void subscriptionsOpenWorksAndSeriesAndTheStarSavesAWork() {
        logIn();
        SubscriptionsActivity subs = Robolectric.setupActivity(SubscriptionsActivity.class);
        RecyclerView list = subs.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        // Measure specs of 0 are unspecified. The layout call then gives the list a 1000 by 2000
        // area, so its rows exist as children and findViewHolderForAdapterPosition can find them.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Gears and Ghosts by inkwright", ((TextView) first.findViewById(R.id.topicTextView)).getText().toString());

        // The star downloads the work into the database.
        first.findViewById(R.id.favImgBtn).performClick();
        // The star shows a dialog while the work downloads; the dialog closing marks the save as
        // done.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        ReaderApplication app = (ReaderApplication) RuntimeEnvironment.getApplication();
        // The saved row is looked up by its work id, 103, and unique() expects at most one match.
        // The work is stored with its single chapter.
        WorkItem saved = app.openDb().getWorkItemDao().queryBuilder().where(WorkItemDao.Properties.WorkId.eq("103")).unique();
        assertEquals("Gears and Ghosts", saved.getWorkTitle());
        assertEquals(1, saved.getChapters().size());

        // A tapped work opens its details.
        first.performClick();
        waitFor(() -> shadowOf(subs).peekNextStartedActivity() != null);
        assertEquals(WorkDetailActivity.class.getName(), shadowOf(subs).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Gears and Ghosts", ObjectHolder.getWorkItem().workTitle);

        // The series is on the second page.
        LinearLayout buttons = subs.findViewById(R.id.buttonsLayout);
        // Every button labelled "2" is clicked, because the loop does not stop at the first match.
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (((Button) buttons.getChildAt(i)).getText().toString().equals("2")) {
                buttons.getChildAt(i).performClick();
            }
        }
        // Position 0 is refilled with page two's first row. The list is then laid out again so
        // that the holder for the new series row is bound before it is tapped.
        waitFor(() -> ((TextView) list.getChildAt(0).findViewById(R.id.topicTextView)).getText().toString().startsWith("Harbor Lights"));
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent series = shadowOf(subs).getNextStartedActivity();
        assertEquals(SerieActivity.class.getName(), series.getComponent().getClassName());
        assertEquals("/series/7", series.getStringExtra("serie_id"));
    }

    /** Rows that give no work: a followed user, and a restricted work once the session has ended. */
    @Test
    public void rowsWithoutAWorkCloseTheirDialogAndShowTheListAgain() throws Exception {
        logIn();
        SubscriptionsActivity subs = Robolectric.setupActivity(SubscriptionsActivity.class);
        RecyclerView list = subs.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        LinearLayout buttons = subs.findViewById(R.id.buttonsLayout);
        // The last page-bar button is clicked. That page holds the followed user at position 2.
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        waitFor(() -> ((TextView) list.getChildAt(2).findViewById(R.id.topicTextView)).getText().toString().equals("lunaria"));
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        View user = list.findViewHolderForAdapterPosition(2).itemView;

        user.findViewById(R.id.favImgBtn).performClick();
        assertEquals(subs.getString(R.string.not_a_story), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        user.performClick();
        waitFor(() -> subs.getString(R.string.sorry_cannot_get).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, subs.findViewById(R.id.doubleArcprogress).getVisibility());
        assertEquals(View.VISIBLE, subs.findViewById(R.id.swipeRefreshLayout).getVisibility());

        // The site restarts, which ends the session.
        int port = Integer.parseInt(site.baseUrl().replaceAll(".*:", ""));
        site.stop();
        site = SiteStandIn.start(port);
        // Position 1 holds the restricted work. Without a session the site refuses it, and the
        // screen shows the register toast.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.favImgBtn).performClick();
        waitFor(() -> subs.getString(R.string.work_unavail_register).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
