/*
 * Builds an author's works-page URL in the constructor and fetches it through the inherited
 * connect when startRequest runs.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.network;

import android.util.Log;

import java.util.ArrayList;

public class AuthorPageRequest extends GetFeedRequest {
    String authorname = "";

    public AuthorPageRequest(GetFeedRequestListener listener, String authorName) {
        getFeedRequestListener = listener;
        authorname = authorName;
        items = new ArrayList<>();
        if (authorName == null)
            authorName = "";

        if (authorName != null && !authorName.contains("pseuds")) {
            queryResult = authorName + "/pseuds/" + authorName;
            finalUrl = "https://archiveofourown.org/users/" + queryResult + "/works";
        } else {
            if (!authorName.contains("archiveofourown.org"))
                finalUrl = "https://archiveofourown.org" + authorName;
            else
                finalUrl = authorName;
        }

        Log.d("AuthorPageRequest", finalUrl);
    }

    @Override
    public void startRequest() {
        connect(finalUrl);
    }
}
