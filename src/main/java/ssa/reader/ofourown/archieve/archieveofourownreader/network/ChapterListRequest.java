/*
 * Fetches one chapter page of a work asynchronously as soon as it is constructed, then hands the
 * chapter body HTML and the next and previous chapter links to a NextChapterRequestListener. The
 * constructor builds the URL and calls connect. On a response, OkHttp's callback runs
 * parseResponse, which fills the work, nextChapter and prevChapter fields, and then notifies the
 * listener. On failure the listener is still called, with fields that are null for a fresh
 * request.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.network;

import java.io.IOException;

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

import ssa.reader.ofourown.archieve.archieveofourownreader.ReaderApplication;

public class ChapterListRequest {

    NextChapterRequestListener requestListener;
    boolean viewAdult;
    String workId;
    String work;
    String nextChapter;
    String prevChapter;

    public ChapterListRequest(NextChapterRequestListener requestListener, String workId, String chapterId, boolean viewAdult) {
        this.requestListener = requestListener;
        this.workId = workId;
        this.viewAdult = viewAdult;

        this.workId = workId;

        String finalUrl = "https://archiveofourown.org/works/" + workId + "/chapters/" + chapterId;

        // The query flag is appended only when the caller asked for adult content.
        if (viewAdult)
            finalUrl = finalUrl + "?view_adult=true";

        connect(finalUrl);
    }

    public String connect(String address) {
        try {

            Request request = new Request.Builder()
                    .url(address)
                    .build();

            // enqueue runs the callback on an OkHttp background thread, so the listener is called
            // off the main thread.
            ReaderApplication.httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    System.out.println(e.getLocalizedMessage());
                    requestListener.onWorkRequestCompleted(work, nextChapter, prevChapter);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    String string = response.body().string();
                    parseResponse(string);
                    requestListener.onWorkRequestCompleted(work, nextChapter, prevChapter);

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Always returns an empty string; the result arrives through the listener instead.
        return "";
    }


    private void parseResponse(String response) {
        // The XML parser keeps the markup as written instead of normalizing it into a full HTML
        // document.
        Document doc = Jsoup.parse(response, "", Parser.xmlParser());
        Document.OutputSettings outputSettings = doc.outputSettings();
        outputSettings.prettyPrint(false);
        // Extended escaping with an ASCII charset writes every non-ASCII character as an entity,
        // and disabling pretty printing keeps the original whitespace.
        outputSettings.escapeMode(Entities.EscapeMode.extended);
        outputSettings.charset("ASCII");

        Elements select = doc.select("div#chapters");

        // Inner HTML of all elements matching div#chapters, joined together; it is empty when
        // nothing matches.
        work = select.html();
        // Removes anchor tags but keeps their text. Each opening tag is removed up to its own ">".
        work = work.replaceAll("<a\\b[^>]*>", "");
        work = work.replaceAll("</a>", "");
        Elements navigation = doc.select("ul.work.navigation.actions");
        Element next = navigation.select("li.chapter.next").first();
        // With no next-chapter item the field keeps its earlier value, which is null on a fresh
        // request.
        if (next != null) {
            // Elements.attr returns the first link's href, or an empty string when the item holds
            // no link.
            nextChapter = next.select("a").attr("href");
        }
        Element prev = navigation.select("li.chapter.previous").first();
        if (prev != null) {
            prevChapter = prev.select("a").attr("href");
        }
    }
}
