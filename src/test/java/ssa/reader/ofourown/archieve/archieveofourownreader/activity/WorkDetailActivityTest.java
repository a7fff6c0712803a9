/*
 * Checks the work details screen. A tapped feed row opens it with every detail field filled, and
 * an offline tap gives a toast and shows the feed again. The work request is tested on adult,
 * in-progress, single-chapter and registered-only works. The settings menu's download item must
 * ask for storage access before it queues the chosen format, and its open-in-browser item must
 * view the work's page. Unpaid users see an ad banner only on milder ratings.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import ssa.reader.ofourown.archieve.archieveofourownreader.R;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.WorkItem;

public class WorkDetailActivityTest extends Screens {

    @Test
    public void tappedFeedRowOpensTheWorkWithItsDetails() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // tapRow waits for the feed and taps the row; started waits for the details intent, which
        // is then used to build the screen.
        tapRow(main, R.id.feedRecyclerView, "The Keeper's Ledger");
        WorkDetailActivity d = Robolectric.buildActivity(WorkDetailActivity.class, started(main, WorkDetailActivity.class)).setup().get();

        assertEquals("The Keeper's Ledger", text(d, R.id.title));
        assertEquals("quillfeather", text(d, R.id.author));
        assertEquals("Teen And Up Audiences", text(d, R.id.workRating));
        assertEquals("No Archive Warnings Apply", text(d, R.id.archieveWarning));
        assertEquals("Gen", text(d, R.id.category));
        assertEquals("Starlight Harbor (TV)", ((TextView) ((LinearLayout) d.findViewById(R.id.fandomLayout)).getChildAt(0)).getText().toString());
        assertEquals("Mara Quill & Tobin Reyes", text(d, R.id.relationships));
        // Characters are listed one per line, joined with a newline.
        assertEquals("Mara Quill\nTobin Reyes", text(d, R.id.characters));
        assertEquals("English", text(d, R.id.language));
        assertTrue(text(d, R.id.stats).contains("Chapters: 3/3"));
        assertEquals("Completed", text(d, R.id.complete));
        assertTrue(text(d, R.id.serieTv).contains("Part 1 of Harbor Lights"));
        assertEquals(View.VISIBLE, d.findViewById(R.id.readButton).getVisibility());
    }

    @Test
    public void offlineFeedRowSaysTheWorkIsUnavailableAndShowsTheFeedAgain() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        RecyclerView feed = main.findViewById(R.id.feedRecyclerView);
        waitFor(() -> feed.getAdapter() != null);
        goOffline();
        tapRow(main, R.id.feedRecyclerView, "The Keeper's Ledger");
        waitFor(() -> main.getString(R.string.work_unavailable).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(View.VISIBLE, main.findViewById(R.id.swipeRefreshLayout).getVisibility());
    }

    /** GetWorkRequest: the caution page's proceed link, the "Sorry!" page, progress and chapter links. */
    @Test
    public void workPageRulesCautionSorryAndChapters() {
        // With viewAdult false, the explicit work's title, rating and content still arrive.
        WorkItem adult = fetch("105", false);
        assertEquals("What the Sea Keeps", adult.workTitle);
        assertEquals("Explicit", adult.ratingTags);
        assertTrue(adult.workContent.contains("The storm took the boat"));

        WorkItem wip = fetch("102", true);
        assertEquals("Work In Progress", wip.complete);
        // An in-progress work keeps the path of its next chapter, while a one-chapter work such as
        // 103 has none.
        assertEquals("/works/102/chapters/1022", wip.nextChapter);
        assertNull(fetch("103", true).nextChapter);

        fetch("106", true);
        // fetch leaves work 106 in ObjectHolder, and the empty intent makes the screen show it.
        // The refusal heading appears in the author field and its message in the title, and the
        // read button is hidden.
        WorkDetailActivity d = Robolectric.buildActivity(WorkDetailActivity.class, new Intent()).setup().get();
        assertEquals("Sorry!", text(d, R.id.author));
        assertEquals("This work is only available to registered users of the Archive", text(d, R.id.title));
        assertEquals(View.GONE, d.findViewById(R.id.readButton).getVisibility());
    }

    @Test
    public void downloadFileAsksForStorageThenEnqueuesTheChosenFormat() {
        WorkDetailActivity d = openWork("101");
        // The download links arrive after the page check, so the settings menu is opened only once
        // they are filled in.
        waitFor(() -> !d.downloadUrls.isEmpty());
        d.findViewById(R.id.img_settings).performClick();
        // Settings item 4 is the download entry; it opens a second dialog that lists the formats.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        AlertDialog formats = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = formats.getListView().getAdapter();
        Set<Object> shown = new HashSet<>();
        int epub = -1;
        for (int i = 0; i < items.getCount(); i++) {
            shown.add(items.getItem(i));
            // The loop finds the EPUB entry's index in whatever order the dialog lists the
            // formats.
            epub = "EPUB".equals(items.getItem(i)) ? i : epub;
        }
        assertEquals(Set.of("AZW3", "EPUB", "MOBI", "PDF", "HTML"), shown);

        shadowOf(formats).clickOnItem(epub);
        DownloadManager dm = (DownloadManager) d.getSystemService(Context.DOWNLOAD_SERVICE);
        // While storage access is not granted, the choice only requests the permission, so no
        // download is queued yet.
        assertEquals(0, shadowOf(dm).getRequestCount());
        assertTrue(List.of(shadowOf(d).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        // The permission is granted in the shadow application before the result callback, so any
        // check inside the callback passes and the download is queued then.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        d.onRequestPermissionsResult(31, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(dm).getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(0));
        // The file name is the title with spaces and the apostrophe turned into underscores, so
        // "The Keeper's Ledger" becomes "The_Keeper_s_Ledger.epub" in the Download folder.
        assertTrue(request.getUri().toString().startsWith("https://archiveofourown.org/downloads/101/The_Keeper_s_Ledger.epub?"));
        assertTrue(request.getDestination().getPath().endsWith("/Download/The_Keeper_s_Ledger.epub"));
    }

    @Test
    public void openInBrowserViewsTheWorkUrl() {
        WorkDetailActivity d = openWork("101");
        d.findViewById(R.id.img_settings).performClick();
        // Settings item 5 starts a view intent for the work's page.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        Intent browse = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(Uri.parse("https://archiveofourown.org/works/101"), browse.getData());
    }

    /** Unpaid users get the banner through AdManager for General and Teen works only; paid users no banner. */
    @Test
    public void bannerOnlyForUnpaidUsersAndMildRatings() {
        AdView teen = openWork("101").findViewById(R.id.adView);
        // A set ad listener is how the test tells that a banner was set up. Teen-rated work 101
        // gets one and explicit work 105 does not; for paid users the ad view is gone from the
        // layout.
        assertNotNull(teen.getAdListener());
        AdView explicit = openWork("105").findViewById(R.id.adView);
        assertNull(explicit.getAdListener());

        setPaid();
        assertNull(openWork("101").findViewById(R.id.adView));
    }
}
