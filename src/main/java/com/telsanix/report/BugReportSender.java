package com.telsanix.report;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telsanix.TelsaNix;
import com.telsanix.TelsaNixConstants;
import com.telsanix.config.ConfigManager;
import com.telsanix.config.TelsaNixConfig;
import com.telsanix.util.ChatNotifier;
import com.telsanix.util.ModInfo;
import com.telsanix.util.ModLogger;
import com.telsanix.util.ThreadUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Reportes de errores automáticos al webhook de Discord de TelsaNix.
 *
 * USO desde la UI:
 *   BugReportSender.report("El widget de Kick no carga");
 *
 * PAYLOAD:
 *   - Embed de Discord con título, descripción y campos (usuario, perfil,
 *     plataformas conectadas, entorno del mod, estado del mod.log).
 *   - El mensaje escrito por el usuario va en la descripción del embed.
 *   - mod.log (últimos 10MB) se adjunta como archivo multipart.
 *   - Sin el log (archivo ausente, error de lectura, etc.) el mensaje se
 *     manda sin adjunto, no se rompe.
 *
 * La URL del webhook se obtiene en runtime desde
 * TelsaNixConstants.reportWebhookUrl() y solo se acepta si es un webhook
 * de Discord.
 *
 * ANTI-SPAM:
 *   - 60s de cooldown global por sesión (se setea al empezar el envío; si
 *     falla no se reintenta automáticamente — el usuario reintenta a mano).
 *   - Mensaje truncado a 1.500 chars.
 */
public final class BugReportSender {

    /**
     * Both timeouts apply separately to connecting and to each read, so a stalled upload can hold
     * an IO_POOL thread about 30s before failing.
     */
    private static final int  CONNECT_TIMEOUT_MS = 15_000;
    private static final int  READ_TIMEOUT_MS    = 15_000;
    private static final long COOLDOWN_MS        = 60_000L;
    private static final int  MAX_MESSAGE_CHARS  = 1_500;
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes. Logs at or under this size are sent whole.
     */
    private static final long MAX_ATTACHMENT_BYTES = 10L * 1024 * 1024;
    private static final int  DISCORD_RED        = 0xE7_4C_3C;

    /**
     * Zero at start makes the elapsed time huge, so the first report of the session is never
     * blocked.
     */
    private static volatile long lastSentAtMs = 0L;

    private BugReportSender() {}

    /**
     * Envía un reporte al webhook. Validación + truncado síncronos
     * (barato) y el I/O de red en un hilo del pool compartido — el caller
     * (botón de la UI) nunca bloquea. Muestra el mensaje de éxito/error al
     * jugador via {@link ChatNotifier}.
     */
    public static void report(String rawMessage) {
        // Returns null for null or blank input. Otherwise rawMessage is non-null from here on,
        // which the trim below relies on.
        String message = sanitize(rawMessage);
        if (message == null) {
            ChatNotifier.warn("El mensaje del reporte no puede estar vacío.");
            return;
        }
        long remaining = cooldownRemainingMs();
        if (remaining > 0) {
            // Rounds up so the wait never shows "0s" while still blocked. For example, 1,500 ms
            // left shows "2s".
            ChatNotifier.warn("Esperá " + Math.ceilDiv(remaining, 1000) + "s antes de enviar otro reporte.");
            return;
        }
        // Marca el cooldown de entrada — si la red falla más adelante NO se
        // resetea, evitando que un usuario en una red rota se quede enviando
        // reporte tras reporte a Discord.
        lastSentAtMs = System.currentTimeMillis();
        // Only sanitize changes the trimmed text, and only by truncating, so any difference means
        // the message was cut.
        boolean truncated = !message.equals(rawMessage.trim());
        String username = playerName();

        ChatNotifier.info("Enviando reporte...");
        // The network call and its result notice run off the calling thread. The cooldown is
        // already set, so a second click during the send is refused.
        ThreadUtil.IO_POOL.submit(() -> {
            Result r = sendInternal(message, username, truncated);
            if (r.success()) ChatNotifier.ok(r.message()); else ChatNotifier.error(r.message());
        });
    }

    private static String sanitize(String raw) {
        if (raw == null) return null;
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) return null;
        if (trimmed.length() > MAX_MESSAGE_CHARS) {
            // The result is 1,500 chars plus the 12-char suffix, 1,512 in total.
            return trimmed.substring(0, MAX_MESSAGE_CHARS) + " …(truncado)";
        }
        return trimmed;
    }

    private static long cooldownRemainingMs() {
        // Example: last send 45,000 ms ago gives 60,000 - 45,000 = 15,000 ms left. Once a minute
        // has passed it is clamped to 0.
        long elapsed = System.currentTimeMillis() - lastSentAtMs;
        return Math.max(0L, COOLDOWN_MS - elapsed);
    }

    private static String playerName() {
        try {
            LocalPlayer player = Minecraft.getInstance().player;
            // Falls back to "?" when no player exists or the lookup throws, so a report can still
            // be sent.
            return player != null ? player.getName().getString() : "?";
        } catch (Exception e) {
            return "?";
        }
    }

    private static Result sendInternal(String message, String username, boolean truncated) {
        String url = TelsaNixConstants.reportWebhookUrl();
        // Only an https Discord webhook URL is accepted. Anything else fails before any file or
        // network access.
        if (url == null || url.isBlank() || !url.startsWith("https://discord.com/api/webhooks/")) {
            return Result.error("El webhook de reportes no está configurado. Avisale al autor del mod.");
        }
        try {
            // Null here means the log is absent or unreadable. The report then goes out as plain
            // JSON with no attachment.
            byte[] log = readFullLog();
            JsonObject payload = buildPayload(message, username, log != null);
            int status = (log != null)
                    ? postMultipart(url, payload.toString(), "mod.log", log)
                    : postJson(url, payload.toString());
            // Both 200 and 204 count as delivered. Every other status goes to describeError.
            if (status == 200 || status == 204) {
                return Result.ok(truncated
                        ? "Reporte enviado (mensaje truncado a " + MAX_MESSAGE_CHARS + " caracteres). ¡Gracias!"
                        : "Reporte enviado. ¡Gracias!");
            }
            return Result.error(describeError(status));
        } catch (IOException ioe) {
            TelsaNix.LOGGER.warn("[BugReportSender] {}", ioe.getMessage());
            // Only network failures show their message to the player. Any other exception gets a
            // generic text.
            return Result.error("No se pudo contactar con Discord: " + ioe.getMessage());
        } catch (Exception e) {
            TelsaNix.LOGGER.warn("[BugReportSender] {}", e.getMessage());
            return Result.error("Error inesperado enviando el reporte.");
        }
    }

    /** No filtra el cuerpo crudo de la respuesta de Discord — solo códigos conocidos traducidos. */
    private static String describeError(int status) {
        return switch (status) {
            case 400 -> "Discord rechazó el reporte (400) — probá con un mensaje distinto.";
            case 401, 403, 404 -> "El webhook de reportes no está disponible ahora mismo.";
            case 429 -> "Discord está limitando los envíos, probá de nuevo en unos segundos.";
            default -> status >= 500
                    ? "Discord no está disponible ahora mismo, probá más tarde."
                    : "Error inesperado enviando el reporte (HTTP " + status + ").";
        };
    }

    private static JsonObject buildPayload(String message, String username, boolean hasLogAttachment) {
        JsonObject embed = new JsonObject();
        // The username also appears in the first field, so both places show the same "?" fallback.
        embed.addProperty("title", "🐞 Reporte de " + username);
        embed.addProperty("description", message);
        // Embed colors are sent as a plain RGB integer, not a hex string.
        embed.addProperty("color", DISCORD_RED);
        // Instant.toString gives ISO-8601 UTC, the form embed timestamps take.
        embed.addProperty("timestamp", Instant.now().toString());

        JsonObject footer = new JsonObject();
        footer.addProperty("text", "TelsaNix automated report");
        embed.add("footer", footer);

        JsonArray fields = new JsonArray();
        // Inline fields can sit side by side. Entorno and mod.log are full-width.
        fields.add(field("Usuario Minecraft", username, true));
        fields.add(field("Perfil overlay", activeProfileLabel(), true));
        fields.add(field("Plataformas conectadas", connectedPlatformsLabel(), true));
        fields.add(field("Entorno", ModInfo.environmentSummary(), false));
        fields.add(field("mod.log", hasLogAttachment
                ? "Adjunto en este mensaje."
                : "(sin datos de log disponibles)", false));
        embed.add("fields", fields);

        JsonArray embeds = new JsonArray();
        embeds.add(embed);

        JsonObject payload = new JsonObject();
        // This overrides the webhook's display name for this message only.
        payload.addProperty("username", "TelsaNix Bug Reports");
        payload.add("embeds", embeds);
        return payload;
    }

    private static JsonObject field(String name, String value, boolean inline) {
        JsonObject f = new JsonObject();
        f.addProperty("name", name);
        f.addProperty("value", value);
        f.addProperty("inline", inline);
        return f;
    }

    private static String activeProfileLabel() {
        try {
            String profile = ConfigManager.get().activeProfile;
            // Null, blank or a failed config read all show as "?".
            return (profile != null && !profile.isBlank()) ? profile : "?";
        } catch (Exception e) {
            return "?";
        }
    }

    private static String connectedPlatformsLabel() {
        try {
            TelsaNixConfig cfg = ConfigManager.get();
            List<String> platforms = new ArrayList<>();
            if (cfg.twitch != null && cfg.twitch.enabled)       platforms.add("Twitch");
            if (cfg.kick != null && cfg.kick.enabled)           platforms.add("Kick");
            if (cfg.youtube != null && cfg.youtube.enabled) platforms.add("YouTube");
            if (cfg.tiktok != null && cfg.tiktok.enabled)   platforms.add("TikTok");
            // The order is fixed: Twitch, Kick, YouTube, TikTok. "Ninguna" means the config was
            // read but none are enabled, while "?" means the read failed.
            return platforms.isEmpty() ? "Ninguna" : String.join(", ", platforms);
        } catch (Exception e) {
            return "?";
        }
    }

    /**
     * Últimos 10MB del mod.log (o el archivo completo si pesa menos). Al
     * truncar, descarta la PRIMERA línea parcial que cae en el borde del
     * tramo leído (casi seguramente quedó cortada por el seek byte a byte).
     */
    private static byte[] readFullLog() {
        try {
            Path logFile = Minecraft.getInstance().gameDirectory.toPath().resolve("telsanix").resolve("mod.log");
            if (!Files.exists(logFile)) return null;
            long length = Files.size(logFile);
            // Files of exactly 10 MB are also read whole, without the truncation notice.
            if (length <= MAX_ATTACHMENT_BYTES) {
                return Files.readAllBytes(logFile);
            }
            try (RandomAccessFile raf = new RandomAccessFile(logFile.toFile(), "r")) {
                // Example: a 12 MB file seeks to 2 MB and reads the last 10 MB. The cast to int
                // below is safe because the span is always MAX_ATTACHMENT_BYTES.
                long start = length - MAX_ATTACHMENT_BYTES;
                raf.seek(start);
                byte[] buf = new byte[(int) (length - start)];
                raf.readFully(buf);
                String text = new String(buf, StandardCharsets.UTF_8);
                // Descarta la línea cortada al inicio del tramo, si hay \n antes del final.
                int firstNewline = text.indexOf('\n');
                String trimmed = "(log truncado a los últimos 10 MB)\n"
                        + (firstNewline >= 0 ? text.substring(firstNewline + 1) : text);
                return trimmed.getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Any failure leads to a report without the log rather than no report at all.
            return null;
        }
    }

    private static int postJson(String endpoint, String jsonBody) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        byte[] bytes = jsonBody.getBytes(StandardCharsets.UTF_8);
        // The exact length must be known before writing. Writing more or fewer bytes makes the
        // stream throw.
        conn.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(bytes);
        }
        int status = conn.getResponseCode();
        // The response code is all that is used. Any error body is only read to empty the
        // connection.
        drainErrorStream(conn);
        return status;
    }

    private static int postMultipart(String endpoint, String jsonPayload, String fileName, byte[] fileBytes) throws IOException {
        // nanoTime makes it unlikely the boundary text appears inside the JSON or the log.
        String boundary = "TelsaNixReport" + System.nanoTime();
        byte[] boundaryBytes = ("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] closeBytes    = ("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        // This part ends with its own CRLF, so the next boundary starts on a fresh line.
        byte[] payloadPart   = ("Content-Disposition: form-data; name=\"payload_json\"\r\n" +
                "Content-Type: application/json\r\n\r\n" +
                jsonPayload + "\r\n").getBytes(StandardCharsets.UTF_8);
        // "payload_json" carries the embed and "files[0]" the attachment it describes.
        byte[] filePartHeader = ("Content-Disposition: form-data; name=\"files[0]\"; filename=\"" + fileName + "\"\r\n" +
                "Content-Type: text/plain\r\n\r\n").getBytes(StandardCharsets.UTF_8);

        // Content-Length calculado: setFixedLengthStreamingMode exige el
        // tamaño exacto del cuerpo de antemano. Incluye los 2 bytes de "\r\n"
        // extra que van ANTES del close-delim.
        int contentLength = boundaryBytes.length + payloadPart.length
                + boundaryBytes.length + filePartHeader.length + fileBytes.length + 2
                + closeBytes.length;

        HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        conn.setFixedLengthStreamingMode(contentLength);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(boundaryBytes);
            os.write(payloadPart);
            os.write(boundaryBytes);
            os.write(filePartHeader);
            os.write(fileBytes);
            // This CRLF ends the file content before the closing delimiter. It is the +2 counted
            // above.
            os.write("\r\n".getBytes(StandardCharsets.UTF_8));
            os.write(closeBytes);
        }
        int status = conn.getResponseCode();
        drainErrorStream(conn);
        return status;
    }

    private static void drainErrorStream(HttpURLConnection conn) throws IOException {
        // Reading and closing the error body lets HttpURLConnection reuse the connection. It is
        // null when there is no error body.
        try (InputStream err = conn.getErrorStream()) {
            if (err != null) err.readAllBytes();
        }
    }

    public record Result(boolean success, String message) {
        public static Result ok(String msg)    { return new Result(true, msg); }
        public static Result error(String msg) { return new Result(false, msg); }
    }
}
