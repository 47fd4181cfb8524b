/*
 * Runs a local HTTP server, bound to the loopback address, that serves the browser dashboard and
 * the account-linking pages. start binds the first free port from PORT to PORT+10 and routes each
 * path prefix to a handler. Most handlers check the HTTP method, read the query or form body
 * through WebUtil, and answer with HTML, text or JSON. Config writes go through applyConfig into
 * the shared ConfigManager object and are then saved. The Twitch device flow runs in the
 * background: device-start seeds deviceFlowState and passes callbacks that replace it, device-poll
 * reports it, and device-cancel resets it.
 */
package com.telsanix.web;

import com.telsanix.TelsaNix;
import com.telsanix.TelsaNixConstants;
import com.telsanix.config.ConfigManager;
import com.telsanix.config.TelsaNixConfig;
import com.telsanix.model.Platform;
import com.telsanix.platform.PlatformManager;
import com.telsanix.platform.spotify.SpotifyOAuthFlow;
import com.telsanix.platform.twitch.TwitchDeviceCodeFlow;
import com.telsanix.platform.twitch.TwitchOAuthFlow;
import com.telsanix.util.ThreadUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * There is a single instance, returned by get(). Its server and device-flow state are shared by
 * every request thread, by the flow callbacks and by the render thread.
 */
public class TelsaNixWebServer {

    /**
     * Preferred port. start may bind to a later port when this one is taken, so getPort reports
     * the port that is actually in use.
     */
    public static final int    PORT         = 7654;
    public static final String BASE_URL     = "http://localhost:" + PORT;
    /**
     * Both callback URLs are built from PORT, not from the port bound in start, so they do not
     * follow a fallback port.
     */
    public static final String TWITCH_CALLBACK = BASE_URL + "/callback";
    public static final String SPOTIFY_CALLBACK = "http://127.0.0.1:" + PORT + "/callback/spotify";

    // ── Device Flow state machine ──────────────────────────────────────────

    public enum DeviceStatus { IDLE, STARTING, PENDING, AUTHORIZED, ERROR }

    /**
     * An immutable snapshot of the device flow. Only the fields that belong to the current status
     * are non-null: userCode and verificationUri for PENDING, error for ERROR, and username for
     * AUTHORIZED.
     */
    public record DeviceFlowState(DeviceStatus status, String userCode, String verificationUri,
                                   String error, String username) {
        static DeviceFlowState idle() { return new DeviceFlowState(DeviceStatus.IDLE, null, null, null, null); }
        static DeviceFlowState starting() { return new DeviceFlowState(DeviceStatus.STARTING, null, null, null, null); }
    }

    /**
     * Each change replaces the whole record atomically. A poll therefore sees a status and its
     * fields together, even while callbacks on other threads are writing.
     */
    private final AtomicReference<DeviceFlowState> deviceFlowState =
            new AtomicReference<>(DeviceFlowState.idle());

    // ── Singleton ─────────────────────────────────────────────────────────

    private static final TelsaNixWebServer INSTANCE = new TelsaNixWebServer();
    /**
     * Null while the server is not running. start and stop are synchronized so two callers cannot
     * bind or tear it down at the same time.
     */
    private HttpServer server;

    private TelsaNixWebServer() {}
    public static TelsaNixWebServer get() { return INSTANCE; }

    // ── Lifecycle ─────────────────────────────────────────────────────────

    public synchronized void start() {
        // Calling start again while the server runs does nothing.
        if (server != null) return;
        // Intentar puertos consecutivos si 7654 está ocupado
        for (int p = PORT; p <= PORT + 10; p++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", p), 10);
                break;
            } catch (IOException e) {
                TelsaNix.LOGGER.warn("[WebAuth] Puerto {} ocupado, probando {}...", p, p + 1);
            }
        }
        // All eleven ports, PORT through PORT+10, failed. No routes are registered and server
        // stays null, so a later start call can try again.
        if (server == null) {
            TelsaNix.LOGGER.error("[WebAuth] No se pudo iniciar el servidor (puertos {}-{} ocupados)", PORT, PORT + 10);
            return;
        }

        // HttpServer sends each request to the context with the longest matching path prefix.
        // /callback/spotify therefore wins over /callback, and any path not listed here falls
        // through to the dashboard.
        server.createContext("/",               this::handleDashboard);
        server.createContext("/connect/",       this::handleWizard);
        server.createContext("/callback",       this::handleOAuthCallback);
        server.createContext("/callback/spotify", this::handleSpotifyCallback);
        server.createContext("/api/status",     this::handleApiStatus);
        server.createContext("/api/config",     this::handleApiConfig);
        server.createContext("/api/connect/",   this::handleApiConnect);
        server.createContext("/api/twitch/",    this::handleApiTwitch);
        server.createContext("/api/device-start",  this::handleDeviceStart);
        server.createContext("/api/device-poll",   this::handleDevicePoll);
        server.createContext("/api/device-cancel", this::handleDeviceCancel);

        // Requests run on the shared IO pool instead of the server's own thread. A slow handler
        // takes a thread from that pool.
        server.setExecutor(ThreadUtil.IO_POOL);
        server.start();
        TelsaNix.LOGGER.info("[WebAuth] Servidor iniciado en {}:{}", "127.0.0.1", server.getAddress().getPort());
    }

    public synchronized void stop() {
        if (server != null) {
            // A delay of 0 stops the server at once, without waiting for exchanges in progress.
            // Clearing the field afterwards lets start bind again.
            server.stop(0);
            server = null;
            TelsaNix.LOGGER.info("[WebAuth] Servidor detenido.");
        }
    }

    /**
     * Returns the port actually bound while running, and PORT when stopped.
     */
    public int getPort() { return server != null ? server.getAddress().getPort() : PORT; }

    // ── Routes ────────────────────────────────────────────────────────────

    private void handleDashboard(HttpExchange ex) {
        try {
            if (!"GET".equalsIgnoreCase(ex.getRequestMethod())) {
                WebUtil.sendText(ex, 405, "Method Not Allowed");
                return;
            }
            WebUtil.sendHtml(ex, 200, HtmlPages.dashboard());
        } catch (IOException e) {
            TelsaNix.LOGGER.warn("[WebAuth] dashboard error: {}", e.getMessage());
        }
    }

    private void handleWizard(HttpExchange ex) {
        try {
            if (!"GET".equalsIgnoreCase(ex.getRequestMethod())) {
                WebUtil.sendText(ex, 405, "Method Not Allowed");
                return;
            }
            String path = ex.getRequestURI().getPath();
            // Takes the last path segment, for example /connect/Twitch becomes "twitch". /connect/
            // or /connect/twitch/ give "" or "twitch/", which match no case and are redirected to
            // the dashboard.
            String platform = path.replaceFirst("^/connect/?", "").toLowerCase().trim();
            String html = switch (platform) {
                case "twitch"  -> HtmlPages.wizardTwitch();
                case "youtube" -> HtmlPages.wizardYoutube();
                case "kick"    -> HtmlPages.wizardKick();
                case "tiktok"  -> HtmlPages.wizardTiktok();
                default        -> null;
            };
            if (html == null) {
                WebUtil.sendRedirect(ex, "/");
                return;
            }
            WebUtil.sendHtml(ex, 200, html);
        } catch (IOException e) {
            TelsaNix.LOGGER.warn("[WebAuth] wizard error: {}", e.getMessage());
        }
    }

    private void handleOAuthCallback(HttpExchange ex) {
        try {
            // This handler does not check the HTTP method.
            Map<String, String> q = WebUtil.parseQuery(ex);
            String code  = q.get("code");
            String error = q.get("error");

            // An error parameter takes priority over any code. A missing or blank code is also
            // shown as an error page, still with status 200.
            if (error != null || code == null || code.isBlank()) {
                String msg = error != null ? error : "No se recibió código de autorización";
                WebUtil.sendHtml(ex, 200, HtmlPages.oauthCallbackError(msg));
                return;
            }

            // exchangeCode returns null when no token could be obtained. The result picks which
            // page is sent.
            String token = TwitchOAuthFlow.exchangeCode(code);
            if (token != null) {
                WebUtil.sendHtml(ex, 200, HtmlPages.oauthCallbackSuccess());
            } else {
                WebUtil.sendHtml(ex, 200, HtmlPages.oauthCallbackError(
                        "No se pudo obtener el token. Verifica que el Client ID sea correcto."));
            }
        } catch (IOException e) {
            TelsaNix.LOGGER.warn("[WebAuth] oauth callback error: {}", e.getMessage());
        }
    }

    private void handleSpotifyCallback(HttpExchange ex) {
        try {
            Map<String, String> q = WebUtil.parseQuery(ex);
            String code  = q.get("code");
            String error = q.get("error");

            if (error != null || code == null || code.isBlank()) {
                String msg = error != null ? error : "No se recibió código de autorización";
                WebUtil.sendHtml(ex, 200, HtmlPages.spotifyCallbackError(msg));
                return;
            }

            // Unlike the Twitch exchange, the Spotify exchange reports its result as a boolean.
            boolean ok = SpotifyOAuthFlow.exchangeCode(code);
            if (ok) {
                WebUtil.sendHtml(ex, 200, HtmlPages.spotifyCallbackSuccess());
            } else {
                WebUtil.sendHtml(ex, 200, HtmlPages.spotifyCallbackError(
                        "No se pudo obtener el token. Verifica el Client ID y el Redirect URI en tu app de Spotify."));
            }
        } catch (IOException e) {
            TelsaNix.LOGGER.warn("[WebAuth] spotify callback error: {}", e.getMessage());
        }
    }

    private void handleApiStatus(HttpExchange ex) {
        try {
            if (!"GET".equalsIgnoreCase(ex.getRequestMethod())) {
                WebUtil.sendText(ex, 405, "Method Not Allowed");
                return;
            }
            TelsaNixConfig cfg = ConfigManager.get();
            PlatformManager pm = PlatformManager.INSTANCE;
            // Map.of gives no fixed iteration order, so the JSON key order may vary between runs.
            // Each entry combines saved config (enabled, channel) with live connection state from
            // PlatformManager.
            Map<String, PlatformStatus> status = Map.of(
                "twitch",  new PlatformStatus(cfg.twitch.enabled,  pm.isConnected(Platform.TWITCH),  pm.isConnecting(Platform.TWITCH),  cfg.twitch.channelName),
                "youtube", new PlatformStatus(cfg.youtube.enabled, pm.isConnected(Platform.YOUTUBE), pm.isConnecting(Platform.YOUTUBE), cfg.youtube.channelHandle),
                "kick",    new PlatformStatus(cfg.kick.enabled,    pm.isConnected(Platform.KICK),    pm.isConnecting(Platform.KICK),    cfg.kick.channelName),
                "tiktok",  new PlatformStatus(cfg.tiktok.enabled,  pm.isConnected(Platform.TIKTOK),  pm.isConnecting(Platform.TIKTOK),  cfg.tiktok.channelName)
            );
            WebUtil.sendJson(ex, 200, status);
        } catch (IOException e) {
            TelsaNix.LOGGER.warn("[WebAuth] status error: {}", e.getMessage());
        }
    }

    private void handleApiConfig(HttpExchange ex) {
        try {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                WebUtil.sendText(ex, 405, "Method Not Allowed");
                return;
            }
            // Rejects requests whose Origin header names another site. Requests without an Origin
            // header are accepted; see isLocalOrigin.
            if (!isLocalOrigin(ex)) {
                WebUtil.sendText(ex, 403, "Forbidden");
                return;
            }
            Map<String, String> body = WebUtil.parseBody(ex);
            // Missing keys default to "". An empty platform or field matches no case in
            // applyConfig, so the response is 400 with ok false.
            String platform = body.getOrDefault("platform", "");
            String field    = body.getOrDefault("field", "");
            String value    = body.getOrDefault("value", "");

            boolean ok = applyConfig(platform, field, value);
            // Saves only after a recognised field was changed. An unknown field leaves the file
            // untouched.
            if (ok) ConfigManager.save();
            WebUtil.sendJson(ex, ok ? 200 : 400, Map.of("ok", ok));
        } catch (IOException e) {
            TelsaNix.LOGGER.warn("[WebAuth] config error: {}", e.getMessage());
        }
    }

    private void handleApiConnect(HttpExchange ex) {
        try {
            if (!"GET".equalsIgnoreCase(ex.getRequestMethod())) {
                WebUtil.sendText(ex, 405, "Method Not Allowed");
                return;
            }
            String path = ex.getRequestURI().getPath();
            // Turns /api/connect/kick into "KICK" for Platform.valueOf. An unknown or empty name
            // throws IllegalArgumentException and ends in the 404 below.
            String platName = path.replaceFirst("^/api/connect/?", "").toUpperCase().trim();
            try {
                Platform p = Platform.valueOf(platName);
                // The applyConfig result is not checked here. The platform is enabled and saved
                // before the reconnect is queued.
                applyConfig(p.name().toLowerCase(), "enabled", "true"); // as the in-game Conectar buttons do
                ConfigManager.save();
                // The reconnect runs on the IO pool, so the JSON reply is sent without waiting for
                // it.
                ThreadUtil.IO_POOL.submit(() -> PlatformManager.INSTANCE.reconnect(p));
                WebUtil.sendJson(ex, 200, Map.of("ok", true));
            } catch (IllegalArgumentException iae) {
                WebUtil.sendJson(ex, 404, Map.of("ok", false, "error", "Unknown platform: " + platName));
            }
        } catch (IOException e) {
            TelsaNix.LOGGER.warn("[WebAuth] connect error: {}", e.getMessage());
        }
    }

    private boolean isLocalOrigin(HttpExchange ex) {
        String origin = ex.getRequestHeaders().getFirst("Origin");
        // No Origin header counts as local.
        if (origin == null) return true;
        int port = ex.getLocalAddress().getPort();
        return origin.equals("http://localhost:" + port) || origin.equals("http://127.0.0.1:" + port);
    }

    /**
     * Writes straight into the shared config object and does not save; callers call
     * ConfigManager.save. Returns true only for a known platform and field pair. enabled uses
     * Boolean.parseBoolean, so only "true" in any letter case gives true, and "", "1" or "yes"
     * give false.
     */
    private boolean applyConfig(String platform, String field, String value) {
        TelsaNixConfig cfg = ConfigManager.get();
        return switch (platform) {
            case "twitch" -> switch (field) {
                case "channelName"   -> { cfg.twitch.channelName    = value; yield true; }
                case "twitchClientId"-> { cfg.twitch.twitchClientId = value; yield true; }
                case "enabled"       -> { cfg.twitch.enabled        = Boolean.parseBoolean(value); yield true; }
                default              -> false;
            };
            case "youtube" -> switch (field) {
                case "channelHandle" -> { cfg.youtube.channelHandle = value; yield true; }
                case "enabled"       -> { cfg.youtube.enabled       = Boolean.parseBoolean(value); yield true; }
                default              -> false;
            };
            case "kick" -> switch (field) {
                case "channelName"      -> { cfg.kick.channelName      = value; yield true; }
                case "manualChatroomId" -> { cfg.kick.manualChatroomId = value; yield true; }
                case "enabled"          -> { cfg.kick.enabled          = Boolean.parseBoolean(value); yield true; }
                default                 -> false;
            };
            case "tiktok" -> switch (field) {
                case "channelName" -> { cfg.tiktok.channelName = value; yield true; }
                case "sessionId"   -> { cfg.tiktok.sessionId   = value; yield true; }
                case "enabled"     -> { cfg.tiktok.enabled     = Boolean.parseBoolean(value); yield true; }
                default            -> false;
            };
            default -> false;
        };
    }

    private void handleApiTwitch(HttpExchange ex) {
        try {
            if (!"GET".equalsIgnoreCase(ex.getRequestMethod())) {
                WebUtil.sendText(ex, 405, "Method Not Allowed");
                return;
            }
            String path = ex.getRequestURI().getPath();
            // Matches any path under /api/twitch/ that ends in auth-url, and answers every other
            // path with 404.
            if (path.endsWith("auth-url")) {
                Map<String, String> q = WebUtil.parseQuery(ex);
                String clientId = q.getOrDefault("clientId", "").trim();
                // A blank clientId is passed as null. A null URL from startAndGetUrl becomes a 400
                // that asks for a Client ID.
                String url = TwitchOAuthFlow.startAndGetUrl(clientId.isBlank() ? null : clientId);
                if (url == null) {
                    WebUtil.sendJson(ex, 400, Map.of("error", "Configura el Client ID primero"));
                } else {
                    WebUtil.sendJson(ex, 200, Map.of("url", url));
                }
            } else {
                WebUtil.sendText(ex, 404, "Not Found");
            }
        } catch (IOException e) {
            TelsaNix.LOGGER.warn("[WebAuth] twitch api error: {}", e.getMessage());
        }
    }

    // ── Device Flow API ───────────────────────────────────────────────────────

    private void handleDeviceStart(HttpExchange ex) {
        try {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                WebUtil.sendText(ex, 405, "Method Not Allowed");
                return;
            }
            if (!isLocalOrigin(ex)) {
                WebUtil.sendText(ex, 403, "Forbidden");
                return;
            }
            Map<String, String> body = WebUtil.parseBody(ex);
            String clientId = body.getOrDefault("clientId", "").trim();
            // Client ID fallback order: request body, then saved config, then the built-in
            // constant. A 400 is returned only if all three are blank.
            if (clientId.isBlank()) clientId = ConfigManager.get().twitch.twitchClientId;
            if (clientId.isBlank()) clientId = TelsaNixConstants.twitchCid();
            if (clientId.isBlank()) {
                WebUtil.sendJson(ex, 400, Map.of("ok", false, "error", "Client ID requerido"));
                return;
            }
            // STARTING is set before the flow begins, so a poll that arrives before the first
            // callback sees "starting" instead of an older state.
            deviceFlowState.set(DeviceFlowState.starting());
            TwitchDeviceCodeFlow.start(clientId,
                (code, uri) -> deviceFlowState.set(
                        new DeviceFlowState(DeviceStatus.PENDING, code, uri, null, null)),
                token -> {
                    TwitchDeviceCodeFlow.onTokenReceived(token);
                    // The username is read on the render thread after onTokenReceived has been
                    // called. AUTHORIZED is published only then, together with that username.
                    ThreadUtil.onRenderThread(() -> {
                        String username = ConfigManager.get().twitch.username;
                        deviceFlowState.set(
                                new DeviceFlowState(DeviceStatus.AUTHORIZED, null, null, null, username));
                    });
                },
                err -> deviceFlowState.set(
                        new DeviceFlowState(DeviceStatus.ERROR, null, null, err, null))
            );
            // The reply only confirms that the flow was started. Codes, success and errors reach
            // the browser only through device-poll.
            WebUtil.sendJson(ex, 200, Map.of("ok", true));
        } catch (IOException e) {
            TelsaNix.LOGGER.warn("[WebAuth] device-start error: {}", e.getMessage());
        }
    }

    private void handleDevicePoll(HttpExchange ex) {
        try {
            if (!"GET".equalsIgnoreCase(ex.getRequestMethod())) {
                WebUtil.sendText(ex, 405, "Method Not Allowed");
                return;
            }
            DeviceFlowState s = deviceFlowState.get();
            Map<String, Object> resp = new LinkedHashMap<>();
            // The LinkedHashMap keeps status as the first key, and null fields are left out. For
            // example, a PENDING state gives
            // {"status":"pending","userCode":…,"verificationUri":…}.
            resp.put("status", s.status().name().toLowerCase());
            if (s.userCode()        != null) resp.put("userCode",        s.userCode());
            if (s.verificationUri() != null) resp.put("verificationUri", s.verificationUri());
            if (s.error()           != null) resp.put("error",           s.error());
            if (s.username()        != null) resp.put("username",        s.username());
            WebUtil.sendJson(ex, 200, resp);
        } catch (IOException e) {
            TelsaNix.LOGGER.warn("[WebAuth] device-poll error: {}", e.getMessage());
        }
    }

    private void handleDeviceCancel(HttpExchange ex) {
        try {
            // Any HTTP method is accepted here. Only the Origin check guards cancel.
            if (!isLocalOrigin(ex)) {
                WebUtil.sendText(ex, 403, "Forbidden");
                return;
            }
            // Stops the running flow first, then publishes IDLE so the next poll reports "idle".
            TwitchDeviceCodeFlow.cancel();
            deviceFlowState.set(DeviceFlowState.idle());
            WebUtil.sendJson(ex, 200, Map.of("ok", true));
        } catch (IOException e) {
            TelsaNix.LOGGER.warn("[WebAuth] device-cancel error: {}", e.getMessage());
        }
    }
}
