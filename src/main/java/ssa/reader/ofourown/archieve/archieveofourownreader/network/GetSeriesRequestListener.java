/*
 * Callback for GetSerieRequest: it receives the parsed series, its works, its pagination entries
 * and the found-items string, delivered on the request handler's thread.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.network;

import java.util.ArrayList;

import ssa.reader.ofourown.archieve.archieveofourownreader.object.NewsFeedItem;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.PageItem;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.Serie;

public interface GetSeriesRequestListener {

    public void onSeriesRequestCompleted(Serie userItem, ArrayList<NewsFeedItem> items, ArrayList<PageItem> pages, String foundItems);
    public void onRequestStarted();

}
