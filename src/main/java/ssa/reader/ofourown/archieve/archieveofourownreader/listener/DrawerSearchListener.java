/*
 * A single no-argument callback, OnCleanUpDrawer, for implementers to handle.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.listener;

public interface DrawerSearchListener {
    void OnCleanUpDrawer();
}
