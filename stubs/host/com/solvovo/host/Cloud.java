// Stand-in for the vendor's cloud (and, in later parts, the services it fronts): one small HTTP server on
// 127.0.0.1 that the app's address settings point at. It records what it is sent and tells the host.
package com.solvovo.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class Cloud {
    private final HttpServer mServer;
    private final Consumer<String> mReport;
    public final List<String> feedback = new ArrayList<>();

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
        mServer.start();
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
