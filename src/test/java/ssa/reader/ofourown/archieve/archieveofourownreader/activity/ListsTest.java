/*
 * Checks the work lists reached from a work's details: the author's works, a fandom tag's works,
 * works under a relationship or character link, and a series with its details. Each list is read
 * one page at a time through page buttons, and a row opens its work. The tag list also reloads on
 * refresh, which is triggered through the SwipeRefreshLayout's private listener. The series screen
 * shows an error toast and hides its spinner when the app is offline.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import ssa.reader.ofourown.archieve.archieveofourownreader.R;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.ObjectHolder;

public class ListsTest extends Screens {

    /**
     * Calls onClick on the clickable span at index link in the text view, as a tap on that part of
     * the text would, and returns the list screen this starts.
     */
    static Intent tapLink(WorkDetailActivity d, int id, int link) {
        TextView tv = d.findViewById(id);
        ((Spanned) tv.getText()).getSpans(0, tv.length(), ClickableSpan.class)[link].onClick(tv);
        return started(d, WorkListByItemActivity.class);
    }

    @Test
    public void authorNameListsTheAuthorsWorksByPage() {
        WorkDetailActivity d = openWork("101");
        d.findViewById(R.id.author).performClick();
        AuthorActivity a = Robolectric.buildActivity(AuthorActivity.class, started(d, AuthorActivity.class)).setup().get();
        // The author has four works, with one row on page 2 and three on page 1, so a page holds
        // three rows.
        assertEquals(1, rowsAfterPage(a, R.id.recyclerView, "2"));
        assertEquals("4 Works by quillfeather", a.getSupportActionBar().getTitle().toString());
        assertEquals(3, rowsAfterPage(a, R.id.recyclerView, "1"));

        // A row there opens that work, an adult one included.
        ObjectHolder.setWorkItem(null);
        // The holder was cleared just before, so the content checked below can only come from this
        // tap.
        tapRow(a, R.id.recyclerView, "What the Sea Keeps");
        started(a, WorkDetailActivity.class);
        assertTrue(ObjectHolder.getWorkItem().workContent.contains("The storm took the boat"));
    }

    @Test
    public void tagLinksListTheTagsWorksByPageAndRefresh() throws Exception {
        WorkDetailActivity d = openWork("101");
        ((LinearLayout) d.findViewById(R.id.fandomLayout)).getChildAt(0).performClick();
        WorkListByItemActivity w = Robolectric.buildActivity(WorkListByItemActivity.class, started(d, WorkListByItemActivity.class)).setup().get();
        // The same paging as the author list applies: the tag's four works split into three and
        // one.
        assertEquals(1, rowsAfterPage(w, R.id.feedRecyclerView, "2"));
        assertEquals("4 Works in Starlight Harbor (TV)", w.getSupportActionBar().getTitle().toString());

        // Pulling to refresh loads the tag's page again.
        SwipeRefreshLayout swipe = w.findViewById(R.id.swipeRefreshLayout);
        RecyclerView tagList = w.findViewById(R.id.feedRecyclerView);
        RecyclerView.Adapter<?> before = tagList.getAdapter();
        // The refresh listener is a private field of SwipeRefreshLayout, so it is read by
        // reflection and called directly instead of simulating a pull.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // A new adapter and a stopped spinner show the reload is done; page one again holds three
        // works.
        waitFor(() -> tagList.getAdapter() != before && !swipe.isRefreshing());
        assertEquals(3, tagList.getAdapter().getItemCount());

        // Tag names are percent-encoded in the tag URL: the space becomes %20 and the ampersand
        // %26.
        assertEquals("/tags/Mara%20Quill%20%26%20Tobin%20Reyes/works", tapLink(d, R.id.relationships, 0).getStringExtra("tagurl"));
        // Span index 1 is the second character link, Tobin Reyes, as the title checked below
        // shows.
        WorkListByItemActivity c = Robolectric.buildActivity(WorkListByItemActivity.class, tapLink(d, R.id.characters, 1)).setup().get();
        RecyclerView list = c.findViewById(R.id.feedRecyclerView);
        waitFor(() -> list.getAdapter() != null);
        assertEquals("3 Works in Tobin Reyes", c.getSupportActionBar().getTitle().toString());
    }

    /** Series details (GetSerieRequest's fields) and both pages of its works. */
    @Test
    public void seriesLinkShowsTheSeriesAndItsWorksByPage() {
        WorkDetailActivity d = openWork("101");
        d.findViewById(R.id.serieTv).performClick();
        SerieActivity s = Robolectric.buildActivity(SerieActivity.class, started(d, SerieActivity.class)).setup().get();
        assertEquals(1, rowsAfterPage(s, R.id.recyclerView, "2"));
        // The retry layout stays hidden once the series has loaded.
        assertEquals(View.GONE, s.findViewById(R.id.tryAgainLayout).getVisibility());
        assertEquals("Harbor Lights", text(s, R.id.title));
        assertEquals("quillfeather", text(s, R.id.author));
        assertEquals("Three stories about the lighthouse at Starlight Harbor.", text(s, R.id.preview));
        assertTrue(text(s, R.id.series_begun).endsWith("2021-01-05"));
        assertTrue(text(s, R.id.series_updated).endsWith("2021-06-20"));
        assertTrue(text(s, R.id.stats).contains("Works: 3"));
        assertEquals(2, rowsAfterPage(s, R.id.recyclerView, "1"));

        // Offline, a tapped work says so and the spinner stops.
        goOffline();
        tapRow(s, R.id.recyclerView, "The Keeper's Ledger");
        waitFor(() -> s.getString(R.string.sorry_cannot_get).equals(ShadowToast.getTextOfLatestToast()));
        // The progress spinner must be hidden again after the failure.
        assertEquals(View.GONE, s.findViewById(R.id.doubleArcprogress).getVisibility());
    }
}
