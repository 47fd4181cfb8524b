/*
 * Implements the live library's HTTP client interface on top of the EulerStream fetch endpoint,
 * which returns a protobuf fetch result whose push server is the WebSocket URL of a TikTok live
 * room. fetchLiveUserData runs first: it fetches that result, caches it along with the room id it
 * extracts, and reports the host as live, offline or not found. fetchLiveConnectionData then
 * reuses the cached result when its push server is non-blank, otherwise fetches again, and pairs
 * the WebSocket URI with the session cookies joined into one header string. A second path parses
 * TikTok's user-room JSON for a room id and live status, using small Gson helpers that turn
 * missing or mistyped keys into defaults. Every request goes through one GET helper that turns
 * error statuses into IOExceptions.
 */
package com.telsanix.platform.tiktok;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.InvalidProtocolBufferException;
import com.telsanix.TelsaNix;
import com.telsanix.util.ModLogger;

import io.github.jwdeveloper.tiktok.TikTokRoomInfo;
import io.github.jwdeveloper.tiktok.data.requests.GiftsData;
import io.github.jwdeveloper.tiktok.data.requests.LiveConnectionData;
import io.github.jwdeveloper.tiktok.data.requests.LiveData;
import io.github.jwdeveloper.tiktok.data.requests.LiveUserData;
import io.github.jwdeveloper.tiktok.http.LiveHttpClient;
import io.github.jwdeveloper.tiktok.live.LiveRoomInfo;
import io.github.jwdeveloper.tiktok.messages.webcast.ProtoMessageFetchResult;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Adaptador HTTP para EulerStream. Llama a https://tiktok.eulerstream.com/webcast/fetch
 * para obtener el pushServer (URL WebSocket) y los datos del room.
 */
public class EulerStreamHttpAdapter implements LiveHttpClient {

    /**
     * fetchEulerProto appends uniqueId, and room_id when it has a valid one, to this base URL.
     */
    private static final String EULER_FETCH = "https://tiktok.eulerstream.com/webcast/fetch";
    /**
     * fetchRoomIdFromTikTok queries this with the encoded uniqueId.
     */
    private static final String TT_USER_ROOM = "https://www.tiktok.com/api-live/user/room";
    private static final String TT_WEBCAST   = "https://webcast.tiktok.com/webcast/im/fetch/";

    /**
     * Sent as the x-api-key header on every EulerStream request.
     */
    private final String apiKey;
    /**
     * Used when fetchLiveConnectionData must fetch again, because its request carries only a room
     * id.
     */
    private final String username;
    /** Cookies de sesión capturadas del browser. */
    private final Map<String, String> sessionCookies;

    /** Cache del resultado de EulerStream para reutilizarlo en fetchLiveConnectionData. */
    private volatile ProtoMessageFetchResult cachedProto   = null;
    private volatile String                  cachedRoomId  = null;

    /**
     * The cookie map is kept by reference, so later changes to it appear in the next request's
     * Cookie header. Both fetch paths iterate over it, so it must not be null.
     */
    public EulerStreamHttpAdapter(String apiKey, String username, Map<String, String> sessionCookies) {
        this.apiKey         = apiKey;
        this.username       = username;
        this.sessionCookies = sessionCookies;
    }

    // =========================================================================
    // LiveHttpClient
    // =========================================================================

    @Override
    public LiveUserData.Response fetchLiveUserData(LiveUserData.Request request) {
        var user = request.getUserName();
        TelsaNix.LOGGER.info("TikTok[Adapter]: fetchLiveUserData({})", user);
        try {
            // 1. Fetch básico de EulerStream.
            ProtoMessageFetchResult result = fetchEulerProto(null, user);
            // The result is cached before the room id checks, so fetchLiveConnectionData can reuse
            // the push server even when no room id is found.
            cachedProto = result;

            // 2. Extraer room_id del pushServer (parámetro room_id o roomId)
            var pushServer = result.getPushServer();
            String roomId  = null;
            if (pushServer != null && !pushServer.isBlank()) {
                roomId = extractParam(pushServer, "room_id");
                if (roomId == null) roomId = extractParam(pushServer, "roomId");
            }

            // 3. Si el pushServer no tiene room_id, intentar getRouteParamsMap
            if (!isValidRoomId(roomId))
                roomId = result.getRouteParamsMap().get("room_id");

            if (!isValidRoomId(roomId)) {
                TelsaNix.LOGGER.warn(
                    "TikTok[Adapter]: proto OK pero no hay room_id — pushServer={}",
                    pushServer != null ? pushServer.substring(0, Math.min(100, pushServer.length())) : "null");

                // Si el pushServer es válido (wss://) usarlo con roomId="0"
                if (pushServer != null && pushServer.startsWith("wss://"))
                    roomId = "0";
                else
                    return offlineResponse(user);
            }
            cachedRoomId = roomId;

            TelsaNix.LOGGER.info("TikTok[Adapter]: EulerStream → room_id={} para @{}", roomId, user);

            var roomInfo = new TikTokRoomInfo();
            roomInfo.setRoomId(roomId);
            roomInfo.setHostName(user);
            // A room found this way is always reported as Live, with an empty JSON object as the
            // raw body.
            return new LiveUserData.Response("{}", LiveUserData.UserStatus.Live, roomInfo);

        } catch (IOException e) {
            // The status is chosen from the exception text. httpGet's "HTTP 404: ..." message
            // contains "404", so it maps to NotFound. A 429, a timeout or a non-protobuf body maps
            // to Offline instead.
            var msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            TelsaNix.LOGGER.warn("TikTok[Adapter]: fetchLiveUserData error — {}", msg);
            if (msg.contains("404") || msg.contains("not found") || msg.contains("user_not_found"))
                return notFoundResponse(user);
            // Error de red / parseo - intentar continuar como offline
            return offlineResponse(user);
        }
    }

    @Override
    public LiveConnectionData.Response fetchLiveConnectionData(LiveConnectionData.Request request) {
        var roomId = request.getRoomId();
        TelsaNix.LOGGER.info("TikTok[Adapter]: fetchLiveConnectionData(roomId={})", roomId);

        try {
            // ── WebSocket mode: usar pushServer de EulerStream ─────────────────
            ProtoMessageFetchResult result = cachedProto;
            // The cached result is reused only when its push server is non-blank. Otherwise
            // EulerStream is asked again with this room id, and a "0" or blank id is dropped from
            // that query.
            if (result == null || result.getPushServer().isBlank()) {
                result      = fetchEulerProto(roomId, username);
                cachedProto = result;
            }

            var wsUrl = result.getPushServer();
            if (wsUrl == null || wsUrl.isBlank())
                throw new IOException("EulerStream devolvió pushServer vacío");

            TelsaNix.LOGGER.info("TikTok[Adapter]: pushServer={}",
                    wsUrl.substring(0, Math.min(80, wsUrl.length())));
            // Incluir cookies de sesión del browser.
            var cookieStr = new StringBuilder();
            // Cookies are joined as "k1=v1; k2=v2", in the map's iteration order. An empty map
            // gives an empty string.
            for (Map.Entry<String,String> e : sessionCookies.entrySet()) {
                if (cookieStr.length() > 0) cookieStr.append("; ");
                cookieStr.append(e.getKey()).append("=").append(e.getValue());
            }
            return new LiveConnectionData.Response(
                cookieStr.toString(),
                URI.create(wsUrl),
                result);

        } catch (Exception e) {
            // Every failure is rethrown unchecked, with the message prefixed. This covers the
            // IOException for an empty push server and an invalid URI rejected by URI.create.
            var msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            TelsaNix.LOGGER.warn("TikTok[Adapter]: fetchLiveConnectionData error — {}", msg);
            throw new RuntimeException("EulerStream adapter: " + msg, e);
        }
    }

    @Override
    public LiveData.Response fetchLiveData(LiveData.Request request) {
        // No request is made here; the host is always reported as online.
        var r = new LiveData.Response();
        r.setLiveStatus(LiveData.LiveStatus.HostOnline);
        return r;
    }

    /**
     * No gift data is fetched; callers receive null.
     */
    @Override public GiftsData.Response fetchRoomGiftsData(String roomId) { return null; }

    /**
     * No chat message is sent; the call always reports failure.
     */
    @Override public boolean sendChat(LiveRoomInfo roomInfo, String sessionId, String ttTargetIdc, String message) { return false; }

    // =========================================================================
    // TikTok room_id lookup
    // =========================================================================

    /**
     * Usa el endpoint /api-live/user/room?uniqueId=USERNAME
     */
    private String fetchRoomIdFromTikTok(String uniqueId)
            throws IOException, NotLiveException, UserNotFoundException {

        // The username is URL-encoded so characters such as '&' cannot split the query.
        var url = TT_USER_ROOM
                + "?uniqueId=" + URLEncoder.encode(uniqueId, StandardCharsets.UTF_8);

        var body = httpGet(url, Map.of(
                "User-Agent",      "Mozilla/5.0 (Windows NT 10.0; Win64; x64) "
                                 + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
                "Accept",          "application/json, */*",
                "Referer",         "https://www.tiktok.com/@" + uniqueId + "/live",
                "Accept-Language", "en-US,en;q=0.9"
        ));

        if (body == null) return null;
        var json = new String(body, StandardCharsets.UTF_8);
        // Only the first 500 characters are logged, so large bodies do not flood the log.
        TelsaNix.LOGGER.info("TikTok[Adapter]: TikTok user-room RAW (500c): {}",
                json.substring(0, Math.min(500, json.length())));
        return parseRoomIdFromUserResponse(json, uniqueId);
    }

    /**
     * Parsea la respuesta de /api-live/user/room.
     * status_code 10003 o un mensaje con "user_not_found" = usuario no existe.
     * Se prueban claves en camelCase y snake_case.
     */
    private String parseRoomIdFromUserResponse(String json, String uniqueId)
            throws NotLiveException, UserNotFoundException {
        // Malformed JSON, or a root that is not an object (getAsJsonObject throws), returns null
        // instead of throwing.
        JsonObject root;
        try { root = JsonParser.parseString(json).getAsJsonObject(); }
        catch (Exception e) {
            TelsaNix.LOGGER.warn("TikTok[Adapter]: JSON inválido de TikTok: {}", e.getMessage());
            return null;
        }

        // A non-zero status_code throws only for the user-not-found cases. Any other value is
        // logged, and the body is still searched for a room id.
        int statusCode = getInt(root, "status_code", 0);
        if (statusCode != 0) {
            // status_code != 0 puede indicar usuario no encontrado u otro error de negocio.
            String msg = getString(root, "message", "");
            if (msg.contains("user_not_found") || statusCode == 10003)
                throw new UserNotFoundException();
            TelsaNix.LOGGER.warn("TikTok[Adapter]: TikTok API status_code={} msg={}", statusCode, msg);
        }
        JsonObject data = getObj(root, "data");
        // When "data" is absent or not an object, the root itself is searched.
        if (data == null) data = root;  // por compatibilidad

        // Camino 1: data.liveRoomUserInfo.user.roomId
        String roomId = getNestedStr(data, "liveRoomUserInfo", "user", "roomId");
        if (isValidRoomId(roomId)) return validateLiveStatus(data, roomId);

        // Camino 2: data.user.roomId
        roomId = getNestedStr(data, "user", "roomId");
        if (isValidRoomId(roomId)) return validateLiveStatus(data, roomId);

        // Camino 3: data.liveRoom.roomId / room_id / id_str
        JsonObject liveRoom = getObj(data, "liveRoom");
        if (liveRoom != null) {
            // getFirstStr returns the first non-blank key, and "0" is non-blank. So
            // {"roomId":"0","id_str":"77"} yields "0", which is rejected, and the search moves on
            // to the next path without trying id_str.
            roomId = getFirstStr(liveRoom, "roomId", "room_id", "id_str", "id");
            if (isValidRoomId(roomId)) return validateLiveStatus(data, roomId);
        }

        // Camino 4: data.roomId / data.room_id directo
        roomId = getFirstStr(data, "roomId", "room_id", "id_str");
        if (isValidRoomId(roomId)) return validateLiveStatus(data, roomId);

        // Camino 5: data.liveRoomUserInfo.liveRoom.*
        JsonObject liveRoomUserInfo = getObj(data, "liveRoomUserInfo");
        if (liveRoomUserInfo != null) {
            JsonObject userLiveRoom = getObj(liveRoomUserInfo, "liveRoom");
            if (userLiveRoom != null) {
                roomId = getFirstStr(userLiveRoom, "roomId", "room_id", "id_str", "id");
                if (isValidRoomId(roomId)) return validateLiveStatus(data, roomId);
            }
        }

        // Returning null means the room id is unknown, which is not the same as the not-live or
        // not-found exceptions.
        TelsaNix.LOGGER.warn("TikTok[Adapter]: No se encontró room_id en la respuesta JSON (ver RAW arriba)");
        return null;
    }

    /**
     * Verifica el status del live si está disponible.
     * status=4 → live terminado (NotLive); por defecto se asume 2.
     */
    private String validateLiveStatus(JsonObject data, String roomId)
            throws NotLiveException {
        // The status is read from data.liveRoom when that object exists, otherwise from data, and
        // defaults to 2. Only 4 throws. For example, liveRoom {"status":4} rejects even a valid
        // room id.
        JsonObject liveRoom = getObj(data, "liveRoom");
        int status = liveRoom != null ? getInt(liveRoom, "status", 2)
                                      : getInt(data,     "status", 2);
        if (status == 4) throw new NotLiveException();
        return roomId;
    }

    /**
     * Llama al endpoint de EulerStream y devuelve el ProtoMessageFetchResult.
     *
     * @param roomId  puede ser null si aún no se conoce (se omite el param)
     */
    private ProtoMessageFetchResult fetchEulerProto(String roomId, String uniqueId)
            throws IOException {

        var urlBuf = new StringBuilder(EULER_FETCH)
                .append("?uniqueId=").append(URLEncoder.encode(uniqueId, StandardCharsets.UTF_8));
        // Uses the same rule as isValidRoomId. A roomId of "0" therefore produces just
        // "?uniqueId=name".
        if (roomId != null && !roomId.isBlank() && !roomId.equals("0"))
            urlBuf.append("&room_id=").append(URLEncoder.encode(roomId, StandardCharsets.UTF_8));
        var url = urlBuf.toString();

        // The LinkedHashMap keeps header insertion order. The Cookie header is added only when
        // there is at least one cookie.
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("x-api-key",   apiKey);
        headers.put("User-Agent",  "TikTokLiveJava/1.11.11");
        headers.put("Accept",      "*/*");
        // Enviar cookies de sesión browser a EulerStream.
        if (!sessionCookies.isEmpty()) {
            var sb = new StringBuilder();
            for (Map.Entry<String,String> e : sessionCookies.entrySet()) {
                if (sb.length() > 0) sb.append("; ");
                sb.append(e.getKey()).append("=").append(e.getValue());
            }
            headers.put("Cookie", sb.toString());
        }

        TelsaNix.LOGGER.info("TikTok[Adapter]: EulerStream → {}", url);

        var bytes = httpGet(url, headers);
        // An empty body is treated as a failure, so callers only ever receive a parsed result.
        if (bytes == null) throw new IOException("EulerStream: respuesta vacía");

        TelsaNix.LOGGER.info("TikTok[Adapter]: EulerStream {} bytes", bytes.length);

        try {
            // Protobuf string getters return "" for unset fields, so ps is safe to substring. A
            // blank push server is only logged and still returned; each caller decides what to do
            // with it.
            var result = ProtoMessageFetchResult.parseFrom(bytes);
            var ps     = result.getPushServer();
            TelsaNix.LOGGER.info("TikTok[Adapter]: EulerStream proto OK — pushServer={}",
                    ps.substring(0, Math.min(70, ps.length())));
            if (ps.isBlank()) {
                // Loguear el body raw para diagnosticar
                var bodyStr = new String(bytes, StandardCharsets.UTF_8);
                TelsaNix.LOGGER.warn("TikTok[Adapter]: EulerStream pushServer vacío, body={}",
                    bodyStr.substring(0, Math.min(200, bodyStr.length())));
            }
            return result;
        } catch (InvalidProtocolBufferException ex) {
            // La respuesta no es protobuf
            var bodyStr = new String(bytes, StandardCharsets.UTF_8);
            TelsaNix.LOGGER.warn("TikTok[Adapter]: EulerStream no es protobuf — body={}",
                bodyStr.substring(0, Math.min(300, bodyStr.length())));
            throw new IOException("EulerStream: respuesta no es protobuf — " + ex.getMessage());
        }
    }

    // =========================================================================
    // HTTP helper
    // =========================================================================

    private byte[] httpGet(String url, Map<String, String> headers) throws IOException {
        // Connect and read each time out after 12 seconds, and redirects are followed.
        var conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(12_000);
        conn.setReadTimeout(12_000);
        conn.setInstanceFollowRedirects(true);
        for (var h : headers.entrySet()) conn.setRequestProperty(h.getKey(), h.getValue());

        // The connection is released on every path, so no socket is left waiting for the GC.
        try {
            int status = conn.getResponseCode();
            TelsaNix.LOGGER.info("TikTok[Adapter]: GET {} → HTTP {}",
                    url.substring(0, Math.min(80, url.length())), status);

            // The "HTTP 404:" prefix is what fetchLiveUserData matches to report NotFound. Up to
            // 200 characters of the error body are appended.
            if (status == 404) {
                byte[] err = conn.getErrorStream() != null
                    ? conn.getErrorStream().readAllBytes() : new byte[0];
                var errStr = new String(err, StandardCharsets.UTF_8);
                throw new IOException("HTTP 404: " + errStr.substring(0, Math.min(200, errStr.length())));
            }
            // These auth and rate-limit statuses get fixed messages and do not read the error
            // body.
            if (status == 403 || status == 401)
                throw new IOException("HTTP " + status + " (API key inválida o endpoint requiere autenticación)");
            if (status == 429)
                throw new IOException("HTTP 429 (rate limit de EulerStream — espera o usa tu propia API Key)");
            // Any other status of 400 or above carries up to 200 characters of its error body.
            // getErrorStream may be null, which gives an empty suffix.
            if (status >= 400) {
                byte[] err = conn.getErrorStream() != null
                    ? conn.getErrorStream().readAllBytes() : new byte[0];
                var errStr = new String(err, StandardCharsets.UTF_8);
                throw new IOException("HTTP " + status + ": " + errStr
                        .substring(0, Math.min(200, errStr.length())));
            }
            // Statuses below 400 return the full body, which may be an empty array.
            return conn.getInputStream().readAllBytes();
        } finally {
            conn.disconnect();
        }
    }

    // =========================================================================
    // JSON helpers
    // =========================================================================

    private static JsonObject getObj(JsonObject o, String key) {
        // Like getString and getInt, this returns a fallback instead of throwing on a missing key
        // or a wrong type.
        try { var e = o.get(key); return e != null && e.isJsonObject() ? e.getAsJsonObject() : null; }
        catch (Exception ignored) { return null; }
    }
    private static String getString(JsonObject o, String key, String def) {
        try { var e = o.get(key); return e != null && e.isJsonPrimitive() ? e.getAsString() : def; }
        catch (Exception ignored) { return def; }
    }
    private static int getInt(JsonObject o, String key, int def) {
        // A non-numeric primitive such as "abc" makes getAsInt throw, and the default is returned.
        try { var e = o.get(key); return e != null && e.isJsonPrimitive() ? e.getAsInt() : def; }
        catch (Exception ignored) { return def; }
    }
    /** Navega a través de claves anidadas: getNestedStr(data, "a", "b", "c") → data.a.b.c */
    private static String getNestedStr(JsonObject root, String... keys) {
        // Walks every key but the last as an object; getNestedStr(data, "user", "roomId") reads
        // data.user.roomId. It expects at least one key, and returns null for a missing or blank
        // value.
        JsonObject cur = root;
        for (int i = 0; i < keys.length - 1; i++) {
            cur = getObj(cur, keys[i]);
            if (cur == null) return null;
        }
        String val = getString(cur, keys[keys.length - 1], "");
        return val.isBlank() ? null : val;
    }
    /** Extrae un parámetro de query string de una URL sin usar java.net.URI. */
    private static String extractParam(String url, String param) {
        if (url == null) return null;
        var search = param + "=";
        // The first occurrence of "name=" anywhere in the URL is taken, whether it sits in the
        // path or the query.
        var idx    = url.indexOf(search);
        if (idx < 0) return null;
        var start  = idx + search.length();
        var end    = url.indexOf('&', start);
        // The value ends at the next '&', or, when there is none, at '#'. For example,
        // "?roomId=123#f" gives "123".
        if (end < 0) end = url.indexOf('#', start);
        var value  = end < 0 ? url.substring(start) : url.substring(start, end);
        // A value that fails to decode is kept raw instead of failing the lookup.
        try { value = URLDecoder.decode(value, StandardCharsets.UTF_8); } catch (Exception ignored) {}
        return value.isBlank() ? null : value;
    }

    private static boolean isValidRoomId(String id) {
        // "0" is treated the same as no room id.
        return id != null && !id.isBlank() && !id.equals("0");
    }
    private static String getFirstStr(JsonObject o, String...keys) {
        // Keys are tried in the given order. Missing, non-primitive and blank values are skipped.
        for (var k : keys) { var v = getString(o, k, ""); if (!v.isBlank()) return v; }
        return null;
    }

    private static LiveUserData.Response offlineResponse(String user) {
        // The room info carries only the host name, with no room id.
        var r = new TikTokRoomInfo(); r.setHostName(user);
        return new LiveUserData.Response("{}", LiveUserData.UserStatus.Offline, r);
    }
    private static LiveUserData.Response notFoundResponse(String user) {
        var r = new TikTokRoomInfo(); r.setHostName(user);
        return new LiveUserData.Response("{}", LiveUserData.UserStatus.NotFound, r);
    }

    private static final class NotLiveException extends Exception {
        /**
         * Stack-trace capture is switched off (writableStackTrace false), since these exceptions
         * only signal an outcome to callers.
         */
        NotLiveException() { super(null, null, true, false); }
    }
    private static final class UserNotFoundException extends Exception {
        UserNotFoundException() { super(null, null, true, false); }
    }
}
