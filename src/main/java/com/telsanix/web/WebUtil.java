/*
 * Helpers for com.sun.net.httpserver handlers. The send methods set Content-Type, write the whole
 * UTF-8 body with its exact length, and close the body stream, which ends the exchange. parseQuery
 * and parseBody share one form parser that returns a map in insertion order. openInBrowser uses
 * java.awt.Desktop and, where browsing is unavailable or fails, logs the URL instead.
 */
package com.telsanix.web;

import com.sun.net.httpserver.HttpExchange;
import com.telsanix.util.JsonUtil;
import com.telsanix.util.ModLogger;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Answers and request parsing for the local web panel, and opening a page in the desktop browser. */
public final class WebUtil {
    private WebUtil() {}

    public static void sendText(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, "text/plain; charset=utf-8", text);
    }

    public static void sendHtml(HttpExchange ex, int status, String html) throws IOException {
        send(ex, status, "text/html; charset=utf-8", html);
    }

    public static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", JsonUtil.GSON.toJson(body));
    }

    public static void sendRedirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        // A length of -1 tells HttpExchange that no body follows, so close() can end the exchange
        // at once.
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        // For HttpServer a length of 0 means a chunked body of any size, so an empty body is sent
        // as -1, meaning no body.
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        // Closing the response stream completes the exchange. The headers must already be sent,
        // which is why sendResponseHeaders comes first.
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The URL's query parameters (decoded; the first of a repeated name wins). */
    public static Map<String, String> parseQuery(HttpExchange ex) {
        // The raw query is used so that an encoded & or = inside a value is decoded only after the
        // split on & and =.
        return parseForm(ex.getRequestURI().getRawQuery());
    }

    /** The request body as an application/x-www-form-urlencoded form. */
    public static Map<String, String> parseBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        // A missing query or an empty body gives an empty map, never null.
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            // A pair without '=' becomes a key with an empty value, so "a&b=2" gives {a="",
            // b="2"}. Only the first '=' splits, so "k=x=y" gives k="x=y".
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            // Empty names, as in "=v" or "a&&b", are skipped. putIfAbsent keeps the first of
            // repeated keys. URLDecoder turns + into a space and throws IllegalArgumentException
            // on a malformed % escape.
            if (!k.isEmpty()) map.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** Opens the URL in the desktop browser; where there is none, logs it for the user to open. */
    public static void openInBrowser(String url) {
        try {
            // On a headless or unsupported desktop the code goes straight to the log line. A
            // browse failure is logged and then also reaches that line.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
                return;
            }
        } catch (Exception e) {
            ModLogger.warn("[Web] no se pudo abrir el navegador: {}", e.toString());
        }
        ModLogger.info("[Web] Abre en el navegador: {}", url);
    }
}
