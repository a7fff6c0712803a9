package ssa.reader.ofourown.archieve.archieveofourownreader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ssa.reader.ofourown.archieve.archieveofourownreader.R;
import ssa.reader.ofourown.archieve.archieveofourownreader.ReaderApplication;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.Prefs;

public class LogInActivityTest extends SignedInSiteTest {

    @Test
    public void logInFromSubscriptionsStoresTheUserAndKeepsTheSessionAcrossARestart() {
        SubscriptionsActivity subs = Robolectric.setupActivity(SubscriptionsActivity.class);
        View tryAgain = subs.findViewById(R.id.tryAgainLayout);
        waitFor(() -> tryAgain.getVisibility() == View.VISIBLE);
        assertEquals(subs.getString(R.string.cannot_get_subs), ShadowToast.getTextOfLatestToast());

        subs.findViewById(R.id.loginBtn).performClick();
        ShadowActivity.IntentForResult started = shadowOf(subs).getNextStartedActivityForResult();
        assertEquals(12, started.requestCode);
        assertTrue(started.intent.hasExtra("trylogin"));
        LogInActivity login = logIn(Robolectric.buildActivity(LogInActivity.class, started.intent).setup().get(),
                "reader1", "lantern42");
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("reader1", Prefs.getStringPref(app, "currentpseud"));
        assertEquals("501", Prefs.getStringPref(app, "pseud_id"));
        assertFalse(Prefs.getStringPref(app, ReaderApplication.TOKEN_KEY).isEmpty());

        // The next request carries the session: the subscriptions load.
        shadowOf(subs).receiveResult(started.intent, Activity.RESULT_OK, null);
        RecyclerView list = subs.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);

        // A restart builds a new client, whose cookies come from storage.
        ((ReaderApplication) app).onCreate();
        SubscriptionsActivity again = Robolectric.setupActivity(SubscriptionsActivity.class);
        RecyclerView listAgain = again.findViewById(R.id.recyclerView);
        waitFor(() -> listAgain.getAdapter() != null);
        assertEquals(3, listAgain.getAdapter().getItemCount());
    }

    @Test
    public void refusedLogInShowsTheSiteMessageAndAnEmailLogInGivesTheProfileName() {
        LogInActivity login = logIn(Robolectric.setupActivity(LogInActivity.class), "reader1", "wrong");
        assertFalse(login.isFinishing());
        assertEquals("The password or user name you entered doesn't match our records. Please try again.",
                ShadowToast.getTextOfLatestToast());

        logIn(login, "reader1@example.org", "lantern42");
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("reader1", Prefs.getStringPref(login, "currentpseud"));
    }
}
