package ssa.reader.ofourown.archieve.archieveofourownreader.activity;

import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ssa.reader.ofourown.archieve.archieveofourownreader.R;
import ssa.reader.ofourown.archieve.archieveofourownreader.SiteTest;

public class MainActivityTest extends SiteTest {

    @Test
    public void startShowsTheFeedWithPageButtons() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView feed = activity.findViewById(R.id.feedRecyclerView);
        waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 0);
        LinearLayout buttons = activity.findViewById(R.id.buttonsLayout);
        assertTrue(buttons.getChildCount() > 1);
    }
}
