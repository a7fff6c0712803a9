package ssa.reader.ofourown.archieve.archieveofourownreader.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import ssa.reader.ofourown.archieve.archieveofourownreader.R;
import ssa.reader.ofourown.archieve.archieveofourownreader.SiteTest;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.WorkItem;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.ObjectHolder;

/** Steps of the account tests, taken the way a user takes them: log in, open a work, pick a setting. */
public abstract class SignedInSiteTest extends SiteTest {

    /** Fills in and sends the log-in screen; returns it once it has finished or refused. */
    static LogInActivity logIn(LogInActivity screen, String name, String pass) {
        ((EditText) screen.findViewById(R.id.nameEditText)).setText(name);
        ((EditText) screen.findViewById(R.id.passEditText)).setText(pass);
        screen.findViewById(R.id.logInButton).performClick();
        waitFor(() -> screen.isFinishing() || screen.findViewById(R.id.logInButton).isEnabled());
        return screen;
    }

    static void logIn() {
        logIn(Robolectric.buildActivity(LogInActivity.class).setup().get(), "reader1", "lantern42");
    }

    /** Opens a work handed over by id only, which the screen loads itself; waits for its page check. */
    static WorkDetailActivity openWork(String id) {
        WorkItem work = new WorkItem();
        work.workId = id;
        ObjectHolder.setWorkItem(work);
        WorkDetailActivity screen = Robolectric.buildActivity(WorkDetailActivity.class).setup().get();
        TextView title = screen.findViewById(R.id.title);
        waitFor(() -> !screen.kudosToken.isEmpty() && title.getText().length() > 0);
        return screen;
    }

    /** Taps the settings icon and returns the list it shows. */
    static AlertDialog settings(WorkDetailActivity screen) {
        screen.findViewById(R.id.img_settings).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void pick(AlertDialog dialog, int item) {
        shadowOf(dialog).clickOnItem(item);
    }
}
