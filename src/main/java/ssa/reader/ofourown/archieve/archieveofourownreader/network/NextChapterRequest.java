/*
 * Fetches one chapter page of a work and extracts its chapter markup and the links to the next and
 * previous chapters. The constructor builds the URL from the given path, adds the adult-content
 * flag when asked, and starts the request at once. The asynchronous callback runs parseResponse,
 * which fills the work, nextChapter and prevChapter fields, and then passes those three fields to
 * the listener.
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

public class NextChapterRequest {
    NextChapterRequestListener requestListener;
    /**
     * Filled only by parseResponse. They stay null when a request fails or a page lacks the
     * matching element.
     */
    String workId, work, nextChapter, prevChapter;
    boolean viewAdult;

    public NextChapterRequest(NextChapterRequestListener requestListener, String workId, boolean viewAdult) {
        this.requestListener = requestListener;
        this.workId = workId;
        this.viewAdult = viewAdult;
        this.workId = workId;
        // workId is appended right after the host, so it has to be a path that begins with a
        // slash.
        String mainUrl = "https://archiveofourown.org" + workId;
        if (viewAdult) {
            // The flag is added as the only query parameter, so workId must not already carry a
            // query string.
            mainUrl += "?view_adult=true";
        }
        connect(mainUrl);
    }

    /**
     * Always returns the empty string; results arrive only through the listener.
     */
    public String connect(String link) {
        try {
            Request request = new Request.Builder()
                    .url(link)
                    .build();

            ReaderApplication.httpClient
                    .newCall(request)
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            System.out.println(e.getMessage());
                            // A failed request reports the fields as they are, which is null on a
                            // fresh instance.
                            requestListener.onWorkRequestCompleted(work, nextChapter, prevChapter);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            final String msg = response.body().string();
                            parseResponse(msg);

                            requestListener.onWorkRequestCompleted(work, nextChapter, prevChapter);
                        }
                    });
        } catch (
                Exception e)

        {
            e.printStackTrace();
        }
        return "";
    }

    private void parseResponse(String html) {
        Parser htmlParser = Parser.xmlParser();
        Document doc = Jsoup.parse(html, "", htmlParser);
        Document.OutputSettings settings = doc.outputSettings();
        settings.prettyPrint(false);
        // Extended escape mode with an ASCII charset makes html() write every non-ASCII character
        // as an entity.
        settings.escapeMode(Entities.EscapeMode.extended);
        settings.charset("ASCII");
        work = doc.select("div#chapters").html();
        // Removes opening and closing anchor tags but keeps their inner text, so links in the
        // chapter body become plain text.
        work = work.replaceAll("<a\\b[^>]*>", "");
        work = work.replaceAll("</a>", "");
        // The first next and previous items supply site-relative hrefs, which match the path form
        // the constructor expects.
        Elements files = doc.select("ul.work.navigation.actions");
        Element next = files.select("li.chapter.next").first();
        if (next != null)
            nextChapter = next.select("a").attr("href");
        Element prev = files.select("li.chapter.previous").first();
        if (prev != null)
            prevChapter = prev.select("a").attr("href");
    }
}
