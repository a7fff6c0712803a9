/*
 * Runs a work search or listing fetch on the archive site and parses the returned page into feed
 * items and pagination entries. A constructor builds finalUrl and logs it. startRequest calls
 * connect, which fetches asynchronously and runs parseResponse. After a response, parsed or not,
 * the handler message delivers the four-argument listener callback on the thread whose looper the
 * handler was bound to. A network failure instead calls the three-argument callback directly on
 * the OkHttp thread. mainElement and headingElement are the selectors that choose the blurbs and
 * the result heading, so they must be set before startRequest.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.network;

import android.os.Handler;
import android.os.Message;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

import ssa.reader.ofourown.archieve.archieveofourownreader.ReaderApplication;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.NewsFeedItem;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.PageItem;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.SearchQuery;

public class GetFeedRequest {

    ArrayList<NewsFeedItem> items;
    ArrayList<PageItem> pages;
    String queryResult = "";
    /**
     * The class suffix used to pick blurbs, as "li." plus this value.
     */
    public String mainElement = "work";
    public String headingElement = "h3";
    String foundItems = "";

    String finalUrl = "";
    boolean tryLogin = false;

    GetFeedRequestListener getFeedRequestListener;

    SearchQuery query;

    /**
     * Created on the constructing thread, which must have a looper. It carries the listener call
     * off the OkHttp callback thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            getFeedRequestListener.onFeedRequestCompleted(items,pages,foundItems,tryLogin);
        }
    };

    /**
     * Leaves the listener, item list and URL unset, so whoever uses it must assign them before
     * startRequest.
     */
    public GetFeedRequest() {

    }

    public GetFeedRequest(GetFeedRequestListener getFeedRequestListener, String queryResult_) {
        this.getFeedRequestListener = getFeedRequestListener;
        items = new ArrayList<NewsFeedItem>();
        queryResult = queryResult_;
        // The raw query string is appended as given, so it must already be URL-encoded.
        finalUrl = "https://archiveofourown.org/works/search?"+queryResult;
        Crashlytics.setString("last_workUrl", finalUrl);

        Map<String, String> params = new HashMap<String, String>();
        params.put("SearchQuery", queryResult);
        FlurryAgent.logEvent("GetFeedReq", params);
    }

    public GetFeedRequest(GetFeedRequestListener getFeedRequestListener, SearchQuery query, String headingElement) {
        this.getFeedRequestListener = getFeedRequestListener;
        this.query = query;
        this.headingElement = headingElement;
        items = new ArrayList<NewsFeedItem>();
        // The fixed prefix is followed by the text that SearchQuery.formQuery builds.
        queryResult = "utf8=%E2%9C%93&work_search[query]="+query.formQuery();
        finalUrl = "https://archiveofourown.org/works/search?"+queryResult;
        Crashlytics.setString("last_workUrl", finalUrl);

        Map<String, String> params = new HashMap<String, String>();
        params.put("SearchQuery", queryResult);
        FlurryAgent.logEvent("GetFeedReq", params);
    }
    public void startRequest() {
        connect(finalUrl);
    }

    /**
     * A page with no heading under div#main returns early, leaving items empty and pages
     * unchanged; the listener is still notified.
     */
    protected void parseResponse(String response) {
        Document doc = Jsoup.parse(response, "", Parser.xmlParser());
        Elements blurbs = doc.select("li."+mainElement);
        Elements search = doc.select("div#main").select(headingElement+".heading");
        if(search.size()==0) {
            return;
        }
        if(search.size()>0) {
            // Question marks are removed. Without a "Found" count, the first matching heading
            // anywhere in the page is used instead.
            foundItems =search.get(0).text().replace("?","");
            if(foundItems.isEmpty() || !foundItems.contains("Found")) {
                foundItems = doc.select(headingElement+".heading").first().text();
            }

        }
        for(int i=0;i<blurbs.size();i++) {
            Element title = blurbs.get(i).select("div.header").select("h4.heading").first();
            Element stats = blurbs.get(i).select("dl.stats").first();
            NewsFeedItem item = new NewsFeedItem();
            item.topic = title;

            Element preface = blurbs.get(i).select("blockquote.userstuff").first();
            if(preface!=null) {
                item.topicPreview = preface.text();
            }

            item.fandoms = blurbs.get(i).select("h5.fandoms").first();


            Elements tags = blurbs.get(i).select("ul.tags").select("li");
            item.tags = new ArrayList<String>();
            for(int j=0;j<tags.size();j++) {
                item.tags.add(tags.get(j).text());
            }


            Elements dateTimes = blurbs.get(i).select("div.header").select("p.datetime");
            if(dateTimes != null) {
                if(dateTimes.size() > 0) {
                    item.dateTime = dateTimes.first();
                }

            }

            Elements series = blurbs.get(i).select("ul.series");
            if(series != null) {
                if(series.size()>0) {
                    String title_ = series.get(0).text();
                    // The series text is put in front of the summary with a blank line between.
                    item.topicPreview = title_ + "\n\n" + item.topicPreview;

                }
            }



            if(stats != null){

                Elements language = stats.select("dd.language");
                if(language.size()>0) {
                    item.language = language.get(0).text();
                }

                Elements words = stats.select("dd.words");
                if(words.size()>0) {
                    item.words = words.get(0).text();
                }

                Elements chapters = stats.select("dd.chapters");
                if(chapters.size()>0) {
                    item.chapters = chapters.get(0).text();
                }

                Elements comments = stats.select("dd.comments");
                if(comments.size()>0) {
                    item.comments = comments.get(0).text();
                }

                Elements kudos = stats.select("dd.kudos");
                if(kudos.size()>0) {
                    item.kudos = kudos.get(0).text();
                }

                Elements bookmarks = stats.select("dd.bookmarks");
                if(bookmarks.size()>0) {
                    item.bookmarks = bookmarks.get(0).text();
                }

                Elements hits = stats.select("dd.hits");
                if(hits.size()>0) {
                    item.hits = hits.get(0).text();
                }
            }

            // The required tags are read by position: rating, warning, category, then completion.
            // Entries beyond four are ignored.
            Elements tagsTable = blurbs.get(i).select("ul.required-tags").select("li");
            for(int j=0;j<tagsTable.size();j++) {
                switch (j) {
                    case 0:
                        item.rating = tagsTable.get(j).text();
                        break;
                    case 1:
                        item.warning = tagsTable.get(j).text();
                        break;
                    case 2:
                        item.category = tagsTable.get(j).text();
                        break;
                    case 3:
                        item.complete = tagsTable.get(j).text();
                        break;
                }
            }

            // A blurb id "work_123" gives work id "123".
            item.workId = blurbs.get(i).attr("id").replace("work_","");

            // Blurb ids containing "bookmark" take the work id from the heading link instead, e.g.
            // "/works/456" gives "456".
            if(item.workId.contains("bookmark")) {
                Elements headings = blurbs.get(i).select("h4.heading");
                if(headings.size()>0) {
                    Elements link = headings.get(0).select("a");
                    if(link.size()>0) {
                        item.workId = link.attr("href").replaceAll("/works/", "");
                        Crashlytics.setString("last_workId", item.workId);
                    }
                }
            }

            items.add(item);
        }

        // pages is replaced only after all blurbs are parsed. If there is no pagination list, the
        // next line throws, and connect catches it with pages empty.
        pages = new ArrayList<PageItem>();
        Element pagination = doc.select("ol.pagination.actions").first();
        Elements list =pagination.select("li");
        for(int i=0;i<list.size();i++) {
            Element pag = list.get(i);
            PageItem item = new PageItem();
            item.name = pag.text();
            Element a = pag.select("a").first();
            if(a!=null){
                item.url = a.attr("href");
            }
            Element span = pag.select("span").first();
            if(span!=null) {
                item.isCurrent = true;
            }
            // Duplicate entries are skipped, as judged by PageItem's own equality.
            if(!pages.contains(item)) {
                pages.add(item);
            }
        }

    }


    public String connect (String urlStr_) {
        try {
            Request request = new Request.Builder()
                    .url(urlStr_)
                    .build();
            ReaderApplication.httpClient.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    System.out.println(e.getLocalizedMessage());
                    getFeedRequestListener.onFeedRequestCompleted(items,pages,foundItems);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    try {
                        // Parse errors are only printed. The handler message below is still sent,
                        // so the listener gets whatever was parsed.
                        String result = response.body().string();
                        parseResponse(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    handler.sendEmptyMessage(0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


}
