/*
 * Tests signing in and the session it leaves. A failed subscriptions load leads to the log-in
 * screen with request code 12. A correct log-in stores the pseud name, pseud id and token in
 * Prefs, and the subscriptions then load, still after a second onCreate builds a new client. A
 * refused log-in keeps the screen open with the site's message, and an email address still gives
 * the profile name. The last test uses a bare OkHttp client to show that a kept session cookie is
 * sent back in a form the site accepts.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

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
        // Without a session the subscriptions request fails, which shows as the retry layout and
        // the cannot_get_subs toast.
        waitFor(() -> tryAgain.getVisibility() == View.VISIBLE);
        assertEquals(subs.getString(R.string.cannot_get_subs), ShadowToast.getTextOfLatestToast());

        subs.findViewById(R.id.loginBtn).performClick();
        ShadowActivity.IntentForResult started = shadowOf(subs).getNextStartedActivityForResult();
        // 12 is the request code the screen uses for log-in; receiveResult below answers with the
        // same intent.
        assertEquals(12, started.requestCode);
        assertTrue(started.intent.hasExtra("trylogin"));
        LogInActivity login = logIn(Robolectric.buildActivity(LogInActivity.class, started.intent).setup().get(),
                "reader1", "lantern42");
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("reader1", Prefs.getStringPref(app, "currentpseud"));
        assertEquals("501", Prefs.getStringPref(app, "pseud_id"));
        // An empty token would mean no session was saved.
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
        // A refused log-in leaves the screen open for another try.
        assertFalse(login.isFinishing());
        assertEquals("The password or user name you entered doesn't match our records. Please try again.",
                ShadowToast.getTextOfLatestToast());

        // Same screen, now with the email address; the stored pseud is still the user name,
        // reader1.
        logIn(login, "reader1@example.org", "lantern42");
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("reader1", Prefs.getStringPref(login, "currentpseud"));
    }

    /** A session cookie kept from a response goes back under the request header that the site reads. */
    @Test
    public void storedSessionCookieIsSentBack() throws IOException {
        ReaderApplication app = (ReaderApplication) RuntimeEnvironment.getApplication();
        // A bare client without the app's cookie handling, so the cookie travels only through the
        // two application methods under test.
        OkHttpClient plain = new OkHttpClient();
        try (Response first = plain.newCall(new Request.Builder().url(site.baseUrl()).build()).execute()) {
            // The first response's Set-Cookie header is handed over under SET_COOKIE_KEY, as a
            // response header map would carry it.
            app.checkSessionCookie(Map.of(ReaderApplication.SET_COOKIE_KEY, first.header("Set-Cookie")));
        }
        Map<String, String> headers = new HashMap<>();
        // Writes the kept cookie into the map, which then becomes the headers of the second
        // request.
        app.addSessionCookie(headers);
        try (Response again = plain.newCall(new Request.Builder().url(site.baseUrl()).headers(Headers.of(headers)).build()).execute()) {
            // The site knows the session, so it starts no new one.
            assertNull(again.header("Set-Cookie"));
        }
    }
}
