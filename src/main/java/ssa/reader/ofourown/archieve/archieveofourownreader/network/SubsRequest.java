/*
 * Loads a feed page and parses it into work entries and pagination items, using fields and request
 * flow inherited from GetFeedRequest. The constructor resolves the target URL from the inherited
 * queryResult. startRequest fetches that URL through the inherited connect, after which
 * parseResponse fills items and pages.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.network;

import android.util.Log;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

import ssa.reader.ofourown.archieve.archieveofourownreader.object.NewsFeedItem;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.PageItem;

public class SubsRequest extends GetFeedRequest {

    String tagname = "";
    public SubsRequest(GetFeedRequestListener getFeedFeedRequestListener, String tagname) {
        super(getFeedFeedRequestListener, tagname);
        this.getFeedRequestListener = getFeedFeedRequestListener;
        this.tagname = tagname;
        items = new ArrayList<>();
        // A full link is used as given. Anything else is treated as a site path and gets the host
        // prepended.
        if (queryResult.contains("archiveofourown.org"))
            finalUrl = queryResult;
        else
            finalUrl = "https://archiveofourown.org"+queryResult ;
        Log.d("SubsRequest", finalUrl);
    }

    @Override
    public void startRequest() {
        connect(finalUrl);
    }

    @Override
    protected void parseResponse(String html) {
        Parser htmlParser = Parser.xmlParser();
        Document doc = Jsoup.parse(html, "", htmlParser);
        // A login form in the page sets the inherited tryLogin flag.
        if (doc.select("div#login").size() > 0) {
            tryLogin = true;
        }
        Elements newsHeadlines = doc.select("dl." + mainElement).select("dt");
        for (int i = 0; i < newsHeadlines.size(); i++) {
            Element topic = newsHeadlines.get(i);
            NewsFeedItem item = new NewsFeedItem();
            item.topic = topic;
            // The id attribute gives a first value, for example work_123 becomes 123. When the
            // heading has a link, that href with /works/ removed replaces it, and files.attr reads
            // the first link's href.
            item.workId = newsHeadlines.get(i).attr("id").replace("work_", "");
            Elements files = newsHeadlines.get(i).select("a");
            if (files.size() > 0)
                item.workId = files.attr("href").replaceAll("/works/", "");
            items.add(item);
        }

        pages = new ArrayList<>();
        // Expects a pagination list on the page, since first() gives null when there is none.
        Elements paginations = doc.select("ol.pagination.actions").first().select("li");
        for (int i = 0; i < paginations.size(); i++) {
            Element elementPage = paginations.get(i);
            PageItem pageItem = new PageItem();
            pageItem.name = elementPage.text();
            Element aElement = elementPage.select("a").first();
            if (aElement != null) {
                pageItem.url = aElement.attr("href");
            }
            // The current page appears as a span instead of a link, so it is marked current and
            // its url stays empty.
            Element sElement = elementPage.select("span").first();
            if (sElement != null) {
                pageItem.isCurrent = true;
            }
            pages.add(pageItem);
        }
    }
}
