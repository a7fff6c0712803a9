/*
 * Serializable pair of relationship participant names that can render itself as a URL-encoded
 * search value.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.object;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Relationship  implements Serializable {
    private static final long serialVersionUID = -7070210555600464482L;
    public String relationshipPerson1 = "";
    public String relationshipPerson2 = "";

    public Relationship(String p1, String p2) {
        relationshipPerson1 = p1;
        relationshipPerson2 = p2;

    }

    public String formString() {
        String res = "";
        try {
            // Each name is encoded on its own and the two are joined by %2F, the encoded slash, so
            // a slash inside a name stays distinct from the separator. For example, "A B" and "C"
            // give A+B%2FC.
            res = URLEncoder.encode(relationshipPerson1, "utf-8") + "%2F" + URLEncoder.encode(relationshipPerson2, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return res;
    }
}
