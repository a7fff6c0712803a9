/*
 * Plain mutable holder of a series' id, creator, dates, description, stats, name and notes as
 * strings. Its bookmark and subscription flags are off by default.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.object;

public class Serie{
    private static final long serialVersionUID = -7060210544600464561L;

    public String serieId = "";
    public String Creator = "";
    public String SeriesBegun = "";
    public String SeriesUpdated = "";
    public String Description = "";
    public String Stats = "";
    public String Name = "";
    public String Notes = "";
    public boolean bookmarked = false;
    public boolean subscribed = false;
    public Serie() {
    }
}
