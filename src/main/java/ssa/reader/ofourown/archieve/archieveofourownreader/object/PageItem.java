/*
 * One pagination entry: its label, its link (empty when absent) and whether it is the current
 * page.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.object;

public class PageItem {
    public String name;
    public String url = "";
    public boolean isCurrent = false;
}
