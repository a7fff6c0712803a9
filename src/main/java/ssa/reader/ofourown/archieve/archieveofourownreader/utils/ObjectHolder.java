package ssa.reader.ofourown.archieve.archieveofourownreader.utils;

import java.util.HashMap;

import ssa.reader.ofourown.archieve.archieveofourownreader.object.ChapterOnline;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.Serie;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.WorkItem;

/**
 * Hands a loaded work, its chapters or a series to the next screen. The caller sets the values
 * before startActivity, and the receiving screen reads them and sets them back to null.
 */
public class ObjectHolder {
    private static WorkItem workItem;
    private static HashMap<Integer, ChapterOnline> chaptersOnline;
    private static Serie seriesItem;
    private static boolean bookmarked = false;
    private static boolean subscribed = false;

    public static WorkItem getWorkItem() {
        return workItem;
    }

    public static void setWorkItem(WorkItem workItem) {
        ObjectHolder.workItem = workItem;
    }

    public static HashMap<Integer, ChapterOnline> getChaptersOnline() {
        return chaptersOnline;
    }

    public static void setChaptersOnline(HashMap<Integer, ChapterOnline> chaptersOnline) {
        ObjectHolder.chaptersOnline = chaptersOnline;
    }

    public static Serie getSeriesItem() {
        return seriesItem;
    }

    public static void setSeriesItem(Serie seriesItem) {
        ObjectHolder.seriesItem = seriesItem;
    }

    public static boolean isBookmarked() {
        return bookmarked;
    }

    public static void setBookmarked(boolean bookmarked) {
        ObjectHolder.bookmarked = bookmarked;
    }

    public static void setSubscribed(boolean subscribed) {
        ObjectHolder.subscribed = subscribed;
    }
}
