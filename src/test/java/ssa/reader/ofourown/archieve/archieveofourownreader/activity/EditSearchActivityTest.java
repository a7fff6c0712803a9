/*
 * Drives the search editor end to end. The main screen starts it, a callback fills its fields, and
 * the Search button returns a SearchQuery with result code 1. The main screen receives that result
 * and swaps in a new feed fragment. The first test saves a search, reopens the editor to find it
 * prefilled, narrows it with an exclusion and a relationship pair, then changes the pair. The
 * second seeds the saved query, excluded tags and first-fic switch through Prefs, then checks the
 * feed they give and the state of the box in the quick search.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static ssa.reader.ofourown.archieve.archieveofourownreader.activity.MainActivityTest.pages;
import static ssa.reader.ofourown.archieve.archieveofourownreader.activity.MainActivityTest.start;
import static ssa.reader.ofourown.archieve.archieveofourownreader.activity.MainActivityTest.title;
import static ssa.reader.ofourown.archieve.archieveofourownreader.activity.MainActivityTest.titles;

import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ssa.reader.ofourown.archieve.archieveofourownreader.R;
import ssa.reader.ofourown.archieve.archieveofourownreader.SiteTest;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.SearchQuery;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.Prefs;

public class EditSearchActivityTest extends SiteTest {

    /**
     * Opens the search editor with the intent the launcher started, lets change() fill it, taps
     * Search, hands the result back to the launcher and waits for its new feed. Returns the query
     * that came back.
     */
    private static SearchQuery search(MainActivity main, Intent open, Consumer<EditSearchActivity> change) {
        // setup drives the editor through create, start and resume, so its fields and spinners
        // exist before change runs.
        ActivityController<EditSearchActivity> controller = Robolectric.buildActivity(EditSearchActivity.class, open).setup();
        EditSearchActivity edit = controller.get();
        change.accept(edit);
        // A condition that already holds still idles the main looper once, so work queued by the
        // field changes runs before Search is tapped.
        waitFor(() -> true);
        edit.findViewById(R.id.searchButton).performClick();
        // 1 is the result code the editor sets on Search, and the same code is handed back to the
        // launcher below.
        assertEquals(1, shadowOf(edit).getResultCode());
        Intent result = shadowOf(edit).getResultIntent();
        controller.pause().stop().destroy();
        // The current feed fragment is kept so the wait can tell when the launcher has replaced
        // it.
        Object before = MainActivity.fragment;
        shadowOf(main).receiveResult(open, 1, result);
        // The new fragment must exist, have its view and hold an adapter before its feed is read.
        waitFor(() -> MainActivity.fragment != before && MainActivity.fragment.getView() != null
                && ((RecyclerView) MainActivity.fragment.getView().findViewById(R.id.feedRecyclerView)).getAdapter() != null);
        return (SearchQuery) result.getSerializableExtra("query");
    }

    private static Intent openFromDrawer(MainActivity main) {
        ListView drawer = main.findViewById(R.id.drawerList);
        // Position 0 of the drawer list starts the search editor.
        drawer.performItemClick(null, 0, 0);
        return shadowOf(main).getNextStartedActivity();
    }

    private static void type(EditSearchActivity edit, int field, String text) {
        ((EditText) edit.findViewById(field)).setText(text);
    }

    private static void select(EditSearchActivity edit, int spinner, String label) {
        Spinner s = edit.findViewById(spinner);
        for (int i = 0; i < s.getCount(); i++) {
            // Compares each spinner entry with the label; with no match the selection stays
            // unchanged, and with several matches the last one wins.
            if (s.getItemAtPosition(i).equals(label)) s.setSelection(i);
        }
    }

    private static String selected(EditSearchActivity edit, int spinner) {
        return (String) ((Spinner) edit.findViewById(spinner)).getSelectedItem();
    }

    @Test
    public void searchIsSavedAndTheFeedShowsIt() {
        MainActivity main = start();
        SearchQuery query = search(main, openFromDrawer(main), edit -> {
            type(edit, R.id.includeTagsEditText, "Angst");
            select(edit, R.id.ratingSpinner, "Teen And Up Audiences");
        });
        assertEquals("Angst", query.tag);
        // One work on the site matches Angst at that rating, and a single result leaves no page
        // buttons.
        assertEquals("1 Found", title(main));
        assertEquals(List.of("Gears and Ghosts by inkwright"), titles(main));
        assertEquals(List.of(), pages(main));

        // The editor opens again with the saved search; a relationship and an exclusion narrow it.
        search(main, openFromDrawer(main), edit -> {
            assertEquals("Angst", ((EditText) edit.findViewById(R.id.includeTagsEditText)).getText().toString());
            assertEquals("Teen And Up Audiences", selected(edit, R.id.ratingSpinner));
            // Emptying the include tag leaves the exclusion and the relationship to do the
            // filtering.
            type(edit, R.id.includeTagsEditText, "");
            type(edit, R.id.excludeTagsEditText, "Slow Burn");
            type(edit, R.id.relationshipEditText1, "Mara Quill");
            type(edit, R.id.relationshipEditText2, "Tobin Reyes");
        });
        assertEquals(List.of("The Keeper's Ledger by quillfeather"), titles(main));

        // Another pair replaces the relationship instead of joining it.
        SearchQuery changed = search(main, openFromDrawer(main), edit -> {
            select(edit, R.id.ratingSpinner, "Explicit");
            type(edit, R.id.relationshipEditText1, "Tobin Reyes");
            type(edit, R.id.relationshipEditText2, "Elias Marr");
        });
        // One relationship rather than two shows that the new pair replaced the saved one.
        assertEquals(1, changed.relationships.size());
        assertEquals(List.of("What the Sea Keeps by quillfeather"), titles(main));
    }

    @Test
    public void feedQueryTakesExclusionsAndTheFirstFicSwitchFromPrefs() {
        Context app = RuntimeEnvironment.getApplication();
        Prefs.setStringPref(app, Prefs.SEARCH_Q_PREF, "Popular");
        // Excluded tags are stored as one comma-separated string.
        Prefs.setStringPref(app, Prefs.EXCLUDE_TAG, "Slow Burn,Angst");
        Prefs.setBoolPref(app, Prefs.SHOW_FIRST_FIC, false);
        MainActivity main = start();
        assertEquals(List.of("The Keeper's Ledger by quillfeather"), titles(main));

        // The quick search shows the tags without the first-fic exclusions, so ticking the box
        // brings first fics back.
        main.onOptionsItemSelected(((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.action_search));
        // The toolbar's search item started the editor, so its intent is taken from the launcher's
        // next started activity.
        search(main, shadowOf(main).getNextStartedActivity(), edit -> {
            CheckBox firstFic = edit.findViewById(R.id.firstFicCheckBox);
            assertFalse(firstFic.isChecked());
            firstFic.setChecked(true);
        });
        // With first fics allowed again, Midnight Lessons joins the feed and comes before The
        // Keeper's Ledger.
        assertEquals(List.of("Midnight Lessons by lunaria", "The Keeper's Ledger by quillfeather"), titles(main));
    }
}
