package ssa.reader.ofourown.archieve.archieveofourownreader.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import ssa.reader.ofourown.archieve.archieveofourownreader.R;
import ssa.reader.ofourown.archieve.archieveofourownreader.ReaderApplication;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.LogInRequestListener;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.LoginRequest;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.Prefs;

/**
 * Logs in with the site's login form and stores what later requests send: "currentpseud",
 * "pseud_id" and "token". It answers RESULT_OK when logged in; a refused login stays here.
 */
public class LogInActivity extends BaseActivity implements LogInRequestListener {

    EditText nameEditText;
    EditText passEditText;
    Button logInButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_in);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.login_button);

        nameEditText = findViewById(R.id.nameEditText);
        passEditText = findViewById(R.id.passEditText);
        logInButton = findViewById(R.id.logInButton);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The login form is fetched first, because the post must carry its authenticity token.
     */
    public void onLogInClick(View view) {
        final String name = nameEditText.getText().toString();
        final String pass = passEditText.getText().toString();
        logInButton.setEnabled(false);
        getPage("https://archiveofourown.org/users/login", new PageListener() {
            @Override
            public void onPage(Document doc) {
                String token = doc.select("input[name=authenticity_token]").attr("value");
                new LoginRequest(LogInActivity.this, name, pass, token).connect();
            }
        });
    }

    /**
     * Arrives on the HTTP client's thread. On success profileName is the user's name; otherwise
     * message is the site's answer or the network error.
     */
    @Override
    public void onLogInCompleted(boolean isLoggedIn, String profileName, final String message) {
        if (!isLoggedIn) {
            showRefused(message);
            return;
        }
        Prefs.setStringPref(this, "currentpseud", profileName);
        // The session's token changes at log-in, so it is read from a page fetched after it, as is
        // the pseud id that the comment and bookmark forms send.
        getPage("https://archiveofourown.org/bookmarks/new", new PageListener() {
            @Override
            public void onPage(Document doc) {
                Prefs.setStringPref(LogInActivity.this, "pseud_id",
                        doc.select("input[name$=[pseud_id]]").attr("value"));
                Prefs.setStringPref(LogInActivity.this, ReaderApplication.TOKEN_KEY,
                        doc.select("meta[name=csrf-token]").attr("content"));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        });
    }

    @Override
    public void onRequestStarted() {
    }

    private void showRefused(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logInButton.setEnabled(true);
                Toast.makeText(LogInActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Gets a page of the site off the main thread and hands it over parsed. A network failure is
     * shown like a refused login.
     */
    private void getPage(String url, final PageListener listener) {
        Request request = new Request.Builder().url(url).build();
        ReaderApplication.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showRefused(e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                listener.onPage(Jsoup.parse(response.body().string()));
            }
        });
    }

    interface PageListener {
        void onPage(Document doc);
    }
}
