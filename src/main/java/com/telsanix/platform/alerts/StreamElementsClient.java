/*
 * Keeps one shared socket.io connection to the StreamElements realtime service, authenticates it
 * with the configured JWT, and turns tip events into donation chat messages. connect() first tears
 * down any earlier socket through disconnect(), then registers listeners and opens the new one.
 * The connected flag turns true only once the server answers "authenticated". Incoming "event"
 * payloads go through onEvent, which keeps only tip listeners, builds a "ha donado" line and hands
 * it to dispatchDonation, which sends it to ChatMessageDispatcher.
 */
package com.telsanix.platform.alerts;

import com.telsanix.TelsaNix;
import com.telsanix.chat.ChatMessageDispatcher;
import com.telsanix.config.ConfigManager;
import com.telsanix.model.ChatBadge;
import com.telsanix.model.MessageSegment;
import com.telsanix.model.MessageType;
import com.telsanix.model.Platform;
import com.telsanix.model.UnifiedChatMessage;
import com.telsanix.model.UserProfile;
import com.telsanix.util.ChatNotifier;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URI;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Conecta al canal en vivo de StreamElements (realtime) con autenticacion
 * por JWT y convierte los eventos de tip/donacion a MessageType.DONATION.
 *
 * Solo JWT esta soportado.
 */
public final class StreamElementsClient {

    public static final StreamElementsClient INSTANCE = new StreamElementsClient();

    private static final String URL = "https://realtime.streamelements.com";

    /**
     * Volatile because the socket library's listener threads and callers of connect or disconnect
     * can both touch it; it is null whenever no connection is set up.
     */
    private volatile Socket socket;
    /**
     * Tracks authentication, not the raw transport: it is set only on "authenticated" and cleared
     * on unauthorized, disconnect, connect error or disconnect().
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);

    private StreamElementsClient() {}

    public boolean isConnected() { return connected.get(); }

    public void connect() {
        // Closing the old socket first means repeated calls never leave two live sockets that both
        // dispatch the same tips.
        disconnect();
        String jwt = ConfigManager.get().streamElements.jwtToken;
        if (jwt == null || jwt.isBlank()) {
            TelsaNix.LOGGER.warn("StreamElements: JWT no configurado, saltando connect");
            return;
        }
        try {
            Socket s = IO.socket(URI.create(URL));

            // Authentication is sent from the connect listener, so it is repeated after every
            // transport connect; the JWT captured here is the one read at connect time, so a
            // changed token needs a new connect().
            s.on(Socket.EVENT_CONNECT, args -> {
                JSONObject auth = new JSONObject();
                try {
                    auth.put("method", "jwt").put("token", jwt);
                } catch (Exception ignored) {}
                s.emit("authenticate", auth);
            });

            s.on("authenticated", args -> {
                connected.set(true);
                ChatNotifier.ok("StreamElements: alertas conectadas");
            });
            s.on("unauthorized", args -> {
                connected.set(false);
                TelsaNix.LOGGER.warn("StreamElements: JWT rechazado por el servidor");
            });
            s.on(Socket.EVENT_DISCONNECT, args -> connected.set(false));
            s.on(Socket.EVENT_CONNECT_ERROR, args -> {
                connected.set(false);
                TelsaNix.LOGGER.warn("StreamElements: error de conexi\u00f3n: {}",
                        args.length > 0 ? String.valueOf(args[0]) : "?");
            });

            s.on("event", this::onEvent);

            // Stored before connecting so that a disconnect() made during the handshake can still
            // find and close this socket.
            this.socket = s;
            s.connect();
        } catch (Exception e) {
            TelsaNix.LOGGER.warn("StreamElements: no se pudo conectar: {}", e.getMessage());
        }
    }

    public void disconnect() {
        connected.set(false);
        Socket s = this.socket;
        if (s != null) {
            s.disconnect();
            // off() with no arguments drops every listener, so a closed socket cannot later call
            // onEvent or change the connected flag.
            s.off();
            this.socket = null;
        }
    }

    private void onEvent(Object... args) {
        try {
            // Only the first argument is read, and it must already be a JSONObject; anything else
            // is ignored.
            if (args.length == 0 || !(args[0] instanceof JSONObject json)) return;
            if (ConfigManager.debugLogging()) {
                TelsaNix.LOGGER.info("[StreamElements] evento crudo: {}", json);
            }
            String listener = json.optString("listener", "");
            // Se aceptan los listeners "tip-latest" y "<id>:tip"
            if (!"tip-latest".equals(listener) && !listener.endsWith(":tip")) return;
            JSONObject event = json.optJSONObject("event");
            if (event == null) return;
            JSONObject data = event.optJSONObject("data");
            // Name and message come from the event object, while amount and currency come from its
            // nested data; a missing name falls back to "Alguien".
            String name = event.optString("name", "Alguien");
            // The amount goes through optDouble, so 5 becomes "5.0" and a missing amount becomes
            // "0.0"; with no data object, amount and currency are empty and the trimmed content is
            // just "ha donado".
            String amountStr = data != null ? String.valueOf(data.optDouble("amount", 0)) : "";
            String currency = data != null ? data.optString("currency", "") : "";
            String tipMessage = event.optString("message", "");
            String content = "ha donado " + amountStr + " " + currency +
                    (tipMessage.isBlank() ? "" : ": " + tipMessage);
            dispatchDonation(name, content.trim());
        } catch (Exception e) {
            // Parse failures are logged only at debug level, so a malformed event is dropped and
            // the socket keeps running.
            TelsaNix.LOGGER.debug("[StreamElements] error procesando evento: {}", e.getMessage());
        }
    }

    private void dispatchDonation(String name, String content) {
        // A random UUID for each donation gives even a repeat donor a new profile id every time.
        UserProfile author = new UserProfile("streamelements_" + UUID.randomUUID(), name, "", 0xFF6BE585);
        // Every tip is tagged as a Twitch message of type DONATION, with one streamelements badge
        // and the text as a single plain segment.
        UnifiedChatMessage msg = new UnifiedChatMessage(
                "streamelements-" + UUID.randomUUID(),
                Platform.TWITCH,
                System.currentTimeMillis(),
                author,
                content,
                List.of(new MessageSegment.TextSegment(content)),
                List.of(new ChatBadge("streamelements", "streamelements", "", -1)),
                MessageType.DONATION
        );
        ChatMessageDispatcher.INSTANCE.dispatch(msg);
    }
}
