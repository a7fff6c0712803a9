package ssa.reader.ofourown.archieve.archieveofourownreader.object;

/**
 * One navigation drawer row: a drawable resource id and the text shown beside it.
 */
public class NavDrawerItem {
    public int icon;
    public String name;

    public NavDrawerItem(int icon, String name) {
        this.icon = icon;
        this.name = name;
    }
}
