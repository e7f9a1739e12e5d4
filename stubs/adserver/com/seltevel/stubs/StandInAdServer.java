/*
 * Stand-in for TutoAds' ad server, its tracking and the install tracker, which can't be had here.
 * A plain HTTP server on loopback that answers the SDK's own requests from the files beside it:
 * - POST <base>/load/{interstitial|video|panel}: the VAST of vast.xml for the first campaign of
 *   campaigns.txt that the request's ad_campaign_ids doesn't name, else a no-fill document;
 * - <base>/media/<file>: the files in media/; <base>/speed_test: a 100 KB body;
 * - anything else (tracking, install tracking): 200 with an empty body.
 * It prints each request that it serves and keeps them for the caller to read.
 */
package com.seltevel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StandInAdServer {
    private static final int SPEED_TEST_SIZE = 102400;

    private final HttpServer server;
    private final List<String> requests = new ArrayList<>();

    public StandInAdServer(int _port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), _port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // Each request served so far: "METHOD /path?query" and, for a POST, " " and its body
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    // Waits up to 10 s for a request that contains _part, and returns it
    public String waitFor(String _part) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (String request : getRequests()) {
                if (request.contains(_part))
                    return request;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No request with " + _part + " in " + getRequests());
    }

    private void handle(HttpExchange _exchange) throws IOException {
        String path = _exchange.getRequestURI().getPath();
        String body = new String(_exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String line = _exchange.getRequestMethod() + " " + _exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body);
        synchronized (this) {
            requests.add(line);
        }
        System.out.println("[ad server] " + line);

        byte[] answer = new byte[0];
        if (path.startsWith("/load/")) {
            answer = vast(body).getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/media/")) {
            answer = file("media/" + path.substring("/media/".length()));
        } else if (path.equals("/speed_test")) {
            answer = new byte[SPEED_TEST_SIZE];
        }
        _exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = _exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private String vast(String _form) throws IOException {
        List<String> avoided = Arrays.asList(parameter(_form, "ad_campaign_ids").split(";"));
        for (String campaign : new String(file("campaigns.txt"), StandardCharsets.UTF_8).split("\n")) {
            String[] fields = campaign.trim().split(" ");
            if (campaign.startsWith("#") || fields.length < 4 || avoided.contains(fields[0]))
                continue;
            return new String(file("vast.xml"), StandardCharsets.UTF_8)
                    .replace("${base}", getBaseUrl())
                    .replace("${campaign_id}", fields[0])
                    .replace("${creative_id}", fields[1])
                    .replace("${bundle_id}", fields[2])
                    .replace("${production_id}", fields[3]);
        }
        return "<VAST><error/></VAST>";
    }

    private static String parameter(String _form, String _name) {
        for (String pair : _form.split("&")) {
            if (pair.startsWith(_name + "="))
                return URLDecoder.decode(pair.substring(_name.length() + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    private static byte[] file(String _name) throws IOException {
        try (InputStream in = StandInAdServer.class.getResourceAsStream("/" + _name)) {
            return in == null ? new byte[0] : in.readAllBytes();
        }
    }
}
