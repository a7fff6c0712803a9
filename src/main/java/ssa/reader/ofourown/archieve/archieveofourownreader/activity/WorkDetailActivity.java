/*
 * Shows the detail page for one work, either an online work handed over through ObjectHolder or a
 * saved favorite looked up in the local greenDAO database by the "workId" intent extra. onCreate
 * picks the source and fills the views through fillUIWithWorkData or loadWorkDataFromDB. It then
 * calls checkBookmark, which fetches the work page with OkHttp and parses the bookmark state, the
 * bookmark and kudos authenticity tokens, the bookmark form action and the download links into
 * fields that later actions read. The settings dialog dispatches to saving offline, kudos,
 * comments, bookmark add or delete, file download and opening in a browser, while saveWork writes
 * a fetched work with its chapters and tag links to the database. Network callbacks hand their UI
 * work to runOnUiThread, and one shared ProgressDialog field, pd, is shown by showPd or
 * onRequestStarted and dismissed by hidePd.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdView;
import com.sdsmdg.tastytoast.TastyToast;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.greendao.query.QueryBuilder;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

import ssa.archievereaderdao.model.Chapter;
import ssa.archievereaderdao.model.CharacterItem;
import ssa.archievereaderdao.model.CharacterItemDao;
import ssa.archievereaderdao.model.DaoSession;
import ssa.archievereaderdao.model.FandomDao;
import ssa.archievereaderdao.model.Relationship;
import ssa.archievereaderdao.model.RelationshipDao;
import ssa.archievereaderdao.model.WorkCharacter;
import ssa.archievereaderdao.model.WorkFandom;
import ssa.archievereaderdao.model.WorkItem;
import ssa.archievereaderdao.model.WorkItemDao;
import ssa.archievereaderdao.model.WorkRelationship;
import ssa.reader.ofourown.archieve.archieveofourownreader.R;
import ssa.reader.ofourown.archieve.archieveofourownreader.ReaderApplication;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.DownloadWorkRequest;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.DownloadWorkRequestListener;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.GetWorkRequest;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.GetWorkRequestListener;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.LeaveKudosRequest;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.PostKudoResponseListener;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.ChapterOnline;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.Fandom;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.ObjectHolder;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.Prefs;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.Utils;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.ads.AdManager;

public class WorkDetailActivity extends BaseActivity implements DownloadWorkRequestListener, GetWorkRequestListener, PostKudoResponseListener {


    private TextView author;
    private TextView previewTv;
    private TextView title;
    private TextView archieveWarns;
    private TextView category;
    private TextView fandom;
    private TextView complete;
    private TextView stats;
    private TextView language;
    private TextView relationships;
    private TextView characters;
    private TextView workrating;
    private ImageView img;
    private LinearLayout contentLayout;
    private RelativeLayout bgRelLayout;

    /**
     * Scroll position read from the "lastscroll" extra and passed on unchanged to the reader in
     * onReadClick; it stays 0 when the extra is absent.
     */
    private float lastProgress = 0;
    /**
     * Database row that saveWork writes. It is prepared by initWorkItem, or set to favWork when a
     * stored favorite is downloaded again from the menu.
     */
    private WorkItem currentWorkItem;
    /**
     * Chapter map taken from ObjectHolder in onCreate and handed back to ObjectHolder in
     * onReadClick so the reader gets the same chapters.
     */
    private HashMap<Integer, ChapterOnline> chaptersOnline = new HashMap<>();

    /**
     * Work id used whenever work is null. It comes from the intent for a favorite, or is set after
     * a successful save in the chapter-list completion callback.
     */
    private String workId;
    /**
     * Online work. While this is non-null the screen is in online mode, and the UI, menu and
     * dialog actions take their ids and tags from it.
     */
    private ssa.reader.ofourown.archieve.archieveofourownreader.object.WorkItem work;
    /**
     * Row found by loadWorkDataFromDB; it feeds the favorite branches of the tag builders and
     * click listeners.
     */
    private WorkItem favWork;
    /**
     * Chooses between the add and remove bookmark entries in showSettings. It is written from
     * ObjectHolder, from the work-refresh callback, from parseCheckBmkResponse and from the add
     * and delete responses.
     */
    private boolean bookmarked = false;
    /**
     * Action path of the bookmark form found by parseCheckBmkResponse. deleteBookmark appends it
     * to the site base URL, so it has to be read before a delete is sent.
     */
    private String bookmarkId = "";
    /**
     * Value of the "pseud_id" preference. While it is empty, the bookmark entry in the settings
     * dialog only shows a login toast.
     */
    String currentPseud = "";
    /**
     * Authenticity token of the bookmark form, sent by addBookmark; it stays empty until a
     * bookmark check has parsed a form.
     */
    String bookmarkToken = "";
    /**
     * Authenticity token of the kudos form, sent by likeWork; it stays empty until the page has
     * been parsed.
     */
    String kudosToken = "";
    private TextView serieTv;
    /**
     * Maps each download format label to the relative link for it. It is rebuilt on every parse
     * and its keys become the rows of the download dialog.
     */
    HashMap<String, String> downloadUrls = new HashMap<>();
    private LinearLayout fandomLayout;
    private ImageView imgSettings;
    private Button readButton;
    /**
     * When isPremium and mDonated are both true, onCreate uses the layout without ads; otherwise
     * banners and the saved-work limit checks apply.
     */
    boolean isPremium;
    boolean mDonated = false;
    /**
     * The single progress dialog reference shared by every request; showing a new dialog replaces
     * it and hidePd sets it to null.
     */
    ProgressDialog pd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both flags are read before setContentView because together they decide which layout gets
        // inflated.
        isPremium = loadData();
        mDonated = loadDonated();
        currentPseud = Prefs.getStringPref(WorkDetailActivity.this, "pseud_id");
        nightTheme = Prefs.getBoolPref(WorkDetailActivity.this, Prefs.NIGHT_THEME, false);

        if(isPremium && mDonated) {
            setContentView(R.layout.activity_work_detail_no_ads);
        } else {
            setContentView(R.layout.activity_work_detail);
        }



        // An online work handed over by the previous screen arrives through the static
        // ObjectHolder. The holder is cleared right after it is read, so a later launch of this
        // screen cannot pick up the same work again.
        if (ObjectHolder.getWorkItem() != null) {
            work = ObjectHolder.getWorkItem();
            if (ObjectHolder.getChaptersOnline() != null) {
                chaptersOnline = ObjectHolder.getChaptersOnline();
            }
            bookmarked = ObjectHolder.isBookmarked();
            ObjectHolder.setWorkItem(null);
            ObjectHolder.setChaptersOnline(null);
            // An empty author marks a work that is missing details, so the full work is fetched
            // with a wait dialog; the matching completion callback replaces work and redraws the
            // screen.
            if (work.author.isEmpty()) {
                showPd("Please wait");
                new GetWorkRequest(WorkDetailActivity.this, work, work.complete, true);
            }
        } else {
            // No handed-over work means favorite mode: the id from the intent is the key for the
            // database lookup below.
            workId = getIntent().getStringExtra("workId");
        }

        // Views have to be bound before anything touches them, including the programmatic read
        // click just below and the fill methods called later in onCreate.
        findAllViews();
        loadBitmapFromAssets();
        // With a true "read" extra the reader opens at once. lastProgress is set first because the
        // click handler passes it to the reader. performClick runs whatever handler the layout
        // binds to the button, the same as a user tap.
        if (getIntent().hasExtra("read") && getIntent().getBooleanExtra("read", false)) {
            if (getIntent().hasExtra("lastscroll")) {
                lastProgress = getIntent().getFloatExtra("lastscroll", 0);
            }

            readButton.performClick();
        }
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The stock back arrow is tinted white with SRC_ATOP before it becomes the up indicator.
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        drawable.setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(drawable);

        //check if is a work or a favorite work
        if (work != null) {
            fillUIWithWorkData();
            //check if bookmark exists
            checkBookmark(work.workId);
        } else {
            // If there is neither a handed-over work nor a non-empty id, nothing is loaded and the
            // views keep their layout defaults.
            if (workId != null && !workId.isEmpty()) {
                loadWorkDataFromDB();
                checkBookmark(workId);
            }
        }

        //underline the author name and open the author's page on click
        author.setPaintFlags(author.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        author.setOnClickListener(authorClickListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each time this screen pauses it resets the WORK_ID preference to empty and the
        // LAST_SCROLL preference to 0.
        Prefs.setStringPref(WorkDetailActivity.this, Prefs.WORK_ID, "");
        Prefs.setFloatPref(WorkDetailActivity.this, Prefs.LAST_SCROLL, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_workdetail, menu);
        return true;
    }

    /**
     * Only fillUIWithWorkData calls this, and only when the flags did not both hold, so the ads
     * layout that contains adView is always the one inflated. AdManager either fills the banner or
     * hides it.
     */
    private void loadBannerAds() {
        AdView adView = (AdView)findViewById(R.id.adView);
        AdManager.getInstance().loadAdIntoBannerOrHide(adView);
    }


    /**
     * Binds every view field once. The settings image opens the action dialog built by
     * showSettings.
     */
    private void findAllViews() {

        author = (TextView) findViewById(R.id.author);
        title = (TextView) findViewById(R.id.title);
        workrating = (TextView) findViewById(R.id.workRating);
        previewTv = (TextView) findViewById(R.id.previewTv);
        archieveWarns = (TextView) findViewById(R.id.archieveWarning);
        category = (TextView) findViewById(R.id.category);
        fandom = (TextView) findViewById(R.id.fandom);
        fandomLayout = (LinearLayout) findViewById(R.id.fandomLayout);
        relationships = (TextView) findViewById(R.id.relationships);
        characters = (TextView) findViewById(R.id.characters);
        language = (TextView) findViewById(R.id.language);
        stats = (TextView) findViewById(R.id.stats);
        complete = (TextView) findViewById(R.id.complete);
        serieTv = (TextView) findViewById(R.id.serieTv);
        readButton = (Button) findViewById(R.id.readButton);
        contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
        bgRelLayout = (RelativeLayout) findViewById(R.id.bgRelLayout);
        img = (ImageView) findViewById(R.id.imageView);
        imgSettings = (ImageView) findViewById(R.id.img_settings);
        imgSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSettings();
            }
        });
    }

    /**
     * Builds the action list for the work. The switch below picks an action by row position, so
     * the order of the add calls is the contract: 0 save offline, 1 kudos, 2 comments, 3 bookmark
     * toggle, 4 download file, 5 browser.
     */
    private void showSettings() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(WorkDetailActivity.this, R.style.ReaderAlertDialog);
        builderSingle.setTitle(getString(R.string.action_settings));

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                WorkDetailActivity.this, R.layout.select_dialog_singlechoice);

        arrayAdapter.add(getString(R.string.save_for_ffline));
        arrayAdapter.add(getString(R.string.like));
        arrayAdapter.add(getString(R.string.view_comments));
        // Row 3 reads "remove" or "add" depending on bookmarked at the moment the dialog is built.
        // The click handler tests the same field again, so both agree unless a bookmark response
        // lands while the dialog is open.
        if (bookmarked) {
            arrayAdapter.add(getString(R.string.remove_bmk));
        } else {
            arrayAdapter.add(getString(R.string.add_bmk));
        }
        arrayAdapter.add(getString(R.string.download_file));
        arrayAdapter.add(getString(R.string.open_in_browser));

        builderSingle.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builderSingle.setAdapter(
                arrayAdapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String wId;
                        switch (which) {
                            case 5:
                                // Online mode opens the online work's id and favorite mode opens
                                // workId.
                                wId = work != null ? work.workId : workId;
                                openInWeb(wId);
                                break;
                            case 4:
                                // This dialog is dismissed before the format picker is shown, so
                                // only one list is on screen at a time.
                                dialog.dismiss();
                                showDownloadDialog();
                                break;
                            case 3:
                                // Bookmarking needs the logged-in pseud id, which is sent in the
                                // add form.
                                if (currentPseud.isEmpty()) {
                                    TastyToast.makeText(WorkDetailActivity.this, getString(R.string.login_for_bmk), TastyToast.LENGTH_SHORT, TastyToast.ERROR);
                                    return;
                                }
                                if (work != null) {
                                    wId = work.workId;
                                } else {
                                    wId = workId;
                                }
                                // When no id is available, both the add and the delete call are
                                // skipped and nothing happens.
                                if (!bookmarked && wId != null) {
                                    addBookmark(wId);
                                } else {
                                    if (wId != null)
                                        deleteBookmark(wId);
                                }
                                break;
                            case 2:
                                viewComments();
                                break;
                            case 1:
                                likeWork();
                                break;
                            case 0:
                                downloadCurrentWork();
                                break;
                        }
                    }
                });
        builderSingle.show();

    }

    /**
     * The format rows come from downloadUrls, so the list is empty until a bookmark check has
     * parsed the page. The keys are copied into an array so that the clicked position maps back to
     * the same label. HashMap order is unspecified, so the formats appear in no fixed order.
     */
    private void showDownloadDialog() {

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(WorkDetailActivity.this);
        builderSingle.setTitle(R.string.download);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                WorkDetailActivity.this, R.layout.select_dialog_singlechoice);
        final String[] keys = downloadUrls.keySet().toArray(new String[0]);
        arrayAdapter.addAll(keys);
        builderSingle.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                // The label at the clicked index finds the relative link, which downloadFile
                // prefixes with the site base.
                String url = downloadUrls.get(keys[position]);
                downloadFile(url, keys[position]);
            }
        });
        builderSingle.show();
    }

    /**
     * Opens the work page on the archive site in whatever app handles ACTION_VIEW for the URL.
     */
    private void openInWeb(String wId) {
        String url = "https://archiveofourown.org/works/" + wId;
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    /**
     * Sends kudos through LeaveKudosRequest with this activity as its listener. The request uses
     * the "currentpseud" preference and the kudos token parsed from the work page, and the outcome
     * comes back in requestStarted, requestCompleted or requestEndedWithError.
     */
    private void likeWork() {
        String wId;
        if (work != null) {
            wId = work.workId;
        } else {
            wId = workId;
        }

        String csrfToken = Prefs.getStringPref(WorkDetailActivity.this, "token");
        String pseud = Prefs.getStringPref(WorkDetailActivity.this, "currentpseud");
        String loginRequestUrl = "https://archiveofourown.org/kudos.js";

        LeaveKudosRequest request = new LeaveKudosRequest(pseud, loginRequestUrl, wId, kudosToken, this);
        request.startRequest();
    }

    /**
     * Opens the comments screen and passes the work id under the "wid" extra.
     */
    private void viewComments() {
        String wId;
        if (work != null) {
            wId = work.workId;
        } else {
            wId = workId;
        }
        Intent commentIntent = new Intent(WorkDetailActivity.this, ActivityComments.class);
        commentIntent.putExtra("wid", wId);
        startActivity(commentIntent);
    }

    /**
     * Rebuilds the fandom row from scratch each time; removeAllViews keeps a refresh from adding
     * duplicates. Online mode uses work.fandoms directly. Favorite mode builds Fandom objects from
     * the stored join rows and skips any join whose fandom resolves to null.
     */
    private void addFandomsTextViews() {
        fandomLayout.removeAllViews();
        ArrayList<Fandom> fandoms = new ArrayList<>();
        if (work != null) {
            fandoms = work.fandoms;
        } else if (favWork != null) {
            for (int i = 0; i < favWork.getFandomIds().size(); i++) {
                Fandom f = new Fandom();
                if (favWork.getFandomIds().get(i).getFandom() != null) {
                    f.url = favWork.getFandomIds().get(i).getFandom().getFandomUrl();
                    f.name = favWork.getFandomIds().get(i).getFandom().getFandomName();
                    fandoms.add(f);
                }
            }
        }

        for (int i = 0; i < fandoms.size(); i++) {
            TextView tv = new TextView(getApplicationContext());
            tv.setText(fandoms.get(i).name);
            // The Fandom is kept as the view tag so that fandomClickListener can read its name and
            // url when the view is tapped.
            tv.setTag(fandoms.get(i));
            tv.setOnClickListener(fandomClickListener);
            tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            tv.setTextColor(getResources().getColor(android.R.color.black));
            tv.setTextSize(16);
            fandomLayout.addView(tv);
        }

    }

    /**
     * Builds one anchor per relationship, joined by <br/>, turns the HTML into spans and then
     * replaces each link span with an in-app handler. Entries that are null or have no name are
     * skipped. For example, names A and B with urls uA and uB give <a href="uA">A</a><br/><a
     * href="uB">B</a>.
     */
    private void addRelationshipsToUi() {
        ArrayList<Relationship> relationshipItems = new ArrayList<>();
        if (work != null) {
            relationshipItems = work.relationships;
        } else if (favWork != null) {
            // Favorite mode resolves each stored join row to its Relationship; a null result is
            // dropped by the name check in the next loop.
            for (int i = 0; i < favWork.getRelationshipIds().size(); i++) {
                relationshipItems.add((favWork.getRelationshipIds().get(i).getRelationship()));
            }
        }

        String fullHTML = "";
        for (int i = 0; i < relationshipItems.size(); i++) {
            if (relationshipItems.get(i) == null || relationshipItems.get(i).getRelationshipName() == null) {
                continue;
            }
            String ahref = "<a href=\"" + relationshipItems.get(i).getRelationshipUrl() + "\">" + relationshipItems.get(i).getRelationshipName() + "</a>";
            fullHTML+=ahref;
            if (i != relationshipItems.size() - 1) {
                fullHTML+="<br/>";
            }
        }
        // This form of Html.fromHtml is used without a version check here, while addCharactersToUi
        // picks a form by SDK level.
        CharSequence sequence = Html.fromHtml(fullHTML);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        // LinkMovementMethod is needed for taps on the ClickableSpans to reach their onClick.
        relationships.setMovementMethod(LinkMovementMethod.getInstance());
        relationships.setText(strBuilder);

    }

    /**
     * Replaces one URLSpan with a ClickableSpan that opens the tag's work list inside the app, and
     * colors the range for the current theme.
     */
    protected void makeLinkClickable(final SpannableStringBuilder strBuilder, final URLSpan span)

    {

        // Start, end and flags are read before any span changes so that the new spans cover
        // exactly the old range with the same flags.
        int start = strBuilder.getSpanStart(span);

        int end = strBuilder.getSpanEnd(span);

        int flags = strBuilder.getSpanFlags(span);

        ClickableSpan clickable = new ClickableSpan() {

            @Override
            public void onClick(View view)

            {

                if (span.getURL() != null) {

                    Intent tagIntent = new Intent(WorkDetailActivity.this, WorkListByItemActivity.class);

                    // The visible link text becomes the tag name and the href becomes the tag url
                    // of WorkListByItemActivity.
                    tagIntent.putExtra("tagname", strBuilder.subSequence(start, end).toString());

                    tagIntent.putExtra("tagurl", span.getURL());

                    startActivity(tagIntent);

                }

            }

        };

        strBuilder.setSpan(clickable, start, end, flags);

        // Link color follows nightTheme: the light purple text color at night and the purple
        // accent by day.
        int linkColor;
        if (nightTheme) {
            linkColor = ContextCompat.getColor(WorkDetailActivity.this, R.color.purple_text_light);
        } else {
            linkColor = ContextCompat.getColor(WorkDetailActivity.this, R.color.purple_light);
        }
        ForegroundColorSpan orangeForegroundColorSpan_3 = new ForegroundColorSpan(linkColor);

        strBuilder.setSpan(orangeForegroundColorSpan_3, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Removing the URLSpan leaves the ClickableSpan as the only clickable span over the text,
        // so a tap cannot fall back to the URLSpan's default behavior of opening a browser.
        strBuilder.removeSpan(span);

    }


    /**
     * Same pipeline as addRelationshipsToUi, run for characters: anchors joined by <br/>, null
     * entries skipped, and each link rerouted through makeLinkClickable.
     */
    private void addCharactersToUi() {
        ArrayList<CharacterItem> charactersItems = new ArrayList<>();

        if (work != null) {
            charactersItems = work.characters;
        } else if (favWork != null) {
            for (int i = 0; i < favWork.getCharacterIds().size(); i++) {
                charactersItems.add((favWork.getCharacterIds().get(i).getCharacterItem()));
            }
        }

        String fullHTML = "";
        for (int i = 0; i < charactersItems.size(); i++) {
            if (charactersItems.get(i) == null || charactersItems.get(i).getCharacterItemName() == null) {
                continue;
            }
            String ahref = "<a href=\"" + charactersItems.get(i).getCharacterItemUrl() + "\">" + charactersItems.get(i).getCharacterItemName() + "</a>";
            fullHTML += ahref;
            if (i != charactersItems.size() - 1) {
                fullHTML += "<br/>";
            }
        }
        CharSequence sequence;
        // On API 24 and later the flag-taking fromHtml is used with legacy mode; older devices
        // only have the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sequence = Html.fromHtml(fullHTML, HtmlCompat.FROM_HTML_MODE_LEGACY);
        } else {
            sequence = Html.fromHtml(fullHTML);
        }
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        characters.setMovementMethod(LinkMovementMethod.getInstance());
        characters.setText(strBuilder);

    }

    /**
     * Picks one of four drawables by name for the header image. For example, nextInt(4) returning
     * 2 gives "b2". getIdentifier returns 0 for a missing name, and the resID > 0 guard skips
     * loading in that case.
     */
    private void loadBitmapFromAssets() {
        int rndInt = new Random().nextInt(4);

        String imageName = String.format("b%d",
                rndInt);
        int resID = getResources().getIdentifier(imageName, "drawable", getPackageName());
        if (resID > 0) {
            Picasso.get().load(resID).into(img);
        }
    }

    /**
     * Fills the screen from the online work. Relationships and characters are drawn only when
     * present and otherwise collapsed with GONE.
     */
    private void fillUIWithWorkData() {
        getSupportActionBar().setTitle(work.workTitle);
        // A banner appears only when the flags do not both hold and the rating is one of the two
        // audience ratings, compared without regard to case; any other rating shows no ad.
        if((!isPremium || !mDonated) &&  (work.ratingTags.equalsIgnoreCase("General Audiences")
                || work.ratingTags.equalsIgnoreCase("Teen and Up Audiences"))) {
            loadBannerAds();
        }
        author.setText(work.author);
        title.setText((work.workTitle));
        previewTv.setText(work.topicPreview);
        workrating.setText(work.ratingTags);
        archieveWarns.setText(work.archiveWarnings);
        category.setText(TextUtils.join(", ", work.category));
        // The series link is shown and made clickable only when the work has a non-empty series
        // url; otherwise the row keeps the visibility set in the layout.
        if (work.serieUrl != null && !work.serieUrl.isEmpty()) {
            serieTv.setVisibility(View.VISIBLE);
            serieTv.setText("\u27a1 View Serie (" + work.serieName + ")");
            serieTv.setOnClickListener(serieClickListener);
        }

        addFandomsTextViews();
        author.setPaintFlags(author.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        if (work.relationships != null && work.relationships.size() > 0) {
            addRelationshipsToUi();
        } else {
            relationships.setVisibility(View.GONE);
        }

        if (work.characters != null && work.characters.size() > 0) {
            addCharactersToUi();
        } else {
            characters.setVisibility(View.GONE);
        }
        language.setText(work.language);
        stats.setText(work.stats);
        complete.setText(work.complete);

        // A title carrying the registered-users notice means the archive withheld the work, so the
        // read button is hidden.
        if (work.workTitle.contains("This work is only available to registered users of the Archive")) {
            findViewById(R.id.readButton).setVisibility(View.GONE);
        }
    }

    /**
     * Opens the author page using the name of whichever work is loaded; if neither is loaded, or
     * the name is empty, nothing happens.
     */
    View.OnClickListener authorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String authorName = "";
            if (work != null) {
                authorName = work.author;
            } else if (favWork != null) {
                authorName = favWork.getAuthor();
            }

            if (authorName.length() > 0) {
                Intent intent = new Intent(WorkDetailActivity.this, AuthorActivity.class);
                intent.putExtra("authorname", authorName);
                startActivity(intent);
            }
        }
    };

    View.OnClickListener fandomClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Fandom item = (Fandom) v.getTag();
            if (item != null) {
                Intent intent = new Intent(WorkDetailActivity.this, WorkListByItemActivity.class);
                intent.putExtra("tagname", item.name);
                intent.putExtra("tagurl", item.url);
                startActivity(intent);
            }
        }
    };

    /**
     * Only online works have a series url. In favorite mode url stays empty and the length check
     * stops the tap.
     */
    View.OnClickListener serieClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String url = "";
            if (work != null) {
                url = work.serieUrl;
            } else if (favWork != null) {
                url = "";
            }

            if (url.length() > 0) {
                Intent intent = new Intent(WorkDetailActivity.this, SerieActivity.class);
                intent.putExtra("serie_id", url);
                startActivity(intent);
            }
        }
    };

    /**
     * Starts the reader. An online work and its chapters go through ObjectHolder, and the holder
     * is filled before startActivity so the reader can read it. Favorite mode clears the holder
     * and passes only workId.
     */
    public void onReadClick(View v) {
        Intent intent = new Intent(WorkDetailActivity.this, FavWorkActivity.class);
        if (work != null) {
            ObjectHolder.setWorkItem(work);
            ObjectHolder.setChaptersOnline(chaptersOnline);
            intent.putExtra("lastscroll", lastProgress);
        } else {
            ObjectHolder.setWorkItem(null);
            ObjectHolder.setChaptersOnline(null);
            //load from db
            intent.putExtra("workId", workId);
        }
        startActivity(intent);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping the drawable releases the header image the view was holding.
        img.setImageDrawable(null);

    }


    /**
     * Applies theme colors each time the screen resumes. In night mode the characters field gets a
     * highlight color, and in day mode it gets a text color.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (nightTheme) {
            contentLayout.setBackgroundColor(ContextCompat.getColor(WorkDetailActivity.this, R.color.grey_transparent));
            previewTv.setTextColor(ContextCompat.getColor(WorkDetailActivity.this, R.color.text_light));
            bgRelLayout.setBackgroundColor(ContextCompat.getColor(WorkDetailActivity.this, R.color.grey_bg));
            characters.setHighlightColor(ContextCompat.getColor(WorkDetailActivity.this, R.color.purple_text_light));
            author.setTextColor(ContextCompat.getColor(WorkDetailActivity.this, R.color.text_light));

        } else {
            contentLayout.setBackgroundColor(ContextCompat.getColor(WorkDetailActivity.this, R.color.white_transparent));
            previewTv.setTextColor(ContextCompat.getColor(WorkDetailActivity.this, R.color.purple_light));
            bgRelLayout.setBackgroundColor(ContextCompat.getColor(WorkDetailActivity.this, R.color.grey_light));
            characters.setTextColor(ContextCompat.getColor(WorkDetailActivity.this, R.color.purple_light));
            author.setTextColor(ContextCompat.getColor(WorkDetailActivity.this, R.color.grey));

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up button just finishes the activity.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_download) {
            // The save-from-menu limit applies only to online works and only when the flags do not
            // both hold. limitReached is true once 50 works are stored.
            if ((!isPremium || !mDonated) && work != null && limitReached()) {
                TastyToast.makeText(WorkDetailActivity.this, (getString(R.string.limit_reached)), TastyToast.LENGTH_SHORT, TastyToast.ERROR);
                return super.onOptionsItemSelected(item);
            }
            // The wait dialog is shown first, then currentWorkItem is prepared, because saveWork
            // later writes into that row when the downloaded chapters arrive.
            onRequestStarted();
            if (work != null) {
                initWorkItem();
            } else {
                // Re-downloading a favorite reuses its stored row, so the save overwrites it.
                currentWorkItem = favWork;
            }
            String wId;
            if (work != null) {
                wId = work.workId;
            } else {
                wId = workId;
            }
            new DownloadWorkRequest(WorkDetailActivity.this, wId, true);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the favorite with the current workId and fills the views from the stored columns. It
     * is skipped while activityVisible is false, or if the database cannot be opened. Only the
     * first matching row is used, and the database is closed after the lookup whether or not a row
     * was found.
     */
    private void loadWorkDataFromDB() {
        if (!activityVisible) {
            return;
        }
        DaoSession daoSession = ((ReaderApplication) getApplication()).openDb();

        if (daoSession == null) {
            return;
        }

        List<WorkItem> l = daoSession.getWorkItemDao().queryBuilder().where(WorkItemDao.Properties.WorkId.eq(workId)).list();
        if (l != null && l.size() > 0) {
            favWork = l.get(0);

            getSupportActionBar().setTitle(favWork.getWorkTitle());
            author.setText(favWork.getAuthor());
            title.setText((favWork.getWorkTitle()));
            previewTv.setText(favWork.getTopicPreview());
            workrating.setText(favWork.getRatingTags());
            archieveWarns.setText(favWork.getArchiveWarnings());
            category.setText(favWork.getCategory());
            addFandomsTextViews();

            if (favWork.getRelationshipIds() != null && favWork.getRelationshipIds().size() > 0) {
                addRelationshipsToUi();
            } else {
                relationships.setVisibility(View.GONE);
            }

            if (favWork.getCharacterIds() != null && favWork.getCharacterIds().size() > 0) {
                addCharactersToUi();
            } else {
                characters.setVisibility(View.GONE);
            }
            language.setText(favWork.getLanguage());
            stats.setText(favWork.getStats());
            complete.setText(favWork.getComplete());
        }
        ((ReaderApplication) getApplication()).closeDb();

    }

    /**
     * Called with the downloaded work and its chapter list. On the UI thread the work is saved,
     * the screen switches to favorite mode and the views are reloaded from the stored copy.
     */
    @Override
    public void onWorkRequestCompleted(final ssa.reader.ofourown.archieve.archieveofourownreader.object.WorkItem w, final ArrayList<ChapterOnline> chapters) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hidePd();
                if (w != null) {
                    // saveWork has to run before work is cleared, because initWorkItem inside it
                    // takes the id and fields from work.
                    saveWork(w, chapters);
                    // Clearing work and setting workId moves every later action onto the favorite
                    // branches and the saved row.
                    work = null;
                    workId = w.workId;

                    TastyToast.makeText(WorkDetailActivity.this, getString(R.string.work_downloaded), TastyToast.LENGTH_SHORT, TastyToast.SUCCESS);
                    if (workId != null && !workId.isEmpty()) {
                        loadWorkDataFromDB();
                    }
                } else {
                    // A null work means the download failed, and only an error toast is shown.
                    TastyToast.makeText(WorkDetailActivity.this, getString(R.string.work_not_downloaded), TastyToast.LENGTH_SHORT, TastyToast.ERROR);
                }
            }
        });
    }


    /**
     * Called with a refreshed work, its chapter map and the bookmark state the request found.
     */
    @Override
    public void onWorkRequestCompleted(final ssa.reader.ofourown.archieve.archieveofourownreader.object.WorkItem w, HashMap<Integer, ChapterOnline> chapterOnlineHashMap, boolean bookmarked) {

        // The bookmark state is stored before either branch runs and whether or not w is null.
        this.bookmarked = bookmarked;
        // An online work is replaced and redrawn. A favorite only gets its stored stats and kudos
        // updated, and is then reloaded from the database. A failed request (null) changes neither.
        if (work != null) {
            // work is replaced on the calling thread, and only the redraw is posted to the UI
            // thread.
            if (w != null)
                work = w;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (w != null) {
                        fillUIWithWorkData();
                    }
                }
            });
        } else if (favWork != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DaoSession daoSession = ((ReaderApplication) getApplication()).openDb();

                    // The refreshed stats and kudos are written straight into the stored row;
                    // greenDAO's update() persists that one entity.
                    List<WorkItem> workItems = daoSession.getWorkItemDao().queryBuilder().where(WorkItemDao.Properties.WorkId.eq(workId)).list();
                    if (w != null && workItems != null && workItems.size() > 0) {
                        workItems.get(0).setStats(w.stats);
                        workItems.get(0).setKudos(w.kudos);
                        workItems.get(0).update();
                    }
                    ((ReaderApplication) getApplication()).closeDb();
                    if (workId != null && !workId.isEmpty()) {
                        loadWorkDataFromDB();
                    }
                }
            });
        }
        // Posted after the branch's runnable, so the dialog is dismissed after the update has run.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hidePd();
            }
        });
    }

    /**
     * Shows the "getting work info" dialog. Any exception while showing it is printed and
     * swallowed, so a failed show does not stop the request that follows.
     */
    @Override
    public void onRequestStarted() {
        try {


            pd = Utils.createProgressDialog(this, getString(R.string.please_wait), getString(R.string.getting_workinfo));
            pd.setCancelable(true);
            pd.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True once 50 or more works are stored. Any database error is printed and the method returns
     * false, so the limit is not enforced in that case.
     */
    private boolean limitReached() {
        boolean reached = false;
        try {
            DaoSession daoSession = ((ReaderApplication) getApplication()).openDb();
            long count = daoSession.getWorkItemDao().count();
            if (count >= 50) {
                reached = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reached;
    }

    /**
     * Prepares currentWorkItem for a save. An existing row with the same id is reused, so
     * insertOrReplace overwrites it instead of adding a second row.
     */
    private void initWorkItem() {
        if (getApplication() == null) {
            return;
        }


        DaoSession daoSession = ((ReaderApplication) getApplication()).openDb();
        if (daoSession == null) {
            return;
        }


        QueryBuilder<WorkItem> wbuilder = daoSession.getWorkItemDao().queryBuilder();

        String wId;
        if (work != null && work.workId != null) {
            wId = work.workId;
        } else {
            wId = workId;
        }

        // Only the part after the last slash is kept as the stored WorkId. For example,
        // "works/678" becomes "678".
        if (wId.contains("/"))
            wId = wId.substring(wId.lastIndexOf("/") + 1);

        WorkItem workItem = wbuilder.where(WorkItemDao.Properties.WorkId.eq(wId)).unique();
        if (workItem != null) {
            currentWorkItem = workItem;
        } else {
            currentWorkItem = new WorkItem();

        }
        currentWorkItem.setWorkId(wId);
        // The numeric primary key drops letters and slashes; if nothing is left the key becomes
        // -1. For example, "678" gives 678 and "abc" gives -1.
        wId = wId.replaceAll("[a-zA-Z]", "");
        if (wId.contains("/"))
            wId = wId.replaceAll("/", "");
        if (wId.length() == 0) {
            wId = "-1";
        }
        currentWorkItem.setId(Long.valueOf(wId));
        // In favorite mode only the id is set here, and the remaining fields come from saveWork.
        if (work == null) return;

        // Null warnings and rating tags are stored as empty strings; categories are joined with a
        // bare comma.
        String archiveWarnings = work.archiveWarnings != null ? work.archiveWarnings : "";
        currentWorkItem.setArchiveWarnings(archiveWarnings);
        currentWorkItem.setWorkTitle(work.workTitle);
        currentWorkItem.setTopic(work.topicPreview);
        if (work.topicPreview != null)
            currentWorkItem.setTopicPreview(work.topicPreview);
        String tags = work.ratingTags != null ? work.ratingTags : "";
        currentWorkItem.setTags(tags);
        String joined = TextUtils.join(",", work.category);
        currentWorkItem.setCategory(joined);
        currentWorkItem.setComplete(work.complete);

    }


    /**
     * Starts a download for the "save offline" dialog action. The 50-work limit here applies only
     * when neither flag is set, because of the && between the negations. The id falls back to
     * workId and then to an empty string.
     */
    private void downloadCurrentWork() {

        DaoSession daoSession = ((ReaderApplication) getApplication()).openDb();

        if (daoSession != null) {
            WorkItemDao workItemDao = daoSession.getWorkItemDao();

            if (!isPremium && !mDonated && workItemDao.count() > 49) {
                TastyToast.makeText(WorkDetailActivity.this, (getString(R.string.limit_reached)), TastyToast.LENGTH_SHORT, TastyToast.ERROR);
                return;
            }
        }
        String workIdtoDownload = work != null ? work.workId : workId != null ? workId : "";
        onRequestStarted();
        // The id is recorded as a Crashlytics key and as an Answers event before the request
        // starts.
        Crashlytics.setString("last_workId", workIdtoDownload);
        Answers.getInstance().logCustom(new CustomEvent("Download_work_detail")
                .putCustomAttribute("work_id", workIdtoDownload));

        new DownloadWorkRequest(WorkDetailActivity.this, workIdtoDownload, true);
    }


    /**
     * Writes a fetched work, its chapters and its fandom, relationship and character links to the
     * database. When no row was prepared, initWorkItem builds one from this activity's work or
     * workId, not from w. The restricted-work placeholder is rejected with a toast and nothing is
     * saved.
     */
    private void saveWork(ssa.reader.ofourown.archieve.archieveofourownreader.object.WorkItem w, ArrayList<ChapterOnline> chapters) {
        if (currentWorkItem == null) {
            if (w == null || w.workId == null) {
                return;
            }
            initWorkItem();
        }

        if (w == null) return;
        if (w.author.equals("Sorry!") && w.workTitle.equals("This work is only available to registered users of the Archive")) {
            TastyToast.makeText(getApplicationContext(), (getString(R.string.work_unavail_register)), TastyToast.LENGTH_LONG, TastyToast.ERROR);
            return;
        }

        DaoSession daoSession = ((ReaderApplication) getApplication()).openDb();


        if (w != null) {
            Crashlytics.setString("workTitle", w.workTitle);
        } else {
            Crashlytics.setString("workTitle", "work=null");
        }

        if (w != null && currentWorkItem != null) {
            if (w.archiveWarnings != null)
                currentWorkItem.setArchiveWarnings(w.archiveWarnings);
        }


        if (w != null && currentWorkItem != null && w.workTitle != null) {
            currentWorkItem.setWorkTitle(w.workTitle);

            String joined = TextUtils.join(",", w.category);
            currentWorkItem.setCategory(joined);

            currentWorkItem.setWorkId(w.workId);
            currentWorkItem.setPublished(w.published);
            currentWorkItem.setAuthor(w.author);
            currentWorkItem.setStats(w.stats);
            // For completed works the published value is also stored as the updated value.
            if (w.stats.contains("Completed"))
                currentWorkItem.setUpdated(w.published);
            currentWorkItem.setWorkContent(w.workContent);
            currentWorkItem.setDatetime(w.published);
            currentWorkItem.setLanguage(w.language);
            currentWorkItem.setWords(w.words);
            currentWorkItem.setComments(w.comments);
            currentWorkItem.setKudos(w.kudos);
            currentWorkItem.setChaptersCount(w.chapters);
            currentWorkItem.setBookmarks(w.bookmarks);

            currentWorkItem.setHits(w.hits);
            currentWorkItem.setRatingTags(w.ratingTags);
            // A fresh save starts reading from the top.
            currentWorkItem.setScrollProgress(0);

            WorkItemDao workItemDao = daoSession.getWorkItemDao();
            // These lines set greenDAO's static LOG_VALUES and LOG_SQL switches, which turn on
            // query logging globally for the whole process.
            workItemDao.queryBuilder();
            QueryBuilder.LOG_VALUES = true;
            workItemDao.queryBuilder();
            QueryBuilder.LOG_SQL = true;

            // insertOrReplace writes the row under its id, and save then persists the same entity
            // again.
            workItemDao.insertOrReplace(currentWorkItem);
            workItemDao.save(currentWorkItem);

            for (int i = 0; i < chapters.size(); i++) {
                Chapter ch = new Chapter();
                ch.setChapterIndex(i);
                // Chapter ids are derived as work id × 10000 + index. For example, work 678,
                // chapter 2 gives 6780002. Re-saving the same work replaces the same chapter rows.
                // The ids stay unique per work only while the index is below 10000.
                ch.setId((currentWorkItem.getId() * 10000) + i);
                ch.setLworkId(currentWorkItem.getId());
                ch.setChapterContent(chapters.get(i).content);
                ch.setChapterName(chapters.get(i).name);
                ch.setWorkItem(currentWorkItem);
                daoSession.getChapterDao().insertOrReplace(ch);
            }

            // Fandoms are matched by name. An existing row is reused, and otherwise a new row is
            // inserted, which gives it the id the join row needs. Each link is stored in a
            // WorkFandom join row.
            for (int i = 0; i < w.fandoms.size(); i++) {
                ssa.archievereaderdao.model.Fandom fandom = new ssa.archievereaderdao.model.Fandom();
                FandomDao fandomDao = daoSession.getFandomDao();
                List<ssa.archievereaderdao.model.Fandom> l = fandomDao.queryBuilder().where(FandomDao.Properties.FandomName.eq(w.fandoms.get(i).name)).list();
                if (l.size() > 0) {
                    fandom = l.get(0);
                } else {
                    fandom.setFandomName(w.fandoms.get(i).name);
                    fandom.setFandomUrl(w.fandoms.get(i).url);
                    fandomDao.insertOrReplace(fandom);
                }
                WorkFandom fWork = new WorkFandom();
                fWork.setWorkItem(currentWorkItem);
                fWork.setFandom(fandom);
                fWork.setFfandomId(fandom.getId());
                fWork.setFworkId(currentWorkItem.getId());
                long id = daoSession.getWorkFandomDao().insertOrReplace(fWork);
                Log.d("id", String.valueOf(id));
            }
            // Relationships use the same match-by-name scheme: reuse a row with that name or
            // insert one, then link it through a WorkRelationship row.
            for (int i = 0; i < w.relationships.size(); i++) {
                Relationship relationship = new Relationship();
                RelationshipDao relationshipDao = daoSession.getRelationshipDao();
                List<Relationship> l = relationshipDao.queryBuilder().where(RelationshipDao.Properties.RelationshipName.eq(w.relationships.get(i).getRelationshipName())).list();
                if (l.size() > 0) {
                    relationship = l.get(0);
                } else {
                    relationship.setRelationshipName(w.relationships.get(i).getRelationshipName());
                    relationship.setRelationshipUrl(w.relationships.get(i).getRelationshipUrl());
                    relationshipDao.insertOrReplace(relationship);
                }
                WorkRelationship wRelationship = new WorkRelationship();
                wRelationship.setWorkItem(currentWorkItem);
                wRelationship.setRelationship(relationship);
                wRelationship.setRelationshipId(relationship.getId());
                wRelationship.setRworkId(currentWorkItem.getId());
                long id = daoSession.getWorkRelationshipDao().insertOrReplace(wRelationship);
                Log.d("id", String.valueOf(id));
            }
            // Characters follow the same pattern, linked through WorkCharacter rows.
            for (int i = 0; i < w.characters.size(); i++) {
                CharacterItem characterItem = new CharacterItem();
                CharacterItemDao characterItemDao = daoSession.getCharacterItemDao();
                List<CharacterItem> l = characterItemDao.queryBuilder().where(CharacterItemDao.Properties.CharacterItemName.eq(w.characters.get(i).getCharacterItemName())).list();
                if (l.size() > 0) {
                    characterItem = l.get(0);
                } else {
                    characterItem.setCharacterItemName(w.characters.get(i).getCharacterItemName());
                    characterItem.setCharacterItemUrl(w.characters.get(i).getCharacterItemUrl());
                    characterItemDao.insertOrReplace(characterItem);
                }
                WorkCharacter wCharacter = new WorkCharacter();
                wCharacter.setWorkItem(currentWorkItem);
                wCharacter.setCharacterItem(characterItem);
                wCharacter.setCharacterId(characterItem.getId());
                wCharacter.setCworkId(currentWorkItem.getId());
                long id = daoSession.getWorkCharacterDao().insertOrReplace(wCharacter);
                Log.d("id", String.valueOf(id));
            }

            ((ReaderApplication) getApplication()).closeDb();
        }
    }


    /**
     * Shows a cancelable wait dialog with the given message and stores it in pd for hidePd.
     */
    private void showPd(String txt) {
        pd = Utils.createProgressDialog(this, getString(R.string.please_wait), txt);
        pd.setCancelable(true);
        pd.show();
    }

    /**
     * Start of the kudos request: shows the "leaving kudos" dialog.
     */
    @Override
    public void requestStarted() {
        showPd(getString(R.string.leaving_kudos));
    }

    /**
     * After kudos succeed, the work is fetched again with "Complete" so that the new kudos and
     * stats reach the screen or the stored row. A favorite is refreshed from a bare WorkItem that
     * carries only its id. On failure, a non-empty server message is shown in success style, and
     * otherwise a generic error is shown.
     */
    @Override
    public void requestCompleted(final boolean resSuccess, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hidePd();
                if (resSuccess) {
                    TastyToast.makeText(WorkDetailActivity.this, message, TastyToast.LENGTH_SHORT, TastyToast.SUCCESS);
                    onRequestStarted();
                    if (work != null) {
                        new GetWorkRequest(WorkDetailActivity.this, work, "Complete", true);
                    } else {
                        ssa.reader.ofourown.archieve.archieveofourownreader.object.WorkItem workToRefresh = new ssa.reader.ofourown.archieve.archieveofourownreader.object.WorkItem();
                        workToRefresh.workId = workId;
                        new GetWorkRequest(WorkDetailActivity.this, workToRefresh, "Complete", true);
                    }
                } else {
                    if (!message.isEmpty()) {
                        TastyToast.makeText(WorkDetailActivity.this, message, TastyToast.LENGTH_SHORT, TastyToast.SUCCESS);
                    } else {
                        TastyToast.makeText(WorkDetailActivity.this, getString(R.string.smth_wrong), TastyToast.LENGTH_SHORT, TastyToast.ERROR);
                    }
                }
            }
        });
    }

    /**
     * An IOException that has a message is reported as kudos already left, with a success-style
     * toast. A missing error or message gives the generic error toast.
     */
    @Override
    public void requestEndedWithError(final IOException err) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hidePd();
                if (err != null && err.getMessage() != null) {
                    if (err != null && err.getMessage() != null) {
                        TastyToast.makeText(WorkDetailActivity.this, getString(R.string.already_left_kudos), TastyToast.LENGTH_SHORT, TastyToast.SUCCESS);
                        return;
                    }
                }
                TastyToast.makeText(WorkDetailActivity.this, getString(R.string.smth_wrong), TastyToast.LENGTH_SHORT, TastyToast.ERROR);
            }
        });
    }

    /**
     * pd is set to null after dismissal, so later calls from other callbacks do nothing.
     * Exceptions from dismiss are printed and ignored.
     */
    private void hidePd() {
        try {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
                pd = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the work page to read the bookmark form, tokens and download links. The id is
     * reduced to digits first; for example, "works/678" becomes "678". The page is requested with
     * view_adult=true.
     */
    private void checkBookmark(String wId) {
        wId = wId.replaceAll("[a-zA-Z]", "");
        if (wId.contains("/"))
            wId = wId.replaceAll("/", "");
        String url = "https://archiveofourown.org/works/" + wId + "?view_adult=true#bookmark-form";


        try {

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            ReaderApplication.httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A failed request is only printed: the fields keep their old values and no
                    // dialog is dismissed here.
                    System.out.println(e.getLocalizedMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read on OkHttp's background thread and parsed on the UI thread,
                    // because parsing writes fields that the UI reads.
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                parseCheckBmkResponse(body);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A parse failure clears work, which moves later actions onto the
                                // workId branches.
                                work = null;
                            }
                            // This dismisses whichever dialog is open, including the wait dialog
                            // from onCreate's fetch and the one addBookmark leaves open.
                            hidePd();
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the page in XML mode. downloadUrls is cleared first, so each check rebuilds it from
     * scratch. The bookmark action and token are updated only when a bookmark-form element exists,
     * and the kudos token only when a feedback element exists.
     */
    private void parseCheckBmkResponse(String response) {
        downloadUrls.clear();
        Document doc = Jsoup.parse(response, "", Parser.xmlParser());
        Element bkm = doc.getElementById("bookmark-form");
        if (bkm != null) {
            Elements formElms = bkm.select("form");
            if (formElms != null && formElms.size() > 0) {
                bookmarkId = formElms.first().attr("action");
                Log.d("WorkDetail", "bookmarkId=" + bookmarkId);
            } else {
                bookmarkId = "";
            }

            Elements inputElms = bkm.select("input[name=authenticity_token]");
            if (inputElms != null && inputElms.size() > 0) {
                bookmarkToken = inputElms.first().attr("value");
                Log.d("WorkDetail", "bookmarkToken received");
            } else {
                bookmarkToken = "";
            }
        }

        Elements bookmarkOpen = doc.getElementsByClass("bookmark_form_placement_open");

        // The work counts as bookmarked when the open-form placement text contains "Edit"; any
        // other text, or no such element, sets it to false.
        if (bookmarkOpen.hasText() && bookmarkOpen.text().contains("Edit")) {
            bookmarked = true;
            Log.d("WorkDetail", "bookmarked=" + bookmarked);
        } else {
            bookmarked = false;
        }

        Elements feedbacks = doc.getElementsByClass("feedback");
        if (feedbacks != null && feedbacks.size() > 0) {
            // The kudos token is read from the new_kudo form inside the first feedback element. If
            // that form is missing, nothing is selected and the token is left empty.
            Elements feedbackElms = feedbacks.get(0).select("#new_kudo input[name=authenticity_token]");
            if (feedbackElms != null && feedbackElms.size() > 0) {
                kudosToken = feedbackElms.first().attr("value");
                Log.d("WorkDetail", "kudosToken received");
            } else {
                kudosToken = "";
            }
        }


        // Only the first element with class download is read. Each li label maps to its link href,
        // and hrefs containing "#" are skipped. For example, an "EPUB" item whose link is
        // "/downloads/678/t.epub?x=1" is stored under "EPUB".
        Elements downloadList = doc.getElementsByClass("download");
        if (downloadList.size() > 0) {
            downloadList = downloadList.first().select("li");
            for (int i = 0; i < downloadList.size(); i++) {
                String key = downloadList.get(i).text();
                String url = downloadList.get(i).select("a").attr("href");
                if (!url.contains("#")) {
                    downloadUrls.put(key, url);
                }
            }
        }
    }


    /**
     * Posts the bookmark form for the digits-only work id as multipart form data. The fields sent
     * are the parsed bookmark token, the current pseud id, the work id, empty notes, tags and
     * collections, and private and rec both set to "0".
     */
    private void addBookmark(String wId) {
        showPd(getString(R.string.adding_bmk));
        wId = wId.replaceAll("[a-zA-Z]", "");
        if (wId.contains("/"))
            wId = wId.replaceAll("/", "");
        String url = "https://archiveofourown.org/works/" + wId + "/bookmarks";

        try {
            MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);


            requestBodyBuilder.addFormDataPart("utf8", "\u2713");
            requestBodyBuilder.addFormDataPart("authenticity_token", bookmarkToken);
            requestBodyBuilder.addFormDataPart("bookmark[pseud_id]", currentPseud);
            requestBodyBuilder.addFormDataPart("bookmark[bookmarkable_id]", wId);
            requestBodyBuilder.addFormDataPart("bookmark[bookmarkable_type]", "Work");
            requestBodyBuilder.addFormDataPart("bookmark[bookmarker_notes]", "");
            requestBodyBuilder.addFormDataPart("bookmark[tag_string]", "");
            requestBodyBuilder.addFormDataPart("bookmark[collection_names]", "");
            requestBodyBuilder.addFormDataPart("bookmark[private]", "0");
            requestBodyBuilder.addFormDataPart("bookmark[rec]", "0");
            requestBodyBuilder.addFormDataPart("commit", "Create");

            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBodyBuilder.build())
                    .build();

            final String finalWId = wId;
            ReaderApplication.httpClient.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    System.out.println(e.getLocalizedMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hidePd();
                            TastyToast.makeText(WorkDetailActivity.this, getString(R.string.cannot_add_bmk), TastyToast.LENGTH_SHORT, TastyToast.ERROR);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    String res = response.body().string();
                    Document doc = Jsoup.parse(res, "", Parser.xmlParser());
                    Elements errorEl;
                    String errorStr;
                    int mToastType = TastyToast.ERROR;
                    // A flash notice containing "successfully" counts as success. Otherwise the
                    // flash error text is shown, falling back to the generic "cannot add" message.
                    Elements successEl = doc.select("div.flash.notice");
                    if (successEl != null && successEl.hasText()) {
                        errorStr = successEl.text();
                        if (errorStr.contains("successfully")) {
                            bookmarked = true;
                            mToastType = TastyToast.SUCCESS;
                        }
                    } else {
                        errorStr = getString(R.string.cannot_add_bmk);
                        errorEl = doc.select("div.flash.error");
                        if (errorEl != null && errorEl.hasText()) {
                            errorStr = errorEl.text();
                        }
                    }
                    // The page is checked again to refresh bookmarkId, the tokens and bookmarked;
                    // that check's hidePd dismisses the dialog, since this handler does not
                    // dismiss it.
                    checkBookmark(finalWId);
                    final String finalErrorStr = errorStr;
                    final int finalMToastType = mToastType;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TastyToast.makeText(WorkDetailActivity.this, finalErrorStr, TastyToast.LENGTH_SHORT, finalMToastType);
                        }
                    });

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the delete to the bookmark path found by the last check; the wId argument does not
     * appear in the request. The token comes from the "token" preference, and the delete travels
     * as a POST carrying _method=delete.
     */
    private void deleteBookmark(String wId) {
        showPd("Deleting Bookmark");
        String url = "https://archiveofourown.org" + bookmarkId;

        try {
            MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

            String csrfToken = Prefs.getStringPref(WorkDetailActivity.this, "token");
            requestBodyBuilder.addFormDataPart("utf8", "\u2713");
            requestBodyBuilder.addFormDataPart("authenticity_token", csrfToken);
            requestBodyBuilder.addFormDataPart("_method", "delete");

            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBodyBuilder.build())
                    .build();

            ReaderApplication.httpClient.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    System.out.println(e.getMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hidePd();
                            TastyToast.makeText(WorkDetailActivity.this, getString(R.string.cannot_delete_bmk), TastyToast.LENGTH_SHORT, TastyToast.ERROR);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String res = response.body().string();
                    Document doc = Jsoup.parse(res, "", Parser.xmlParser());
                    Elements errorEl;
                    String errorStr;
                    int mToastType = TastyToast.ERROR;
                    Elements successEl = doc.select("div.flash.notice");
                    if (successEl != null && successEl.hasText()) {
                        errorStr = successEl.text();
                        // Only a notice containing "successfully" clears bookmarked. No new check
                        // follows, so bookmarkId keeps its old value.
                        if (errorStr.contains("successfully")) {
                            mToastType = TastyToast.SUCCESS;
                            bookmarked = false;
                        }
                    } else {
                        errorStr = getString(R.string.cannot_delete_bmk);
                        errorEl = doc.select("div.flash.error");
                        if (errorEl != null && errorEl.hasText()) {
                            errorStr = errorEl.text();
                        }
                    }
                    final String finalErrorStr = errorStr;
                    final int finalMToastType = mToastType;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hidePd();
                            TastyToast.makeText(WorkDetailActivity.this, finalErrorStr, TastyToast.LENGTH_SHORT, finalMToastType);
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Link held while storage permission is requested, so onRequestPermissionsResult can retry the
     * same download.
     */
    private String lastUrl = "";

    /**
     * Queues a file download through DownloadManager. On API 23 and later, a missing storage
     * permission stores the link, requests the permission with code 31 and returns; the retry
     * happens in onRequestPermissionsResult.
     */
    private void downloadFile(String url, String fileType) {

        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Log.v("WorkDetail", "Permission not granted");
                lastUrl = url;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 31);
                return;
            }
        }

        DownloadManager.Request request =
                new DownloadManager.Request(Uri.parse("https://archiveofourown.org" + url));
        request.setDescription(getString(R.string.downloading_file));
        request.setTitle("Downloading " + "https://archiveofourown.org" + url);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        // The file name is the text between the last "/" and the last "?". For example,
        // "/downloads/678/t.epub?x=1" gives "t.epub". The link must contain a "?" after its last
        // "/" for this substring to work.
        int start = url.lastIndexOf("/");
        int end = url.lastIndexOf("?");
        String fileName = url.substring(start + 1, end);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

// get download service and enqueue file
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
        // Logs the file name as the download type in Answers.
        Answers.getInstance().logCustom(new CustomEvent("download_work")
                .putCustomAttribute("type", fileName));
    }

    /**
     * requestCode is not checked. When the first result is a grant, the download stored in lastUrl
     * is retried; a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v("WorkDetail", "Permission: " + permissions[0] + "was " + grantResults[0]);
            //resume tasks needing this permission
            downloadFile(lastUrl, "");
        }
    }
}
