package ssa.reader.ofourown.archieve.archieveofourownreader.utils.ads;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Single place that loads and shows the app's ads: the interstitial shown after reading a work
 * and the banner on the work details screen. init must run before the other calls.
 */
public class AdManager {
    // Google's public test ad units.
    private static final String BANNER_AD_UNIT_ID = "ca-app-pub-3940256099942544/6300978111";
    private static final String INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";

    private static AdManager instance;

    private InterstitialAd interstitialAd;
    private LumaAdListener interstitialListener;

    private AdManager() {
    }

    public static synchronized AdManager getInstance() {
        if (instance == null)
            instance = new AdManager();
        return instance;
    }

    public void init(Context context) {
        interstitialAd = new InterstitialAd(context.getApplicationContext());
        interstitialAd.setAdUnitId(INTERSTITIAL_AD_UNIT_ID);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                LumaAdListener listener = interstitialListener;
                interstitialListener = null;
                // The next interstitial is loaded before the listener closes the screen.
                loadAll();
                if (listener != null)
                    listener.onAdClosed();
            }
        });
    }

    /**
     * Preloads the interstitial unless one is already loaded or loading.
     */
    public void loadAll() {
        if (interstitialAd != null && !interstitialAd.isLoaded() && !interstitialAd.isLoading())
            interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Loads a banner into adView, which is hidden when no ad comes.
     */
    public void loadAdIntoBannerOrHide(final AdView adView) {
        if (adView == null)
            return;
        // The layout may already name the unit and size; each can be set only once.
        if (adView.getAdUnitId() == null)
            adView.setAdUnitId(BANNER_AD_UNIT_ID);
        if (adView.getAdSize() == null)
            adView.setAdSize(AdSize.BANNER);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                adView.setVisibility(View.GONE);
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Shows the preloaded interstitial and returns true; listener is told when it closes. Returns
     * false when none is loaded, so the caller goes on at once.
     */
    public boolean showAfterWorkInterstitial(LumaAdListener listener) {
        if (interstitialAd == null || !interstitialAd.isLoaded()) {
            loadAll();
            return false;
        }
        interstitialListener = listener;
        interstitialAd.show();
        return true;
    }
}
