/*
 * Loads one work page and fills the caller's WorkItem with its metadata, chapter HTML,
 * next-chapter link and series link, plus a map of chapters and the bookmark state. The
 * constructor starts the request right away. If the page is a caution page with a proceed link,
 * connect follows that link with a new request, and only a non-caution page is parsed. A failed
 * call or a failed parse sets work to null. Either way, the handler then calls the listener once
 * with work, chapters and bookmarked.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.network;

import android.os.Handler;
import android.os.Message;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

import ssa.archievereaderdao.model.CharacterItem;
import ssa.archievereaderdao.model.Relationship;
import ssa.reader.ofourown.archieve.archieveofourownreader.ReaderApplication;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.ChapterOnline;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.Fandom;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.WorkItem;

public class GetWorkRequest {

    /**
     * Keyed by each option's 0-based position in the chapter selector.
     */
    private HashMap<Integer, ChapterOnline> chapters= new HashMap<>();
    /**
     * Set true only when the bookmark link's text contains "Edit".
     */
    private boolean bookmarked = false;
    /**
     * Binds to the Looper of the constructing thread, so the listener runs there. It receives null
     * for work after a failure.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            getWorkRequestListener.onWorkRequestCompleted(work, chapters, bookmarked);
        }
    };
    WorkItem work;
    boolean viewAdult = false;

    public GetWorkRequest(GetWorkRequestListener getRequestListener, WorkItem workItem, String complete, boolean viewAdult){
        getWorkRequestListener = getRequestListener;
        this.viewAdult = viewAdult;
        this.work = workItem;
        workItem.complete = complete;
        String finalUrl = "https://archiveofourown.org" + (!work.workId.contains("works") ? "/works/" :"") + work.workId;

        // The request starts inside the constructor, which is why the listener is assigned first.
        connect(viewAdult ? (finalUrl + "?view_adult=true") : (finalUrl));

    }

    GetWorkRequestListener getWorkRequestListener;

    /**
     * Connecting to the URL
     *
     */
    public String connect(String url) {
        try {

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            ReaderApplication.httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    System.out.println(e.getMessage()); //prints out
                    // A null work marks the failure, as it does a failed parse.
                    work = null;
                    handler.sendEmptyMessage(0);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    String responseString = response.body().string();
                    // When a proceed link is found, a new request to that path replaces this one
                    // and no message is sent yet. The listener fires once the final page has been
                    // handled.
                    String proceedUrl = lookForProceedButton(responseString);
                    if (proceedUrl == null) {
                        try {
                            parseResponse(responseString);
                        } catch (Exception e) {
                            e.printStackTrace();
                            work = null;
                        }

                        handler.sendEmptyMessage(0);
                    } else {
                        connect("https://archiveofourown.org" + proceedUrl);
                    }
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * When the page has a ".caution" element, returns the href of the first link in the first item
     * of the ul.actions that is its parent's third child. Any exception, for example when that
     * link is absent, is swallowed and null is returned, so the page is parsed as a normal work.
     */
    private String lookForProceedButton(String responseString) {
        try {
            Document doc = Jsoup.parse(responseString, "", Parser.xmlParser());
            Element proceedDiv = doc.select(".caution").first();
            if (proceedDiv != null) {
                Element proceedLink = doc.select("ul.actions:nth-child(3) > li:nth-child(1) > a:nth-child(1)").first();
                return proceedLink.attr("href");
            }
        } catch (Exception e) {

        }
        return null;
    }



    /**
     * Throws when the language dd, the h2.title or the h3.byline is missing, because first() then
     * returns null. The caller catches this and sets work to null.
     */
    private void parseResponse(String responseString) {

        Document doc = Jsoup.parse(responseString, "", Parser.xmlParser());


        // If any h3.heading contains "Sorry!", the page is treated as restricted to registered
        // users, and only placeholder author and title values are set.
        Elements accessDenied = doc.select("h3.heading");

        if(accessDenied != null && accessDenied.text().contains("Sorry!")){

            work.author = "Sorry!";
            work.workTitle = "This work is only available to registered users of the Archive";
            work.complete = "";

        }else{

            Elements posts = doc.select("dl.work");
            Elements summary = doc.select("div#workskin").select("blockquote.userstuff");
            if(summary != null && summary.size() > 0)work.topicPreview = summary.first().text();
            // Rating and warnings take the text of the first matching dd; the fandoms keep each
            // tag's name and link.
            Elements rating = posts.select("dd.rating");
            if(rating.size() > 0)work.ratingTags = rating.first().text();

            Elements warning = posts.select("dd.warning");
            if (warning.size() > 0) work.archiveWarnings = warning.first().text();
            Elements fandom = posts.select("dd.fandom");
            if(fandom.size() > 0) {
                Elements lis = fandom.first().select("li");
                work.fandoms = new ArrayList<>();
                for(int i = 0; i < lis.size(); i++) {
                    Fandom tmp = new Fandom();
                    tmp.name = lis.get(i).text();
                    tmp.url = lis.get(i).select("a").attr("href");
                    work.fandoms.add(tmp);
                }
            }

            // Each tag list is replaced with a new one, which is empty when the page has no such
            // tags.
            Elements category = posts.select("dd.category").select("li");
            if(category != null) {
                work.category = new ArrayList<>();
                for (int i = 0; i < category.size(); i++) {
                    work.category.add(category.get(i).text());
                }
            }

            Elements relationship = posts.select("dd.relationship").select("li");
            if(relationship != null) {
                work.relationships = new ArrayList<>();
                for(int i = 0; i < relationship.size(); i++) {
                    Relationship rel = new Relationship();
                    rel.setRelationshipName(relationship.get(i).text());
                    rel.setRelationshipUrl(relationship.get(i).select("a").attr("href"));
                    work.relationships.add(rel);
                }
            }

            Elements character = posts.select("dd.character").select("li");
            if(character != null) {
                work.characters = new ArrayList<>();
                for (int i = 0; i < character.size(); i++) {
                    CharacterItem character1 = new CharacterItem();
                    character1.setCharacterItemName(character.get(i).text());
                    character1.setCharacterItemUrl(character.get(i).select("a").attr("href"));
                    work.characters.add(character1);
                }
            }

            work.language = posts.select("dd.language").first().text();

            Elements stats = posts.select("dl.stats");
            work.stats = stats.text();

            work.workTitle = doc.select("h2.title").first().text();
            work.author = doc.select("h3.byline").first().text();
            // If the stats text contains both "?" and "Completed", "Completed" wins because it is
            // checked second. If it contains neither, the value set in the constructor stays.
            if (work.stats.contains("?")) {
                work.complete = "Work In Progress";
            }
            if (work.stats.contains("Completed")) {
                work.complete = "Completed";
            }

            // The series position text is prepended to the summary with a blank line between them,
            // and the first link inside it becomes serieUrl.
            Elements seriesRows = posts.select("dd.series").select("span.position");
            if(seriesRows != null && seriesRows.size() > 0){
                String seriesName = seriesRows.get(0).text();
                work.topicPreview = seriesName + "\n\n" + work.topicPreview;
                work.serieName = seriesName;

                Elements series = seriesRows.get(0).select("a");
                if(series != null && series.size() > 0){
                    String serie = series.get(0).attr("href");
                    if(serie != null){
                        work.serieUrl = serie;
                    }

                }

            }



            Crashlytics.setString("workTitle", work.workTitle);

            Elements element = doc.select("a.bookmark_form_placement_open");
            if (element.hasText() && element.text().contains("Edit")) {
                bookmarked = true;
                System.out.print("bookmarked=" + bookmarked);
            }


            //getHtmlContent

            Document.OutputSettings outputSettings = doc.outputSettings();
            outputSettings.prettyPrint(true);
            outputSettings.escapeMode(Entities.EscapeMode.extended);
            outputSettings.charset("ASCII");

            try {
                work.workContent = doc.select("div#chapters").html();
                // Strips opening anchor tags, then all closing anchor tags, leaving the link text
                // in the chapter HTML.
                work.workContent = work.workContent.replaceAll("<a\\b[^>]*>", "");
                work.workContent = work.workContent.replaceAll("</a>", "");
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.log(e.getMessage());
            }

            // The next-chapter href is stored only when the navigation has a next link, so a
            // single-chapter work keeps its previous value.
            Element nextLink = doc.select("ul.work.navigation.actions").select("li.chapter.next").select("a").first();
            if (nextLink != null) {
                work.nextChapter = nextLink.attr("href");
            }
            if(work.nextChapter != null){
                System.out.println(work.nextChapter);
            }

            // Each option in the chapter index yields a ChapterOnline: its text goes into url and
            // its value attribute into chapterId.
            Element chapterHolder = doc.select("ul#chapter_index").first();
            if(chapterHolder != null){
                Elements chapterOptions = chapterHolder.select("select option");
                for(int i = 0; i < chapterOptions.size(); i++){
                    ChapterOnline chapter = new ChapterOnline();
                    chapter.url = chapterOptions.get(i).text();
                    chapter.chapterId = chapterOptions.get(i).attr("value");
                    this.chapters.put(i, chapter);
                }
            }
        }


    }


}
