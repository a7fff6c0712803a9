/*
 * Serializable pair of a fandom's display name and its link, both empty by default.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.object;

import java.io.Serializable;

public class Fandom implements Serializable {
    private static final long serialVersionUID = -7070210555600464483L;
    public Fandom(){}
    public String name = "";
    public String url = "";
}
