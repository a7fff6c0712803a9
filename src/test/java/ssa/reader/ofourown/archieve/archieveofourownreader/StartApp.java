/*
 * Launches the main screen against the local test site and waits until the feed list holds at
 * least one row. It then prints every visible non-empty text in the window and renders the whole
 * window into a PNG file under target. NATIVE graphics mode is set so that drawing into the bitmap
 * gives real pixels.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import ssa.reader.ofourown.archieve.archieveofourownreader.activity.MainActivity;

/**
 * The start command (README), not a test: it does the host's part. It starts the site stand-in,
 * creates the app and its launcher, waits for the first feed, prints the visible texts and writes
 * target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends SiteTest {

    @Test
    public void start() throws Exception {
        System.out.println("site stand-in: " + site.baseUrl());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView feed = activity.findViewById(R.id.feedRecyclerView);
        // The feed fills in after a network answer, so a missing or empty adapter means the first
        // page has not arrived yet.
        waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 0);
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the decor view's laid-out width and height, so it covers the whole
        // window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/start.png");
    }

    /**
     * Walks the view tree depth first and prints texts in layout order; a view that is not VISIBLE
     * is skipped together with all of its children.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
