/*
 * Posts one event to AVS and parses the multipart answer. send takes the access token from the
 * manager's account. It builds a metadata part (empty context, header and payload) plus an
 * optional audio part, and posts them to the base URL from preferences with /v20160207/events
 * appended. A 204 gives an empty Answer. Any other success is read part by part: audio parts are
 * kept by Content-ID, and every other part is parsed as JSON holding a directive.
 */
package com.zentalia.lpvr.avslib;

import com.zentalia.lpvr.utils.AvsUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.MultipartReader;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * AVS's v20160207 events API (the AVS_URL setting): an event goes as a multipart form (metadata, and
 * audio for a Recognize) with the account's access token; the answer is a multipart of directives and
 * the audio parts they name by Content-ID.
 */
class AvsClient {
    public static final String AVS_URL = "avs_url";
    private static final String DEFAULT_AVS_URL = "https://avs-alexa-na.amazon.com";
    private static final MediaType JSON = MediaType.get("application/json; charset=UTF-8");
    private static final MediaType OCTET = MediaType.get("application/octet-stream");
    private final LPAVSManager mManager;
    private final OkHttpClient mClient = new OkHttpClient();

    AvsClient(LPAVSManager manager) {
        mManager = manager;
    }

    /** What AVS answered: its directives in order, and the audio parts by Content-ID. */
    static class Answer {
        final List<JSONObject> directives = new ArrayList<>();
        final Map<String, byte[]> audio = new HashMap<>();
    }

    static JSONObject header(String namespace, String name) throws JSONException {
        // Each call makes a new random messageId, so every event carries its own.
        return new JSONObject().put("namespace", namespace).put("name", name).put("messageId", UUID.randomUUID().toString());
    }

    /** Sends an event and reads the answer; throws when logged out, refused or unreachable. */
    Answer send(String namespace, String name, JSONObject payload, byte[] audio) throws IOException, JSONException {
        String token = mManager.getAccount().getAccessToken();
        if (token == null) {
            throw new IOException("not logged in");
        }
        JSONObject header = header(namespace, name);
        // Only events with audio get a dialogRequestId, a new UUID on each call.
        if (audio != null) {
            header.put("dialogRequestId", UUID.randomUUID().toString());
        }
        JSONObject metadata = new JSONObject().put("context", new org.json.JSONArray())
                .put("event", new JSONObject().put("header", header).put("payload", payload));
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("metadata", null, RequestBody.create(metadata.toString(), JSON));
        if (audio != null) {
            body.addFormDataPart("audio", null, RequestBody.create(audio, OCTET));
        }
        // The preference holds only the scheme and host with no trailing slash, because the path
        // is appended directly.
        String url = AvsUtil.getPreferences(mManager.getContext()).getString(AVS_URL, DEFAULT_AVS_URL) + "/v20160207/events";
        Request request = new Request.Builder().url(url).header("Authorization", "Bearer " + token).post(body.build()).build();
        Answer answer = new Answer();
        try (Response response = mClient.newCall(request).execute()) {
            // 204 No Content carries no body, so the empty Answer is returned without reading one.
            if (response.code() == 204) {
                return answer;
            }
            if (!response.isSuccessful()) {
                throw new IOException("AVS refused " + name + ": " + response.code());
            }
            // Parts are read in order, and each body is consumed before nextPart moves on. A part
            // with a Content-ID is audio, stored under its id with the angle brackets stripped, so
            // <abc> becomes abc. Any other part must be JSON with a directive object; otherwise a
            // JSONException ends the read.
            try (MultipartReader reader = new MultipartReader(response.body())) {
                MultipartReader.Part part;
                while ((part = reader.nextPart()) != null) {
                    String contentId = part.headers().get("Content-ID");
                    if (contentId != null) {
                        answer.audio.put(contentId.replaceAll("[<>]", ""), part.body().readByteArray());
                    } else {
                        answer.directives.add(new JSONObject(part.body().readUtf8()).getJSONObject("directive"));
                    }
                }
            }
        }
        return answer;
    }
}
