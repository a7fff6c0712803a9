/*
 * Lists the works for one tag: the "tagname" extra titles the screen and the page at the "tagurl"
 * extra is fetched by a GeneralPageRequest. Results arrive in onFeedRequestCompleted, which builds
 * a FeedAdapter for the list and page buttons via Utils.addButtons. Those buttons are handled by
 * this activity's onClick, which loads the page in their tag. Swipe-to-refresh reloads tagurl, and
 * a progress view replaces the list while a request runs. onWorkRequestCompleted passes a loaded
 * work to WorkDetailActivity through ObjectHolder.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.developers.coolprogressviews.DoubleArcProgress;

import java.util.ArrayList;
import java.util.HashMap;

import ssa.reader.ofourown.archieve.archieveofourownreader.R;
import ssa.reader.ofourown.archieve.archieveofourownreader.adapter.FeedAdapter;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.GeneralPageRequest;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.GetFeedRequestListener;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.GetWorkRequestListener;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.ChapterOnline;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.NewsFeedItem;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.PageItem;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.SearchQuery;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.WorkItem;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.ObjectHolder;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.Utils;

public class WorkListByItemActivity extends BaseActivity implements GetFeedRequestListener, GetWorkRequestListener, View.OnClickListener {

    /**
     * Both are overwritten from intent extras in onCreate; a missing "tagurl" skips the initial
     * load.
     */
    String tagname = "", tagurl = "";
    public SearchQuery query;
    ArrayList<NewsFeedItem> items;
    ArrayList<PageItem> pages;

    RecyclerView feedRecyclerView;
    SwipeRefreshLayout mSwipeRefreshLayout;

    FeedAdapter adapter;
    DoubleArcProgress doubleArcProgress;
    LinearLayout buttonsLayout;
    private TextView titletextView;
    private RelativeLayout bgLayout;
    /**
     * Starts empty, so the tag name stays as the title until a result carries non-empty found
     * text.
     */
    private String foundItems = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_list_by_item);
        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        tagname = getIntent().getStringExtra("tagname");
        tagurl = getIntent().getStringExtra("tagurl");

        getSupportActionBar().setTitle(tagname);
        findAllViewsById();
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                WorkListByItemActivity.this.refreshContent();
            }
        });
        // Load the tag's page directly
        if (tagurl != null) {
            // The list is hidden and the progress view shown until a request callback swaps them
            // back.
            doubleArcProgress.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.setVisibility(View.GONE);
            new GeneralPageRequest(this, tagurl).startRequest();
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume, so a theme change made elsewhere shows when this screen
        // returns to the front.
        applyTheme();
    }

    /**
     * Apply theme
     */
    @Override
    protected void applyTheme() {
        super.applyTheme();
        if (nightTheme) {
            // bgLayout is set in findAllViewsById during onCreate, which always runs before
            // onResume reaches here.
            bgLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.grey_bg_dark));
        } else {
            bgLayout.setBackgroundColor(ContextCompat.getColor(this, android.R.color.white));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_settings) {
            // Settings is consumed without any action.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Find all Views by id
     */
    private void findAllViewsById() {
        titletextView = (TextView) findViewById(R.id.titletextView);
        // The found count goes to the action bar title instead, through updateFoundCountTitle.
        titletextView.setVisibility(View.GONE);
        buttonsLayout = (LinearLayout) findViewById(R.id.buttonsLayout);
        feedRecyclerView = (RecyclerView) findViewById(R.id.feedRecyclerView);
        // Tells RecyclerView that content changes do not alter its own size, which lets it skip
        // some layout passes.
        feedRecyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        feedRecyclerView.setLayoutManager(linearLayoutManager);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        doubleArcProgress = (DoubleArcProgress) findViewById(R.id.doubleArcprogress);
        bgLayout = (RelativeLayout) findViewById(R.id.bgLayout);
    }

    /**
     * Refresh Content, rerun the request
     * This will run when Swipe down action
     */
    private void refreshContent() {
        // Posted through a Handler instead of running directly
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                WorkListByItemActivity.this.doubleArcProgress.setVisibility(View.VISIBLE);
                WorkListByItemActivity.this.mSwipeRefreshLayout.setVisibility(View.GONE);
                new GeneralPageRequest(WorkListByItemActivity.this, tagurl).startRequest();
                // The refresh spinner stays on until onFeedRequestCompleted turns it off.
                WorkListByItemActivity.this.mSwipeRefreshLayout.setRefreshing(true);
            }
        });

    }

    @Override
    public void onFeedRequestCompleted(ArrayList<NewsFeedItem> items, ArrayList<PageItem> pages, String foundItems) {
        // Fields and the adapter are set on the calling thread; only the view work below is posted
        // to the UI thread.
        this.items = items;
        this.pages = pages;
        this.foundItems=foundItems;

        adapter = new FeedAdapter(WorkListByItemActivity.this.items, WorkListByItemActivity.this, nightTheme);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The favourites fragment is a static on MainActivity that may not exist; it is
                // registered only when present, so it hears the adapter's property changes.
                if (MainActivity.favFragment != null) {
                    adapter.addPropertyChangeListener(MainActivity.favFragment);
                }
                WorkListByItemActivity.this.feedRecyclerView.setAdapter(WorkListByItemActivity.this.adapter);
                // This activity is passed as the click listener, so every page button ends in
                // onClick below.
                Utils.addButtons(buttonsLayout, WorkListByItemActivity.this.pages, WorkListByItemActivity.this, WorkListByItemActivity.this);
                updateFoundCountTitle();
                WorkListByItemActivity.this.doubleArcProgress.setVisibility(View.GONE);
                WorkListByItemActivity.this.mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                WorkListByItemActivity.this.mSwipeRefreshLayout.setRefreshing(false);
            }
        });


    }

    @Override
    public void onFeedRequestCompleted(ArrayList<NewsFeedItem> items, ArrayList<PageItem> pages,String titleText, boolean buttonExists) {
        // buttonExists is ignored, and titleText is treated as the found-items text.
        onFeedRequestCompleted(items, pages, titleText);
    }

    @Override
    public void onWorkRequestCompleted(final WorkItem work, final HashMap<Integer, ChapterOnline> chapters, final boolean bookmarked) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WorkListByItemActivity.this.doubleArcProgress.setVisibility(View.GONE);
                WorkListByItemActivity.this.mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                // Progress is hidden first in both branches, so a failed load still leaves the
                // list visible.
                if (work == null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.sorry_cannot_get), Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(WorkListByItemActivity.this, WorkDetailActivity.class);
                    // The work, chapters and bookmark flag are passed through static ObjectHolder
                    // slots rather than intent extras, so they must be set before startActivity.
                    ObjectHolder.setWorkItem(work);
                    ObjectHolder.setChaptersOnline(chapters);
                    ObjectHolder.setBookmarked(bookmarked);
                    startActivity(intent);
                }
            }
        });

    }

    @Override
    public void onRequestStarted() {
        doubleArcProgress.setVisibility(View.VISIBLE);
        mSwipeRefreshLayout.setVisibility(View.GONE);
    }

    /**
     * Set title , count of items loaded
     */
    public void updateFoundCountTitle() {
        // The title changes only for non-empty text and when an action bar exists; otherwise the
        // tag name stays.
        if (foundItems.length() > 0&&getSupportActionBar()!=null) {
            getSupportActionBar().setTitle(foundItems);
        }
    }

    @Override
    public void onClick(View view) {
        // Each page button's tag holds its link; a relative one gains a leading slash, e.g.
        // "works?page=2" becomes "/works?page=2".
        String url=(String)view.getTag();
        if(!url.startsWith("/")){
            url="/"+url;
        }
        if (url.length() > 0) {
            doubleArcProgress.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.setVisibility(View.GONE);
            new GeneralPageRequest(this, url).startRequest();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated, so this activity adds no items to the action bar.
        return true;
    }
}
