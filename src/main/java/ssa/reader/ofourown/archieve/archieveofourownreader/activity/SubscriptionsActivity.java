/*
 * Shows the subscriptions of the pseud stored in preferences as a list, with page buttons,
 * pull-to-refresh and a retry/login panel. The activity builds a subscriptions URL from that pseud
 * and starts a SubsRequest. The parsed rows and page links come back in onFeedRequestCompleted,
 * which rebuilds the SubsAdapter. Tapping a row either opens a series screen or starts a work
 * request; its result returns to onWorkRequestCompleted, which opens the work detail screen
 * through ObjectHolder. The star button on each row saves or removes a work in the local database.
 * Saving downloads the whole work and writes the work, its chapters, fandoms, relationships and
 * characters.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.developers.coolprogressviews.DoubleArcProgress;
import com.sdsmdg.tastytoast.TastyToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ssa.archievereaderdao.model.DaoSession;
import ssa.archievereaderdao.model.WorkItemDao;
import ssa.reader.ofourown.archieve.archieveofourownreader.MainActivityFragment;
import ssa.reader.ofourown.archieve.archieveofourownreader.R;
import ssa.reader.ofourown.archieve.archieveofourownreader.ReaderApplication;
import ssa.reader.ofourown.archieve.archieveofourownreader.adapter.FeedAdapter;
import ssa.reader.ofourown.archieve.archieveofourownreader.database.DBHelper;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.DownloadWorkRequest;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.DownloadWorkRequestListener;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.GetFeedRequestListener;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.GetSeriesRequestListener;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.GetWorkRequest;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.GetWorkRequestListener;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.SubsRequest;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.ChapterOnline;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.NewsFeedItem;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.PageItem;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.Serie;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.WorkItem;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.ObjectHolder;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.Prefs;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.Utils;

/**
 * Listens for feed, work and series results. It is also the click listener for the page buttons
 * that Utils.addButtons creates, and the adapter sends row work requests back here as a
 * GetWorkRequestListener.
 */
public class SubscriptionsActivity extends BaseActivity implements GetFeedRequestListener,
                                                                    GetWorkRequestListener,
                                                                    GetSeriesRequestListener,
                                                                    View.OnClickListener
{

    /**
     * Latest rows and page links from the feed request. Both are replaced on every result and are
     * read inside the UI-thread Runnable, not taken from the callback parameters.
     */
    ArrayList<NewsFeedItem> items;
    SubsAdapter adapter;
    ArrayList<PageItem> pages;
    SwipeRefreshLayout mSwipeRefreshLayout;
    DoubleArcProgress doubleArcProgress;
    RecyclerView recyclerView;
    private LinearLayout bgLayout;
    private LinearLayout tryAgainLayout;
    private Button tryAgainBtn;
    private Button loginBtn;
    LinearLayout buttonsLayout;
    /**
     * Read from preferences in onCreate, and again after a result with request code 12. It forms
     * the user path segment of every subscriptions URL built here.
     */
    String currentPseud="";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscriptions);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.subscriptions);

        // The pseud must be read before the first request below, because it is part of the URL.
        currentPseud=Prefs.getStringPref(this,"currentpseud");
        buttonsLayout=findViewById(R.id.buttonsLayout);
        tryAgainLayout=findViewById(R.id.tryAgainLayout);
        doubleArcProgress=findViewById(R.id.doubleArcprogress);
        bgLayout=findViewById(R.id.backgroudLayout);
        tryAgainBtn=findViewById(R.id.tryAgainBtn);
        loginBtn=findViewById(R.id.loginBtn);

        recyclerView=findViewById(R.id.recyclerView);
        // Fixed size tells the RecyclerView that item changes do not resize the list view itself,
        // so it can skip some layout passes.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        mSwipeRefreshLayout=findViewById(R.id.swipeRefreshLayout);
        // A pull gesture reloads the same first subscriptions page through refreshContent.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
            }
        });
        // The spinner stays visible and the list hidden until a result callback swaps them back.
        doubleArcProgress.setVisibility(View.VISIBLE);
        mSwipeRefreshLayout.setVisibility(View.GONE);
        SubsRequest req=new SubsRequest(this,"https://archiveofourown.org/users/"
                +currentPseud+"/subscriptions");
        // The same mainElement and headingElement values are set on every SubsRequest built in
        // this class, so the first load, a refresh and a page click all parse pages alike.
        req.mainElement="subscription";
        req.headingElement="h2";
        req.startRequest();
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // The Up arrow closes the activity. The settings item is consumed and does nothing.
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The theme is applied again on each resume, so a night-mode change made on another screen
        // shows up when returning here.
        applyTheme();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each pause resets the stored work id to empty and the stored scroll offset to zero.
        Prefs.setStringPref(this,Prefs.WORK_ID,"");
        Prefs.setFloatPref(this,Prefs.LAST_SCROLL,0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hides the spinner while the activity is being destroyed.
        doubleArcProgress.setVisibility(View.GONE);
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        // nightTheme comes from BaseActivity. Background and button text colours are swapped
        // together so the buttons stay readable on either background.
        if(nightTheme) {
            bgLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.grey_bg_dark));
            tryAgainBtn.setTextColor(ContextCompat.getColor(this,android.R.color.white));
            loginBtn.setTextColor(ContextCompat.getColor(this,android.R.color.white));
        }else{
            bgLayout.setBackgroundColor(ContextCompat.getColor(this, android.R.color.white));
            tryAgainBtn.setTextColor(ContextCompat.getColor(this,R.color.red));
            loginBtn.setTextColor(ContextCompat.getColor(this,R.color.red));
        }
    }

    @Override
    public void onFeedRequestCompleted(ArrayList<NewsFeedItem> items, ArrayList<PageItem> pages, String errorMessage) {
        // Stored before posting to the UI thread because the Runnable reads these fields rather
        // than the parameters.
        this.items=items;
        this.pages=pages;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A fresh adapter is built for each result, so a refresh or a page change replaces
                // the list instead of appending to it.
                adapter=new SubsAdapter(SubscriptionsActivity.this.items,SubscriptionsActivity.this);
                recyclerView.setAdapter(adapter);
                // The page buttons get this activity as click listener, so tapping one reaches
                // onClick with the page link in the view's tag.
                Utils.addButtons(buttonsLayout,SubscriptionsActivity.this.pages,SubscriptionsActivity.this,
                        SubscriptionsActivity.this);
                doubleArcProgress.setVisibility(View.GONE);
                mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                // Stops the pull-to-refresh indicator that refreshContent switched on.
                mSwipeRefreshLayout.setRefreshing(false);
                // An empty result is handled as a failure: a toast appears and the retry/login
                // panel replaces the list.
                if(SubscriptionsActivity.this.items.isEmpty()){
                    TastyToast.makeText(getApplicationContext(),
                            getString(R.string.cannot_get_subs),TastyToast.LENGTH_LONG,
                            TastyToast.ERROR);
                    showButtons();
                }

            }
        });
    }

    /**
     * Posts the reload through a Handler bound to the calling thread's looper. The request
     * therefore starts on a later pass of the message loop, not inside the refresh callback.
     */
    private void refreshContent(){
        Handler handle = new Handler();
        handle.post(new Runnable() {
            @Override
            public void run() {
                doubleArcProgress.setVisibility(View.VISIBLE);
                mSwipeRefreshLayout.setVisibility(View.GONE);
                    SubsRequest req=new SubsRequest(SubscriptionsActivity.this,
                            "https://archiveofourown.org/users/"
                                    +currentPseud+"/subscriptions");
                req.mainElement="subscription";
                req.headingElement="h2";
                req.startRequest();
                // Refreshing is switched on after startRequest; onFeedRequestCompleted switches it
                // back off.
                mSwipeRefreshLayout.setRefreshing(true);
            }
        });
    }

    @Override
    public void onFeedRequestCompleted(ArrayList<NewsFeedItem> items, ArrayList<PageItem> pages, String errorMessage, boolean archiveOffline) {
        // The offline flag is ignored, so both overloads take the same path.
        onFeedRequestCompleted(items,pages,errorMessage);
    }


    @Override
    public void onWorkRequestCompleted(WorkItem wrk, HashMap<Integer, ChapterOnline> chpts, boolean isBookmarked) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A found work is handed over through ObjectHolder before startActivity, because
                // the intent itself carries no extras.
                if(wrk!=null){
                    Intent intent = new Intent(SubscriptionsActivity.this, WorkDetailActivity.class);
                    ObjectHolder.setBookmarked(isBookmarked);
                    ObjectHolder.setWorkItem(wrk);
                    ObjectHolder.setChaptersOnline(chpts);
                    SubscriptionsActivity.this.startActivity(intent);

                }else {
                    // On a null work the spinner is replaced by the list again and the method
                    // returns early.
                    TastyToast.makeText(getApplicationContext(),
                            getString(R.string.sorry_cannot_get),TastyToast.LENGTH_LONG,
                            TastyToast.ERROR);
                    doubleArcProgress.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                    return;
                }
                // Runs only after a detail screen was started. It restores the list so it is
                // visible on return.
                try{
                    doubleArcProgress.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                }catch(Exception e){
                    e.printStackTrace();
                }

            }
        });

    }

    @Override
    public void onSeriesRequestCompleted(Serie sr, ArrayList<NewsFeedItem> chpters, ArrayList<PageItem> pages, String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A missing series only shows a toast. The spinner and list visibility are left as
                // they are.
                if(sr==null) {
                    TastyToast.makeText(SubscriptionsActivity.this,
                            getString(R.string.work_unavailable), TastyToast.LENGTH_LONG,
                            TastyToast.ERROR);
                    return;
                }

                if(getApplicationContext()!=null) {
                    try{
                        Intent intent = new Intent(getApplicationContext(), SerieActivity.class);
                        // The series travels through ObjectHolder, the same hand-off used for
                        // works, with no intent extras.
                        ObjectHolder.setSeriesItem(sr);
                        SubscriptionsActivity.this.startActivity(intent);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }

                try{
                    doubleArcProgress.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onRequestStarted() {
        // The adapter calls this before building a work request, so the list is hidden while the
        // work loads. The work and series callbacks show it again.
        doubleArcProgress.setVisibility(View.VISIBLE);
        mSwipeRefreshLayout.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        // Page buttons carry their link as a String tag. An empty tag starts no request and leaves
        // the screen unchanged.
        String link=(String) view.getTag();
        if(link.length()>0) {
            doubleArcProgress.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.setVisibility(View.GONE);
            SubsRequest req = new SubsRequest(SubscriptionsActivity.this,link);
            req.mainElement = "subscription";
            req.headingElement = "h2";
            req.startRequest();
        }
    }

    /**
     * Single-method callback that receives the clicked view.
     */
    public interface IMyViewHolderClicks {
        void onItem(View caller);
    }

    /**
     * Binds feed rows to views and owns the star-button flow. The flow checks the database,
     * applies the save limit, downloads the work, and writes it with its related rows when the
     * download listener fires.
     */
    class SubsAdapter extends RecyclerView.Adapter<SubsAdapter.SubsViewHolder> implements View.OnClickListener,DownloadWorkRequestListener {

        List<NewsFeedItem> feedItems;
        Activity activity;
        MainActivityFragment fragment;
        /**
         * Created when a save starts and dismissed on each exit path of that save.
         */
        ProgressDialog progressDialog;
        /**
         * State of the one save in progress. loadItemFromInternet sets both fields and
         * onWorkRequestCompleted reads them, so a second star tap before completion replaces them.
         */
        private View currentImgBtnView = null;
        private ssa.archievereaderdao.model.WorkItem currentWorkItem;

        public SubsAdapter(List<NewsFeedItem> feedItems, Activity activity) {
            this.feedItems = feedItems;
            this.activity = activity;
        }



        @Override
        public SubsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.recyclerview_subs_item, viewGroup, false);
            SubsViewHolder viewHolder = new SubsViewHolder(view, new FeedAdapter.IMyViewHolderClicks() {
                @Override
                public void onItem(View caller) {

                    String workId= feedItems.get(i).workId;
                    // Links containing "series" open SerieActivity with the link passed as
                    // serie_id. Every other link is treated as a work.
                    if(workId.contains("series")){
                        Intent intent=new Intent(getApplicationContext(), SerieActivity.class);
                        intent.putExtra("serie_id",workId);
                        startActivity(intent);
                        return;
                    }
                    GetWorkRequestListener holder;
                    // Picks the fragment as listener when one is set, otherwise the hosting
                    // activity. The cast requires that activity to implement
                    // GetWorkRequestListener.
                    if(fragment != null){
                        holder = fragment;

                    }else{
                        holder=(GetWorkRequestListener)activity;
                    }
                    // Lets the listener show its progress state before the request object is
                    // built.
                    holder.onRequestStarted();
                    WorkItem item=new WorkItem();
                    item.workId=workId;
                    // A row without a summary gets the localized no_summary text, so the work item
                    // never holds a null preview.
                    if(feedItems.get(i).topicPreview!=null)
                        item.topicPreview=feedItems.get(i).topicPreview;
                    else
                        item.topicPreview=activity.getString(R.string.no_summary);
                    // The row's complete flag and true are passed on; results go to holder's
                    // onWorkRequestCompleted.
                    GetWorkRequest request=new GetWorkRequest(holder,item,feedItems.get(i).complete,true);
                }
            });
            return viewHolder;
        }

        /**
         * Tapping the row forwards to the callback built in onCreateViewHolder. The star button
         * has its own listener, onFavClick.
         */
        public class SubsViewHolder extends RecyclerView.ViewHolder implements  View.OnClickListener{
            protected TextView topicTextView;
            protected ImageButton favImgBtn;

            public FeedAdapter.IMyViewHolderClicks mListener;

            public SubsViewHolder(View itemView, FeedAdapter.IMyViewHolderClicks callback) {
                super(itemView);
                mListener=callback;
                topicTextView =  (TextView) itemView.findViewById(R.id.topicTextView);
                favImgBtn=(ImageButton) itemView.findViewById(R.id.favImgBtn);
                itemView.setOnClickListener(this);
                favImgBtn.setOnClickListener(onFavClick);
            }

            @Override
            public void onClick(View caller) {
                mListener.onItem(caller);
            }
        }

        /**
         * Toggles a saved work. It reads the row position from the tag set in onBindViewHolder and
         * checks it against all stored works. It then either starts a download-and-save or deletes
         * the stored copy.
         */
        View.OnClickListener onFavClick=new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without an activity or application there is no database to open, so the tap is
                // ignored.
                if(activity==null || activity.getApplication()==null)
                    return;
                final int pos = (int) view.getTag();
                DaoSession daoSession = ((ReaderApplication) activity.getApplication()).openDb();

                if (daoSession != null) {
                    WorkItemDao workItemDao = daoSession.getWorkItemDao();
                    List<ssa.archievereaderdao.model.WorkItem> items = workItemDao.loadAll();
                    boolean isFavorite = DBHelper.isFavorite(items, feedItems.get(pos));
                    if (!isFavorite) {
                        // The limit applies unless both loadData() and loadDonated() return true.
                        // With the limit, 50 or more stored works (count > 49) blocks a new save;
                        // for example, 49 stored still allows a 50th.
                        boolean advanced=((BaseActivity)activity).loadData();
                        boolean donated=((BaseActivity)activity).loadDonated();
                        if(!advanced || !donated) {
                            long count = workItemDao.count();
                            if (count > 49) {
                                TastyToast.makeText(activity, activity.getString(R.string.limit_reached), TastyToast.LENGTH_SHORT,
                                        TastyToast.ERROR);
                                return;
                            }
                        }
                        if(activity!=null) {
                            // The dialog is dismissed later by onWorkRequestCompleted, or by the
                            // id-parse failure path in loadItemFromInternet.
                            progressDialog = Utils.createProgressDialog(activity,
                                    activity.getString(R.string.please_wait),
                                    activity.getString(R.string.loading_work));
                            progressDialog.show();
                        }
                        loadItemFromInternet(view,pos);
                    } else {
                        // Removal happens immediately and resets the star to the inactive icon
                        // without any network call.
                        DBHelper.removeWorkItem(((ReaderApplication) activity.getApplication()).openDb(),
                                feedItems.get(pos).workId);
                        view.setBackgroundResource(R.drawable.ic_star);

                    }

                    ((ReaderApplication) activity.getApplication()).closeDb();
                }
            }
        };



        @Override
        public void onBindViewHolder(SubsViewHolder subsViewHolder,int i) {
            // A row whose topic is null shows the work_maybe_deleted text instead.
            final NewsFeedItem newsItem= feedItems.get(i);
            if(newsItem.topic!=null)
                subsViewHolder.topicTextView.setText(newsItem.topic.text());
            else
                subsViewHolder.topicTextView.setText(R.string.work_maybe_deleted);

            // The position tag is what onFavClick reads to find this row.
            subsViewHolder.favImgBtn.setTag(i);
            setFavImg(newsItem, subsViewHolder.favImgBtn);
        }

        /**
         * Opens the database for each bound row, loads every stored work to test membership with
         * DBHelper.isFavorite, then closes it. A null session returns early and leaves the star as
         * it was.
         */
        private void setFavImg(NewsFeedItem newsItem, ImageButton imgBtn) {
            if(activity==null)
                return;
            DaoSession daoSession = ((ReaderApplication) activity.getApplication()).openDb();
            if (daoSession == null)
                return;

            WorkItemDao favDao = daoSession.getWorkItemDao();

            // A null DAO sets the inactive star first.
            if (favDao == null) {
                imgBtn.setBackgroundResource(R.drawable.ic_star);

            }

            List<ssa.archievereaderdao.model.WorkItem> items = favDao.loadAll();
            boolean isFavorite = DBHelper.isFavorite(items, newsItem);
            if (isFavorite) {
                imgBtn.setBackgroundResource(R.drawable.ic_star_active);
            } else
                imgBtn.setBackgroundResource(R.drawable.ic_star);
            ((ReaderApplication) activity.getApplication()).closeDb();
        }

        @Override
        public int getItemCount() {
            return feedItems.size();
        }

        /**
         * indexOf uses equals, so an existing equal item is replaced and moved to the end. For
         * example, updating B in [A, B, C] gives [A, C, B]; an unknown item is simply appended.
         */
        public void addOrUpdateItem(NewsFeedItem feedItem) {
            int position = feedItems.indexOf(feedItem);
            if (position >= 0) {
                updateItem(feedItem, position);
            } else {
                addItem(feedItem);
            }
        }

        private void updateItem(NewsFeedItem feedItem, int position) {
            // The removal is announced before the re-add so the adapter's positions stay in step
            // with the list.
            feedItems.remove(position);
            notifyItemRemoved(position);
            addItem(feedItem);
        }

        /**
         * Add item
         *
         * @param feedModel - new NewsFeedItem for add to list
         */
        private void addItem(NewsFeedItem feedModel) {
            feedItems.add(feedModel);
            // The new item is always the last one, so its position is size minus one.
            notifyItemInserted(feedItems.size() - 1);
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position makes every row its own view type. onCreateViewHolder relies
            // on this to know which row it is building.
            return position;
        }

        /**
         * Row clicks go through the holder callback instead, so this stays empty.
         */
        @Override
        public void onClick(View v) {

        }

        /**
         * Empty, so the call in loadItemFromInternet changes nothing on screen; the progress
         * dialog covers the download.
         */
        @Override
        public void onRequestStarted() {

        }


        /**
         * Prepares currentWorkItem for saving. It reuses the stored row with the same workId or
         * makes a new one, and copies the title, topic and link. It then derives the numeric id
         * from the link's last segment before starting the download.
         */
        private void loadItemFromInternet(View imgBtnView, int pos) {
            NewsFeedItem item = feedItems.get(pos);

            DaoSession daoSession = ((ReaderApplication) activity.getApplication()).openDb();
            List<ssa.archievereaderdao.model.WorkItem> items = daoSession.getWorkItemDao().queryBuilder().
                    where(WorkItemDao.Properties.WorkId.eq(item.workId)).list();
            if (items != null && items.size() > 0)
                currentWorkItem = items.get(0);
            else {
                currentWorkItem=new ssa.archievereaderdao.model.WorkItem();
            }
            currentWorkItem.setWorkTitle(item.title);
            currentWorkItem.setTopic(item.topic != null ? item.topic.text() : null);
            currentWorkItem.setWorkId(item.workId);
            String workId=item.workId;
            // For "/works/12345" the last slash is at index 6, giving "12345". A slash only at
            // index 0 is not stripped, so that text fails to parse below.
            int idx=workId.lastIndexOf("/");
            if(idx>0) {
                workId = workId.substring(idx+1);
            }
            long id;
            try{
                // Text that is not a number shows the not_a_story toast, dismisses the dialog and
                // stops the save.
                id=Long.valueOf(workId);
            }catch (NumberFormatException e) {
                e.printStackTrace();
                TastyToast.makeText(SubscriptionsActivity.this,
                        getString(R.string.not_a_story), TastyToast.LENGTH_LONG,
                        TastyToast.INFO);
                progressDialog.dismiss();
                return;
            }
            // The numeric id becomes the primary key, so saving the same work again replaces the
            // earlier row through insertOrReplace.
            currentWorkItem.setId(id);
            onRequestStarted();
            String url=feedItems.get(pos).workId;
            // The adapter is the listener, so the download result arrives in
            // onWorkRequestCompleted below.
            DownloadWorkRequest req = new DownloadWorkRequest(this, workId,true);
            // Remembered so the right star can be lit once the save finishes.
            currentImgBtnView = imgBtnView;
        }

        @Override
        public void onWorkRequestCompleted(final WorkItem newsItem, ArrayList<ChapterOnline> chpters) {

            SubscriptionsActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (newsItem == null) {
                        TastyToast.makeText(SubsAdapter.this.activity.getApplicationContext(),
                                SubsAdapter.this.activity.getString(R.string.work_unavailable), TastyToast.LENGTH_LONG,
                                TastyToast.ERROR);
                        try{
                            if(progressDialog!=null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog=null;
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        return;
                    }

                    if(newsItem!=null) {

                        // Registered-only works come back as a placeholder with this exact author
                        // and title. They are reported and not saved.
                        if (newsItem.author.equals("Sorry!") && newsItem.workTitle.equals("This work is only available to registered users of the Archive")) {
                            TastyToast.makeText(SubsAdapter.this.activity.getApplicationContext(),
                                    SubsAdapter.this.activity.getString(R.string.work_unavail_register),
                                    TastyToast.LENGTH_LONG, TastyToast.ERROR);
                            progressDialog.dismiss();
                            return;
                        }

                        DaoSession daoSession = ((ReaderApplication) SubsAdapter.this.activity.getApplication()).openDb();

                        currentWorkItem.setArchiveWarnings(newsItem.archiveWarnings);
                        currentWorkItem.setWorkTitle(newsItem.workTitle);
                        // The categories are stored as one comma-joined string; for example,
                        // ["F/M", "Gen"] becomes "F/M,Gen".
                        String category = TextUtils.join(",", newsItem.category);
                        currentWorkItem.setCategory(category);
                        currentWorkItem.setPublished(newsItem.published);
                        currentWorkItem.setAuthor(newsItem.author);
                        currentWorkItem.setStats(newsItem.stats);
                        // The updated date is set to the published date only when stats contain
                        // "Completed". Otherwise a reused row keeps its earlier value.
                        if(newsItem.stats.contains("Completed"))
                            currentWorkItem.setUpdated(newsItem.published);
                        currentWorkItem.setDatetime(newsItem.published);
                        currentWorkItem.setLanguage(newsItem.language);
                        currentWorkItem.setWords(newsItem.words);
                        currentWorkItem.setComments(newsItem.comments);
                        currentWorkItem.setKudos(newsItem.kudos);
                        currentWorkItem.setChaptersCount(newsItem.chapters);
                        currentWorkItem.setBookmarks(newsItem.bookmarks);
                        currentWorkItem.setHits(newsItem.hits);
                        currentWorkItem.setRatingTags(newsItem.ratingTags);
                        currentWorkItem.setWorkContent(newsItem.workContent);
                        // A fresh save starts reading from the top.
                        currentWorkItem.setScrollProgress(0);

                        // The work row is written first because every chapter and join row below
                        // refers to its id.
                        daoSession.getWorkItemDao().insertOrReplace(currentWorkItem);
                        //insert Chapters
                        for(int i=0;i<chpters.size();i++){
                            ssa.archievereaderdao.model.Chapter chapter=new ssa.archievereaderdao.model.Chapter();
                            chapter.setChapterIndex(i);
                            // The chapter key is the work id times 10000 plus the index; for
                            // example, work 12345, chapter index 2 gives 123450002.
                            chapter.setId(((currentWorkItem.getId()* 10000L) +i));
                            chapter.setLworkId(currentWorkItem.getId());
                            chapter.setChapterContent(chpters.get(i).content);
                            chapter.setChapterName(chpters.get(i).name);
                            chapter.setWorkItem(currentWorkItem);

                            daoSession.getChapterDao().insertOrReplace(chapter);
                        }
                        //insert Fandoms
                        for(int i=0; i<newsItem.fandoms.size(); i++){
                            ssa.archievereaderdao.model.Fandom fandom=new ssa.archievereaderdao.model.Fandom();
                            ssa.archievereaderdao.model.FandomDao fandomDao=daoSession.getFandomDao();
                            List<ssa.archievereaderdao.model.Fandom> fandoms=fandomDao.queryBuilder().
                                    where(ssa.archievereaderdao.model.FandomDao.Properties.FandomName.eq(newsItem.fandoms.get(i).name))
                                    .list();
                            if(fandoms.size()>0)
                                fandom=fandoms.get(0);
                            else {
                                fandom.setFandomName(newsItem.fandoms.get(i).name);
                                fandom.setFandomUrl(newsItem.fandoms.get(i).url);
                                fandomDao.insertOrReplace(fandom);
                            }

                            // The join row links this work to the fandom by both object and id.
                            ssa.archievereaderdao.model.WorkFandom workFandom=new ssa.archievereaderdao.model.WorkFandom();
                            workFandom.setWorkItem(currentWorkItem);
                            workFandom.setFandom(fandom);
                            workFandom.setFfandomId(fandom.getId());
                            workFandom.setFworkId(currentWorkItem.getId());
                            long wfid=daoSession.getWorkFandomDao().insertOrReplace(workFandom);
                            Log.d("id",String.valueOf(wfid));
                        }
                        //insert Relationships
                        for(int i=0; i<newsItem.relationships.size(); i++){
                            ssa.archievereaderdao.model.Relationship relationship=new ssa.archievereaderdao.model.Relationship();
                            ssa.archievereaderdao.model.RelationshipDao relationshipDao=daoSession.getRelationshipDao();
                            List<ssa.archievereaderdao.model.Relationship> relationships=relationshipDao.queryBuilder().
                                    where(ssa.archievereaderdao.model.RelationshipDao.Properties.RelationshipName.eq(newsItem.relationships.get(i).getRelationshipName()))
                                    .list();
                            if(relationships.size()>0)
                                relationship=relationships.get(0);
                            else {
                                relationship.setRelationshipName(newsItem.relationships.get(i).getRelationshipName());
                                relationship.setRelationshipUrl(newsItem.relationships.get(i).getRelationshipUrl());
                                relationshipDao.insertOrReplace(relationship);
                            }

                            ssa.archievereaderdao.model.WorkRelationship workRelationship=new ssa.archievereaderdao.model.WorkRelationship();
                            workRelationship.setWorkItem(currentWorkItem);
                            workRelationship.setRelationship(relationship);
                            workRelationship.setRelationshipId(relationship.getId());
                            workRelationship.setRworkId(currentWorkItem.getId());
                            long wfid=daoSession.getWorkRelationshipDao().insertOrReplace(workRelationship);
                            Log.d("id",String.valueOf(wfid));
                        }
                        //insert Characters
                        for(int i=0; i<newsItem.characters.size(); i++){
                            ssa.archievereaderdao.model.CharacterItem characterItem=new ssa.archievereaderdao.model.CharacterItem();
                            ssa.archievereaderdao.model.CharacterItemDao characterItemDao=daoSession.getCharacterItemDao();
                            List<ssa.archievereaderdao.model.CharacterItem> characterItems=characterItemDao.queryBuilder().
                                    where(ssa.archievereaderdao.model.CharacterItemDao.Properties.CharacterItemName.eq(newsItem.characters.get(i).getCharacterItemName()))
                                    .list();
                            if(characterItems.size()>0)
                                characterItem=characterItems.get(0);
                            else {
                                characterItem.setCharacterItemName(newsItem.characters.get(i).getCharacterItemName());
                                characterItem.setCharacterItemUrl(newsItem.characters.get(i).getCharacterItemUrl());
                                characterItemDao.insertOrReplace(characterItem);
                            }

                            ssa.archievereaderdao.model.WorkCharacter workCharacter=new ssa.archievereaderdao.model.WorkCharacter();
                            workCharacter.setWorkItem(currentWorkItem);
                            workCharacter.setCharacterItem(characterItem);
                            workCharacter.setCharacterId(characterItem.getId());
                            workCharacter.setCworkId(currentWorkItem.getId());
                            long wfid=daoSession.getWorkCharacterDao().insertOrReplace(workCharacter);
                            Log.d("id",String.valueOf(wfid));
                        }
                        // The star saved in loadItemFromInternet is lit only after every row has
                        // been written.
                        currentImgBtnView.setBackgroundResource(R.drawable.ic_star_active);
                        ((ReaderApplication) SubsAdapter.this.activity.getApplication()).closeDb();

                    }

                    // The dialog is dismissed only while it is still showing and the activity is
                    // not finishing. Any failure during dismissal is caught.
                    if (progressDialog != null && progressDialog.isShowing() && activity!=null && ! activity.isFinishing()) {
                        try {
                            progressDialog.dismiss();

                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        progressDialog = null;
                    }

                }

            });
        }
    }

    /**
     * Hides the retry panel so the list area shows, then reloads the first page.
     */
    public void onTryAgainClicked(View view) {
        hideButtons();
        refreshContent();
    }

    /**
     * Hides the retry panel before handing over to tryLogin from BaseActivity.
     */
    public void onTryLoginClicked(View view) {
        hideButtons();
        tryLogin();
    }

    /**
     * Shows the list area and hides the retry panel; showButtons does the opposite.
     */
    private void hideButtons(){
        tryAgainLayout.setVisibility(View.GONE);
        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
    }

    private void showButtons(){
        tryAgainLayout.setVisibility(View.VISIBLE);
        mSwipeRefreshLayout.setVisibility(View.GONE);
    }

    /**
     * For request code 12 the pseud is read again, since it may have changed, and the
     * subscriptions are reloaded with the new URL.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==12){
            currentPseud=Prefs.getStringPref(SubscriptionsActivity.this,"currentpseud");
            hideButtons();
            refreshContent();
        }
    }

}
