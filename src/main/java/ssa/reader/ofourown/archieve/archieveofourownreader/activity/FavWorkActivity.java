/*
 * Shows one work's chapter HTML in a WebView, in one of two modes chosen by whether `work` is
 * non-null. In online mode the work and an optional chapter map are handed over through
 * ObjectHolder, and chapter changes go out as NextChapterRequest or ChapterListRequest, whose
 * results come back through onWorkRequestCompleted. In offline mode a saved work is read from the
 * greenDAO database by its numeric id, chapters are switched by list index, and the current
 * chapter and scroll fraction are written back with saveFavWorkChanges. Scroll position is stored
 * as a fraction of content height and restored after the next page load. Theme colours and font
 * size come from Prefs and are applied to the WebView.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.InterstitialAd;
import com.sdsmdg.tastytoast.TastyToast;

import java.util.HashMap;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

import ssa.archievereaderdao.model.Chapter;
import ssa.archievereaderdao.model.DaoSession;
import ssa.archievereaderdao.model.WorkItem;
import ssa.archievereaderdao.model.WorkItemDao;
import ssa.reader.ofourown.archieve.archieveofourownreader.R;
import ssa.reader.ofourown.archieve.archieveofourownreader.ReaderApplication;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.ChapterListRequest;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.NextChapterRequest;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.NextChapterRequestListener;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.ChapterOnline;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.ObjectHolder;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.Prefs;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.Utils;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.ads.AdManager;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.ads.LumaAdListener;

/**
 * Implements NextChapterRequestListener so the requests it builds with `this` report their results
 * to onWorkRequestCompleted.
 */
public class FavWorkActivity extends BaseActivity implements NextChapterRequestListener {

    /**
     * Database row of the saved work. It is non-null only after loadWorkFromDB found a match, and
     * the pause and stop handlers persist scroll progress only when it is set.
     */
    private WorkItem favWork;
    /**
     * Chapters of favWork in list order, indexed by currentChapterIndex in offline mode.
     */
    List<Chapter> workChapters;
    private String workId;
    private WebView webView;
    /**
     * Online chapter reference passed to NextChapterRequest. Each completed request replaces it,
     * and null hides the matching button.
     */
    private String nextChapter;
    private String prevChapter;
    private Button nextChapterBtn;
    private Button prevChapterBtn;
    private Button contentBtn;
    private LinearLayout rootLayout;
    private LinearLayout infoLayout;
    private ProgressDialog pd;
    /**
     * Online work taken from ObjectHolder. Being non-null is what routes next, previous, contents
     * and pause handling to the online branches.
     */
    private ssa.reader.ofourown.archieve.archieveofourownreader.object.WorkItem work;
    /**
     * Online chapter map, read by keys 0 to size-1 in showOnlineContent and turnOnlineChapter.
     */
    private HashMap<Integer, ChapterOnline> chapters = new HashMap<>();
    /**
     * Position in workChapters in offline mode, or the key into chapters in online mode.
     */
    int currentChapterIndex = 0;
    /**
     * Scroll fraction from the "lastscroll" extra. It is only used by loadWork, so it applies to
     * online works.
     */
    float lastProgress = 0;
    boolean isInFullScreen = false;
    /**
     * True only for the two rating tags checked in onCreate. Without it the Up button finishes at
     * once with no interstitial.
     */
    boolean isRatingAllowToShowAd = false;
    /**
     * Set by the load methods and consumed once by onPageFinished, which then scrolls to
     * mProgressToRestore.
     */
    private boolean mHasToRestoreState = false;
    private float mProgressToRestore;
    private boolean mIsScrolling = false;
    /**
     * Pixels of movement on either axis after which a touch stops counting as a tap. For example,
     * a touch down at (100,200) that moves to (105,212) has dy 12 > 10, so it is treated as a
     * scroll.
     */
    private final float SCROLL_THRESHOLD = 10;
    private float mDownX;
    private float mDownY;
    private boolean isOnClick;
    private GestureDetector mGestureDetector;
    private View.OnTouchListener mGestureListener;

    int currentapiVersion;

    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When loadData() returns true, the layout without ads is used; both layouts must supply
        // the same view ids looked up below.
        if (!loadData())
            setContentView(R.layout.activity_work);
        else
            setContentView(R.layout.activity_work_no_ads);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The scroll fraction only reaches mProgressToRestore through loadWork, so it has to be
        // read before the online branch calls it.
        if (getIntent().hasExtra("lastscroll")) {
            lastProgress = getIntent().getFloatExtra("lastscroll",0);
        }


        currentapiVersion = Build.VERSION.SDK_INT;
        webView = (WebView) findViewById(R.id.webView);
        nextChapterBtn = (Button) findViewById(R.id.nextChapterBtn);
        prevChapterBtn = (Button) findViewById(R.id.prevChapterBtn);
        contentBtn = (Button) findViewById(R.id.contentBtn);
        infoLayout = (LinearLayout)findViewById(R.id.infoLayout);
        rootLayout = (LinearLayout)findViewById(R.id.rootLayout);

        // Runs after webView is found, because applyFontSize reads its settings.
        applyFontSize();

        this.webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024); // 8mb
        this.webView.getSettings().setAppCachePath(getCacheDir().getAbsolutePath());
        this.webView.getSettings().setAppCacheEnabled(true);
        this.webView.getSettings().setJavaScriptEnabled(true);

        // Software rendering and LOAD_NO_CACHE mean each loadDataWithBaseURL call renders the
        // given HTML afresh.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Online path: the work was handed over in memory, and the contents button stays hidden
        // unless a non-empty chapter map came with it.
        if (ObjectHolder.getWorkItem() != null) {
            work = ObjectHolder.getWorkItem();
            contentBtn.setVisibility(View.GONE);

            if (ObjectHolder.getChaptersOnline() != null) {
                chapters = ObjectHolder.getChaptersOnline();
                if (chapters.size() > 0) {
                    contentBtn.setVisibility(View.VISIBLE);
                }
            }

            loadWork();
            // Clears the holder after use, so a later launch with no new handover falls through to
            // the workId branch.
            ObjectHolder.setChaptersOnline(null);
            ObjectHolder.setWorkItem(null);

            // Ads after reading are allowed only for these two rating tags, compared without
            // regard to case.
            isRatingAllowToShowAd = work.ratingTags.equalsIgnoreCase("General Audiences")
                    || work.ratingTags.equalsIgnoreCase("Teen and Up Audiences");

        } else {
            workId = getIntent().getStringExtra("workId");

            if (workId != null && !workId.isEmpty()) {
                // Strips every non-digit so the id matches the stored WorkId. For example,
                // "/works/4567" becomes "4567".
                workId = workId.replaceAll("\\D+", "");
                loadWorkFromDB();
                // The favWork null check covers the case where loadWorkFromDB returned early or
                // found no row.
                isRatingAllowToShowAd = favWork != null && (favWork.getRatingTags().equalsIgnoreCase("General Audiences")
                        || favWork.getRatingTags().equalsIgnoreCase("Teen and Up Audiences"));
            }
        }
        // Previous starts hidden, and turnOnChapter or onWorkRequestCompleted shows it once there
        // is an earlier chapter.
        prevChapterBtn.setVisibility(View.GONE);
        // Attaches the tap-to-toggle listener directly. initGestureDetection would replace it with
        // mGestureListener.
        webView.setOnTouchListener(toggleFullScreenListener);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The mask drops the alpha byte so only the RGB digits go into the CSS colour. For
                // example, 0xFF123456 becomes 0x123456, written as "#123456".
                String colorBG = String.format("%06x", getResources().getColor(R.color.day_theme_bg) &  0x00ffffff);
                String colorF = String.format("%06x", getResources().getColor(R.color.day_theme_text) &  0x00ffffff);

                // Night theme swaps in the night colour pair, formatted the same way.
                if (Prefs.getIntPref(FavWorkActivity.this, Prefs.THEME, Prefs.THEME_DAY) == Prefs.THEME_NIGHT) {
                    colorBG = String.format("%06x", ContextCompat.getColor(FavWorkActivity.this, R.color.night_theme_bg) &  0x00ffffff);
                    colorF = String.format("%06x", ContextCompat.getColor(FavWorkActivity.this, R.color.night_theme_text) &  0x00ffffff);
                }

                // Injects script after every finished load to paint each body element with the
                // theme colours. Because applyTheme calls reload, a theme change reruns this.
                view.loadUrl(String.format("javascript:(function() {" +
                                "var chapters = document.getElementsByTagName('body'); " +
                                "for (var i = 0; i < chapters.length; ++i) {" +
                                "chapters[i].style.backgroundColor='#%s';" +
                                "chapters[i].style.color='#%s';" +
                                "} " +
                                "})()",
                        colorBG,
                        colorF));

                // Clears the flag before scheduling, so only the first finished load after a
                // restore request scrolls.
                if (mHasToRestoreState && webView != null) {
                    mHasToRestoreState = false;
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (webView != null) {
                                // Inverse of calculateProgression: top + fraction × (contentHeight
                                // − top). For example, fraction 0.5, content height 4000 and top 0
                                // scroll to 2000. The task runs 900 ms later and rechecks webView
                                // because onDestroy may have cleared it.
                                final float position =
                                        mProgressToRestore * (webView.getContentHeight() - webView.getTop());
                                final int positionInWV = Math.round(webView.getTop() + position);
                                webView.scrollTo(0, positionInWV);
                            }
                        }
                    }, 900);
                }
            }
        });
        applyTheme();
    }

    /**
     * Online load: with no next reference the next button is hidden. A null workContent leaves the
     * WebView empty, and a nonzero lastProgress arms the scroll restore.
     */
    private void loadWork() {
        if (work.nextChapter != null) {
            nextChapter = work.nextChapter;
        } else {
            nextChapterBtn.setVisibility(View.GONE);
        }

        getSupportActionBar().setTitle(work.workTitle);

        if (work.workContent != null) {
            webView.loadDataWithBaseURL(null, work.workContent, "text/html", "utf-8", null);
        }

        // Zero is read as no saved position, so a reader at the very top is not scrolled.
        if (lastProgress != 0) {
            mHasToRestoreState = true;
            mProgressToRestore = lastProgress;
        }
    }

    /**
     * Offline load: returns with nothing shown if the activity is not visible or the database
     * cannot be opened. Otherwise it takes the first row whose WorkId matches.
     */
    private void loadWorkFromDB() {
        if (!activityVisible)
            return;
        DaoSession daoSession = ((ReaderApplication) getApplication()).openDb();
        if (daoSession == null)
            return;
        List<WorkItem> items = daoSession.getWorkItemDao().queryBuilder().where(WorkItemDao.Properties.WorkId.eq(workId)).list();
        if (items != null && items.size() > 0) {
            favWork = items.get(0);

            workChapters = favWork.getChapters();
            // A single-chapter work has no next chapter to show.
            if (workChapters.size() < 2) {
                nextChapterBtn.setVisibility(View.GONE);
            }

            getSupportActionBar().setTitle(favWork.getWorkTitle());
            if (workChapters != null && workChapters.size() > 0) {
                // The current chapter is stored as a decimal string index. For example, "3" loads
                // workChapters.get(3), while null or empty falls back to chapter 0.
                if (favWork.getCurrentChapter() != null && favWork.getCurrentChapter().length() > 0) {
                    currentChapterIndex = Integer.valueOf(favWork.getCurrentChapter());
                    webView.loadDataWithBaseURL(null, workChapters.get(currentChapterIndex).getChapterContent(), "text/html", "utf-8", null);
                } else {
                    webView.loadDataWithBaseURL(null, workChapters.get(0).getChapterContent(), "text/html", "utf-8", null);
                }

                // The contents list is offered only when there is more than one chapter to pick
                // from.
                if (workChapters.size() > 1) {
                    contentBtn.setVisibility(View.VISIBLE);
                } else {
                    contentBtn.setVisibility(View.GONE);
                }
            }

            // Null or zero progress means there is no position to restore.
            if (favWork != null && favWork.getScrollProgress() != null && favWork.getScrollProgress() != 0) {
                mHasToRestoreState = true;
                mProgressToRestore = favWork.getScrollProgress();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the reference makes the delayed scroll task and the pause and stop handlers
        // skip their WebView work after destruction.
        webView = null;
    }

    @Override
    protected void onStop() {
        // Writes the current scroll fraction to the saved work, so the position survives even if
        // the activity is killed later.
        super.onStop();

        if (webView != null) {
            float progress = calculateProgression(webView);
            if (favWork != null) {
                favWork.setScrollProgress(progress);
                saveFavWorkChanges();
            }
        }
    }

    @Override
    protected void onPause() {
        // Online works record their id and scroll fraction in Prefs. Saved works get the same
        // database write as onStop.
        super.onPause();
        if (work != null) {
            Prefs.setStringPref(FavWorkActivity.this, Prefs.WORK_ID, work.workId);
            if (webView != null) {
                float progress = calculateProgression(webView);
                Prefs.setFloatPref(FavWorkActivity.this,Prefs.LAST_SCROLL,progress);
            }
        }
        if (webView != null) {
            float progress = calculateProgression(webView);
            if (favWork != null) {
                favWork.setScrollProgress(progress);
                saveFavWorkChanges();
            }
        }
    }

    /**
     * Builds a GestureDetector and a touch listener, then installs the listener on webView in
     * place of toggleFullScreenListener. An ACTION_UP that did not follow an ACTION_SCROLL is
     * forwarded to the full-screen toggle.
     */
    public void initGestureDetection() {

        mGestureDetector =
                new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        return true;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        toggleFullScreenListener.onTouch(webView, e);
                        Log.e("GestureDetector", "GestureDetector --> onSingleTapConfirmed");
                        return true;
                    }

                    @Override
                    public boolean onDown(MotionEvent e) {
                        Log.d("WorkActivity", "GestureDetector --> onDown");
                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                            float dX, float dY) {
                        return false;
                    }

                });

        mGestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming ACTION_DOWN keeps the later events of the same gesture coming to this
                // listener.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    return true;
                }
                // Marks a scroll so the next ACTION_UP clears the mark instead of toggling full
                // screen.
                if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                    mIsScrolling = true;
                    return false;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (mIsScrolling) {
                        mIsScrolling = false;
                        Log.d("WorkActivity", "OnTouchListener --> onTouch ACTION_UP");
                    } else {
                        toggleFullScreenListener.onTouch(webView, event);
                    }
                    return true;
                }
                return false;
            }
        };

        webView.setOnTouchListener(mGestureListener);
    }
    /**
     * Treats a touch as a tap when it ends without moving more than SCROLL_THRESHOLD, and then
     * toggles full screen. It always returns false, so the WebView still gets every event for
     * scrolling and links.
     */
    View.OnTouchListener toggleFullScreenListener = new View.OnTouchListener() {
        // Override the following method with our own implementation
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Get the "action" of the touch
            int action = event.getAction();
            // Masking removes the pointer-index bits, so multi-touch variants fall into the plain
            // cases.
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = event.getX();
                    mDownY = event.getY();
                    isOnClick = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Once movement passes the threshold the gesture stays a non-tap until the
                    // next ACTION_DOWN resets isOnClick.
                    if (isOnClick && (Math.abs(mDownX - event.getX()) > SCROLL_THRESHOLD || Math.abs(mDownY - event.getY()) > SCROLL_THRESHOLD)) {
                        Log.i("WorkActivity", "movement detected");
                        isOnClick = false;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                // A cancelled gesture that never moved is handled like a tap.
                case MotionEvent.ACTION_CANCEL:
                    if (!isOnClick)
                        break;
                    Log.i("WorkActivity", "onClick ");
                    // Full screen hides both the action bar and infoLayout, and the next tap shows
                    // both again.
                    isInFullScreen = !isInFullScreen;
                    if (isInFullScreen) {
                        getSupportActionBar().hide();
                        infoLayout.setVisibility(View.GONE);
                    } else {
                        getSupportActionBar().show();
                        infoLayout.setVisibility(View.VISIBLE);
                    }
                    break;
            }
            return false;
        }
    };

    /**
     * Offline chapter switch. For example, with 3 chapters, index 2 hides next, shows previous,
     * loads chapter 2 and stores "2" as the current chapter. An out-of-range index changes only
     * the buttons and currentChapterIndex.
     */
    private void turnOnChapter(int chapterIndex) {
        if (workChapters == null)
            return;

        if (chapterIndex == workChapters.size()-1) {
            nextChapterBtn.setVisibility(View.GONE);

        } else {
            nextChapterBtn.setVisibility(View.VISIBLE);
        }

        if (chapterIndex > 0) {
            prevChapterBtn.setVisibility(View.VISIBLE);
        } else {
            prevChapterBtn.setVisibility(View.GONE);
        }

        if (workChapters != null && chapterIndex < workChapters.size() && chapterIndex >= 0) {
            webView.loadDataWithBaseURL(null, workChapters.get(chapterIndex).getChapterContent(), "text/html", "utf-8", null);
            favWork.setCurrentChapter(String.valueOf(chapterIndex));
            saveFavWorkChanges();
        }
        // Set even when nothing loaded, so the next or previous click steps on from this value.
        currentChapterIndex = chapterIndex;
    }

    /**
     * Online chapter switch: shows a progress dialog, then requests the chapter whose map key is
     * chapterIndex. onWorkRequestCompleted loads the result and hides the dialog.
     */
    private void turnOnlineChapter(int chapterIndex) {
        if (chapters == null)
            return;

        try {
            pd = Utils.createProgressDialog(getApplicationContext(), getString(R.string.please_wait), getString(R.string.getting_chapter_content));
            pd.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        currentChapterIndex = chapterIndex;
        new ChapterListRequest(FavWorkActivity.this, work.workId, chapters.get(chapterIndex).chapterId, true);
    }

    /**
     * insertOrReplace writes the whole favWork entity. The two static QueryBuilder flags switch on
     * greenDAO's SQL and value logging for every query builder in the process.
     */
    private void saveFavWorkChanges()
    {
        DaoSession daoSession = ReaderApplication.getInstance().openDb();
        if (daoSession == null)
        {
            return;
        }
        WorkItemDao workItemDao = daoSession.getWorkItemDao();
        workItemDao.queryBuilder(); QueryBuilder.LOG_VALUES = true;
        workItemDao.queryBuilder(); QueryBuilder.LOG_SQL = true;
        workItemDao.insertOrReplace(favWork);
    }

    /**
     * The UI is updated through runOnUiThread, so this can be called from any thread. A null
     * content keeps the current page, while null next or previous references hide their buttons.
     */
    @Override
    public void onWorkRequestCompleted(final String content, final String nextChpt, final String prevChpt) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nextChapter = nextChpt;
                prevChapter = prevChpt;

                if (content != null && webView != null) {
                    webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
                }

                if (nextChpt == null) {
                    nextChapterBtn.setVisibility(View.GONE);
                } else {
                    nextChapterBtn.setVisibility(View.VISIBLE);
                }

                if (prevChpt == null) {
                    prevChapterBtn.setVisibility(View.GONE);
                } else {
                    prevChapterBtn.setVisibility(View.VISIBLE);
                }

                hidePd();
            }
        });
    }

    /**
     * Uses the online chapter list only when a chapter map exists for an online work. Otherwise it
     * uses the saved chapter list, which does nothing if workChapters is null.
     */
    public void onContentClick(View v) {
        if (chapters.size() > 0 && work != null) {
            showOnlineContent();
        } else {
            showContent();
        }
    }


    /**
     * In online mode this requests the stored nextChapter reference; otherwise it advances the
     * index and lets turnOnChapter load it.
     */
    public void onNextClick(View v) {
        if (work != null) {
            new NextChapterRequest(FavWorkActivity.this, nextChapter, true);
        } else {
            currentChapterIndex++;
            turnOnChapter(currentChapterIndex);
        }
    }

    /**
     * Mirror of onNextClick, using prevChapter in online mode or one index back in offline mode.
     */
    public void onPrevClick(View v) {
        if (work != null) {
            new NextChapterRequest(FavWorkActivity.this, prevChapter, true);
        } else {
            currentChapterIndex--;
            turnOnChapter(currentChapterIndex);
        }
    }

    /**
     * Armed by the first back press and cleared by a timer 2 s later.
     */
    boolean doubleBackToExitPressedOnce = false;

    /**
     * Exit needs two back presses within 2000 ms. For example, presses at 0 s and 1.5 s leave,
     * while presses at 0 s and 2.5 s only arm the flag again. After leaving, an interstitial is
     * shown only if one is loaded.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();

            if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                Log.d("TAG", "The interstitial wasn't loaded yet.");
            }
            return;
        }

        doubleBackToExitPressedOnce = true;
        TastyToast.makeText(getApplicationContext(), getString(R.string.click_back_again), 1, 1);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_read, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up goes through the ad check, while a plain back press does not.
        if (id == android.R.id.home) {
            showInterstitialOrFinish();
        } else if (id == R.id.action_textsize) {
            showDialog();
        } else if (id == R.id.action_theme) {

            // Toggles the integer THEME pref and the boolean NIGHT_THEME pref together so both
            // stay in step, logs the choice, and repaints.
            if (Prefs.getIntPref(FavWorkActivity.this, Prefs.THEME, Prefs.THEME_DAY) == Prefs.THEME_DAY) {
                Prefs.setIntPref(FavWorkActivity.this, Prefs.THEME, Prefs.THEME_NIGHT);
                Prefs.setBoolPref(FavWorkActivity.this, Prefs.NIGHT_THEME, true);
                Answers.getInstance().logCustom(new CustomEvent("Theme_Work")
                        .putCustomAttribute("theme", "night"));
            } else {
                Prefs.setIntPref(FavWorkActivity.this, Prefs.THEME, Prefs.THEME_DAY);
                Prefs.setBoolPref(FavWorkActivity.this, Prefs.NIGHT_THEME, false);
                Answers.getInstance().logCustom(new CustomEvent("Theme_Work")
                        .putCustomAttribute("theme", "day"));
            }
            applyTheme();
        }
        // The base class still receives every item, including the ones handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finishes at once unless the rating allows ads and AdManager reports that it showed one. In
     * that case mAdListener finishes the activity when the ad closes.
     */
    private void showInterstitialOrFinish() {
        if (!isRatingAllowToShowAd || !(AdManager.getInstance().showAfterWorkInterstitial(mAdListener))) {
            finish();
        }
    }

    private LumaAdListener mAdListener = new LumaAdListener() {
        @Override
        public void onAdClosed() {
            FavWorkActivity.this.finish();
        }
    };

    /**
     * Paints the root and WebView backgrounds for the stored theme, and reloads so onPageFinished
     * injects matching page colours. Button text colours follow nightTheme.
     */
    @Override
    protected void applyTheme() {
        super.applyTheme();

        int colorId = ContextCompat.getColor(FavWorkActivity.this, R.color.day_theme_bg);
        if (Prefs.getIntPref(FavWorkActivity.this, Prefs.THEME, Prefs.THEME_DAY) == Prefs.THEME_NIGHT) {
            colorId = ContextCompat.getColor(FavWorkActivity.this, R.color.night_theme_bg);
        }
        rootLayout.setBackgroundColor(colorId);
        webView.setBackgroundColor(colorId);
        webView.reload();

        if (nightTheme) {
            contentBtn.setTextColor(ContextCompat.getColor(FavWorkActivity.this, R.color.purple_light));
            nextChapterBtn.setTextColor(ContextCompat.getColor(FavWorkActivity.this, R.color.purple_light));
            prevChapterBtn.setTextColor(ContextCompat.getColor(FavWorkActivity.this, R.color.purple_light));
        } else {
            contentBtn.setTextColor(ContextCompat.getColor(FavWorkActivity.this, R.color.red));
            nextChapterBtn.setTextColor(ContextCompat.getColor(FavWorkActivity.this, R.color.red));
            prevChapterBtn.setTextColor(ContextCompat.getColor(FavWorkActivity.this, R.color.red));
        }
    }

    /**
     * Reads the saved percent, defaulting to 100. API 14 and above apply it as text zoom; older
     * versions map only 50, 75, 100, 150 and 200 to fixed sizes, and any other value leaves the
     * size unchanged.
     */
    private void applyFontSize() {
        int size = Prefs.getIntPref(FavWorkActivity.this, Prefs.FONT_SIZE, 100);
        WebSettings webSettings = webView.getSettings();

        if (currentapiVersion >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            webSettings.setTextZoom(size);
        } else {
            switch (size) {
                case 50:
                    webSettings.setTextSize(WebSettings.TextSize.SMALLEST);
                    break;
                case 75:
                    webSettings.setTextSize(WebSettings.TextSize.SMALLER);
                    break;
                case 100:
                    webSettings.setTextSize(WebSettings.TextSize.NORMAL);
                    break;
                case 150:
                    webSettings.setTextSize(WebSettings.TextSize.LARGER);
                    break;
                case 200:
                    webSettings.setTextSize(WebSettings.TextSize.LARGEST);
                    break;
            }
        }
    }

    /**
     * Working value while the dialog is open. It reaches Prefs only when OK is pressed.
     */
    int fontSize = 100;
    /**
     * Text-size dialog with plus and minus buttons around a percent label, coloured for the
     * current theme.
     */
    private void showDialog() {
        View alertLayout;
        AlertDialog.Builder alert;
        alert = new AlertDialog.Builder(this);
        alertLayout = LayoutInflater.from(this).inflate(R.layout.prompts_textsize, null);
        alert.setTitle(getString(R.string.textsize));
        alert.setView(alertLayout);

        final Button increaseButton = (Button) alertLayout.findViewById(R.id.increaseButton);
        final Button decreaseButton = (Button) alertLayout.findViewById(R.id.decreaseButton);
        final TextView textSizeTv = (TextView) alertLayout.findViewById(R.id.textSizeTextView);
        LinearLayout bgLayout = (LinearLayout)alertLayout.findViewById(R.id.bgLayout);

        if (nightTheme) {
            if (bgLayout != null)
                bgLayout.setBackgroundColor(ContextCompat.getColor(FavWorkActivity.this,R.color.grey_bg_dark));
            increaseButton.setTextColor(ContextCompat.getColor(FavWorkActivity.this, R.color.purple_light));
            decreaseButton.setTextColor(ContextCompat.getColor(FavWorkActivity.this, R.color.purple_light));
            textSizeTv.setTextColor(ContextCompat.getColor(FavWorkActivity.this, R.color.purple_light));
        } else {
            if (bgLayout != null)
                bgLayout.setBackgroundColor(ContextCompat.getColor(FavWorkActivity.this,android.R.color.white));
            increaseButton.setTextColor(ContextCompat.getColor(FavWorkActivity.this, R.color.red));
            decreaseButton.setTextColor(ContextCompat.getColor(FavWorkActivity.this, R.color.red));
            textSizeTv.setTextColor(ContextCompat.getColor(FavWorkActivity.this, R.color.red));
        }

        // Each opening starts from the saved size, so a cancelled edit is discarded.
        fontSize = Prefs.getIntPref(FavWorkActivity.this, Prefs.FONT_SIZE, 100);

        textSizeTv.setText(fontSize+"%");

        increaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Steps by 5 up to a cap of 400; for example, 395 becomes 400 and then stays 400.
                // Older versions step through the five fixed sizes, and 200 stays 200.
                if (currentapiVersion >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                    fontSize = fontSize+5;
                    if (fontSize > 400) {
                        fontSize = 400;
                    }
                } else {
                    switch (fontSize) {
                        case 50:
                            fontSize = 75;
                            break;
                        case 75:
                            fontSize = 100;
                            break;
                        case 100:
                            fontSize = 150;
                            break;
                        case 150:
                            fontSize = 200;
                            break;
                    }
                }

                textSizeTv.setText(fontSize+"%");
            }
        });

        decreaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Steps by 5 down to a floor of 25; for example, 30 becomes 25. Older versions
                // step down the fixed sizes, and 50 stays 50.
                if (currentapiVersion >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                    fontSize = fontSize-5;
                    if (fontSize < 25) {
                        fontSize = 25;
                    }
                } else {
                    switch (fontSize) {
                        case 75:
                            fontSize = 50;
                            break;
                        case 100:
                            fontSize = 75;
                            break;
                        case 150:
                            fontSize = 100;
                            break;
                        case 200:
                            fontSize = 150;
                            break;
                    }
                }

                textSizeTv.setText(fontSize+"%");
            }
        });

        // The dialog cannot be dismissed by tapping outside. OK saves and applies the size at
        // once.
        alert.setCancelable(false)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Prefs.setIntPref(FavWorkActivity.this, Prefs.FONT_SIZE, fontSize);
                        applyFontSize();
                    }
                }).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = alert.create();
        dialog.show();
    }

    /**
     * Returns (scrollY − top) / contentHeight. For example, top 0, content height 5000 and scrollY
     * 1250 give 0.25. If reading the WebView throws, it returns 0, which the restore checks treat
     * as no saved position.
     */
    private float calculateProgression(WebView content){
        float positionTopView =0f;
        float contentHeight = 0f;
        float currentScrollPosition = 0f;
        try {
            positionTopView = content.getTop();
            contentHeight = content.getContentHeight();
            currentScrollPosition = content.getScrollY();
        } catch (Exception e){
            return 0;
        }
        float pct = (currentScrollPosition - positionTopView) / contentHeight;
        return pct;
    }

    /**
     * Lists saved chapters as "number - name", numbered chapterIndex + 1, with a generic label
     * when the name is null. Picking a row passes its position to turnOnChapter.
     */
    private void showContent() {
        if (workChapters == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ReaderAlertDialog);
        builder.setTitle(R.string.select_chapter);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.select_dialog_singlechoice);
        for (int i = 0;i < workChapters.size(); i++) {
            arrayAdapter.add(String.format("%d - %s", workChapters.get(i).getChapterIndex() + 1, workChapters.get(i).getChapterName() == null ? getString(R.string.chapter) : workChapters.get(i).getChapterName()));
        }

        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                turnOnChapter(which);
            }
        });
        builder.show();
    }

    /**
     * Lists online chapters by their url, reading the map with keys 0 to size-1. The picked row
     * position becomes the map key in turnOnlineChapter.
     */
    private void showOnlineContent() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ReaderAlertDialog);
        builder.setTitle(R.string.select_chapter);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.select_dialog_singlechoice);
        for (int i = 0;i < chapters.size(); i++) {
            arrayAdapter.add(chapters.get(i).url);
        }

        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                turnOnlineChapter(which);
            }
        });
        builder.show();
    }

    /**
     * Dismisses the progress dialog only if it is showing, and clears it so a repeat call does
     * nothing. Any exception while dismissing is printed and ignored.
     */
    private void hidePd() {
        try {
            if(pd != null && pd.isShowing()) {
                pd.dismiss();
                pd = null;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
