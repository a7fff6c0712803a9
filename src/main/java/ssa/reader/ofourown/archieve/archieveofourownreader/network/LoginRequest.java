/*
 * Logs a user in by posting a multipart form with the credentials and authenticity token to the
 * site's login page, then reading the flash banner of the page that comes back. The constructor
 * builds the form fields and the target URL. connect() tells the listener the request started and
 * queues the post on the shared application client. Its callback runs parseResponse, which sets
 * the success and errorMsg fields before onLogInCompleted reports them. The profile name comes
 * from the account menu link when the login was an email address, and is the login itself
 * otherwise.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.network;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

import ssa.reader.ofourown.archieve.archieveofourownreader.ReaderApplication;

public class LoginRequest {
    /**
     * Written on the network callback thread by parseResponse or onFailure, and read right after
     * that to build the listener call.
     */
    boolean success = false;
    /**
     * Reset to empty on each connect(). A non-empty value after parsing holds the site's refusal
     * text, and the listener gets it in place of the generic message.
     */
    String errorMsg = "";
    String finalUrl = "";
    LogInRequestListener logInRequestListener;
    String name, pass, token;

    /**
     * Each entry becomes one multipart part. Being a HashMap, it fixes no part order, and a
     * repeated put with the same key keeps a single entry.
     */
    private  Map<String, String> mParams = new HashMap<String, String>();

    public LoginRequest(LogInRequestListener requestListener, String name, String pass, String token) {
        this.logInRequestListener = requestListener;
        this.name = name;
        this.pass = pass;
        mParams.put("utf8", "\u2713");
        mParams.put("user[login]", name);
        mParams.put("user[password]", pass);
        mParams.put("user[remember_me]", "1");
        mParams.put("authenticity_token", token);
        mParams.put("utf8", "\u2713");

        String failUrl = "https://archiveofourown.org/users/login";
        Log.d("LogInRequestListener", failUrl);
        this.finalUrl = failUrl;
    }

    /**
     * The profile name reaches the caller only through onLogInCompleted. The returned string is
     * read straight after enqueue and does not wait for the response.
     */
    public String connect() {
        // A one-element array lets the anonymous callback write a result into a local variable
        // that has to be effectively final.
        final String[] loginRes = {""};
        this.errorMsg = "";
        logInRequestListener.onRequestStarted();
        try {
            // FORM type makes the body multipart/form-data.
            MultipartBody.Builder mpBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            if (mParams != null) {
                for (Map.Entry<String, String> param : mParams.entrySet()) {
                    mpBuilder.addFormDataPart(param.getKey(), param.getValue());
                }
            }
            Request request = new Request.Builder()
                    .url(finalUrl)
                    .post(mpBuilder.build())
                    .build();

            // enqueue returns at once, and both callbacks run later on an OkHttp background thread
            // rather than the caller's thread.
            ReaderApplication.httpClient
                    .newCall(request)
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            if (e != null && e.getMessage() != null)
                                System.out.println(e.getMessage());
                            // On a transport failure the listener gets success false, an empty
                            // profile name and the exception's message.
                            success = false;
                            errorMsg = e.getLocalizedMessage();
                            logInRequestListener.onLogInCompleted(success, loginRes[0], errorMsg);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // The listener gets errorMsg (the site's refusal) when there is one,
                            // else msg. msg stays "none" unless parsing throws, and success comes
                            // from parseResponse.
                            String msg = "none";
                            try {
                                loginRes[0] = parseResponse(response.body().string());
                            } catch (Exception e) {
                                e.printStackTrace();
                                success = false;
                                msg = "Exception while parsing response";
                            }

                            logInRequestListener.onLogInCompleted(success, loginRes[0], errorMsg.isEmpty() ? msg : errorMsg);
                        }
                    });
        } catch (Exception e) {
            // An exception while building the request is only printed, and onLogInCompleted is
            // then not called after onRequestStarted.
            e.printStackTrace();
        }
        return loginRes[0];
    }

    /**
     * Reads the flash banner. An empty banner sets success to false. Text containing
     * "Successfully" or "already signed" sets it to true, and any other text leaves it unchanged
     * and becomes errorMsg.
     * Returns "" unless the login succeeded.
     */
    private String parseResponse(String html) {
        // The XML parser keeps the markup as written instead of rebuilding it into a normalised
        // HTML tree.
        Parser htmlParser = Parser.xmlParser();
        String profileName = "";
        Document doc = Jsoup.parse(html, "", htmlParser);
        Elements errorElements = doc.select("div.flash");
        Log.d("LoginRequest", errorElements.text());
        // With empty banner text, errorMsg is just the prefix, and the listener receives that
        // instead of "none".
        if (errorElements == null || errorElements.text().isEmpty()) {
            this.success = false;
            this.errorMsg = "Parsing error: " + errorElements.text();
        } else if (errorElements.text().contains("Successfully") || errorElements.text().contains("already signed")) {
            this.success = true;
            // An email login can't serve as the profile name, so the name is read from the first
            // link in the user dropdown; for example, href /users/somename gives somename. With no
            // such link the name stays empty even though success is true.
            if (name.contains("@")) {
                Elements files = doc.select("ul.user").select("li.dropdown").select("a");
                if (files.size() > 0) {
                    profileName = files.first().attr("href").replace("/users/", "");
                    if (!profileName.isEmpty()) {
                        Log.d("LoginRequest", profileName);
                    }
                }
            } else {
                profileName = this.name;
            }
        } else {
            this.errorMsg = errorElements.text();
        }
        return profileName;
    }
}
