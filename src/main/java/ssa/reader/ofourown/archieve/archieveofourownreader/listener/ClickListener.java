/*
 * Callback for a click on a list position, given the clicked view.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.listener;

import android.view.View;

public interface ClickListener {

    void didClick(final int position, final View view);

}
