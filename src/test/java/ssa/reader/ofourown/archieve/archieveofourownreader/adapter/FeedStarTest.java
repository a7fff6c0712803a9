/*
 * Checks the star button on the main feed's first row: saving a whole work for offline reading,
 * removing it, and the saved-works limit. firstRow starts MainActivity and waits until the feed
 * adapter has rows. It then measures and lays out the RecyclerView by hand so position 0 has a
 * bound view holder. starRes reads which drawable resource the star's background came from, which
 * is how the tests tell the active star from the inactive one. The first test listens for the
 * adapter's property-change events to know when the save is done. The second seeds 51 rows and
 * then turns on the premium preference.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ssa.archievereaderdao.model.Chapter;
import ssa.archievereaderdao.model.WorkItem;
import ssa.archievereaderdao.model.WorkItemDao;
import ssa.reader.ofourown.archieve.archieveofourownreader.R;
import ssa.reader.ofourown.archieve.archieveofourownreader.ReaderApplication;
import ssa.reader.ofourown.archieve.archieveofourownreader.SiteTest;
import ssa.reader.ofourown.archieve.archieveofourownreader.activity.MainActivity;

/** From the feed, the star saves the whole work for offline reading, and removes it again. */
public class FeedStarTest extends SiteTest {
    private final ReaderApplication app = (ReaderApplication) RuntimeEnvironment.getApplication();

    private View firstRow() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView feed = activity.findViewById(R.id.feedRecyclerView);
        waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 0);
        // An explicit measure and layout at exact sizes makes the RecyclerView bind its rows, so
        // findViewHolderForAdapterPosition(0) has a holder to return. The sizes only need room for
        // the first row.
        feed.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        feed.layout(0, 0, 1080, 4000);
        return feed.findViewHolderForAdapterPosition(0).itemView;
    }

    private static int starRes(View row) {
        // getCreatedFromResId is the Robolectric shadow's record of the resource id a drawable was
        // loaded from, so the result compares directly with R.drawable ids.
        return shadowOf(row.findViewById(R.id.favImgBtn).getBackground()).getCreatedFromResId();
    }

    @Test
    public void starSavesTheWholeWorkAndStarAgainRemovesIt() {
        View row = firstRow();
        List<PropertyChangeEvent> events = new ArrayList<>();
        // The method reference appends every event to the list; waitFor below polls that list
        // until the first event arrives.
        PropertyChangeListener listener = events::add;
        RecyclerView feed = (RecyclerView) row.getParent();
        FeedAdapter adapter = (FeedAdapter) feed.getAdapter();
        adapter.addPropertyChangeListener(listener);
        WorkItemDao dao = app.openDb().getWorkItemDao();

        row.findViewById(R.id.favImgBtn).performClick();
        waitFor(() -> !events.isEmpty());
        // Removed as soon as the first event arrives, so later events do not grow the list being
        // checked.
        adapter.removePropertyChangeListener(listener);

        // The first event, named addWorkItem, marks the save as finished before the DAO is read.
        assertEquals("addWorkItem", events.get(0).getPropertyName());
        assertEquals(R.drawable.ic_star_active, starRes(row));
        List<WorkItem> saved = dao.loadAll();
        assertEquals(1, saved.size());
        WorkItem work = saved.get(0);
        assertEquals("104", work.getWorkId());
        assertEquals("Midnight Lessons", work.getWorkTitle());
        List<Chapter> chapters = work.getChapters();
        assertEquals(3, chapters.size());
        assertEquals("Chapter 3: Perihelion", chapters.get(2).getChapterName());
        // Chapter 2's stored content holds its own heading as well as its text.
        assertTrue(chapters.get(1).getChapterContent().contains("Chapter 2: Eclipse"));
        assertTrue(chapters.get(1).getChapterContent().contains("Neither of them minded."));
        assertEquals("Moonfall Academy", work.getFandomIds().get(0).getFandom().getFandomName());
        assertEquals("Iris Dell/Wren Sato", work.getRelationshipIds().get(0).getRelationship().getRelationshipName());
        assertEquals("Wren Sato", work.getCharacterIds().get(1).getCharacterItem().getCharacterItemName());

        // The second click is checked with no wait, so the delete and the icon change are expected
        // to happen during the click.
        row.findViewById(R.id.favImgBtn).performClick();
        assertEquals(0, dao.count());
        assertEquals(R.drawable.ic_star, starRes(row));
    }

    @Test
    public void overFiftySavedWorksUnpaidUserGetsLimitToastPaidUserSaves() {
        WorkItemDao dao = app.openDb().getWorkItemDao();
        // Inserts 51 bare rows, with ids and work ids 1 through 51, so the store already holds
        // more than fifty works before the click.
        for (long id = 1; id <= 51; id++) {
            WorkItem saved = new WorkItem();
            saved.setId(id);
            saved.setWorkId(String.valueOf(id));
            dao.insert(saved);
        }
        View row = firstRow();

        row.findViewById(R.id.favImgBtn).performClick();
        // Without the premium preference the click is refused with the limit toast and opens no
        // dialog at all.
        assertEquals(app.getString(R.string.limit_reached), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // commit writes synchronously, so the next click already reads premium as true.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("premium", true).commit();
        row.findViewById(R.id.favImgBtn).performClick();
        // 52 is the 51 seeded rows plus the newly saved work.
        waitFor(() -> dao.count() == 52);
        assertEquals(R.drawable.ic_star_active, starRes(row));
    }
}
