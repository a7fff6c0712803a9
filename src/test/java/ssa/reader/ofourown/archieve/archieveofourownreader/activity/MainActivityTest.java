/*
 * Drives the launcher screen under Robolectric against the site server set up by the parent test
 * class. It checks the feed the screen loads, its page buttons, pull-to-refresh, the empty-search
 * toast, resuming a work left in the reader, and the drawer and toolbar actions. The static
 * helpers read the feed by binding each adapter position and read the page bar by button state, so
 * the tests can assert plain strings. Each step that loads a page is followed by a wait for a new
 * feed adapter, because a fresh adapter is the sign the tests use that the load has finished.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ssa.reader.ofourown.archieve.archieveofourownreader.R;
import ssa.reader.ofourown.archieve.archieveofourownreader.SiteTest;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.SearchQuery;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.WorkItem;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.ObjectHolder;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.Prefs;

public class MainActivityTest extends SiteTest {

    /** Starts the launcher and waits for its feed. */
    static MainActivity start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The feed is filled only after the lifecycle calls return, so the helper waits until the
        // feed has an adapter; callers can read it straight away.
        waitFor(() -> feed(activity).getAdapter() != null);
        return activity;
    }

    static RecyclerView feed(Activity activity) {
        return activity.findViewById(R.id.feedRecyclerView);
    }

    /** The row titles as the feed adapter shows them. */
    @SuppressWarnings("unchecked")
    static List<String> titles(Activity activity) {
        RecyclerView feed = feed(activity);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = feed.getAdapter();
        List<String> titles = new ArrayList<>();
        // Each position gets a freshly created and bound holder rather than a laid-out child, so
        // every row is read whatever the screen size. A page of three works gives three titles in
        // adapter order.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(feed, i);
            adapter.bindViewHolder(holder, i);
            titles.add(((TextView) holder.itemView.findViewById(R.id.topicTextView)).getText().toString());
        }
        return titles;
    }

    /** The page buttons' texts; the current (disabled) page in brackets. */
    static List<String> pages(Activity activity) {
        LinearLayout layout = activity.findViewById(R.id.buttonsLayout);
        List<String> pages = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            Button button = (Button) layout.getChildAt(i);
            // A disabled button marks the current page. On page one of two the list reads "[1]",
            // "2" and then the next-page button.
            pages.add(button.isEnabled() ? button.getText().toString() : "[" + button.getText() + "]");
        }
        return pages;
    }

    static String title(MainActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void startShowsTheFeedWithPageButtonsAndPullReloads() throws Exception {
        MainActivity activity = start();
        List<String> firstPage = List.of("Midnight Lessons by lunaria", "Tides of Brass by quillfeather",
                "The Keeper's Ledger by quillfeather");
        // Four works are found: three on the first page and one on the second (3 + 1 = 4), which
        // the page-two check below bears out.
        assertEquals("4 Found", title(activity));
        assertEquals(firstPage, titles(activity));
        assertEquals(List.of("[1]", "2", "Next \u2192"), pages(activity));
        // Nothing was left off in the reader, so no work opens.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The current adapter is kept so that the wait below can tell when the second page has
        // replaced it. The wait relies on each load installing a new adapter.
        Object adapter = feed(activity).getAdapter();
        ((LinearLayout) activity.findViewById(R.id.buttonsLayout)).getChildAt(1).performClick();
        waitFor(() -> feed(activity).getAdapter() != adapter);
        assertEquals(List.of("Gears and Ghosts by inkwright"), titles(activity));
        assertEquals(List.of("\u2190 Previous", "1", "[2]"), pages(activity));

        // Pull to refresh reloads the search from its first page.
        Object secondPage = feed(activity).getAdapter();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        // The refresh listener is read from the private mListener field by reflection and called
        // directly, which does what a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(() -> feed(activity).getAdapter() != secondPage);
        assertEquals(firstPage, titles(activity));
        assertEquals(List.of("[1]", "2", "Next \u2192"), pages(activity));
        // After the reload the spinner must be off again.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void aSearchThatFindsNothingSaysSo() {
        // The saved search text is set before the screen starts, so the launcher's first load
        // searches for it. It finds nothing and gives the no-works toast, an empty feed, "0 Found"
        // and no page buttons.
        Prefs.setStringPref(RuntimeEnvironment.getApplication(), Prefs.SEARCH_Q_PREF, "Submarines");
        MainActivity activity = start();
        assertEquals(activity.getString(R.string.no_works), ShadowToast.getTextOfLatestToast());
        assertEquals(0, feed(activity).getAdapter().getItemCount());
        assertEquals("0 Found", title(activity));
        assertEquals(List.of(), pages(activity));
    }

    @Test
    public void startContinuesTheWorkLeftInTheReader() {
        WorkItem work = new WorkItem();
        work.workId = "101";
        work.workTitle = "left off";
        work.workContent = "<p>The fog came in before the ferry did.</p>";
        // The holder gets a work with content, and the reader screen is run through its whole
        // lifecycle up to destroy. The launcher later picks up a work to continue, and this test
        // relies on that run to leave one.
        ObjectHolder.setWorkItem(work);
        Robolectric.buildActivity(FavWorkActivity.class).setup().pause().stop().destroy();

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // peekNextStartedActivity looks at the intent without consuming it, so the intent is still
        // there for getNextStartedActivity on the next line.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WorkDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("read", false));
        // The holder now has the site's title for work 101, not the "left off" object set above.
        // This shows that the work was loaded again before the details screen was started.
        assertEquals("The Keeper's Ledger", ObjectHolder.getWorkItem().workTitle);
    }

    @Test
    public void drawerRowsAndMenuOpenTheirScreens() {
        MainActivity activity = start();
        ListView drawer = activity.findViewById(R.id.drawerList);
        String[] names = {"Edit search", "Saved works", "Subscriptions", "Recommendations", "Log in"};
        Class<?>[] screens = {EditSearchActivity.class, DownloadedActivity.class, SubscriptionsActivity.class,
                RecommendationsActivity.class, LogInActivity.class};
        List<Intent> started = new ArrayList<>();
        // Row i must show names[i] and start screens[i]. getView with a null convert view inflates
        // the row fresh, and each getNextStartedActivity call takes only the intent that this
        // click started.
        for (int i = 0; i < screens.length; i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.navDrawerTextView)).getText().toString());
            drawer.performItemClick(row, i, i);
            started.add(shadowOf(activity).getNextStartedActivity());
            assertEquals(screens[i].getName(), started.get(i).getComponent().getClassName());
        }
        // The drawer's edit-search row hands over a query tagged "popular" with quick off, while
        // the toolbar search action below sets quick on.
        assertEquals("popular", ((SearchQuery) started.get(0).getSerializableExtra("query")).tag);
        assertFalse(started.get(0).getBooleanExtra("quick", true));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_search));
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditSearchActivity.class.getName(), search.getComponent().getClassName());
        assertTrue(search.getBooleanExtra("quick", false));

        MenuItem autoUpdate = toolbar.getMenu().findItem(R.id.action_auto_update);
        assertFalse(autoUpdate.isChecked());
        // Selecting the auto-update item flips both its check mark and the stored preference; a
        // second selection turns the preference off again.
        activity.onOptionsItemSelected(autoUpdate);
        assertTrue(autoUpdate.isChecked());
        assertTrue(Prefs.getBoolPref(activity, Prefs.AUTO_UPD));
        activity.onOptionsItemSelected(autoUpdate);
        assertFalse(Prefs.getBoolPref(activity, Prefs.AUTO_UPD));
    }
}
