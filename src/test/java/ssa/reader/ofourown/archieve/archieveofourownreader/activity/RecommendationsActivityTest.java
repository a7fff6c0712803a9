/*
 * Checks the recommendations screen for unpaid and paid users. Unpaid users get a toast, no list
 * and no stored date, while paid users get a search built from their saved works. found() opens a
 * fresh screen, waits for its list adapter and returns the toolbar's count title, so each call is
 * one full load. The paid test shows that the built query is reused while its date is recent and
 * rebuilt once the date is two days old, and then taps a row offline.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.preference.PreferenceManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ssa.reader.ofourown.archieve.archieveofourownreader.R;
import ssa.reader.ofourown.archieve.archieveofourownreader.ReaderApplication;
import ssa.reader.ofourown.archieve.archieveofourownreader.SiteTest;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.DownloadWorkRequest;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.Prefs;

public class RecommendationsActivityTest extends SiteTest {

    /**
     * Each of the two saved works, 101 and 104, gives one "(fandom, relationship)" group, and the
     * groups are joined with " || ".
     */
    static final String BUILT = "(Starlight Harbor (TV), Mara Quill & Tobin Reyes) || (Moonfall Academy, Iris Dell/Wren Sato)";

    static String found() {
        RecommendationsActivity r = Robolectric.setupActivity(RecommendationsActivity.class);
        RecyclerView list = r.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter() != null);
        return r.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void unpaidUsersGetTheNotPurchasedToastAndNoRequest() {
        RecommendationsActivity r = Robolectric.setupActivity(RecommendationsActivity.class);
        waitFor(() -> true);
        assertEquals("Recommendations are only for premium users", ShadowToast.getTextOfLatestToast());
        assertNull(((RecyclerView) r.findViewById(R.id.recyclerView)).getAdapter());
        // A RECS_DATE of 0 shows that nothing was fetched and so nothing was cached.
        assertEquals(0, Prefs.getLongPref(r, Prefs.RECS_DATE));
    }

    /** Paid: the query joins each saved work's first fandom and relationship, and is kept a day. */
    @Test
    public void paidUsersGetWorksLikeTheSavedOnesWithADayCache() {
        ReaderApplication app = (ReaderApplication) RuntimeEnvironment.getApplication();
        new DownloadWorkRequest(app, "101", true);
        waitFor(() -> app.openDb().getWorkItemDao().count() == 1);
        new DownloadWorkRequest(app, "104", true);
        waitFor(() -> app.openDb().getWorkItemDao().count() == 2);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("premium", true).commit();

        assertEquals("3 Found", found());
        assertEquals(BUILT, Prefs.getStringPref(app, Prefs.RECS_QUERY_TAG));

        // Overwriting the stored query while the date is still fresh changes the result to "1
        // Found". This proves the cached query is used rather than rebuilt.
        Prefs.setStringPref(app, Prefs.RECS_QUERY_TAG, "The Clockwork Kingdom");
        assertEquals("1 Found", found());

        // Two days is 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms, which is past the one-day cache.
        // The next load therefore rebuilds BUILT and finds three works again.
        Prefs.setLongPref(app, Prefs.RECS_DATE, System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
        assertEquals("3 Found", found());
        assertEquals(BUILT, Prefs.getStringPref(app, Prefs.RECS_QUERY_TAG));

        // Offline, a tapped work says so and the list comes back.
        RecommendationsActivity r = Robolectric.setupActivity(RecommendationsActivity.class);
        waitFor(() -> ((RecyclerView) r.findViewById(R.id.recyclerView)).getAdapter() != null);
        goOffline();
        Screens.tapRow(r, R.id.recyclerView, "The Keeper's Ledger");
        waitFor(() -> r.getString(R.string.sorry_cannot_get).equals(ShadowToast.getTextOfLatestToast()));
        // The list must be visible again after the failed tap, not left hidden behind the loading
        // state.
        assertEquals(View.VISIBLE, r.findViewById(R.id.swipeRefreshLayout).getVisibility());
    }
}
