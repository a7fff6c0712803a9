package ssa.reader.ofourown.archieve.archieveofourownreader.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import ssa.reader.ofourown.archieve.archieveofourownreader.object.PageItem;

/**
 * Small UI and resource helpers shared by the screens.
 */
public class Utils {

    /**
     * Replaces the layout's buttons with one per page: its text is the page name and its tag the
     * page url, read back by the listener. The current page is greyed and can't be clicked. Null
     * pages leave the layout as it is.
     */
    public static void addButtons(LinearLayout layout, ArrayList<PageItem> pages, Context context,
                                  View.OnClickListener listener) {
        if (pages == null)
            return;
        layout.removeAllViews();
        for (PageItem page : pages) {
            Button button = new Button(context);
            button.setText(page.name);
            button.setTag(page.url);
            if (page.isCurrent) {
                button.setTextColor(Color.GRAY);
                button.setEnabled(false);
            } else if (!page.url.isEmpty()) {
                // An entry without a link (a gap such as "...") shows but does nothing.
                button.setOnClickListener(listener);
            }
            layout.addView(button);
        }
    }

    /**
     * Returns the dialog without showing it; the caller calls show().
     */
    public static ProgressDialog createProgressDialog(Context context, String title, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Reads an xml resource of the form
     * &lt;map&gt;&lt;entry key="KEY"&gt;label&lt;/entry&gt;...&lt;/map&gt; into a map from key to
     * label, in document order. On a parse error the entries read so far are returned.
     */
    public static LinkedHashMap<String, String> getHashMapResource(Context context, int xmlRes) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        XmlResourceParser parser = context.getResources().getXml(xmlRes);
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && parser.getName().equals("entry")) {
                    String key = parser.getAttributeValue(null, "key");
                    map.put(key, parser.nextText().trim());
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        } finally {
            parser.close();
        }
        return map;
    }

    /**
     * Returns the first key whose value equals the given one, or null when there is none.
     */
    public static String getKeyByValue(Map<String, String> map, String value) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getValue().equals(value))
                return entry.getKey();
        }
        return null;
    }
}
