/*
 * Finds which stored works have changed on the site. The constructor fires one OkHttp request per
 * work. Each response either leads to a follow-up request through a caution page's proceed link,
 * or is parsed by comparing the page's stats block with the stored values; any difference adds the
 * work id to the shared changedWorks list. After each parsed response the Handler posts a message
 * and the listener receives a copy of changedWorks, so the listener is called once per finished
 * work, not once overall. Failures also report the current list, directly from the network thread.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.network;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

import ssa.archievereaderdao.model.WorkItem;
import ssa.reader.ofourown.archieve.archieveofourownreader.ReaderApplication;

public class CheckWorkRequest {

    CheckWorkRequestListener getWorkRequestListener;
    boolean viewAdult;
    Handler handler;
    List<WorkItem> works;
    ArrayList<String> changedWorks;

    public CheckWorkRequest(final CheckWorkRequestListener getWorkRequestListener, List<WorkItem> works, boolean viewAdult) {
        // The no-argument Handler binds to the constructing thread's Looper. The constructor must
        // therefore run on a thread that has one, and parsed results reach the listener on that
        // thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // changedWorks is assigned before any request starts, so it is non-null by the
                // time a message arrives.
                synchronized (changedWorks) {
                    getWorkRequestListener.onWorkCheckCompleted(new ArrayList<>(changedWorks));
                }
            }
        };
        this.getWorkRequestListener = getWorkRequestListener;
        this.viewAdult = viewAdult;
        this.works = works;

        // Starts one request per work, all at once. changedWorks is shared and fills up as the
        // responses arrive; the listener gets a copy of it.
        changedWorks = new ArrayList<>();
        int size = works.size();
        for (int i = 0; i < size; i++) {
            // An exception while building one request is printed and skips only that work.
            try {
                WorkItem workItem = works.get(i);
                String finalUrl = "https://archiveofourown.org/works/" + workItem.getWorkId();
                if (viewAdult)
                    finalUrl = finalUrl + "?view_adult=true";
                connect(finalUrl, workItem);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String connect(String address, final WorkItem workItem) {


        Request request = new Request.Builder()
                .url(address)
                .build();

        ReaderApplication.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                System.out.println(e.getLocalizedMessage());
                // This report is made on OkHttp's thread rather than through the handler, so it
                // can reach the listener on a different thread from the parsed results.
                synchronized (changedWorks) {
                    getWorkRequestListener.onWorkCheckCompleted(new ArrayList<>(changedWorks));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                String string = response.body().string();
                final String proceedButton = lookForProceedButton(string);

                // On a caution page the same work is requested again at the site-relative proceed
                // link, so it is parsed only once the real page arrives.
                if (proceedButton == null) {
                    parseResponse(string, workItem);
                    handler.sendEmptyMessage(0);
                } else
                    connect("https://archiveofourown.org" + proceedButton, workItem);

            }
        });

        // Always returns an empty string; results arrive through the listener.
        return "";
    }

    /**
     * Returns the href of the first link in the first item of a ul.actions that is its parent's
     * third child, but only when the page has a .caution element. It returns null when there is no
     * caution, or when that selector finds nothing, because the resulting exception is swallowed.
     */
    private String lookForProceedButton(String response) {
        try {
            Document doc = Jsoup.parse(response, "", Parser.xmlParser());
            if (doc.select(".caution").first() != null)
                return doc.select("ul.actions:nth-child(3) > li:nth-child(1) > a:nth-child(1)").first().attr("href");

        } catch (Exception e) {

        }
        return null;
    }

    private void parseResponse(String response, WorkItem item) {

        // Keeps the dl.stats elements inside dl.work; each dt label is then paired with the dd at
        // the same index.
        Elements selectWorkMeta = Jsoup.parse(response, "", Parser.xmlParser())
                .select("dl.work").select("dl.stats");

        Elements dtElements = selectWorkMeta.select("dt");
        Elements ddElements = selectWorkMeta.select("dd");
        boolean isNew = false;
        for (int i = 0; i < dtElements.size(); i++) {
            // Labels are matched by substring and tested in this order, so a label containing two
            // of these words counts only for the first match.
            if (dtElements.get(i).text().contains("Updated")) {
                String value = ddElements.get(i).text();
                // A null or empty stored Updated value never marks the work as new; only a
                // differing non-empty value does.
                if (item.getUpdated() != null && item.getUpdated().length() > 0
                        && !item.getUpdated().equals(value))
                    isNew = true;
            } else if (dtElements.get(i).text().contains("Chapters")) {
                String value = ddElements.get(i).text();
                // Stored values are compared with the page text as exact strings, so any textual
                // difference counts as a change.
                if (!item.getChaptersCount().equals(value))
                    isNew = true;
            } else if (dtElements.get(i).text().contains("Words")) {
                String value = ddElements.get(i).text();
                if (!item.getWords().equals(value))
                    isNew = true;
            } else if (dtElements.get(i).text().contains("Kudos")) {
                String value = ddElements.get(i).text();
                if (!item.getKudos().equals(value))
                    isNew = true;
            } else if (dtElements.get(i).text().contains("Hits")) {
                String value;
                // Falls back to the last dd when there are fewer dd than dt elements, e.g. 6 dd
                // and Hits at dt index 6 reads dd index 5.
                if (i < ddElements.size())
                    value = ddElements.get(i).text();
                else
                    value = ddElements.get(ddElements.size() - 1).text();
                if (!item.getHits().equals(value))
                    isNew = true;
            } else if (dtElements.get(i).text().contains("Comments")) {
                String value = ddElements.get(i).text();
                if (!item.getComments().equals(value))
                    isNew = true;
            } else if (dtElements.get(i).text().contains("Bookmarks")) {
                String value = ddElements.get(i).text();
                if (!item.getBookmarks().equals(value))
                    isNew = true;
            }

        }

        if (isNew) {
            Log.d(CheckWorkRequest.class.getSimpleName(), "Adding " + item.getWorkTitle());
            // Synchronized because several responses can be parsed at once on OkHttp threads while
            // the handler copies the list on another thread.
            synchronized (changedWorks) {
                changedWorks.add(item.getWorkId());
            }
        }
    }
}
