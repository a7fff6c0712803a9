package ssa.reader.ofourown.archieve.archieveofourownreader.activity;

import static org.junit.Assert.assertEquals;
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
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Gears and Ghosts by inkwright", ((TextView) first.findViewById(R.id.topicTextView)).getText().toString());

        // The star downloads the work into the database.
        first.findViewById(R.id.favImgBtn).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        ReaderApplication app = (ReaderApplication) RuntimeEnvironment.getApplication();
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
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (((Button) buttons.getChildAt(i)).getText().toString().equals("2")) {
                buttons.getChildAt(i).performClick();
            }
        }
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent series = shadowOf(subs).getNextStartedActivity();
        assertEquals(SerieActivity.class.getName(), series.getComponent().getClassName());
        assertEquals("/series/7", series.getStringExtra("serie_id"));
    }
}
