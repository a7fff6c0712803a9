/*
 * Checks the list of saved works. Two works saved through the application fill it, and its action
 * bar title carries the count. Tapping a row opens that work's details, and the row's button
 * deletes the work only after the dialog's positive button is pressed. After the delete, the
 * database, the adapter and the title must all show one work.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ssa.reader.ofourown.archieve.archieveofourownreader.R;
import ssa.reader.ofourown.archieve.archieveofourownreader.ReaderApplication;
import ssa.reader.ofourown.archieve.archieveofourownreader.SiteTest;

/** The saved works list. */
public class DownloadedActivityTest extends SiteTest {

    @Test
    public void listsSavedWorksOpensOneAndDeletesOneAfterAsking() {
        ReaderApplication app = (ReaderApplication) RuntimeEnvironment.getApplication();
        // Saves works 101 and 103 from the site; saving finishes off the main thread, hence the
        // wait.
        app.reDoalowadWorks(new ArrayList<>(List.of("101", "103")));
        waitFor(() -> app.openDb().getWorkItemDao().count() == 2);

        DownloadedActivity activity = Robolectric.setupActivity(DownloadedActivity.class);
        // The title is the count followed directly by the favorites string, with no space between
        // them.
        assertEquals("2" + app.getString(R.string.favorites), activity.getSupportActionBar().getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.favRecyclerView);
        // Robolectric gives the list no size, so it is measured and laid out by hand; without this
        // no view holders exist and the lookup below returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // Position 1 holds work 103, as the workId of the opened intent shows.
        View row = list.findViewHolderForAdapterPosition(1).itemView;

        row.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WorkDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("103", opened.getStringExtra("workId"));

        row.findViewById(R.id.favImgBtn).performClick();
        // The tap only opens the confirmation dialog; nothing is deleted yet.
        assertEquals(2, app.openDb().getWorkItemDao().count());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the confirmation queued on the main looper before the counts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, app.openDb().getWorkItemDao().count());
        assertEquals("101", app.openDb().getWorkItemDao().loadAll().get(0).getWorkId());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("1" + app.getString(R.string.favorites), activity.getSupportActionBar().getTitle().toString());
    }
}
