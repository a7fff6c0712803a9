/*
 * Posts a kudos form for one work with the session's authenticity token, then decides the outcome
 * by searching the returned page text. The result goes to the listener straight from OkHttp's
 * background thread, with no handler involved. The caller must supply the target URL, the work id,
 * the token and the current pseud used for the success check.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

import ssa.reader.ofourown.archieve.archieveofourownreader.ReaderApplication;

public class LeaveKudosRequest {

    String url = "";
    String workId = "";
    String curPseud = "";
    String token = "";

    PostKudoResponseListener postKudoResponseListener;

    public LeaveKudosRequest(String curPseud, String url, String workId, String token,
            PostKudoResponseListener postKudoResponseListener) {
        this.url = url;
        this.workId = workId;
        this.curPseud = curPseud;
        this.postKudoResponseListener = postKudoResponseListener;
        this.token = token;
    }

    public void startRequest(){

        connect();

    }

    /**
     * Connecting to the URL
     *
     */
    public void connect() {
        try {

            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);
            // Sends the form the way a browser does: the utf8 check-mark field, the authenticity
            // token, and the commented item's id and type.
            builder.addFormDataPart("utf8", "\u2713");
            builder.addFormDataPart("authenticity_token", token);
            builder.addFormDataPart("kudo[commentable_id]", workId);
            builder.addFormDataPart("kudo[commentable_type]", "Work");

            Request request = new Request.Builder()
                    .url(url)
                    .post(builder.build())
                    .build();

            ReaderApplication.httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Network failures are passed to the listener unchanged and carry no message.
                    postKudoResponseListener.requestEndedWithError(e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseString = response.body().string();

                    // There are three outcomes. An error mentioning "have already left kudos"
                    // gives that message with isSuccess false. A page with no "error" that
                    // contains curPseud counts as success. Anything else reports false with an
                    // empty message.
                    String message = "";
                    boolean isSuccess = false;

                    //look for answer in the responseString
                    if((responseString.contains("error") &&
                            responseString.contains("have already left kudos"))){

                        message = "You have already left kudos here. :)";

                    }else if(!(responseString.contains("error")) &&
                                responseString.contains(curPseud)){ //kudos posted successfully

                        message = "Kudos added! :)";
                        isSuccess = true;
                    }

                    postKudoResponseListener.requestCompleted(isSuccess, message);

                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
