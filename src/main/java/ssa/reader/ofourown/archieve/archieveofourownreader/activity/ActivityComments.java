/*
 * Shows the comment thread of one work and lets the user post a new comment. onCreate builds the
 * request URL from the "wid" extra and calls getCommentsRequest, which fetches the page with
 * OkHttp. On the callback thread parseComments rebuilds htmlStr and the pages list, then loadData
 * on the UI thread puts htmlStr into the WebView and draws one button per PageItem. Page buttons
 * come back through onClick, which replaces requestStr and repeats the fetch, while posting runs
 * through onPostCommentClick, postComment and parseAddCommentResponse. Each request shows the
 * shared progress dialog pd, which hidePd dismisses.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.pranavpandey.android.dynamic.toasts.DynamicToast;
import com.sdsmdg.tastytoast.TastyToast;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

import ssa.reader.ofourown.archieve.archieveofourownreader.R;
import ssa.reader.ofourown.archieve.archieveofourownreader.ReaderApplication;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.PageItem;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.Prefs;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.Utils;

/**
 * Implements View.OnClickListener so the page buttons built by Utils.addButtons can report clicks
 * to this activity; onClick reads each button's tag as a relative URL.
 */
public class ActivityComments extends AppCompatActivity implements View.OnClickListener{

    /**
     * Form field name under which the stored token is sent with a posted comment.
     */
    private static final String AUTHENTICITY_TOKEN = "authenticity_token";

    private LinearLayout rootLayout;
    private LinearLayout buttonsLayout;

    private WebView webView;
    private EditText editText;
    private ProgressDialog pd;
    /**
     * Built by parseComments on the OkHttp callback thread and read by loadData on the UI thread
     * after runOnUiThread.
     */
    private String htmlStr = "";
    /**
     * URL of the comments page to fetch; set in onCreate for the first page and replaced by
     * onClick for the other pages.
     */
    private String requestStr = "";
    /**
     * Checked after each comments reload; when true the WebView pages down once loadData has run.
     */
    private boolean addedComment = false;
    /**
     * Pagination entries from the last parsed page, one per list item, used to build the page
     * buttons.
     */
    private ArrayList<PageItem> pages = new ArrayList<>();
    /**
     * Work id from the launching intent, used in both the comments URL and the post URL.
     */
    private String wid;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        webView = (WebView)findViewById(R.id.webView);
        editText = (EditText)findViewById(R.id.comment_edittext);
        rootLayout = (LinearLayout)findViewById(R.id.rootLayout);
        buttonsLayout = (LinearLayout)findViewById(R.id.buttonsLayout);

        wid = getIntent().getStringExtra("wid");
        // Both query flags ask for the full work with its comments included.
        requestStr = "https://archiveofourown.org/works/" + wid + "?show_comments=true&view_full_work=true#comments";

        showPd(getString(R.string.getting_comments));
        // The fetch starts before the WebView is set up, but its result reaches the WebView only
        // through a runnable posted to the UI thread, which runs after onCreate returns.
        getCommentsRequest();

        // JavaScript is needed for the javascript: URL that onPageFinished loads to recolor the
        // body.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            // Runs after each finished page load, so the colors are applied again after loadData
            // and after applyTheme's reload.
            public void onPageFinished(WebView view, String url) {

                // The mask drops the alpha byte, so only RGB reaches the CSS. It is padded to six
                // digits, so 0xFF00FF00 masks to 0x00FF00 and prints as "00ff00".
                String colorBGHEx = String.format("%06x", (ContextCompat.getColor(ActivityComments.this, R.color.day_theme_bg)) & 0x00ffffff );
                String colorTextHex = String.format("%06x", (ContextCompat.getColor(ActivityComments.this, R.color.day_theme_text)) & 0x00ffffff );

                // The theme comes from the integer THEME pref, defaulting to day; only THEME_NIGHT
                // swaps in the night colors.
                int theme = Prefs.getIntPref(ActivityComments.this, Prefs.THEME, Prefs.THEME_DAY);
                if (theme == Prefs.THEME_NIGHT) {
                    colorBGHEx = String.format("%06x", (ContextCompat.getColor(ActivityComments.this, R.color.night_theme_bg)) & 0x00ffffff );
                    colorTextHex = String.format("%06x", (ContextCompat.getColor(ActivityComments.this, R.color.night_theme_text)) & 0x00ffffff );
                }

                // The script sets background and text color on every body element inside a
                // function that returns nothing, so the current page is kept. For example,
                // "ffffff" and "000000" give backgroundColor '#ffffff' and color '#000000'.
                String js = String.format("javascript:(function() {var chapters = document.getElementsByTagName('body'); for (var i = 0; i < chapters.length; ++i) {chapters[i].style.backgroundColor='#%s';chapters[i].style.color='#%s';} })()", colorBGHEx, colorTextHex);

                view.loadUrl(js);
            }
        });
    }

    /**
     * Runs on the OkHttp callback thread, so it only builds strings and lists and posts any UI
     * work to the UI thread.
     */
    private void parseComments(String html) {


        htmlStr = "";
        // The XML parser builds the tree from the tags as written, without HTML's document
        // structure rules.
        Document document = Jsoup.parse(html, "", Parser.xmlParser());

        Elements heading = document.select("h3.heading");

        if (heading != null) {
            // A heading whose text contains "Sorry!" ends parsing here: htmlStr stays empty and
            // pages keeps its earlier entries, and the caller's loadData then loads that empty
            // string.
            if (heading.text().contains("Sorry!")) {
                // called from the network thread, so the toast goes to the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TastyToast.makeText(ActivityComments.this, getString(R.string.cannot_get_comments), Toast.LENGTH_SHORT, TastyToast.ERROR);
                    }
                });
                return;
            }
        }




        htmlStr += "<html><body><ol>";

        // Each comments placeholder div is cleaned with the relaxed whitelist, then every
        // occurrence of the text href is removed, in attributes and comment text alike, so the
        // links no longer point anywhere.
        Elements commentHeads = document.select("div#comments_placeholder");
        if (commentHeads != null) {
            for (Element commentHead : commentHeads) {
                if (commentHead.text() != null) {
                    htmlStr += (Jsoup.clean(commentHead.html(), Whitelist.relaxed()).replaceAll("href", ""));
                }
            }
        }

        htmlStr += ("</ol></body></html>");

        // Each newline becomes an empty paragraph so line breaks show in the WebView; "a\nb"
        // becomes "a<p></p>b".
        htmlStr = htmlStr.replaceAll("\n", "<p></p>");

        // A fresh list replaces the old one each time parsing reaches this point.
        pages = new ArrayList<>();
        Elements navigation = document.select("ol.pagination.actions").select("li");

        // Each li becomes one PageItem: its text gives the name, the href of its first link the
        // url, and any span inside marks it current. An li holding only a span "2" gives name "2",
        // no url and isCurrent true.
        for (int i=0; i<navigation.size(); i++) {
            Element n = navigation.get(i);
            PageItem pageItem = new PageItem();
            pageItem.name = n.text();
            Element a = n.select("a").first();
            if (a != null) {
                pageItem.url = a.attr("href");
            }
            Element span = n.select("span").first();
            if (span != null) {
                pageItem.isCurrent = true;
            }
            pages.add(pageItem);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // nudge the WebView scroll position once it has been laid out
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // postDelayed on a View already runs on the UI thread, so runOnUiThread here runs
                // the body at once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.scrollBy(0, 1);
                        webView.scrollBy(0, -1);
                    }
                });
            }
        }, 500);
    }

    /**
     * Called on the UI thread after each successful fetch; it clears cache and history, loads
     * htmlStr, recolors and reloads through applyTheme, then rebuilds the page buttons from pages.
     */
    private void loadData() {

        webView.clearCache(true);
        webView.clearHistory();

        // Because the load is deferred by 20 ms, applyTheme's reload below is issued first and the
        // new HTML is loaded after it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.loadDataWithBaseURL(null, htmlStr, "text/html", "utf-8", null);
            }
        }, 20);

        applyTheme();

        // This activity is passed as the listener, so button clicks arrive in onClick.
        Utils.addButtons(buttonsLayout, pages, this, this);
    }

    /**
     * Colors only the native views; the WebView body is recolored by onPageFinished, which the
     * reload triggers again.
     */
    private void applyTheme() {
        int theme = Prefs.getIntPref(this, Prefs.THEME, Prefs.THEME_DAY);
        int themeColor = ContextCompat.getColor(this, R.color.day_theme_bg);
        if (theme == Prefs.THEME_NIGHT) {
            themeColor = ContextCompat.getColor(this, R.color.night_theme_bg);
        }
        rootLayout.setBackgroundColor(themeColor);
        webView.setBackgroundColor(themeColor);
        webView.reload();
    }

    public void onPostCommentClick(View v) {
        // Empty text stops here with an error toast; any non-empty text, even spaces only, is
        // posted.
        if (editText.getText() != null && !editText.getText().toString().isEmpty()) {
            postComment();
        }
        else {
            TastyToast.makeText(this, getString(R.string.comment_cannpt_be_empty), Toast.LENGTH_SHORT, TastyToast.ERROR);
        }
    }

    /**
     * Clears pd after dismissing so a later call does nothing; any exception from dismiss is only
     * printed.
     */
    private void hidePd() {
        try {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
                pd = null;
            }
        }
        catch (Exception e) {e.printStackTrace();}
    }

    private void showPd(String message) {
        pd = Utils.createProgressDialog(this, getString(R.string.please_wait), message);
        // Cancelable, so the user can close the dialog while the request keeps running.
        pd.setCancelable(true);
        pd.show();
    }

    /**
     * Builds a multipart form with the stored pseud id, token and comment text, posts it
     * asynchronously, and hands the response page to parseAddCommentResponse on the UI thread.
     */
    private void postComment() {

        showPd("Posting comment");

        String url = "https://archiveofourown.org/works/" + wid + "/comments";
        try {

            // Both values come from string prefs keyed "pseud_id" and "token" and are sent as
            // stored.
            String pseudId = Prefs.getStringPref(this, "pseud_id");
            String authToken = Prefs.getStringPref(this, "token");

            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

            multipartBuilder.addFormDataPart("comment[pseud_id]", pseudId);
            multipartBuilder.addFormDataPart("comment[content]", editText.getText().toString());
            multipartBuilder.addFormDataPart("utf8", "\u2713");
            multipartBuilder.addFormDataPart(AUTHENTICITY_TOKEN, authToken);
            multipartBuilder.addFormDataPart("controller_name", "works");
            multipartBuilder.addFormDataPart("view_full_work", "true");
            multipartBuilder.addFormDataPart("commit", "Comment");

            Request request = new Request.Builder()
                    .url(url)
                    .post(multipartBuilder.build())
                    .build();
            ReaderApplication.httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    // On failure the dialog is closed and the message is only printed; the user
                    // gets no toast.
                    hidePd();
                    System.out.println(e.getMessage());
                }
                @Override
                public void onResponse(Call call, okhttp3.Response response) throws IOException {
                    // The body is read in full here, off the UI thread, before the string is
                    // passed across.
                    final String rs = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            parseAddCommentResponse(rs);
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
     * Any div.error in the response counts as a rejected post and its combined text is shown.
     * Otherwise success is toasted and the WebView pages down; the comments are not fetched again
     * here.
     */
    private void parseAddCommentResponse(String html) {

        Elements body = Jsoup.parse(html, "", Parser.xmlParser()).select("div.error");

        if (body != null) {
            if (body.size() > 0) {
                TastyToast.makeText(this, body.text(), Toast.LENGTH_LONG, TastyToast.ERROR);
                return;
            }
        }
       TastyToast.makeText(this, getString(R.string.comment_added), Toast.LENGTH_SHORT, TastyToast.SUCCESS);
       webView.pageDown(true);
    }

    @Override
    public void onClick(View v) {
        // The tag is appended to the site host as is, so it must start with a slash.
        String url = (String)v.getTag();
        requestStr = "https://archiveofourown.org" + url;
        if (url.length() > 0) {
            pd = Utils.createProgressDialog(this, getString(R.string.please_wait), getString(R.string.getting_comments));
            pd.setCancelable(true);
            pd.show();
            getCommentsRequest();
        }
    }

    /**
     * Fetches requestStr; on success the body is parsed on the callback thread and loadData
     * follows on the UI thread, and on failure an error toast is shown and the dialog closed.
     */
    private void getCommentsRequest() {

        Request request = new Request.Builder().url(requestStr).build();
        Call call = ReaderApplication.httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DynamicToast.makeError(ActivityComments.this, getString(R.string.cannot_get_comments)).show();
                        hidePd();
                    }
                });
            }
            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                String rs = response.body().string();
                parseComments(rs);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadData();
                        if (addedComment) {
                            webView.pageDown(true);
                        }
                        hidePd();
                    }
                });
            }
        });
    }
}
