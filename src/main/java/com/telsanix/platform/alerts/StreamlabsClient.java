/*
 * Keeps one shared socket.io connection to Streamlabs, authenticated by the configured token, and
 * turns donation events into chat messages. connect() first closes any earlier socket through
 * disconnect(), then registers listeners and opens the new one. Incoming "event" payloads go
 * through onEvent, which keeps only the "donation" type and sends each entry of its message array
 * through dispatchDonation to ChatMessageDispatcher. The connected flag follows the transport
 * state and is shared between the listener threads and callers.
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
import io.socket.client.SocketOptionBuilder;

import java.net.URI;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Conecta al WebSocket de Streamlabs y convierte los eventos de
 * donacion a MessageType.DONATION.
 */
public final class StreamlabsClient {

    public static final StreamlabsClient INSTANCE = new StreamlabsClient();

    private static final String URL = "https://sockets.streamlabs.com";

    /**
     * Volatile because listener threads and connect or disconnect callers share it; it is null
     * whenever no connection exists.
     */
    private volatile Socket socket;
    private final AtomicBoolean connected = new AtomicBoolean(false);

    private StreamlabsClient() {}

    public boolean isConnected() { return connected.get(); }

    public void connect() {
        // Closing any earlier socket first keeps a repeated connect from leaving two sockets that
        // would dispatch each donation twice.
        disconnect();
        String token = ConfigManager.get().streamlabs.token;
        if (token == null || token.isBlank()) {
            TelsaNix.LOGGER.warn("Streamlabs: token no configurado, saltando connect");
            return;
        }
        try {
            // The token travels as a query parameter of the socket URL, so there is no separate
            // authenticate step after connecting.
            IO.Options opts = SocketOptionBuilder.builder()
                    .setQuery("token=" + token)
                    .build();
            Socket s = IO.socket(URI.create(URL), opts);

            s.on(Socket.EVENT_CONNECT, args -> {
                // Set as soon as the transport connects, since no separate authentication reply is
                // waited for.
                connected.set(true);
                ChatNotifier.ok("Streamlabs: alertas conectadas");
            });
            s.on(Socket.EVENT_DISCONNECT, args -> connected.set(false));
            s.on(Socket.EVENT_CONNECT_ERROR, args -> {
                connected.set(false);
                TelsaNix.LOGGER.warn("Streamlabs: error de conexi\u00f3n: {}",
                        args.length > 0 ? String.valueOf(args[0]) : "?");
            });

            s.on("event", this::onEvent);

            // Stored before connecting so that a disconnect() made during the handshake can still
            // close this socket.
            this.socket = s;
            s.connect();
        } catch (Exception e) {
            TelsaNix.LOGGER.warn("Streamlabs: no se pudo conectar: {}", e.getMessage());
        }
    }

    public void disconnect() {
        connected.set(false);
        Socket s = this.socket;
        if (s != null) {
            s.disconnect();
            // off() removes every listener, so a closed socket can no longer reach onEvent or
            // change the connected flag.
            s.off();
            this.socket = null;
        }
    }

    private void onEvent(Object... args) {
        try {
            if (args.length == 0 || !(args[0] instanceof JSONObject json)) return;
            if (ConfigManager.debugLogging()) {
                TelsaNix.LOGGER.info("[Streamlabs] evento crudo: {}", json);
            }
            // A missing type defaults to empty and is therefore dropped by the check below.
            String type = json.optString("type", "");
            // Solo se procesan los eventos de tipo "donation"
            if (!"donation".equals(type)) return;

            // "message" is an array, so one event can carry several donations; each non-null entry
            // becomes its own chat message, and null entries are skipped.
            JSONArray messages = json.optJSONArray("message");
            if (messages == null) return;

            for (int i = 0; i < messages.length(); i++) {
                JSONObject m = messages.optJSONObject(i);
                if (m == null) continue;
                String name = m.optString("name", "Alguien");
                // The amount is read as a string, so it is shown as the payload gives it, without
                // the double formatting used for StreamElements.
                String amount = m.optString("amount", "");
                String currency = m.optString("currency", "");
                String msgText = m.optString("message", "");
                // For example, amount 10, currency USD and message "hola" give "ha donado 10 USD:
                // hola"; a blank message drops the colon part.
                String content = "ha donado " + amount + " " + currency +
                        (msgText.isBlank() ? "" : ": " + msgText);
                dispatchDonation(name, content.trim());
            }
        } catch (Exception e) {
            // Parse failures are logged only at debug level, so a malformed event is dropped and
            // the socket keeps running.
            TelsaNix.LOGGER.debug("[Streamlabs] error procesando evento: {}", e.getMessage());
        }
    }

    private void dispatchDonation(String name, String content) {
        // A random UUID for each donation gives even a repeat donor a new profile id every time.
        UserProfile author = new UserProfile("streamlabs_" + UUID.randomUUID(), name, "", 0xFF80F5FF);
        UnifiedChatMessage msg = new UnifiedChatMessage(
                "streamlabs-" + UUID.randomUUID(),
                Platform.TWITCH,
                System.currentTimeMillis(),
                author,
                content,
                List.of(new MessageSegment.TextSegment(content)),
                List.of(new ChatBadge("streamlabs", "streamlabs", "", -1)),
                MessageType.DONATION
        );
        ChatMessageDispatcher.INSTANCE.dispatch(msg);
    }
}
