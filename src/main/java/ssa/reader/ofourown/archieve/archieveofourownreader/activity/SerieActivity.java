/*
 * Shows one series: a header with its details and a paged list of its works. A Serie passed
 * through ObjectHolder, or else a blank one, is the starting object. A serie_id intent extra
 * starts a GetSerieRequest whose result arrives in onSeriesRequestCompleted, which replaces serie,
 * fills the header and list and adds page buttons. Page buttons and reloads also go through
 * GetSerieRequest. A finished work load opens WorkDetailActivity with the work held in
 * ObjectHolder, and the collapsing toolbar shows the series name only while fully collapsed.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.developers.coolprogressviews.DoubleArcProgress;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.sdsmdg.tastytoast.TastyToast;

import java.util.ArrayList;
import java.util.HashMap;

import ssa.reader.ofourown.archieve.archieveofourownreader.R;
import ssa.reader.ofourown.archieve.archieveofourownreader.adapter.FeedAdapter;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.GetSerieRequest;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.GetSeriesRequestListener;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.GetWorkRequestListener;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.ChapterOnline;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.NewsFeedItem;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.PageItem;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.Serie;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.WorkItem;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.ObjectHolder;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.Prefs;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.Utils;

public class SerieActivity extends BaseActivity implements GetWorkRequestListener, GetSeriesRequestListener, View.OnClickListener {

    private RecyclerView recyclerView;
    private ArrayList<NewsFeedItem> items;
    private FeedAdapter adapter;
    private ArrayList<PageItem> pages;
    private LinearLayout buttonsLayout;
    private String foundItems = "";
    private String currentPseud = "";
    private TextView authorTextview, titleTextview, previewTextview,
            series_begunTextview, series_updatedTextview, statsTextView;
    /**
     * Starts as an empty Serie so the toolbar listener and refreshContent have an object before
     * any request completes.
     */
    private Serie serie = new Serie();

    private LinearLayout tryAgainLayout;
    private DoubleArcProgress doubleArcProgress;

    private LinearLayout contentLayout, bgLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        buttonsLayout = findViewById(R.id.buttonsLayout);
        tryAgainLayout = findViewById(R.id.tryAgainLayout);

        contentLayout = findViewById(R.id.contentLayout);
        bgLayout = findViewById(R.id.backgroudLayout);

        currentPseud = Prefs.getStringPref(this, "currentpseud");

        // Taking the held series also empties the holder, so this screen uses that object only
        // once.
        if (ObjectHolder.getSeriesItem() != null) {

            serie = ObjectHolder.getSeriesItem();
            ObjectHolder.setSeriesItem(null);
            // A single-space title keeps the action bar blank until updateFoundCountTitle sets
            // text.
            getSupportActionBar().setTitle(" ");
        }

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        authorTextview = findViewById(R.id.author);
        titleTextview = findViewById(R.id.title);
        previewTextview = findViewById(R.id.preview);
        series_begunTextview = findViewById(R.id.series_begun);
        series_updatedTextview = findViewById(R.id.series_updated);
        statsTextView = findViewById(R.id.stats);


        doubleArcProgress = findViewById(R.id.doubleArcprogress);

        // Without a serie_id extra no request starts, and the header text views stay unfilled,
        // because fillSerieDetails runs only from the series callback.
        if (getIntent().hasExtra("serie_id")) {

            String tag = getIntent().getStringExtra("serie_id");
            // The id is written into serie so refreshContent has one even before the first result
            // replaces serie.
            serie.serieId = tag;

            Answers.getInstance().logCustom(new CustomEvent("Serie_Opened")
                    .putCustomAttribute("serie_id", tag));

            onRequestStarted();

            GetSerieRequest getSerieRequest = new GetSerieRequest(SerieActivity.this, tag);
            getSerieRequest.startRequest();

            doubleArcProgress.setVisibility(View.VISIBLE);
        }

        //Collapsing toolbar

        final CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setTitle(" ");

        final AppBarLayout appBarLayout = findViewById(R.id.appbar);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean isShow = false;
            // scrollRange is read on the first offset callback and then kept, so later calls
            // compare against that first value.
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // The bar is fully collapsed when the offset is minus the range. With a range of
                // 300 px, an offset of -300 gives 0 and shows serie.Name. Any other offset after
                // that restores the blank title once, and isShow stops it being reset on every
                // scroll step.
                if (scrollRange + verticalOffset == 0) {
                    collapsingToolbarLayout.setTitle(serie.Name);
                    isShow = true;
                } else if (isShow) {
                    collapsingToolbarLayout.setTitle(" ");
                    isShow = false;
                }
            }
        });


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
    protected void onResume() {
        super.onResume();

        // Colours are set on every resume from the inherited nightTheme flag; the content panel,
        // page background and description text change together.
        if (nightTheme) {
            contentLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.grey_transparent));
            bgLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.grey_bg_dark));
            previewTextview.setTextColor(ContextCompat.getColor(this, R.color.text_light));
        } else {

            contentLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white_transparent));
            bgLayout.setBackgroundColor(ContextCompat.getColor(this, android.R.color.white));
            previewTextview.setTextColor(ContextCompat.getColor(this, R.color.purple_light));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Prefs.setStringPref(this, Prefs.WORK_ID, "");
        Prefs.setFloatPref(this, Prefs.LAST_SCROLL, 0);
    }


    /**
     * Unlike the first load, this only shows the spinner and reloads by serie.serieId, taken from
     * the last Serie received.
     */
    private void refreshContent() {

        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                doubleArcProgress.setVisibility(View.VISIBLE);

                GetSerieRequest getSerieRequest = new GetSerieRequest(SerieActivity.this, serie.serieId);
                getSerieRequest.startRequest();
            }
        };
        handler.post(runnable); // Make sure everything is running on the  UI thread
    }

    private void fillSerieDetails() {

        authorTextview.setText(serie.Creator);
        titleTextview.setText(serie.Name);
        previewTextview.setText(serie.Description);

        // The begun, updated and stats lines are prefixed with their label string and a space;
        // creator, name and description are shown as received.
        series_begunTextview.setText(getString(R.string.series_begun) + " " + serie.SeriesBegun);
        series_updatedTextview.setText(getString(R.string.series_updated) + " " + serie.SeriesUpdated);
        statsTextView.setText(getString(R.string.stats) + " " + serie.Stats);
    }

    /**
     * A null work hides the spinner and shows a toast. Otherwise the work, chapters and bookmark
     * flag go into ObjectHolder before WorkDetailActivity starts, and the spinner is then hidden.
     */
    @Override
    public void onWorkRequestCompleted(final WorkItem wrk, final HashMap<Integer, ChapterOnline> chpts, final boolean bmkd) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (wrk == null) {
                    TastyToast.makeText(getApplicationContext(), getString(R.string.sorry_cannot_get), TastyToast.LENGTH_LONG, TastyToast.ERROR);
                    doubleArcProgress.setVisibility(View.GONE);
                } else {

                    Intent intent = new Intent(SerieActivity.this, WorkDetailActivity.class);
                    ObjectHolder.setWorkItem(wrk);
                    ObjectHolder.setChaptersOnline(chpts);
                    ObjectHolder.setBookmarked(bmkd);

                    startActivity(intent);
                    doubleArcProgress.setVisibility(View.GONE);

                }
            }
        });
    }

    /**
     * All fields, serie included, are replaced before the UI runnable runs, so fillSerieDetails
     * and the toolbar listener read the newly received series.
     */
    @Override
    public void onSeriesRequestCompleted(final Serie serie, final ArrayList<NewsFeedItem> items, final ArrayList<PageItem> pages, String foundItems) {

        this.items = items;
        this.pages = pages;

        this.foundItems = foundItems;
        this.serie = serie;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter = new FeedAdapter(SerieActivity.this.items, SerieActivity.this, nightTheme);
                recyclerView.setAdapter(adapter);
                // Page buttons get this activity as their click listener, so a tap ends in
                // onClick.
                Utils.addButtons(buttonsLayout, SerieActivity.this.pages, SerieActivity.this, SerieActivity.this);

                updateFoundCountTitle();

                fillSerieDetails();

                doubleArcProgress.setVisibility(View.GONE);

                // An empty works list shows the no_works toast and the try-again panel; the header
                // has already been filled above.
                if (SerieActivity.this.items.isEmpty()) {
                    TastyToast.makeText(getApplicationContext(), getString(R.string.no_works), TastyToast.LENGTH_LONG, TastyToast.ERROR);
                    showButtons();
                }
            }
        });
    }

    @Override
    public void onRequestStarted() {
        doubleArcProgress.setVisibility(View.VISIBLE);
    }

    public void updateFoundCountTitle() {
        if (foundItems.length() > 0) {

            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(foundItems);
            }
        }

    }

    @Override
    public void onClick(View v) {


        // A non-empty tag from a page button is passed to GetSerieRequest where the first load
        // passes the series id; an empty tag does nothing.
        String tag = (String) v.getTag();

        if (tag.length() > 0) {
            doubleArcProgress.setVisibility(View.VISIBLE);

            GetSerieRequest getSerieRequest = new GetSerieRequest(SerieActivity.this, tag);
            getSerieRequest.startRequest();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Request code 12 hides the try-again panel and reloads the series; other results go to
        // the base class alone.
        if (requestCode == 12) {

            hideButtons();
            refreshContent();
        }
    }


    public void onTryAgainClicked(View v) {
        hideButtons();
        refreshContent();
    }

    public void onTryLoginClicked(View v) {
        hideButtons();
        tryLogin();
    }

    /**
     * Here only the try-again panel is toggled, and the list stays visible in both states.
     */
    private void hideButtons() {

        tryAgainLayout.setVisibility(View.GONE);
    }

    private void showButtons() {
        tryAgainLayout.setVisibility(View.VISIBLE);
    }
}
