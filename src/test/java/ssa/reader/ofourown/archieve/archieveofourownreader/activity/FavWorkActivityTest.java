/*
 * Covers the chapter reader reached from a work's Read button. It shows online chapters in a
 * WebView with their links stripped, and offers next and previous buttons and a chapter list. Text
 * size and the night theme are kept in Prefs, and the work id is saved on pause so the next start
 * reopens the work. It also checks that leaving with no interstitial loaded finishes at once, that
 * a paid reader has no ad view, and that an id with no work held opens an empty reader.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ssa.reader.ofourown.archieve.archieveofourownreader.R;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.ObjectHolder;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.Prefs;

public class FavWorkActivityTest extends Screens {

    /**
     * Opens the work's details, taps Read and builds the reader from the intent that tap started,
     * running it through setup.
     */
    static ActivityController<FavWorkActivity> read(String id) {
        WorkDetailActivity d = openWork(id);
        d.findViewById(R.id.readButton).performClick();
        return Robolectric.buildActivity(FavWorkActivity.class, started(d, FavWorkActivity.class)).setup();
    }

    static String shown(WebView web) {
        // Reads the last HTML handed to loadDataWithBaseURL; this throws if nothing has been
        // loaded yet.
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void readsOnlineChaptersWithSizeAndThemeAndContinuesAfterLeaving() {
        ActivityController<FavWorkActivity> controller = read("101");
        FavWorkActivity r = controller.get();
        WebView web = r.findViewById(R.id.webView);
        View next = r.findViewById(R.id.nextChapterBtn), prev = r.findViewById(R.id.prevChapterBtn);
        assertTrue(shown(web).contains("The fog came in before the ferry did."));
        // Links lose their tags only: the text after them and other tags stay.
        assertTrue(shown(web).contains("said see the other keepers and, in <em class=\"faded\">faded ink</em>, mind"));
        // Nothing comes before the first chapter, so the previous button is hidden.
        assertEquals(View.GONE, prev.getVisibility());

        next.performClick();
        waitFor(() -> shown(web).contains("Every keeper had written one line a night."));
        assertTrue(shown(web).contains("read storm; night forty-one read <abbr title=\"the same as above\">ditto</abbr>."));
        assertEquals(View.VISIBLE, prev.getVisibility());
        prev.performClick();
        waitFor(() -> shown(web).contains("The fog came in"));
        assertEquals(View.GONE, prev.getVisibility());

        r.findViewById(R.id.contentBtn).performClick();
        AlertDialog chapters = ShadowAlertDialog.getLatestAlertDialog();
        // List entries read as number, dot and title; index 2 is the third chapter.
        assertEquals("3. First Light", chapters.getListView().getAdapter().getItem(2));
        shadowOf(chapters).clickOnItem(2);
        waitFor(() -> shown(web).contains("She wrote her own line at dawn."));
        // The third chapter is the last, so the next button is hidden.
        assertEquals(View.GONE, next.getVisibility());

        shadowOf(r).clickMenuItem(R.id.action_textsize);
        AlertDialog size = ShadowAlertDialog.getLatestAlertDialog();
        // Two taps on increase take the size from the default 100 to 110, so each tap adds 5.
        size.findViewById(R.id.increaseButton).performClick();
        size.findViewById(R.id.increaseButton).performClick();
        size.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> Prefs.getIntPref(r, Prefs.FONT_SIZE, 100) == 110);
        // The WebView's text zoom follows the stored percentage.
        assertEquals(110, web.getSettings().getTextZoom());

        // The night switch recolours the page once it has loaded again.
        shadowOf(r).clickMenuItem(R.id.action_theme);
        assertEquals(Prefs.THEME_NIGHT, Prefs.getIntPref(r, Prefs.THEME, Prefs.THEME_DAY));
        // Calling onPageFinished by hand acts as the reload; the colours are applied by a
        // javascript URL run on the loaded page.
        shadowOf(web).getWebViewClient().onPageFinished(web, null);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("backgroundColor='#1e1e1e';chapters[i].style.color='#dddddd'"));

        controller.pause();
        // Pausing stores the open work's id, which the next launch reads to go back to it.
        assertEquals("101", Prefs.getStringPref(r, Prefs.WORK_ID));
        // The next start reopens the work and goes straight on to reading it.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The launcher starts the details for the stored work, and those details start the reader
        // in turn.
        WorkDetailActivity again = Robolectric.buildActivity(WorkDetailActivity.class, started(main, WorkDetailActivity.class)).setup().get();
        assertEquals("The Keeper's Ledger", text(again, R.id.title));
        started(again, FavWorkActivity.class);
    }

    /** Unpaid: leaving goes through the interstitial, finishing at once as none is loaded. Paid: no ads. */
    @Test
    public void leavingFinishesWithoutLoadedInterstitialAndPaidReaderHasNoAds() {
        FavWorkActivity r = read("101").get();
        // An unpaid reader has the banner view in its layout.
        assertNotNull(r.findViewById(R.id.adView));
        shadowOf(r).clickMenuItem(android.R.id.home);
        assertTrue(r.isFinishing());

        setPaid();
        // After setPaid, the reader is built without a banner view at all.
        assertNull(read("101").get().findViewById(R.id.adView));
    }

    @Test
    public void idWithoutASavedWorkOpensAnEmptyReader() {
        // With no work held in ObjectHolder, the reader has nothing to show for id 999, so no HTML
        // is ever loaded.
        ObjectHolder.setWorkItem(null);
        FavWorkActivity r = Robolectric.buildActivity(FavWorkActivity.class, new Intent().putExtra("workId", "999")).setup().get();
        assertNull(shadowOf((WebView) r.findViewById(R.id.webView)).getLastLoadDataWithBaseURL());
    }
}
