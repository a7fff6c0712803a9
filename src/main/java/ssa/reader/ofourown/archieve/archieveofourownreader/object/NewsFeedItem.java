/*
 * Mutable record for one feed entry: the raw heading element, the work id and display strings.
 * Their defaults ("-" for language, "0" for the counts) show whenever a value is never set.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.object;

import java.util.ArrayList;

import org.jsoup.nodes.Element;

public class NewsFeedItem {
    public Element topic;
    public String title;
    public String topicPreview = "";
    public String language = "-";
    public String words = "", comments = "0", kudos = "0", chapters = "", bookmarks = "0", hits = "0";
    public Element dateTime;
    public String rating = "", warning = "", category = "", complete = "", workId = "";
    public ArrayList<String> tags;
    public Element fandoms;
}
