/*
 * Opens WorkDetailActivity the way a list tap does, saves the work through the settings dialog,
 * then reads the result back from the app's database. The helper puts a bare work item holding
 * only an id into ObjectHolder before the activity starts. It waits for a non-empty action bar
 * title, clicks the settings image, picks the first dialog item and waits for the given toast. One
 * test checks the stored work, its chapters and tag links, and that a second save adds no extra
 * link rows. The other checks that a work answered with the register-only message stores nothing.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ssa.archievereaderdao.model.Chapter;
import ssa.archievereaderdao.model.WorkItem;
import ssa.reader.ofourown.archieve.archieveofourownreader.R;
import ssa.reader.ofourown.archieve.archieveofourownreader.ReaderApplication;
import ssa.reader.ofourown.archieve.archieveofourownreader.SiteTest;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.ObjectHolder;

/** Saving from a work's screen: settings, "save for offline". */
public class WorkDetailSaveTest extends SiteTest {
    /**
     * The application Robolectric runs the activity in; its openDb gives the database the save
     * writes to, so the assertions read what the screen stored.
     */
    private final ReaderApplication app = (ReaderApplication) RuntimeEnvironment.getApplication();

    /** Opens a work as a list tap hands it over (no details yet), then picks "save for offline". */
    private WorkDetailActivity saveFromWorkScreen(String workId, int toast) {
        // Fully qualified because the DAO's WorkItem is imported for the assertions; this is the
        // in-memory work type that ObjectHolder hands to the screen.
        ssa.reader.ofourown.archieve.archieveofourownreader.object.WorkItem handed =
                new ssa.reader.ofourown.archieve.archieveofourownreader.object.WorkItem();
        handed.workId = workId;
        ObjectHolder.setWorkItem(handed);
        WorkDetailActivity activity = Robolectric.setupActivity(WorkDetailActivity.class);
        // Polls until the activity has set a title; the first test later checks that this title is
        // the work's name.
        waitFor(() -> !activity.getSupportActionBar().getTitle().toString().isEmpty());
        activity.findViewById(R.id.img_settings).performClick();
        // Item 0 of the settings dialog is the save-for-offline entry in this flow.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The toast marks the end of the save attempt, so callers can read the database as soon as
        // this returns.
        waitFor(() -> ShadowToast.showedToast(app.getString(toast)));
        return activity;
    }

    @Test
    public void saveForOfflinePassesTheAdultCautionAndStoresEveryChapter() {
        WorkDetailActivity activity = saveFromWorkScreen("105", R.string.work_downloaded);

        // loadAll reads straight from the DAO, so the checks below see persisted rows, not the
        // activity's copy.
        List<WorkItem> saved = app.openDb().getWorkItemDao().loadAll();
        assertEquals(1, saved.size());
        WorkItem work = saved.get(0);
        assertEquals("What the Sea Keeps", work.getWorkTitle());
        assertEquals("Explicit", work.getRatingTags());
        List<Chapter> chapters = work.getChapters();
        assertEquals(2, chapters.size());
        assertEquals("Chapter 2: Still Water", chapters.get(1).getChapterName());
        assertTrue(chapters.get(1).getChapterContent().contains("The light stayed on."));
        // Relationship and character names are reached through the work's link rows, so these
        // checks prove the links were written as well as the tags.
        assertEquals("Tobin Reyes/Elias Marr", work.getRelationshipIds().get(0).getRelationship().getRelationshipName());
        assertEquals("Elias Marr", work.getCharacterIds().get(1).getCharacterItem().getCharacterItemName());
        assertEquals("What the Sea Keeps", activity.getSupportActionBar().getTitle().toString());

        // Saved again: still one link row for each fandom, relationship and character.
        ShadowToast.reset();
        // The ShadowToast.reset just above clears the first toast; without it showedToast would
        // already be true and this wait would not wait for the second save.
        saveFromWorkScreen("105", R.string.work_downloaded);
        // These counts cover the whole link tables: one fandom, one relationship and two
        // characters for this single work, where a second set of links would double them.
        assertEquals(1, app.openDb().getWorkFandomDao().count());
        assertEquals(1, app.openDb().getWorkRelationshipDao().count());
        assertEquals(2, app.openDb().getWorkCharacterDao().count());
    }

    @Test
    public void aRegisteredOnlyWorkIsNotSaved() {
        saveFromWorkScreen("106", R.string.work_unavail_register);

        // A count of zero means no work row at all was written, not even a partial one.
        assertEquals(0, app.openDb().getWorkItemDao().count());
    }
}
