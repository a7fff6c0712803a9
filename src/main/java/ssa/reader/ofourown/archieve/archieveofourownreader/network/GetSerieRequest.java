/*
 * Fetches one series page from archiveofourown.org and turns its HTML into a Serie, a list of
 * NewsFeedItem works and a list of PageItem pagination entries. The two-argument constructor
 * builds the URL, and startRequest queues an asynchronous call on the shared OkHttp client. On a
 * response, parseResponse fills the serie, items and pages fields on OkHttp's background thread.
 * An empty message is then posted to the handler, whose handleMessage passes those same fields to
 * the listener on the handler's thread. Only the two-argument constructor sets the listener and
 * creates the items list.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.network;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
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
import ssa.reader.ofourown.archieve.archieveofourownreader.object.Serie;

public class GetSerieRequest {

    /**
     * Filled in place by parseResponse and handed to the listener as is, so fields the page lacks
     * keep their defaults.
     */
    Serie serie = new Serie();
    String foundItems = "";
    String finalUrl = "";

    boolean tryLogin = false;
    /**
     * Class of the list items read as works: with the default "work" the selector is "li.work". It
     * is public so a caller can change it, but it must be set before the response is parsed.
     */
    public String mainElement = "work";


    /**
     * Built with no Looper argument, so it binds to the Looper of the thread that constructs this
     * object, and the listener runs on that thread. It reports whatever the fields hold at that
     * moment, whether or not parsing finished.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            getSeriesRequestListener.onSeriesRequestCompleted(serie, items, pages, foundItems);
        }
    };

    public GetSerieRequest(){}
    GetSeriesRequestListener getSeriesRequestListener;
    public GetSerieRequest(GetSeriesRequestListener getRequestListener, String workId){
        getSeriesRequestListener = getRequestListener;
        items = new ArrayList<>();
        if(workId.contains("archiveofourown.org")){
            finalUrl = workId;
        }else{
            finalUrl = "https://archiveofourown.org" + workId;
        }
        Log.d("GetSerieRequest", finalUrl);
        // Stores the URL as a Crashlytics key so later crash reports show which series was being
        // loaded.
        Crashlytics.setString("last_seriesUrl", finalUrl);
    }


    /**
     * Returns at once; the result arrives later through the handler.
     */
    public void startRequest(){
        connect(finalUrl);
    }

    /**
     * Reads the series metadata by position: the dd at index i is taken only when the dt at the
     * same index contains the expected label. Index 4 may hold Stats or Notes, and index 5 is
     * checked for Stats, so on a series with Notes the stats move from the fifth pair to the
     * sixth.
     */
    protected void parseResponse(String responseString){

        Document doc = Jsoup.parse(responseString, "", Parser.xmlParser());

        Elements postsInfo = doc.select("dl.series");
        if(postsInfo.size() > 0)
        {
            Elements values = postsInfo.get(0).select("dd");
            Elements names = postsInfo.get(0).select("dt");

            if(values.size() > 0 && names.size() > 0) {
                if (names.get(0).text().contains("Creator")) {
                    serie.Creator = values.get(0).text();
                }
            }

            if(values.size() > 1 && names.size() > 1) {
                if (names.get(1).text().contains("Begun")) {
                    serie.SeriesBegun = values.get(1).text();
                }
            }

            if(values.size() > 2 && names.size() > 2) {
                if (names.get(2).text().contains("Updated")) {
                    serie.SeriesUpdated = values.get(2).text();
                }
            }

            if(values.size() > 3 && names.size() > 3) {
                if (names.get(3).text().contains("Description")) {
                    serie.Description = values.get(3).text();
                }
            }

            if(values.size() > 4 && names.size() > 4) {
                if (names.get(4).text().contains("Stats")) {
                    serie.Stats = values.get(4).text();
                }else if (names.get(4).text().contains("Notes")) {
                    serie.Notes = values.get(4).text();
                }
            }

            if(values.size() > 5 && names.size() > 5) {
                if (names.get(5).text().contains("Stats")) {
                    serie.Stats = values.get(5).text();
                }
            }

        }

        // The works are selected before the heading lookup, which reuses postsInfo for the first
        // h2.heading as the series name.
        Elements posts = doc.select("li." + mainElement);

        postsInfo = doc.select("h2.heading");
        if(postsInfo.size() > 0) {
            String name = postsInfo.get(0).text();
            serie.Name = name;
        }

        // Builds one NewsFeedItem per work entry. Elements that are absent are left null or unset
        // rather than stopping the loop.
        for (int i = 0; i < posts.size(); i++) {
            Element topic = posts.get(i).select("div.header").select("h4.heading").first();
            Element stats = posts.get(i).select("dl.stats").first();

            NewsFeedItem post = new NewsFeedItem();

            post.topic = topic;

            Element topicPreviewElement = posts.get(i).select("blockquote.userstuff").first();
            if (topicPreviewElement != null) {
                post.topicPreview = topicPreviewElement.text();
            }

            post.fandoms = posts.get(i).select("h5.fandoms").first();

            Elements tags = posts.get(i).select("ul.tags").select("li");
            post.tags = new ArrayList<>();
            for(int j = 0; j < tags.size(); j++){
                post.tags.add(tags.get(j).text());
            }
            Elements time = posts.get(i).select("div.header").select("p.datetime");
            if (time != null && time.size() > 0)
                post.dateTime = time.first();
            // The first three dd values of the stats list are read by position as language, words
            // and chapters.
            if (stats != null) {

                Elements statValues = stats.select("dd");
                if(statValues.size() > 0)
                post.language = stats.select("dd").get(0).text();

                if(statValues.size() > 1)
                post.words = stats.select("dd").get(1).text();

                if(statValues.size() > 2)
                post.chapters = stats.select("dd").get(2).text();

            }

            // The required tags are mapped by position to rating, warning, category and
            // completion; any fifth or later tag is ignored.
            Elements tagsWarning = posts.get(i).select("ul.required-tags").select("li");
            for(int j = 0; j < tagsWarning.size(); j++){

                switch (j){
                    case 0: {
                        post.rating = tagsWarning.get(j).text();
                        break;
                    }
                    case 1: {
                        post.warning = tagsWarning.get(j).text();
                        break;
                    }
                    case 2: {
                        post.category = tagsWarning.get(j).text();
                        break;
                    }
                    case 3: {
                        post.complete = tagsWarning.get(j).text();
                        break;
                    }
                }

            }

            // From index 3 on, each stat is matched by its dt label and read from the dd at the
            // same index. For example, a dt at index 4 containing "Kudos" sets kudos from dd index
            // 4.
            if (stats != null) {

                Elements statNames = stats.select("dt");
                for (int j = 3; j < statNames.size(); j++) {
                    if (statNames.get(j).text().contains("Comments")) {
                        post.comments = stats.select("dd").get(j).text();
                    } else if (statNames.get(j).text().contains("Kudos")) {
                        post.kudos = stats.select("dd").get(j).text();
                    } else if (statNames.get(j).text().contains("Bookmarks")) {
                        post.bookmarks = stats.select("dd").get(j).text();
                    } else if (statNames.get(j).text().contains("Hits")) {
                        post.hits = stats.select("dd").get(j).text();
                    }
                }
            }

            // An id such as "work_123" gives "123". Bookmark entries carry an id containing
            // "bookmark", so their work id comes from the first heading link instead: "/works/456"
            // becomes "456".
            post.workId = posts.get(i).attr("id").replace("work_", "");

            if (post.workId.contains("bookmark")) {
                Elements tmpEls = posts.get(i).select("h4.heading");
                if (tmpEls.size() > 0) {
                    tmpEls = tmpEls.get(0).select("a");
                    if (tmpEls.size() > 0) {
                        post.workId = tmpEls.attr("href").replaceAll("/works/", "");
                        Crashlytics.setString("last_workId", post.workId);
                    }
                }
            }

            items.add(post);

        }

        // Rebuilt on each parse. Each pagination li becomes a PageItem with its text, the href of
        // its link if it has one, and isCurrent set when it holds a span.
        pages = new ArrayList<>();
        Elements postsPages = doc.select("ol.pagination.actions").select("li");
        for (int i = 0; i < postsPages.size(); i++) {
            Element page = postsPages.get(i);

            PageItem item = new PageItem();
            item.name = page.text();

            Element tmpEl = page.select("a").first();
            if(tmpEl != null)
            item.url = tmpEl.attr("href");

            if(page.select("span").first() != null)item.isCurrent = true;
            pages.add(item);
        }



    }

    ArrayList<NewsFeedItem> items;
    ArrayList<PageItem> pages;

    /**
     * Queues the call and returns "" straight away. If building or queueing the request throws,
     * the exception is printed and no message is posted, so the listener is not called.
     */
    public String connect(String url) {


        try {

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            ReaderApplication.httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    System.out.println(e.getMessage()); //prints out connection failure
                    // Posted to the handler like a response. pages is still null here, because it
                    // is only assigned during parsing.
                    handler.sendEmptyMessage(0);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    // Runs on OkHttp's thread. Parse exceptions are caught, so the message below
                    // is still sent and the listener gets whatever was filled in before the
                    // failure.
                    String responseString = response.body().string();

                    try {
                        parseResponse(responseString);
                    }catch (Exception e){
                        e.printStackTrace();
                    }


                    // The message moves the listener call onto the handler's thread.
                    handler.sendEmptyMessage(0);

                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }


        return "";
    }



}
