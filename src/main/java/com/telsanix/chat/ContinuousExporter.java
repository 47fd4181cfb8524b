/*
 * Writes this session's dispatched messages to a JSON-lines file. start() fixes the path once from
 * the current time, and the dispatcher then calls append() for each message. Each append creates
 * the folder if needed and adds one line. A failed write is logged and that message is not
 * written. Both methods are synchronized, so lines never interleave.
 */
package com.telsanix.chat;

import com.google.gson.JsonObject;
import com.telsanix.config.ConfigManager;
import com.telsanix.model.UnifiedChatMessage;
import com.telsanix.util.ModLogger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.fabricmc.loader.api.FabricLoader;

/** Appends every dispatched message as one JSON line to <gameDir>/telsanix/chat-export-<start>.jsonl. */
public final class ContinuousExporter {
    public static final ContinuousExporter INSTANCE = new ContinuousExporter();

    /**
     * Null until start(); append() writes nothing while it is null.
     */
    private Path file;

    private ContinuousExporter() {}

    /** Picks this session's file; later calls keep it. */
    public synchronized void start() {
        // Turning export off and on again keeps writing to the same file.
        if (file != null) return;
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        file = FabricLoader.getInstance().getGameDir().resolve("telsanix").resolve("chat-export-" + stamp + ".jsonl");
        ModLogger.info("[Export] Exportando el chat a {}", file);
    }

    /** Written only once started and while overlay.continuousExport is on. */
    synchronized void append(UnifiedChatMessage msg) {
        // Checked on each message, so switching the setting off stops writing without removing the
        // file.
        if (file == null || !ConfigManager.get().overlay.continuousExport) return;
        JsonObject o = new JsonObject();
        o.addProperty("id", msg.id());
        o.addProperty("platform", msg.platform().name());
        o.addProperty("timestampMs", msg.timestampMs());
        // A missing author is written as an empty string.
        o.addProperty("author", msg.author() == null ? "" : msg.author().displayName());
        o.addProperty("content", msg.content());
        o.addProperty("type", msg.type() == null ? null : msg.type().name());
        try {
            Files.createDirectories(file.getParent());
            // CREATE with APPEND starts the file on the first line and adds to it afterwards.
            Files.writeString(file, o + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            ModLogger.warn("[Export] No se pudo escribir {}: {}", file, e.getMessage());
        }
    }
}
