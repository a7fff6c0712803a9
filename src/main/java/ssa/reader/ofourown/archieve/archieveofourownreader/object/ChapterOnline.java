/*
 * Serializable holder for one chapter's content, URL, id and name, each starting as the empty
 * string.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.object;

import java.io.Serializable;

public class ChapterOnline implements Serializable {
    private static final long serialVersionUID = -7070210555600464485L;
    public ChapterOnline(){}
    public String content = "";
    public String url = "";
    public String chapterId = "";
    public String name = "";
}
