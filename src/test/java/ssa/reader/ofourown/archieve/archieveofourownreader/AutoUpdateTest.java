/*
 * Checks the start-up auto-update. Two works are saved from the site, and one of them is made to
 * look stale by lowering its stored kudos. A second onCreate with the AUTO_UPD pref on must then
 * re-save only that work. The outcome is read from three places: the property change events the
 * application fires, the toasts it shows, and the rows left in the database, including the link
 * tables that a second save could fill twice.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ssa.archievereaderdao.model.WorkItem;
import ssa.archievereaderdao.model.WorkItemDao;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.Prefs;

/** With auto-update on, the start re-saves the saved works whose stats changed on the site. */
public class AutoUpdateTest extends SiteTest {
    /**
     * The Robolectric application instance; onCreate is called on it again below to act as the
     * next start of the app.
     */
    private final ReaderApplication app = (ReaderApplication) RuntimeEnvironment.getApplication();

    @Test
    public void startReSavesOnlyTheWorkWithNewStats() {
        app.reDoalowadWorks(new ArrayList<>(List.of("101", "103")));
        // Saving finishes on network threads, so the count is polled until both work rows exist.
        waitFor(() -> app.openDb().getWorkItemDao().count() == 2);
        WorkItemDao dao = app.openDb().getWorkItemDao();
        // Work 103 was saved before its last kudos.
        WorkItem old = dao.load(103L);
        // A stored kudos of 50 differs from the 51 asserted below, which is what marks 103 as
        // changed; 101 is left as it was saved.
        old.setKudos("50");
        dao.update(old);
        // Clears the toasts of the first saves, so the checks below see only those of the restart.
        ShadowToast.reset();
        List<PropertyChangeEvent> events = new ArrayList<>();
        app.addPropertyChangeListener(events::add);

        // The next start of the app, now with auto-update on.
        Prefs.setBoolPref(app, Prefs.AUTO_UPD, true);
        app.onCreate();
        // Waits until an event has arrived, the main looper has nothing queued and no HTTP call is
        // still running, so every re-save is done before anything is checked.
        waitFor(() -> !events.isEmpty() && shadowOf(Looper.getMainLooper()).isIdle()
                && ReaderApplication.httpClient.dispatcher().runningCallsCount() == 0);

        assertEquals("addWorkItem", events.get(0).getPropertyName());
        assertEquals("Gears and Ghosts has been synched with AO3 web site", ShadowToast.getTextOfLatestToast());
        // Work 101 still matches the site, so it gets no sync toast.
        assertFalse(ShadowToast.showedToast("The Keeper's Ledger has been synched with AO3 web site"));
        WorkItem updated = app.openDb().getWorkItemDao().load(103L);
        assertEquals("51", updated.getKudos());
        assertEquals("Ansel Vey", updated.getCharacterIds().get(0).getCharacterItem().getCharacterItemName());
        // Both works keep one link row for each fandom, relationship and character.
        assertEquals(2, app.openDb().getWorkFandomDao().count());
        assertEquals(2, app.openDb().getWorkRelationshipDao().count());
        assertEquals(4, app.openDb().getWorkCharacterDao().count());
    }
}
