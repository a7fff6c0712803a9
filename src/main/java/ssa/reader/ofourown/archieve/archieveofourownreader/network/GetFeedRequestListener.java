/*
 * Callbacks for GetFeedRequest: the three-argument form reports a network failure, and the
 * four-argument form reports a parsed page along with its tryLogin flag.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.network;

import java.util.ArrayList;

import ssa.reader.ofourown.archieve.archieveofourownreader.object.NewsFeedItem;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.PageItem;

public interface GetFeedRequestListener {
    void onFeedRequestCompleted(ArrayList<NewsFeedItem> items, ArrayList<PageItem> pages, String foundItems);
    void onFeedRequestCompleted(ArrayList<NewsFeedItem> items, ArrayList<PageItem> pages, String foundItems,boolean tryLogin);
}
