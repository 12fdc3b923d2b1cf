/*
 * Lets the JavaScript side post a feedback report. sendFeedback reads the endpoint from the SDK
 * preferences on the calling thread. A pooled thread then builds a JSON body of title, content and
 * email and POSTs it through one shared OkHttp client. The outcome is only logged; the caller gets
 * nothing back.
 */
package com.solvovo.feedback;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.zentalia.log.Logger;
import com.zentalia.lpvr.utils.AvsUtil;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends a feedback report to the vendor's feedback endpoint (the FEEDBACK_URL setting).
 */
public class FeedBackRNManager extends ReactContextBaseJavaModule {
    private static final String TAG = "FeedBackRNManager";
    public static final String FEEDBACK_URL = "feedback_url";
    private static final String DEFAULT_FEEDBACK_URL = "https://api.vendor.example/apiv1/feedback";
    /**
     * Set by the constructor, so getInstance returns the most recently created module, or null
     * before React builds one.
     */
    private static FeedBackRNManager mInstance;
    private final ReactApplicationContext mReactContext;
    private final OkHttpClient mClient = new OkHttpClient();

    public FeedBackRNManager(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        mInstance = this;
    }

    public static FeedBackRNManager getInstance() {
        return mInstance;
    }

    @ReactMethod
    public void sendFeedback(final String content, final String email, final String title) {
        // Read on each call, so a changed feedback_url takes effect from the next report.
        final String url = AvsUtil.getPreferences(mReactContext).getString(FEEDBACK_URL, DEFAULT_FEEDBACK_URL);
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject report = new JSONObject();
                    report.put("title", title);
                    report.put("content", content);
                    report.put("email", email);
                    RequestBody body = RequestBody.create(report.toString(), MediaType.get("application/json; charset=utf-8"));
                    // Closing the response frees the connection. Any status code, including an
                    // error code, is only logged; network and JSON failures land in the catch
                    // below.
                    try (Response response = mClient.newCall(new Request.Builder().url(url).post(body).build()).execute()) {
                        Logger.info(TAG, "feedback sent: " + response.code());
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "feedback failed: " + e.getMessage());
                }
            }
        });
    }

    @Override
    public String getName() {
        return TAG;
    }
}
