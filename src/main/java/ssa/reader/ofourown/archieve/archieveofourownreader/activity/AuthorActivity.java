/*
 * Lists an author's works in a RecyclerView with page buttons, fetched through AuthorPageRequest.
 * onCreate starts the first request with the "authorname" extra; onFeedRequestCompleted receives
 * items, pages and a found text and, on the UI thread, swaps the spinner for the list, builds a
 * FeedAdapter and the page buttons, and retitles the bar. Pull-to-refresh and page buttons start
 * the same request again, the buttons with a relative URL in place of the name. When a work
 * request completes, onWorkRequestCompleted hands the result to WorkDetailActivity through
 * ObjectHolder.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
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
import ssa.reader.ofourown.archieve.archieveofourownreader.network.AuthorPageRequest;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.GetFeedRequestListener;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.GetWorkRequestListener;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.ChapterOnline;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.NewsFeedItem;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.PageItem;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.WorkItem;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.ObjectHolder;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.Prefs;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.Utils;

/**
 * Acts as listener for both feed and work requests and as click listener for the page buttons.
 */
public class AuthorActivity extends BaseActivity implements GetFeedRequestListener, GetWorkRequestListener, View.OnClickListener{

    RecyclerView recyclerView;
    DoubleArcProgress doubleArcProgress;
    FeedAdapter adapter;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Author name from the intent; refresh always requests by this name, not by the URL a page
     * button last used.
     */
    String authorname = "";
    private LinearLayout bgLayout;

    ArrayList<NewsFeedItem> items;
    ArrayList<PageItem> pages;
    LinearLayout buttonsLayout;

    /**
     * Text set as the toolbar title once a feed arrives; empty keeps the author name.
     */
    String foundItems = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_author);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        authorname = getIntent().getStringExtra("authorname");
        getSupportActionBar().setTitle(authorname);

        buttonsLayout = (LinearLayout)findViewById(R.id.buttonsLayout);

        bgLayout = (LinearLayout)findViewById(R.id.backgroudLayout);
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshContent();
                    }
                }
        );

        // The spinner shows and the list is hidden until the first feed arrives.
        doubleArcProgress = (DoubleArcProgress)findViewById(R.id.doubleArcprogress);
        doubleArcProgress.setVisibility(View.VISIBLE);
        mSwipeRefreshLayout.setVisibility(View.GONE);

        // Results come back through the listener methods, which move view work onto the UI thread
        // with runOnUiThread.
        new AuthorPageRequest(this, authorname).startRequest();

        applyTheme();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing resets the stored work id to empty and the last scroll position to 0.
        Prefs.setStringPref(this, Prefs.WORK_ID, "");
        Prefs.setFloatPref(this, Prefs.LAST_SCROLL, 0.0f);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        doubleArcProgress.setVisibility(View.GONE);
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        // nightTheme was just reloaded from prefs by super.applyTheme.
        if (nightTheme) {
            bgLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.grey_bg_dark));
        }
        else {
            bgLayout.setBackgroundColor(ContextCompat.getColor(this, android.R.color.white));
        }
    }

    @Override
    public void onFeedRequestCompleted(ArrayList<NewsFeedItem> items, ArrayList<PageItem> pages, String foundItems) {
        this.items = items;
        this.pages = pages;
        this.foundItems = foundItems;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The adapter gets the nightTheme value current at this moment.
                adapter = new FeedAdapter(AuthorActivity.this.items, AuthorActivity.this, nightTheme);
                recyclerView.setAdapter(adapter);
                Utils.addButtons(buttonsLayout, AuthorActivity.this.pages, AuthorActivity.this, AuthorActivity.this);
                updateFoundCountTitle();
                doubleArcProgress.setVisibility(View.GONE);
                mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onFeedRequestCompleted(ArrayList<NewsFeedItem> items, ArrayList<PageItem> pages, String foundItems, boolean cookieError) {
         // The cookieError flag is ignored; both overloads lead to the same UI update.
         onFeedRequestCompleted(items, pages, foundItems);
    }

    /**
     * The spinner replaces the list, so setRefreshing(true) acts on a hidden layout until the feed
     * returns and sets it false.
     */
    private void refreshContent() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                doubleArcProgress.setVisibility(View.VISIBLE);
                mSwipeRefreshLayout.setVisibility(View.GONE);
                new AuthorPageRequest(AuthorActivity.this, authorname).startRequest();
                mSwipeRefreshLayout.setRefreshing(true);
            }
        });
    }

    @Override
    public void onWorkRequestCompleted(final WorkItem workItem, final HashMap<Integer, ChapterOnline> chaptersOnline, final boolean bookmarked) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doubleArcProgress.setVisibility(View.GONE);
                mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                if (workItem != null) {
                    Intent intent = new Intent(AuthorActivity.this, WorkDetailActivity.class);
                    ObjectHolder.setWorkItem(workItem);
                    ObjectHolder.setChaptersOnline(chaptersOnline);
                    ObjectHolder.setBookmarked(bookmarked);
                    startActivity(intent);
                }
                else {
                    Toast.makeText(getApplicationContext(), getString(R.string.sorry_cannot_get), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onRequestStarted() {
        doubleArcProgress.setVisibility(View.VISIBLE);
        mSwipeRefreshLayout.setVisibility(View.GONE);
    }

    public void updateFoundCountTitle() {
        // An empty found text leaves the current title in place.
        if (foundItems.length() > 0) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(foundItems);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A tag without a leading slash gets one, so "works?page=2" becomes "/works?page=2"; that
        // URL then goes to AuthorPageRequest in place of the author name.
        String url = (String)v.getTag();
        if (!url.startsWith("/")) {
            url = "/" + url;
        }
        if (url.length() > 0) {
            doubleArcProgress.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.setVisibility(View.GONE);
            new AuthorPageRequest(AuthorActivity.this, url).startRequest();
        }
    }
}
