package ssa.reader.ofourown.archieve.archieveofourownreader.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import ssa.reader.ofourown.archieve.archieveofourownreader.R;
import ssa.reader.ofourown.archieve.archieveofourownreader.fragment.FavoritesFragment;

/**
 * Lists the works saved for offline reading, titled with their count. Its fragment becomes
 * MainActivity.favFragment, so a work starred in a feed reloads the list.
 */
public class DownloadedActivity extends BaseActivity {

    FavoritesFragment favoritesFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloaded);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        favoritesFragment = new FavoritesFragment();
        MainActivity.favFragment = favoritesFragment;
        getSupportFragmentManager().beginTransaction().replace(R.id.container, favoritesFragment).commit();
    }

    /**
     * The fragment reloads the list when it resumes, which happens in super.onPostResume.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        updateFavCountTitle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * FavoritesAdapter calls this after deleting a work.
     */
    public void updateFavCountTitle() {
        favoritesFragment.updateFavCountTitle();
    }
}
