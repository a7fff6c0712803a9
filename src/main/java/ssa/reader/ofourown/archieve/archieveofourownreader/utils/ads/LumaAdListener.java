package ssa.reader.ofourown.archieve.archieveofourownreader.utils.ads;

/**
 * Told when an interstitial shown by AdManager is closed.
 */
public interface LumaAdListener {
    void onAdClosed();
}
