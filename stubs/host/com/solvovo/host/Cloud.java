// Stand-in for the vendor's cloud (and, in later parts, the services it fronts): one small HTTP server on
// 127.0.0.1 that the app's address settings point at. It records what it is sent and tells the host.
package com.solvovo.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Cloud {
    private final HttpServer mServer;
    private final Consumer<String> mReport;
    public final List<String> feedback = new ArrayList<>();
    /** Firmware by project|hardware: its OTA entity, and the images by name. */
    private final Map<String, JSONObject> mFirmware = new HashMap<>();
    private final Map<String, byte[]> mImages = new HashMap<>();
    /** The kits the pair check knows, by address: valid, invalid or test. */
    public final Map<String, String> kits = new java.util.concurrent.ConcurrentHashMap<>();

    public Cloud(Consumer<String> report) throws IOException {
        mReport = report;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/feedback", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (feedback) {
                feedback.add(body);
            }
            mReport.accept("cloud feedback: " + body);
            reply(exchange, 200, "{\"code\":\"0\"}");
        });
        mServer.createContext("/ota", exchange -> {
            Map<String, String> query = query(exchange);
            JSONObject ota;
            synchronized (mFirmware) {
                ota = mFirmware.get(query.get("project") + "|" + query.get("hardware"));
            }
            reply(exchange, 200, ota == null ? "{\"code\":1,\"message\":\"Non-existent\"}" : "{\"code\":0,\"result\":" + ota + "}");
        });
        mServer.createContext("/firmware/", exchange -> {
            byte[] image;
            synchronized (mFirmware) {
                image = mImages.get(exchange.getRequestURI().getPath().substring("/firmware/".length()));
            }
            if (image == null) {
                reply(exchange, 404, "");
                return;
            }
            exchange.sendResponseHeaders(200, image.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(image);
            }
        });
        mServer.createContext("/lwa/token", exchange -> {
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String answer = token(form);
            reply(exchange, answer == null ? 400 : 200, answer == null ? "{\"error\":\"invalid_grant\"}" : answer);
        });
        mServer.createContext("/paircheck", exchange -> {
            Map<String, String> query = query(exchange);
            // Only the "AWS4-HMAC-SHA256 " prefix of the Authorization header is checked here; the
            // signature, credential scope and date are never verified, unlike API Gateway with IAM
            // authorization, which rejects a request whose Signature Version 4 signature does not
            // match.
            if (!String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).startsWith("AWS4-HMAC-SHA256 ")) {
                reply(exchange, 403, "{\"message\":\"Missing Authentication Token\"}");
                return;
            }
            mReport.accept("cloud paircheck " + query.get("mac") + " " + query.get("uuid"));
            String kind = kits.get(query.get("mac"));
            reply(exchange, 200, "{\"status\":0,\"valid\":" + (kind != null && !kind.equals("invalid")) + ",\"type\":\""
                    + (kind == null ? "" : kind) + "\"}");
        });
        mServer.createContext("/avs/v20160207/events", this::avs);
        mServer.createContext("/media/", exchange -> {
            java.util.regex.Matcher tone = java.util.regex.Pattern.compile("/media/tone-(\\d+)\\.wav").matcher(exchange.getRequestURI().getPath());
            if (!tone.matches()) {
                reply(exchange, 404, "");
                return;
            }
            byte[] wav = tone(Integer.parseInt(tone.group(1)));
            exchange.sendResponseHeaders(200, wav.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(wav);
            }
        });
        mServer.createContext("/iot/account/", exchange -> {
            String action = exchange.getRequestURI().getPath().substring("/iot/account/".length());
            try {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                reply(exchange, 200, account(action, request).toString());
            } catch (org.json.JSONException e) {
                reply(exchange, 400, "");
            }
        });
        mServer.start();
    }

    /** AVS: directives queued for the next Recognize or PlaybackController event, and whether it refuses. */
    private final List<JSONObject> mDirectives = new ArrayList<>();
    public volatile boolean avsRefusing;
    private static final java.util.Set<String> AVS_LOCALES = new java.util.HashSet<>(java.util.Arrays.asList("en-US", "en-GB",
            "en-IN", "en-CA", "en-AU", "de-DE", "ja-JP", "fr-FR", "fr-CA", "es-ES", "es-MX", "es-US", "it-IT", "hi-IN", "pt-BR"));

    public void queueDirective(JSONObject directive) {
        synchronized (mDirectives) {
            mDirectives.add(directive);
        }
    }

    /**
     * The AVS events endpoint: with a token the token endpoint issued, a Recognize is answered with the
     * queued directives and a Speak of the request's own audio; a PlaybackController event with the queued
     * directives; a locale setting is taken for the locales AVS knows; other events are taken.
     */
    private void avs(HttpExchange exchange) throws IOException {
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        JSONObject event = null;
        byte[] audio = null;
        try (okhttp3.MultipartReader reader = new okhttp3.MultipartReader(okio.Okio.buffer(okio.Okio.source(exchange.getRequestBody())),
                contentType.substring(contentType.indexOf("boundary=") + 9))) {
            okhttp3.MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                if (String.valueOf(part.headers().get("Content-Disposition")).contains("name=\"audio\"")) {
                    audio = part.body().readByteArray();
                } else {
                    event = new JSONObject(part.body().readUtf8()).getJSONObject("event");
                }
            }
        } catch (org.json.JSONException e) {
            reply(exchange, 400, "");
            return;
        }
        String name = event.optJSONObject("header").optString("namespace") + "." + event.optJSONObject("header").optString("name");
        JSONObject payload = event.optJSONObject("payload");
        mReport.accept("cloud avs " + name + " " + payload + (audio == null ? "" : " audio " + audio.length));
        // Every access token the token endpoint has ever issued stays accepted for the life of
        // this object, because nothing is ever removed from accessTokens and lwaExpiresIn is only
        // reported in the token answer. Login with Amazon access tokens, by contrast, stop working
        // once expires_in has passed.
        if (avsRefusing || !auth.startsWith("Bearer ") || !accessTokens.contains(auth.substring(7))) {
            reply(exchange, 403, "{\"header\":{\"namespace\":\"System\",\"name\":\"Exception\"},\"payload\":{\"code\":\"UNAUTHORIZED_REQUEST_EXCEPTION\"}}");
            return;
        }
        if (name.equals("Settings.SettingsUpdated")) {
            String locale = payload.optJSONArray("settings").optJSONObject(0).optString("value");
            reply(exchange, AVS_LOCALES.contains(locale) ? 204 : 400, "");
            return;
        }
        List<JSONObject> directives = new ArrayList<>();
        if (name.equals("SpeechRecognizer.Recognize") || name.startsWith("PlaybackController.")) {
            synchronized (mDirectives) {
                directives.addAll(mDirectives);
                mDirectives.clear();
            }
        }
        Map<String, byte[]> parts = new HashMap<>();
        for (JSONObject directive : directives) {
            java.util.regex.Matcher cid = java.util.regex.Pattern.compile("\"cid:(tone-(\\d+))\"").matcher(directive.toString());
            if (cid.find()) {
                parts.put(cid.group(1), tone(Integer.parseInt(cid.group(2))));
            }
        }
        if (audio != null) {
            // The Speak attachment is the request's own audio: the Opus bytes as they were sent,
            // or the L16 samples wrapped in WAV. It is still labelled AUDIO_MPEG, and its header
            // carries only a namespace and a name. Real AVS sends MP3 for Speak and puts a
            // messageId and dialogRequestId in each directive header.
            byte[] speech = "OPUS".equals(payload.optString("format")) ? audio : wav(audio);
            String speak = "speak-" + System.nanoTime();
            parts.put(speak, speech);
            try {
                directives.add(new JSONObject().put("header", new JSONObject().put("namespace", "SpeechSynthesizer").put("name", "Speak"))
                        .put("payload", new JSONObject().put("url", "cid:" + speak).put("format", "AUDIO_MPEG")
                                .put("token", "speak")));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        if (directives.isEmpty()) {
            reply(exchange, 204, "");
            return;
        }
        multipart(exchange, directives, parts);
    }

    /** Answers directives and audio parts as AVS does: a multipart whose audio parts have a Content-ID. */
    private static void multipart(HttpExchange exchange, List<JSONObject> directives, Map<String, byte[]> parts) throws IOException {
        String boundary = "avs-" + System.nanoTime();
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        for (JSONObject directive : directives) {
            body.writeBytes(("--" + boundary + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n{\"directive\":" + directive + "}\r\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        for (Map.Entry<String, byte[]> part : parts.entrySet()) {
            body.writeBytes(("--" + boundary + "\r\nContent-Type: application/octet-stream\r\nContent-ID: <" + part.getKey() + ">\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            body.writeBytes(part.getValue());
            body.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        exchange.getResponseHeaders().set("Content-Type", "multipart/related; boundary=" + boundary + "; type=\"application/json\"");
        exchange.sendResponseHeaders(200, body.size());
        try (OutputStream out = exchange.getResponseBody()) {
            body.writeTo(out);
        }
    }

    /** A WAV of ms of a quiet tone: the media the stand-in serves at /media/tone-MS.wav and as cid:tone-MS. */
    static byte[] tone(int ms) {
        byte[] pcm = new byte[ms * 32];
        for (int i = 0; i < ms * 16; i++) {
            short sample = (short) (3000 * Math.sin(2 * Math.PI * 330 * i / 16000));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return wav(pcm);
    }

    /** 16 kHz mono 16-bit samples as a WAV file. */
    static byte[] wav(byte[] pcm) {
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(pcm.length);
        byte[] out = java.util.Arrays.copyOf(header.array(), 44 + pcm.length);
        System.arraycopy(pcm, 0, out, 44, pcm.length);
        return out;
    }

    /** The Login with Amazon token endpoint: codes that the user approved, refresh tokens, access tokens. */
    private final Map<String, String> mCodes = new HashMap<>();
    private final java.util.Set<String> mRefreshTokens = new java.util.HashSet<>();
    public final java.util.Set<String> accessTokens = java.util.Collections.synchronizedSet(new java.util.HashSet<>());
    public volatile boolean lwaRefusing;
    public volatile long lwaExpiresIn = 3600;

    /** The user approved the authorization of this client: a code to exchange once. */
    public synchronized String approve(String clientId) {
        String code = "code-" + java.util.UUID.randomUUID();
        mCodes.put(code, clientId);
        return code;
    }

    private synchronized String token(Map<String, String> form) {
        // Only grant_type, client_id and code, or grant_type and refresh_token, are checked; any
        // client_secret, redirect_uri or code_verifier in the form is ignored. Login with Amazon
        // checks these, and it lets an authorization code expire after a few minutes; here a code
        // stays good until its first use.
        boolean granted = "authorization_code".equals(form.get("grant_type"))
                ? form.get("client_id") != null && form.get("client_id").equals(mCodes.remove(form.get("code")))
                : "refresh_token".equals(form.get("grant_type")) && mRefreshTokens.contains(form.get("refresh_token"));
        if (lwaRefusing || !granted) {
            return null;
        }
        String access = "Atza|" + java.util.UUID.randomUUID();
        String refresh = "Atzr|" + java.util.UUID.randomUUID();
        accessTokens.add(access);
        mRefreshTokens.add(refresh);
        return "{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh + "\",\"token_type\":\"bearer\",\"expires_in\":"
                + lwaExpiresIn + "}";
    }

    /** The IoT account service: users in memory, a code per sign-up, resend or reset, which it reports. */
    private final Map<String, JSONObject> mUsers = new HashMap<>();
    private final Map<String, String> mSessions = new HashMap<>();
    private final java.util.Random mRandom = new java.util.Random();

    private synchronized JSONObject account(String action, JSONObject request) throws org.json.JSONException {
        String account = request.optString("account");
        JSONObject user = mUsers.get(account);
        switch (action) {
            case "signup":
                if (user != null) {
                    return refusal("User already exists");
                }
                user = new JSONObject().put("password", request.getString("password")).put("nickname", request.optString("nickname"))
                        .put("confirmed", false);
                mUsers.put(account, user);
                return newCode(account, user, "code");
            case "resend":
                return user == null ? refusal("User does not exist") : newCode(account, user, "code");
            case "confirm":
                if (user == null || !request.optString("code").equals(user.optString("code"))) {
                    return refusal("Invalid verification code provided, please try again.");
                }
                user.put("confirmed", true).remove("code");
                return ok(null);
            case "forgot":
                return user == null ? refusal("User does not exist") : newCode(account, user, "resetCode");
            case "reset":
                if (user == null || !request.optString("code").equals(user.optString("resetCode"))) {
                    return refusal("Invalid verification code provided, please try again.");
                }
                user.put("password", request.getString("password")).remove("resetCode");
                return ok(null);
            case "lookup":
                if (user == null) {
                    return refusal("User does not exist");
                }
                return ok(new JSONObject().put("username", account).put("email", account)
                        .put("userStatus", user.getBoolean("confirmed") ? "CONFIRMED" : "UNCONFIRMED"));
            case "signin":
                if (user == null || !user.getString("password").equals(request.optString("password"))) {
                    return refusal("Incorrect username or password.");
                }
                if (!user.getBoolean("confirmed")) {
                    return refusal("User is not confirmed.");
                }
                String token = java.util.UUID.randomUUID().toString();
                mSessions.put(token, account);
                return ok(new JSONObject().put("username", account).put("email", account).put("token", token));
            case "signout":
                mSessions.remove(request.optString("token"));
                return ok(null);
            case "skill":
                return mSessions.containsKey(request.optString("token")) ? ok(null) : refusal("Not signed in");
            default:
                return refusal("Unknown action " + action);
        }
    }

    private JSONObject newCode(String account, JSONObject user, String field) throws org.json.JSONException {
        String code = String.format("%06d", mRandom.nextInt(1000000));
        user.put(field, code);
        mReport.accept("cloud code " + account + ": " + code);
        return ok(null);
    }

    private static JSONObject ok(JSONObject result) throws org.json.JSONException {
        return new JSONObject().put("code", "0").put("message", "success").putOpt("result", result);
    }

    private static JSONObject refusal(String message) throws org.json.JSONException {
        return new JSONObject().put("code", "1").put("message", message);
    }

    static Map<String, String> query(HttpExchange exchange) {
        return form(exchange.getRequestURI().getRawQuery());
    }

    static Map<String, String> form(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    /** Publishes firmware main.sub for a project and hardware: an image of size bytes that names its version. */
    public void publishFirmware(String project, String hardware, String main, String sub, int size) {
        String name = project + "-" + hardware + "-" + main + "." + sub + ".bin";
        byte[] image = new byte[size];
        new java.util.Random(name.hashCode()).nextBytes(image);
        byte[] header = ("FW|" + main + "|" + sub + "|").getBytes(StandardCharsets.UTF_8);
        System.arraycopy(header, 0, image, 0, header.length);
        try {
            JSONObject ota = new JSONObject().put("type", "firmware").put("mainVersion", main).put("subVersion", sub)
                    .put("releaseDate", "2026-12-01").put("reboot", true).put("url", url("/firmware/" + name))
                    .put("releaseNote", new JSONObject().put("zh-Hans", "修复问题").put("en", "Fixes"));
            synchronized (mFirmware) {
                mFirmware.put(project + "|" + hardware, ota);
                mImages.put(name, image);
            }
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The published images go missing: their downloads fail. */
    public void dropFirmwareImages() {
        synchronized (mFirmware) {
            mImages.clear();
        }
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public void stop() {
        mServer.stop(0);
    }
}
