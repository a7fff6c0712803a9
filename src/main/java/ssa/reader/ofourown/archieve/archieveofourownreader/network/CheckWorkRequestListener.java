/*
 * Callbacks for a work check: one when it starts, and one with the ids of changed works.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.network;

import java.util.ArrayList;

public interface CheckWorkRequestListener {
    void onRequestStarted();
    void onWorkCheckCompleted(ArrayList<String> changedWorks);
}
