/*
 * Downloads one work from the archive site, following its chapters one page at a time, and reports
 * the result to a DownloadWorkRequestListener. The constructor builds the work URL and starts
 * connect. connect fetches the page asynchronously and passes it to parseResponse. parseResponse
 * fills the shared WorkItem and adds the first chapter. While a page links to a next chapter,
 * parseNextChapter and parseChapterBody fetch and append it. If a caution page comes back first,
 * lookForProceedButton supplies the link to fetch instead. The listener is called at the end of
 * the chain, or with a null work when a fetch or parse fails.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.network;

import android.os.Handler;
import android.os.Message;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSource;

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

public class DownloadWorkRequest {

    /**
     * Invoked directly from OkHttp's callback threads, not from the main thread.
     */
    DownloadWorkRequestListener getWorkRequestListener;
    WorkItem work;

    /**
     * Chapters are appended in reading order, first from the work page and then from each
     * following chapter page.
     */
    ArrayList<ChapterOnline> chapters;
    String workId;

    boolean viewAdult;
    /**
     * Return codes of the parse methods. EXIST means another fetch is in flight and will report on
     * its own; NOT_EXIST tells the caller to notify the listener now.
     */
    private static final int NEXT_CHAPTER_EXIST = 1;
    private static final int NEXT_CHAPTER_NOT_EXIST = -1;

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            getWorkRequestListener.onWorkRequestCompleted(work,chapters);
        }
    };

    public DownloadWorkRequest(DownloadWorkRequestListener getWorkRequestListener,String workId,boolean viewAdult) {

        this.getWorkRequestListener = getWorkRequestListener;
        this.workId = workId;
        this.viewAdult = viewAdult;
        work = new WorkItem();
        chapters = new ArrayList<ChapterOnline>();

        // With a null id no request is made, so the listener is never called.
        if(workId == null) {
            return;
        }

        String workUrl;

        // Accepts a path form as well as a bare id, e.g. "/works/12345" becomes "12345".
        if(workId.contains("/works/")) {
            workId = workId.replaceAll("/works/","");
        }

        work.workId = workId;
        workUrl = "https://archiveofourown.org/works/"+workId;

        if(viewAdult) {
            workUrl = workUrl + "?view_adult=true";
        }

        // The fetch is asynchronous, so the constructor returns before anything is parsed.
        connect(workUrl);

        Crashlytics.setString("last_workUrl", workUrl);

    }


    /**
     * Fills work from the first page and adds its chapter. Returns NEXT_CHAPTER_EXIST once the
     * next-chapter fetch has been queued, so the listener waits for the end of the chain.
     */
    private int parseResponse(String response) {
        Document doc = Jsoup.parse(response, "", Parser.xmlParser());

        Elements info = doc.select("h3.heading");
        if(info!=null) {
            String str =info.text();
            if(str!= null) {
                // A page for registered users only gets placeholder author and title text and no
                // chapters, and the listener is told right away.
                if(info.text().contains("Sorry!")) {
                    work.author = "Sorry!";
                    work.workTitle = "This work is only available to registered users of the Archive";
                    work.complete = "";
                    return NEXT_CHAPTER_NOT_EXIST;
                }
            }
        }

        doc.title();

        Elements leftColumn = doc.select("dl.work");
        Element rating = leftColumn.select("dd.rating").first();
        if(rating!=null)
            work.ratingTags = rating.text();

        Element warnings = leftColumn.select("dd.warning").first();
        if(warnings!=null)
            work.archiveWarnings = warnings.text();

        Element fandom = leftColumn.select("dd.fandom").first();
        if(fandom!=null) {
            Elements fandomArray = fandom.select("li");
            work.fandoms = new ArrayList<Fandom>();
            for(int i=0;i<fandomArray.size();i++) {
                Fandom fandomItem = new Fandom();
                fandomItem.name  = fandomArray.get(i).text();
                fandomItem.url = fandomArray.get(i).select("a").attr("href");
                work.fandoms.add(fandomItem);
            }
        }

        Elements category = leftColumn.select("dd.category").select("li");
        if(category!=null) {
            work.category = new ArrayList<String>();
            for(int i=0;i<category.size();i++) {
                work.category.add(category.get(i).text());
            }
        }

        Elements relationships = leftColumn.select("dd.relationship").select("li");
        if(relationships!=null) {
            work.relationships = new ArrayList<Relationship>();
            for(int i=0;i<relationships.size();i++) {
                Relationship item = new Relationship();
                item.setRelationshipName(relationships.get(i).text());
                item.setRelationshipUrl(relationships.get(i).select("a").attr("href"));
                // The id is the name's hash code, so equal relationship names always get the same
                // id.
                item.setId((long) item.getRelationshipName().hashCode());
                work.relationships.add(item);
            }
        }

        Elements characters = leftColumn.select("dd.character").select("li");
        if(characters!=null) {
            work.characters = new ArrayList<CharacterItem>();
            for(int i=0;i<characters.size();i++) {
                CharacterItem item = new CharacterItem();
                item.setCharacterItemName(characters.get(i).text());
                item.setCharacterItemUrl(characters.get(i).select("a").attr("href"));
                work.characters.add(item);
            }
        }

        Element language = leftColumn.select("dd.language").first();
        if(language!=null) {
            work.language = language.text().replaceAll("\n","");
        }

        Elements stats = leftColumn.select("dl.stats");
        if(stats!=null){
            Elements names = stats.select("dt");
            Elements values = stats.select("dd");
            // Each dt label is paired with the dd at the same index, and labels are matched by
            // substring.
            for (int i = 0; i < names.size(); i++) {
                if (names.get(i).text().contains("Published")) {
                    work.published = values.get(i).text();
                } else if (names.get(i).text().contains("Updated")) {
                    work.updated = values.get(i).text();
                } else if (names.get(i).text().contains("Chapters")) {
                    work.chapters = values.get(i).text();
                } else if (names.get(i).text().contains("Words")) {
                    work.words = values.get(i).text();
                } else if (names.get(i).text().contains("Kudos")) {
                    work.kudos = values.get(i).text();
                } else if (names.get(i).text().contains("Hits")) {
                    // Guards the Hits lookup when there are fewer dd than dt entries. With 8
                    // labels, 7 values and Hits at index 7, the last value, index 6, is used.
                    if (i >= values.size()) {
                        work.hits = values.get(values.size() - 1).text();
                    } else {
                        work.hits = values.get(i).text();
                    }
                } else if (names.get(i).text().contains("Comments")) {
                    work.comments = values.get(i).text();
                } else if (names.get(i).text().contains("Bookmarks")) {
                    work.bookmarks = values.get(i).text();
                }
            }
            // The full stats text is kept so the completion check below can search it for
            // "Completed".
            work.stats = stats.text();
        }

        Element name = doc.select("h2.title").first();
        work.workTitle = name.text();

        Element authorObj = doc.select("h3.byline").first();
        work.author = authorObj.text();

        if(work.stats.contains("Completed")) {
            work.complete = "Complete Work";
        }

        Element preface = doc.select("blockquote.userstuff").first();
        if(preface!=null) {
            work.topicPreview = preface.text();

        }

        // The series position text is put in front of the summary with a blank line between, and
        // is also kept on its own with its link.
        Elements serie = leftColumn.select("dd.series").select("span.position");
        if(serie!=null && serie.size()>0) {
            String series = serie.get(0).text();
            work.topicPreview = series + "\n\n" + work.topicPreview;
            work.serieName = series;
            String url = serie.get(0).select("a").attr("href");
            if(url!= null) {
                work.serieUrl = url;
            }
        }

        // With the extended escape mode and an ASCII charset, html() writes non-ASCII characters
        // as entities. Pretty printing reformats the first chapter's markup.
        Document.OutputSettings outputSettings = doc.outputSettings();
        outputSettings.prettyPrint(true);


        outputSettings.escapeMode(Entities.EscapeMode.extended);


        outputSettings.charset("ASCII");


        work.workContent =  doc.select("div#chapters").html();
        // Removes opening anchor tags, each up to its own ">", and all closing anchors, leaving
        // the link text in place.
        work.workContent = work.workContent.replaceAll("<a\\b[^>]*>","");
        work.workContent = work.workContent.replaceAll("</a>","");

        Element nameChapter = doc.select("h3.title").first();
        ChapterOnline chapter = new ChapterOnline();
        chapter.content =  work.workContent;
        if(nameChapter !=null) {
            chapter.name = nameChapter.text();
        }
        chapters.add(chapter);

        Element nextChapter = doc.select("ul.work.navigation.actions").select("li.chapter.next").select("a").first();
        if(nextChapter!=null) {
            work.nextChapter = nextChapter.attr("href");
        }


        // The next chapter is always requested with adult view on, whatever viewAdult was.
        if(work.nextChapter != null) {
            System.out.println(work.nextChapter);
            parseNextChapter("https://archiveofourown.org" + work.nextChapter + "?view_adult=true");
            return NEXT_CHAPTER_EXIST;
        } else {
            return NEXT_CHAPTER_NOT_EXIST;
        }
    }

    // Returns the link behind the "proceed" button of a caution page, or null if there is none
    private String lookForProceedButton(String response) {
        String proceedButtonUrl = null;
        try {
            Document doc = Jsoup.parse(response, "", Parser.xmlParser());
            Element proceedBlock = doc.select(".caution").first();
            if(proceedBlock != null) {
                // The link is found by its position inside the page's action lists, and only when
                // a .caution block exists.
                Element proceedButton = doc.select("ul.actions:nth-child(3) > li:nth-child(1) > a:nth-child(1)").first();
                if(proceedButton != null) {
                    proceedButtonUrl = proceedButton.attr("href");
                }
            }
        } catch (Exception e) {

        }

        return proceedButtonUrl;
    }



    /**
     * Asynchronous: the return value is always empty, and results go only to the listener. If
     * building the request throws, it is only printed and the listener is not called.
     */
    public String connect (String urlStr_) {
        try {
            Request request = new Request.Builder()
                    .url(urlStr_)
                    .build();
            ReaderApplication.httpClient.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    System.out.println(e.getMessage());
                    work = null;
                    getWorkRequestListener.onWorkRequestCompleted(work, chapters);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    String result = response.body().string();

                    // A caution page is answered by fetching its proceed link through connect
                    // again, so the work page is parsed only after that.
                    String proceedButtonUrl = lookForProceedButton(result);
                    if(proceedButtonUrl == null) {
                        try {
                            // On NEXT_CHAPTER_EXIST the listener is called later, at the end of
                            // the parseNextChapter chain.
                            if(parseResponse(result) == NEXT_CHAPTER_NOT_EXIST) {

                                getWorkRequestListener.onWorkRequestCompleted(work, chapters);

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A parse error reports a null work together with whatever chapters
                            // were collected before it.
                            work = null;
                            getWorkRequestListener.onWorkRequestCompleted(work, chapters);
                        }
                    }else {
                        connect("https://archiveofourown.org" + proceedButtonUrl);
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Adds one later chapter without touching the work metadata. It queues the next page when
     * there is one, returning the same codes as parseResponse.
     */
    private int parseChapterBody(String response) {
        Document doc = Jsoup.parse(response, "", Parser.xmlParser());

        Document.OutputSettings outputSettings = doc.outputSettings();
        // Unlike the first chapter, later chapters are not pretty printed, so their whitespace is
        // kept as it arrives.
        outputSettings.prettyPrint(false);
        outputSettings.escapeMode(Entities.EscapeMode.extended);
        outputSettings.charset("ASCII");

        String content = doc.select("div#chapters").html();
        content = content.replaceAll("<a\\b[^>]*>","");
        content = content.replaceAll("</a>","");

        Element nameChapter = doc.select("h3.title").first();
        ChapterOnline chapter = new ChapterOnline();
        chapter.content =  content;
        if(nameChapter !=null) {
            chapter.name = nameChapter.text();
        }
        chapters.add(chapter);

        Element nextChapter = doc.select("ul.work.navigation.actions").select("li.chapter.next").first();
        if(nextChapter!=null) {
            // Each next link is fetched in turn, so chapters end up in the list in the order the
            // pages link them.
            parseNextChapter("https://archiveofourown.org" + nextChapter.select("a").attr("href")+"?view_adult=true");
            return NEXT_CHAPTER_EXIST;
        } else {
            return NEXT_CHAPTER_NOT_EXIST;
        }


    }

    /**
     * Fetches one chapter page. The listener is called only by the final page, by a failure, or
     * never if parseChapterBody throws here.
     */
    private void parseNextChapter(String urlStr_) {
        try {
            Request request = new Request.Builder()
                    .url(urlStr_)
                    .build();
            ReaderApplication.httpClient.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    System.out.println(e.getMessage());
                    work = null;
                    getWorkRequestListener.onWorkRequestCompleted(work, chapters);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    BufferedSource source = response.body().source();
                    // The whole body is buffered and read as UTF-8 before the body is closed.
                    source.request(Long.MAX_VALUE); // Buffer the entire body.
                    Buffer buffer = source.buffer();
                    String resultStr = buffer.clone().readString(Charset.forName("UTF-8"));
                    response.body().close();

                    String resultStr2 = resultStr;
                    String proceedButtonUrl = lookForProceedButton(resultStr);
                    if(proceedButtonUrl == null) {
                        if(parseChapterBody(resultStr2) == NEXT_CHAPTER_NOT_EXIST) {
                            getWorkRequestListener.onWorkRequestCompleted(work, chapters);
                        }
                    } else {
                        // A caution page on a chapter is answered by fetching its proceed link and
                        // handling that page the same way.
                        parseNextChapter("https://archiveofourown.org" + proceedButtonUrl);
                    }


                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



}
