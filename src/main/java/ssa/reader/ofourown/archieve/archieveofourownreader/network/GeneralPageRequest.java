/*
 * Fetches an arbitrary archive listing page rather than a search. It reuses GetFeedRequest's
 * parsing, but the URL comes from the given tag path or from a full URL.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.network;

import android.util.Log;

import java.util.ArrayList;

import ssa.reader.ofourown.archieve.archieveofourownreader.object.NewsFeedItem;

public class GeneralPageRequest extends GetFeedRequest {

    String tagname = "";

    public GeneralPageRequest(GetFeedRequestListener getFeedRequestListener, String tagname) {
        super(getFeedRequestListener,tagname);

        this.getFeedRequestListener = getFeedRequestListener;
        this.tagname = tagname;
        items = new ArrayList<NewsFeedItem>();
        // A full URL containing the site host is used as given. A path such as "/tags/x/works"
        // gets the site host put in front of it.
        if(queryResult.contains("archiveofourown.org")) {
            finalUrl = queryResult;
        } else {
            finalUrl = "https://archiveofourown.org" +queryResult;
        }
        Log.d("GeneralPageRequest",finalUrl);
    }

    @Override
    public void startRequest() {
        connect(finalUrl);
    }


}
