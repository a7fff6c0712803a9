/*
 * Builds an archive search query from saved preferences, fetches a feed of works for it, and shows
 * the result in a RecyclerView with page buttons below it. Requests report back through the three
 * listener interfaces, and each callback moves its work onto the UI thread with runOnUiThread.
 * While a request runs the progress arc is shown and the swipe layout hidden, and the callbacks
 * swap them back. Page buttons, pull-to-refresh and a saved work id each start a new request. A
 * finished work or series request hands its objects to the next activity through the static
 * ObjectHolder rather than through the intent.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.developers.coolprogressviews.DoubleArcProgress;
import com.flurry.android.FlurryAgent;
import com.sdsmdg.tastytoast.TastyToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ssa.reader.ofourown.archieve.archieveofourownreader.activity.MainActivity;
import ssa.reader.ofourown.archieve.archieveofourownreader.activity.SerieActivity;
import ssa.reader.ofourown.archieve.archieveofourownreader.activity.WorkDetailActivity;
import ssa.reader.ofourown.archieve.archieveofourownreader.adapter.FeedAdapter;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.GeneralPageRequest;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.GetFeedRequest;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.GetFeedRequestListener;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.GetSeriesRequestListener;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.GetWorkRequest;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.GetWorkRequestListener;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.ChapterOnline;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.NewsFeedItem;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.PageItem;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.SearchQuery;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.Serie;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.WorkItem;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.ObjectHolder;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.Prefs;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.Utils;

public class MainActivityFragment extends Fragment implements GetFeedRequestListener,
        GetWorkRequestListener, GetSeriesRequestListener, View.OnClickListener {
    /**
     * Replaced by a new FeedAdapter on every feed result rather than updated in place.
     */
    FeedAdapter adapter;
    ArrayList<NewsFeedItem> items;
    ArrayList<PageItem> pages;
    RecyclerView feedRecyclerView;
    /**
     * Filled from preferences in onCreateView and reused unchanged by refreshContent.
     */
    public SearchQuery query;
    LinearLayout buttonsLayout;
    DoubleArcProgress doubleArcProgress;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Empty until the first feed result arrives, and updateFoundCountTitle leaves the title alone
     * while it is empty.
     */
    private String foundItems = "";
    /**
     * Set to true only when openWorkIfStopped finds a saved work id, then sent to
     * WorkDetailActivity as the "read" extra.
     */
    private boolean continueRead = false;

    private boolean nightTheme = false;
    private RelativeLayout bgLayout;
    /**
     * Saved scroll position read in openWorkIfStopped and forwarded as the "lastscroll" extra.
     */
    float lastProgress = 0;

    private LinearLayoutManager layoutManager;

    public MainActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        buttonsLayout = (LinearLayout) view.findViewById(R.id.buttonsLayout);
        feedRecyclerView = (RecyclerView) view.findViewById(R.id.feedRecyclerView);
        feedRecyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        feedRecyclerView.setLayoutManager(layoutManager);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        doubleArcProgress = view.findViewById(R.id.doubleArcprogress);
        bgLayout = view.findViewById(R.id.backgroudLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
            }
        });
        // The query fields are assigned one by one from preferences, so the query has to exist
        // before loadQueryFromPrefs runs.
        query = new SearchQuery();
        loadQueryFromPrefs();
        // With nothing saved, the feed falls back to the "popular" tag with rating "11". Only the
        // tag is written back to preferences, so the rating is set again in memory on each launch
        // that reaches this branch.
        if (query.isEmpty()) {
            query.tag = "popular";
            query.rating_ids = "11";
            Prefs.setStringPref(getActivity(), Prefs.SEARCH_Q_PREF, query.tag);
        }
        // The spinner stays visible and the list hidden until one of the request callbacks swaps
        // them.
        doubleArcProgress.setVisibility(View.VISIBLE);
        mSwipeRefreshLayout.setVisibility(View.GONE);

        // Read before the request starts because the adapter built in onFeedRequestCompleted takes
        // this flag.
        nightTheme = Prefs.getBoolPref(getActivity(), Prefs.NIGHT_THEME, false);
        new GetFeedRequest(this, query, "h3").startRequest();

        openWorkIfStopped();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the work id and scroll here means a later openWorkIfStopped finds a saved work
        // only if something writes these preferences again after this pause.
        Prefs.setStringPref(getActivity(), Prefs.WORK_ID, "");
        Prefs.setFloatPref(getActivity(), Prefs.LAST_SCROLL, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the existing rows, since their shown state may have changed while another screen
        // was in front.
        if (adapter != null)
            adapter.notifyDataSetChanged();
        // Page buttons are rebuilt from the last page list, with this fragment as their click
        // listener.
        Utils.addButtons(buttonsLayout, pages, getActivity(),
                this);
        applyTheme();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Puts the found-count text back into the action bar whenever this fragment is marked
        // visible to the user.
        if (isVisibleToUser) {
            updateFoundCountTitle();
        }
    }

    protected void applyTheme() {
        nightTheme = Prefs.getBoolPref(getActivity(), Prefs.NIGHT_THEME, false);
        if (nightTheme)
            bgLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grey_bg_dark));
        else
            bgLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.white));
    }

    public void updateFoundCountTitle() {
        // Sets the title only when there is text, an activity, and a support action bar.
        if (foundItems.length() > 0 && getActivity()!=null && ((AppCompatActivity) getActivity()).getSupportActionBar() != null)
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(foundItems);
    }

    private void openWorkIfStopped() {
        String continueToWork = Prefs.getStringPref(getActivity(), Prefs.WORK_ID);
        lastProgress = Prefs.getFloatPref(getActivity(), Prefs.LAST_SCROLL);
        // An empty id means there is no work to resume. Otherwise a bare WorkItem carrying just
        // the id is passed to GetWorkRequest, and onWorkRequestCompleted later receives the
        // result.
        if (!continueToWork.isEmpty()) {
            continueRead = true;
            WorkItem workItem = new WorkItem();
            workItem.workId = continueToWork;
            new GetWorkRequest(MainActivityFragment.this,
                    workItem, "", true);
        }

    }

    @Override
    public void onFeedRequestCompleted(final ArrayList<NewsFeedItem> newsItems,
                                       final ArrayList<PageItem> pageList,
                                       final String foundText) {
        // Callbacks can arrive after the fragment has left its activity. Returning here avoids
        // touching views that no longer exist.
        if(getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The fields are replaced as whole lists, so onResume later rebuilds buttons from
                // this same page list.
                items = newsItems;
                pages = pageList;
                foundItems = foundText;
                adapter = new FeedAdapter(items, MainActivityFragment.this, nightTheme);
                // A null or empty result still installs an empty adapter. It also shows a warning
                // toast and logs the formed query to Flurry, and any exception from these steps is
                // printed without stopping the display.
                if (items == null || items.size() == 0) {
                    try {
                        TastyToast.makeText(getActivity(), getString(R.string.no_works),
                                TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("cant_get_works", query.formQuery());
                        FlurryAgent.logEvent("MainFragment", params);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
                // The null check reads the static field, and the listener is then taken through
                // the activity instance.
                if(MainActivity.favFragment!=null)
                    adapter.addPropertyChangeListener(((MainActivity) getActivity()).favFragment);

                feedRecyclerView.setAdapter(adapter);

                // Posted to the main looper 900 ms later, after the new adapter's rows have been
                // laid out, so each new result list scrolls back to its first item.
                final android.os.Handler handler =
                        new android.os.Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        layoutManager.smoothScrollToPosition(feedRecyclerView, null, 0);
                    }
                } , 900);
                Utils.addButtons(buttonsLayout, pages, getActivity(),
                        MainActivityFragment.this);
                updateFoundCountTitle();
                // Hides the spinner, shows the list and stops the pull-to-refresh indicator that
                // refreshContent turned on.
                doubleArcProgress.setVisibility(View.GONE);
                mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                mSwipeRefreshLayout.setRefreshing(false);

            }
        });

    }

    @Override
    public void onFeedRequestCompleted(final ArrayList<NewsFeedItem> newsItems,
                                       final ArrayList<PageItem> pageList,
                                       final String foundText,
                                       boolean stub) {
        // The extra stub flag is ignored, and this overload behaves exactly like the
        // three-argument one.
        onFeedRequestCompleted(newsItems, pageList, foundText);
    }

    @Override
    public void onWorkRequestCompleted(final WorkItem work, final HashMap<Integer, ChapterOnline> chapters,
                                       final boolean bookmarked) {
        if(getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null work means the request failed. The user gets an error toast and the list
                // comes back without opening anything.
                if (work == null) {
                    TastyToast.makeText(getActivity(), getString(R.string.work_unavailable),
                            TastyToast.LENGTH_LONG, TastyToast.ERROR);
                    doubleArcProgress.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                    return;
                }
                if (getActivity() != null) {
                    try {
                        Intent intent = new Intent(getActivity().getApplicationContext(), WorkDetailActivity.class);
                        // The intent carries only the resume flag and scroll offset. The work, its
                        // chapters and the bookmark flag go through static ObjectHolder setters,
                        // which must run before startActivity so WorkDetailActivity can read them.
                        intent.putExtra("read", continueRead);
                        intent.putExtra("lastscroll", lastProgress);
                        ObjectHolder.setWorkItem(work);
                        ObjectHolder.setChaptersOnline(chapters);
                        ObjectHolder.setBookmarked(bookmarked);
                        // The single bookmarked value from the request fills both the bookmarked
                        // and the subscribed slots.
                        ObjectHolder.setSubscribed(bookmarked);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs whether or not the activity launch succeeded, so the list is shown again.
                try {
                    doubleArcProgress.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onSeriesRequestCompleted(final Serie series,
                                         final ArrayList<NewsFeedItem> newsItems,
                                         final ArrayList<PageItem> pageList,
                                         final String foundText) {
        if(getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null series shows an error toast and returns at once, leaving view visibility
                // as it was.
                if (series == null) {
                    TastyToast.makeText(getActivity(), getString(R.string.work_unavailable),
                            TastyToast.LENGTH_LONG, TastyToast.ERROR);
                    return;
                }
                if (getActivity() != null) {
                    try {
                        Intent intent = new Intent(getActivity().getApplicationContext(), SerieActivity.class);
                        // The series object travels through ObjectHolder. The intent itself
                        // carries no extras.
                        ObjectHolder.setSeriesItem(series);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    doubleArcProgress.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onRequestStarted() {
        // Guards against this callback arriving before onCreateView has bound the views.
        if (doubleArcProgress != null) {
            doubleArcProgress.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.setVisibility(View.GONE);
        }
    }

    private void addORIfNeeded() {
        // Joins a further tag with an OR separator unless the tag is empty or a single space. For
        // example, "fluff" becomes "fluff || ".
        if (query.tag.length() > 0 && !query.tag.equalsIgnoreCase(" ")) {
            query.tag = query.tag + " || ";
        }
    }

    private void loadQueryFromPrefs() {
        String tag = Prefs.getStringPref(getActivity(), Prefs.SEARCH_Q_PREF);
        String exclude_tag = Prefs.getStringPref(getActivity(), Prefs.EXCLUDE_TAG);
        query.tag = tag;
        // Each comma-separated excluded tag is appended as a quoted negative term. For example,
        // tag "x" with exclusions "angst,death" gives x -"angst" -"death".
        if (exclude_tag.length() > 0) {
            String[] dArray = exclude_tag.split(",");
            List<String> dataList = Arrays.asList(dArray);
            for (String data : dataList) {
                query.tag = query.tag + " -\"" + data + "\"";
            }
        }
        // Defaults to true. When it is false, works tagged "first fic" or "first work" are
        // excluded in the same negative-term form.
        boolean showFirstFic = Prefs.getBoolPref(getActivity(), Prefs.SHOW_FIRST_FIC, true);
        if (!showFirstFic)
            query.tag = query.tag + " -\"first fic\" -\"first work\"";
        // The remaining filters and sort settings are copied straight from their preferences, with
        // no checks.
        query.kudos_count = Prefs.getStringPref(getActivity(), Prefs.KUDOS);
        query.hits = Prefs.getStringPref(getActivity(), Prefs.HITS);
        query.comments_count = Prefs.getStringPref(getActivity(), Prefs.COMMENTS);
        query.bookmarks_count = Prefs.getStringPref(getActivity(), Prefs.BOOKMARKS);
        query.word_count = Prefs.getStringPref(getActivity(), Prefs.WORD_COUNT);
        query.creator = Prefs.getStringPref(getActivity(), Prefs.AUTHOR);
        query.title = Prefs.getStringPref(getActivity(), Prefs.TITLE);
        query.character_names = Prefs.getStringPref(getActivity(), Prefs.CHARACTERS);
        query.language_id = Prefs.getStringPref(getActivity(), Prefs.LANGUAGE);
        query.rating_ids = Prefs.getStringPref(getActivity(), Prefs.RATING_ID);
        query.revised_at = Prefs.getStringPref(getActivity(), Prefs.REVISED_AT);
        query.complete = Prefs.getStringPref(getActivity(), Prefs.COMPLETE);
        query.single_chapter = Prefs.getStringPref(getActivity(), Prefs.SINGLE_CHAPTER);
        query.sort_column = Prefs.getStringPref(getActivity(), Prefs.SORT_BY);
        query.sort_direction = Prefs.getStringPref(getActivity(), Prefs.SORT_DIRECTION);
        // If reading a list preference throws IOException, the error is printed, and that field
        // and the ones after it keep whatever the new SearchQuery held.
        try {
            query.warnings = Prefs.getStringListPref(getActivity(), Prefs.WARNINGS);
            query.categories = Prefs.getStringListPref(getActivity(), Prefs.CATEGORY);
            query.fandom_names = Prefs.getStringListPref(getActivity(), Prefs.FANDOMS);
            query.relationships = Prefs.getRelationshipListPref(getActivity(), Prefs.RELATIONSHIPS);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void refreshContent() {
        // A Handler made with no arguments posts to the looper of the calling thread, which here
        // is the thread running the refresh listener.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                doubleArcProgress.setVisibility(View.VISIBLE);
                mSwipeRefreshLayout.setVisibility(View.GONE);
                // Refetches with the same query object, so preference changes made since
                // onCreateView are not picked up. The refresh indicator is cleared later by
                // onFeedRequestCompleted.
                new GetFeedRequest(MainActivityFragment.this, query,
                        "h3").startRequest();
                mSwipeRefreshLayout.setRefreshing(true);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Page buttons keep their target URL in the view tag, which must be a non-null String
        // here. An empty tag is ignored and no request starts.
        String url = (String) view.getTag();
        if (url.length() > 0) {
            doubleArcProgress.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.setVisibility(View.GONE);
            // The page result comes back through one of this fragment's listener callbacks, like
            // the first feed load.
            new GeneralPageRequest(MainActivityFragment.this, url).startRequest();
        }
    }
}
