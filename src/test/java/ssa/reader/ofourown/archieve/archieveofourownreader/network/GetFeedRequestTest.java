/*
 * Checks how GetFeedRequest turns a works search page and a bookmarks page into feed items, pages
 * and the found-count text. search builds a SearchQuery holding only a tag, starts the request and
 * polls until the found text arrives. Its listener stores all three results in fields, and the
 * four-argument callback just forwards to the three-argument one. found is reset to null before
 * each search, so a second search waits for its own answer. The bookmark test needs no request
 * round trip: it hands parseResponse a fixed HTML string after setting items and mainElement by
 * hand.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import ssa.reader.ofourown.archieve.archieveofourownreader.SiteTest;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.NewsFeedItem;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.PageItem;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.SearchQuery;

public class GetFeedRequestTest extends SiteTest {
    /**
     * Written by the listener callback and read by the tests once found is non-null.
     */
    private ArrayList<NewsFeedItem> items;
    private ArrayList<PageItem> pages;
    private String found;

    /** Runs the feed's search request for the tag and waits for its parsed answer. */
    private void search(String tag) {
        SearchQuery query = new SearchQuery();
        query.tag = tag;
        found = null;
        new GetFeedRequest(new GetFeedRequestListener() {
            @Override
            public void onFeedRequestCompleted(ArrayList<NewsFeedItem> i, ArrayList<PageItem> p, String f) {
                items = i;
                pages = p;
                found = f;
            }

            @Override
            public void onFeedRequestCompleted(ArrayList<NewsFeedItem> i, ArrayList<PageItem> p, String f, boolean tryLogin) {
                onFeedRequestCompleted(i, p, f);
            }
        }, query, "h3").startRequest();
        waitFor(() -> found != null);
    }

    @Test
    public void blurbFieldsAndPagesAreParsed() {
        search("Popular");
        assertEquals("4 Found", found);
        assertEquals(3, items.size());
        NewsFeedItem work = items.get(0);
        assertEquals("104", work.workId);
        assertEquals("Midnight Lessons by lunaria", work.topic.text());
        assertEquals("Fandoms: Moonfall Academy", work.fandoms.text());
        // topicPreview is the blurb's summary as plain text.
        assertEquals("Iris tutors Wren in astronomy. Wren already knows astronomy.", work.topicPreview);
        assertEquals("2021-05-01", work.dateTime.text());
        // Rating, warning, category and completion come out as the site's full labels.
        assertEquals(List.of("Teen And Up Audiences", "No Archive Warnings Apply", "F/F", "Complete Work"),
                List.of(work.rating, work.warning, work.category, work.complete));
        assertEquals(List.of("English", "34", "3/3", "0", "8", "1", "150"),
                List.of(work.language, work.words, work.chapters, work.comments, work.kudos, work.bookmarks, work.hits));
        // tags holds the warning, then the relationship, the characters and the freeform tags, in
        // that order.
        assertEquals(List.of("No Archive Warnings Apply", "Iris Dell/Wren Sato", "Iris Dell", "Wren Sato",
                "Popular", "Fluff", "First Fic"), work.tags);
        // A work in a series has the series line before its summary.
        assertEquals("Part 2 of Harbor Lights\n\nA brass bell washes ashore, and Tobin will not stop polishing it.",
                items.get(1).topicPreview);
        assertEquals("Work in Progress", items.get(1).complete);

        assertEquals(3, pages.size());
        assertEquals(List.of("1", "2", "Next \u2192"), List.of(pages.get(0).name, pages.get(1).name, pages.get(2).name));
        assertEquals(List.of(true, false, false), List.of(pages.get(0).isCurrent, pages.get(1).isCurrent, pages.get(2).isCurrent));
        // The current page has an empty url; the other pages keep the search path, with page=2 at
        // the end for the second one.
        assertEquals("", pages.get(0).url);
        assertTrue(pages.get(1).url, pages.get(1).url.startsWith("/works/search?") && pages.get(1).url.endsWith("&page=2"));

        // One page of results has no pagination: no pages, the works are kept.
        search("Angst");
        assertEquals("2 Found", found);
        assertEquals(2, items.size());
        assertEquals(List.of(), pages);
    }

    /** A bookmark blurb carries the bookmark's id, so the work id comes from its heading link. */
    @Test
    public void bookmarkBlurbGivesTheBareWorkId() {
        // Built with no arguments and never started; items and mainElement are set directly before
        // parsing.
        GetFeedRequest request = new GetFeedRequest();
        request.items = new ArrayList<>();
        request.mainElement = "bookmark";
        // The li's id (bookmark_900) and the heading's link (/works/104) differ, and only 104 is
        // accepted as the work id.
        request.parseResponse("<div id=\"main\"><h3 class=\"heading\">4 Bookmarks by reader1</h3><ol class=\"bookmark index group\">"
                + "<li id=\"bookmark_900\" class=\"bookmark blurb group\"><div class=\"header module\"><h4 class=\"heading\">"
                + "<a href=\"/works/104\">Midnight Lessons</a> by <a rel=\"author\" href=\"/users/lunaria/pseuds/lunaria\">lunaria</a></h4></div></li></ol>"
                + "<ol class=\"pagination actions\"><li><span>1</span></li><li><a href=\"/users/reader1/bookmarks?page=2\">2</a></li></ol></div>");
        assertEquals("104", request.items.get(0).workId);
    }
}
