/*
 * Builds a recommendations search from the works stored in the local database and shows the
 * matching feed, page by page. The search tag is saved in preferences with a timestamp. It is
 * rebuilt only when that stamp is missing, zero or more than a day old, and an empty result resets
 * the stamp to zero. onCreate and pull-to-refresh both run generateRecs, then updateDateLabel,
 * then a GetFeedRequest whose result arrives in onFeedRequestCompleted. Page buttons start
 * GeneralPageRequest loads with this activity as listener. A finished work load hands the work to
 * WorkDetailActivity through ObjectHolder. The spinner, the list and the try-again panel are
 * swapped by visibility as loads start and end.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.developers.coolprogressviews.DoubleArcProgress;
import com.sdsmdg.tastytoast.TastyToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import ssa.archievereaderdao.model.Fandom;
import ssa.archievereaderdao.model.Relationship;
import ssa.archievereaderdao.model.WorkFandom;
import ssa.archievereaderdao.model.WorkItem;
import ssa.archievereaderdao.model.WorkRelationship;
import ssa.reader.ofourown.archieve.archieveofourownreader.R;
import ssa.reader.ofourown.archieve.archieveofourownreader.ReaderApplication;
import ssa.reader.ofourown.archieve.archieveofourownreader.adapter.FeedAdapter;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.GeneralPageRequest;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.GetFeedRequest;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.GetFeedRequestListener;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.GetWorkRequestListener;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.ChapterOnline;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.NewsFeedItem;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.PageItem;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.SearchQuery;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.ObjectHolder;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.Prefs;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.Utils;

public class RecommendationsActivity extends BaseActivity implements GetFeedRequestListener, GetWorkRequestListener, View.OnClickListener {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Feed items and page links from the latest feed callback; the UI runnable in
     * onFeedRequestCompleted reads these fields, not the callback parameters.
     */
    private ArrayList<NewsFeedItem> items;
    private FeedAdapter adapter;
    private ArrayList<PageItem> pages;
    private LinearLayout buttonsLayout;
    /**
     * Found-count text from the last result; it starts empty, so updateFoundCountTitle leaves the
     * title alone until a result with text arrives.
     */
    private String foundItems = "";
    private String currentPseud="";
    private LinearLayout tryAgainLayout;
    /**
     * Search built by generateRecs and reused by each new GetFeedRequest; only its tag is set in
     * this class.
     */
    private SearchQuery query;
    private TextView lastupdTv;

    DoubleArcProgress doubleArcProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recs);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.reccomendations));

        buttonsLayout = findViewById(R.id.buttonsLayout);
        tryAgainLayout = findViewById(R.id.tryAgainLayout);
        lastupdTv = findViewById(R.id.lastupdTv);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        // SwipeRefreshLayout
        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
            }
        });


        doubleArcProgress = findViewById(R.id.doubleArcprogress);

        // loadData is inherited; when it returns false, only a toast is shown, no query is built
        // and no request starts.
        if (!loadData()) {
            TastyToast.makeText(this, getString(R.string.not_purchased), TastyToast.LENGTH_LONG, TastyToast.ERROR);
        } else {
            doubleArcProgress.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.setVisibility(View.GONE);

            // generateRecs must run before the request is created because it replaces query;
            // updateDateLabel runs after it, so the label shows a freshly stored timestamp.
            generateRecs();
            updateDateLabel();

            GetFeedRequest getFeedRequest = new GetFeedRequest(RecommendationsActivity.this, query, "h3");
            getFeedRequest.startRequest();
        }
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
        // Every time the screen leaves the foreground, the stored work id is set to empty and the
        // saved scroll position to zero.
        Prefs.setStringPref(this, Prefs.WORK_ID, "");
        Prefs.setFloatPref(this, Prefs.LAST_SCROLL, 0);
    }


    private void updateDateLabel() {

        // The stored recs timestamp is formatted as day/month/year hours:minutes in the device's
        // default time zone and shown after the last_update text.
        long lastUpd = Prefs.getLongPref(this, Prefs.RECS_DATE);

        DateFormat dateFormat= new DateFormat();
        lastupdTv.setText(getString(R.string.last_update) + dateFormat.format("dd/MM/yyyy HH:mm", lastUpd));
    }

    private void generateRecs(){


        // A new SearchQuery on each call, so groups from an earlier run are never appended to
        // again.
        query = new SearchQuery();

        long lastUpd = Prefs.getLongPref(this, Prefs.RECS_DATE);

        // The reuse window is 24*60*60*1000 = 86,400,000 ms. For example, a stamp stored 10 hours
        // ago gives a difference of 36,000,000 ms, so the saved tag is reused and the database is
        // not read. A stamp of 0 always forces a rebuild.
        if ( (lastUpd > 0) && ((new Date().getTime()  - lastUpd) < (24*60*60*1000))){//check if more than 1 day

            query.tag = Prefs.getStringPref(this, Prefs.RECS_QUERY_TAG);// saved recs are still actual
            return;
        }


        try{

            // Every stored work is loaded, and each one adds one parenthesised group to the tag.
            List<WorkItem> workItems = ((ReaderApplication) getApplication()).openDb().getWorkItemDao().loadAll();

            int k =0;
            for (WorkItem workItem:workItems) { //add each work

                // Only the first fandom and the first relationship of a work are used. For
                // example, one work with fandom F1 and relationship R1 and another with only
                // fandom F2 append (F1, R1) || (F2) to the starting tag.
                query.tag = query.tag  + "(";
                List<WorkFandom> fandoms = workItem.getFandomIds();
                List<WorkRelationship> workRelationships = workItem.getRelationshipIds();
                if (fandoms.size()>0) {

                    Fandom fandom =(fandoms.get(0).getFandom());
                    if (fandom != null) {

                        // The contains checks search the whole tag built so far, so a name already
                        // present anywhere, even inside a longer name, is not added again; that
                        // can leave a group as ().
                        if (!query.tag.contains(fandom.getFandomName())) {
                            query.tag = query.tag + fandom.getFandomName();
                        }

                    }
                }

                if (workRelationships.size()>0){

                    Relationship relationship =workRelationships.get(0).getRelationship();
                    if (relationship != null) {

                        if (!query.tag.contains(relationship.getRelationshipName())) {
                            query.tag = query.tag + ", ";
                            query.tag = query.tag + relationship.getRelationshipName();
                        }
                    }

                }
                query.tag = query.tag  + ")";

                // The separator goes after every group except the last, and k tracks the position.
                if (k != (workItems.size() -1)){
                    query.tag = query.tag + " || ";
                }

                k++;
            }

            // The timestamp and tag are saved only after the loop completes; if any step throws,
            // neither is stored, so the next call builds the tag again.
            Prefs.setLongPref(this, Prefs.RECS_DATE, new Date().getTime());
            Prefs.setStringPref(this, Prefs.RECS_QUERY_TAG, query.tag);
        } catch (Exception e) {
            e.printStackTrace();
            TastyToast.makeText(this, getString(R.string.cant_gen_recs), TastyToast.LENGTH_SHORT, TastyToast.ERROR);
            // Failures are logged as a Recs_Err custom event carrying the exception message.
            Answers.getInstance().logCustom(new CustomEvent("Recs_Err")
                    .putCustomAttribute("Recs", e.getMessage()));
        }

    }

    /**
     * The fields are stored on whatever thread delivers the callback, and all view changes are
     * posted with runOnUiThread.
     */
    @Override
    public void onFeedRequestCompleted(final ArrayList<NewsFeedItem> items, final ArrayList<PageItem> pages, String foundItems) {

        this.items = items;
        this.pages = pages;

        this.foundItems = foundItems;


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter = new FeedAdapter(RecommendationsActivity.this.items, RecommendationsActivity.this, nightTheme);
                recyclerView.setAdapter(adapter);
                // Page buttons get this activity as their click listener, so a tap ends in
                // onClick.
                Utils.addButtons(buttonsLayout, RecommendationsActivity.this.pages, RecommendationsActivity.this, RecommendationsActivity.this);

                updateFoundCountTitle();

                doubleArcProgress.setVisibility(View.GONE);
                mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                mSwipeRefreshLayout.setRefreshing(false);

                if (RecommendationsActivity.this.items.isEmpty()) {

                    TastyToast.makeText(getApplicationContext(), getString(R.string.cant_gen_recs), TastyToast.LENGTH_LONG, TastyToast.ERROR);
                    // Zeroing the timestamp makes the next generateRecs rebuild the tag instead of
                    // reusing one that found nothing; showButtons then puts the try-again panel in
                    // place of the list.
                    Prefs.setLongPref(RecommendationsActivity.this, Prefs.RECS_DATE, 0);
                    showButtons();

                }
            }
        });
    }

    /**
     * The loadFullNFUs flag is ignored; the result is handled exactly as by the three-argument
     * overload.
     */
    @Override
    public void onFeedRequestCompleted(ArrayList<NewsFeedItem> items, ArrayList<PageItem> pages,
                                       String foundItems, boolean loadFullNFUs) {
        onFeedRequestCompleted(items, pages, foundItems);
    }


    /**
     * A Handler built without a Looper binds to the calling thread's looper. The posted runnable
     * repeats the onCreate load sequence and also starts the refresh animation, which
     * onFeedRequestCompleted stops.
     */
    private void refreshContent() {

        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                doubleArcProgress.setVisibility(View.VISIBLE);
                mSwipeRefreshLayout.setVisibility(View.GONE);

                generateRecs();
                updateDateLabel();

                GetFeedRequest getFeedRequest = new GetFeedRequest(RecommendationsActivity.this, query, "h3");
                getFeedRequest.startRequest();

                mSwipeRefreshLayout.setRefreshing(true); // Start showing the refresh animation:

            }
        };
        handler.post(runnable); // Make sure everything is running on the  UI thread
    }


    @Override
    public void onWorkRequestCompleted(final ssa.reader.ofourown.archieve.archieveofourownreader.object.WorkItem wrk, final HashMap<Integer, ChapterOnline> chpts, final boolean bmkd) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null work shows a toast, and the list comes back in place of the spinner.
                if (wrk == null) {
                    TastyToast.makeText(getApplicationContext(), getString(R.string.sorry_cannot_get), TastyToast.LENGTH_LONG, TastyToast.ERROR);
                    doubleArcProgress.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                } else {

                    // ObjectHolder is filled before startActivity so WorkDetailActivity can read
                    // the work, its chapters and the bookmark flag; the intent carries no extras.
                    Intent intent = new Intent(RecommendationsActivity.this, WorkDetailActivity.class);
                    ObjectHolder.setWorkItem(wrk);
                    ObjectHolder.setChaptersOnline(chpts);
                    ObjectHolder.setBookmarked(bmkd);
                    startActivity(intent);

                    try{
                        doubleArcProgress.setVisibility(View.GONE);
                        mSwipeRefreshLayout.setVisibility(View.VISIBLE);


                    }catch (Exception e){e.printStackTrace();};
                }
            }
        });
    }

    @Override
    public void onRequestStarted() {
        doubleArcProgress.setVisibility(View.VISIBLE);
        mSwipeRefreshLayout.setVisibility(View.GONE);
    }

    public void updateFoundCountTitle(){
        if (foundItems.length() > 0) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(foundItems);
            }
        }

    }

    @Override
    public void onClick(View v) {

        // The tapped view's tag must be a String. An empty tag does nothing; any other value shows
        // the spinner and starts a GeneralPageRequest with this activity as listener.
        String tag = (String) v.getTag();

        if (tag.length()>0) {
            doubleArcProgress.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.setVisibility(View.GONE);

            GetFeedRequest getFeedRequest = new GeneralPageRequest(this, tag);
            getFeedRequest.startRequest();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode,resultCode,data);
        // Only request code 12 triggers hideButtons and a reload; other results go to the base
        // class alone.
        if (requestCode == 12) {

            hideButtons();
            refreshContent();
        }
    }



    public void onTryAgainClicked(View v) {
        hideButtons();
        refreshContent();
    }

    public void onTryLoginClicked(View view) {
        hideButtons();
        // tryLogin is inherited; the try-again panel is hidden before it runs.
        tryLogin();
    }


    /**
     * hideButtons and showButtons keep the try-again panel and the list from being visible
     * together.
     */
    private void hideButtons() {

        tryAgainLayout.setVisibility(View.GONE);
        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
    }

    private void showButtons() {
        tryAgainLayout.setVisibility(View.VISIBLE);
        mSwipeRefreshLayout.setVisibility(View.GONE);
    }

}
