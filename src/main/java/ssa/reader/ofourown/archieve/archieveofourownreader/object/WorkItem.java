/*
 * Serializable holder for a work's metadata, chapter content and series link. Counts and dates are
 * kept as display strings, and list fields start empty so entries can be added without null
 * checks. Relationships and characters use the model types from the data-access package, not this
 * package's Relationship, and complete defaults to "Work In Progress".
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.object;

import java.io.Serializable;
import java.util.ArrayList;

import ssa.archievereaderdao.model.CharacterItem;

public class WorkItem implements Serializable {
    private static final long serialVersionUID = -7060210544600464481L;

    public WorkItem() {
    }

    public String workId = "";
    public String ratingTags = "";
    public String archiveWarnings = "";
    public ArrayList<Fandom> fandoms = new ArrayList<>();
    public ArrayList<String> category = new ArrayList<>();
    public ArrayList<ssa.archievereaderdao.model.Relationship> relationships = new ArrayList<>();
    public ArrayList<CharacterItem> characters = new ArrayList<>();
    public String language = "";
    public String published = "";
    public String updated = "";
    public String words = "";
    public String chapters = "";
    public String topicPreview = "";
    public String kudos = "";
    public String hits = "";
    public String comments = "";
    public String bookmarks = "";
    public String workTitle = "";
    public String author = "";
    public String stats = "";
    /**
     * These two have no default and stay null until set.
     */
    public String workContent;
    public String nextChapter;
    public String complete = "Work In Progress";
    public String serieUrl = "";
    public String serieName = "";
}
