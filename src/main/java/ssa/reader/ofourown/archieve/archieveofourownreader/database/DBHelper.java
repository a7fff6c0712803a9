/*
 * Static helpers over a DaoSession's work-item table: delete a stored work by id, load every
 * stored work, or check whether a work id appears in an already loaded list.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.database;

import java.util.List;

import ssa.archievereaderdao.model.DaoSession;
import ssa.archievereaderdao.model.WorkItem;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.NewsFeedItem;

public class DBHelper {

    public static void removeWorkItem(DaoSession currentSession, String id) {
        // The id string must parse as a long, or Long.valueOf throws NumberFormatException.
        currentSession.getWorkItemDao().deleteByKey(Long.valueOf(id));
    }

    public static List<WorkItem> getAllFavs(DaoSession currendSession) {
        return currendSession.getWorkItemDao().loadAll();
    }

    /**
     * A feed item with a null work id fails the loop condition at once, so the result is false.
     */
    public static boolean isFavorite(List<WorkItem> items, NewsFeedItem newsFeedItem) {
        // Stops scanning at the first item without a work id
        for (int i = 0; i < items.size() && items.get(i).getWorkId() != null && newsFeedItem.workId != null; i++) {
            if (items.get(i).getWorkId().equals(newsFeedItem.workId)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isFavorite(List<WorkItem> items, String id) {
        for (int i = 0; i < items.size(); i++) {
            // A null id never equals a stored work id, so it yields false.
            if (items.get(i).getWorkId().equals(id)) {
                return true;
            }
        }
        return false;
    }
}
