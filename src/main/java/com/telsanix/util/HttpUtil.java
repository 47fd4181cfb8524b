/*
 * Makes blocking HTTP calls over one shared HttpClient. get() returns the body only for a 2xx
 * answer, and logs every failure and turns it into null. postForm() URL-encodes a map into a form
 * body and returns the raw response, so callers can read error statuses. Both calls block the
 * calling thread until the answer arrives or the per-request timeout ends.
 */
package com.telsanix.util;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;

/** Small blocking HTTP helpers for the connectors. */
public final class HttpUtil {
    /**
     * Every request uses this client. The 10-second limit covers only opening the connection, and
     * timeoutSec bounds each request separately.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    private HttpUtil() {}

    /** GET with header name/value pairs; the body on a 2xx answer, else null (errors too). */
    public static String get(String url, int timeoutSec, String... headerPairs) {
        try {
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(timeoutSec)).GET();
            // Pairs are read two at a time, and a name without a value at the end is ignored. For
            // example, ("Accept", "x", "Auth") sends only Accept.
            for (int i = 0; i + 1 < headerPairs.length; i += 2) b.header(headerPairs[i], headerPairs[i + 1]);
            HttpResponse<String> r = CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofString());
            // Integer division keeps the hundreds digit, so 200 to 299 return the body and 304 or
            // 404 return null.
            return r.statusCode() / 100 == 2 ? r.body() : null;
        } catch (Exception e) {
            ModLogger.warn("[HTTP] GET {} falló: {}", url, e.toString());
            return null;
        }
    }

    public static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** POST of a form; the answer whatever its status (callers read error bodies), or null when unreachable. */
    public static HttpResponse<String> postForm(String url, int timeoutSec, Map<String, String> form) {
        // Each key and value is encoded separately, so {q="a b&c"} becomes q=a+b%26c. The pairs
        // follow the iteration order of the map passed in.
        String body = form.entrySet().stream()
                .map(e -> encode(e.getKey()) + "=" + encode(e.getValue())).collect(Collectors.joining("&"));
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(timeoutSec))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build();
            // Answers that are not 2xx also come back as responses. Only an exception, such as a
            // timeout or a refused connection, gives null.
            return CLIENT.send(req, HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            ModLogger.warn("[HTTP] POST {} falló: {}", url, e.toString());
            return null;
        }
    }
}
