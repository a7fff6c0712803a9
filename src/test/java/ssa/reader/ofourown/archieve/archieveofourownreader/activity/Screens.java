/*
 * Holds helpers built on the parent test class's waiting and site set-up. fetch sends a
 * GetWorkRequest and leaves the result and its chapters in ObjectHolder, and openWork then hands
 * them to a details screen started with an empty intent. started, tapRow and rowsAfterPage each
 * wait for an asynchronous result before they return, so callers can assert at once.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ssa.reader.ofourown.archieve.archieveofourownreader.R;
import ssa.reader.ofourown.archieve.archieveofourownreader.SiteTest;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.GetWorkRequest;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.GetWorkRequestListener;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.ChapterOnline;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.WorkItem;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.ObjectHolder;

/** What the work, reader and list screen tests share: opening works and reading screens. */
abstract class Screens extends SiteTest {

    /** The next screen the activity starts, once a network answer has started it. */
    static Intent started(Activity from, Class<?> screen) {
        // A one-element array lets the lambda keep the intent it took. getNextStartedActivity
        // consumes the intent, so a second call would return null.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Loads a work as the lists do, leaving it and its chapters in ObjectHolder for the next screen. */
    static WorkItem fetch(String id, boolean viewAdult) {
        WorkItem[] got = new WorkItem[1];
        boolean[] done = new boolean[1];
        WorkItem item = new WorkItem();
        item.workId = id;
        // Nothing else is called on the request, so constructing it is what sends it. The listener
        // copies the result into ObjectHolder and sets the done flag that the wait below polls.
        new GetWorkRequest(new GetWorkRequestListener() {
            @Override
            public void onWorkRequestCompleted(WorkItem w, HashMap<Integer, ChapterOnline> chapters, boolean bookmarked) {
                got[0] = w;
                ObjectHolder.setWorkItem(w);
                ObjectHolder.setChaptersOnline(chapters);
                done[0] = true;
            }

            @Override
            public void onRequestStarted() {
            }
        }, item, "", viewAdult);
        waitFor(() -> done[0]);
        return got[0];
    }

    static WorkDetailActivity openWork(String id) {
        fetch(id, true);
        // The empty intent carries no work, so the screen takes the work that fetch left in
        // ObjectHolder.
        return Robolectric.buildActivity(WorkDetailActivity.class, new Intent()).setup().get();
    }

    static void setPaid() {
        // Both flags are set and committed synchronously, so a screen built right afterwards sees
        // the paid state.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("premium", true).putBoolean("donated", true).commit();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Lays the list out and taps the row showing the title. */
    static void tapRow(Activity a, int listId, String title) {
        RecyclerView list = a.findViewById(listId);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // A RecyclerView has child views only after measure and layout. An exact area of 1000 by
        // 20000 pixels is tall enough for every row of a short list to become a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The first row whose title contains the text is tapped; if no row matches, the test
            // fails.
            if (((TextView) row.findViewById(R.id.topicTextView)).getText().toString().contains(title)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Waits for a list, taps the named page button and waits for that page's list. */
    static int rowsAfterPage(Activity a, int listId, String page) {
        RecyclerView list = a.findViewById(listId);
        waitFor(() -> list.getAdapter() != null);
        // The old adapter is remembered so that the wait ends only when the chosen page has
        // installed a new one. The returned count is that page's number of rows.
        RecyclerView.Adapter<?> before = list.getAdapter();
        LinearLayout buttons = a.findViewById(R.id.buttonsLayout);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (((Button) buttons.getChildAt(i)).getText().toString().equals(page)) {
                buttons.getChildAt(i).performClick();
                waitFor(() -> list.getAdapter() != before);
                return list.getAdapter().getItemCount();
            }
        }
        throw new AssertionError("no page button " + page);
    }
}
