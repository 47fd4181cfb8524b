/*
 * Each level method passes the pattern and arguments to the game logger first, then to write().
 * write() formats them again with SLF4J's MessageFormatter and adds the local time and the level.
 * The file is opened, appended to and closed on every call, and no handle is kept between calls.
 */
package com.telsanix.util;

import com.telsanix.TelsaNix;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

/**
 * Logs to the game log (TelsaNix.LOGGER) and appends the same line to <gameDir>/telsanix/mod.log,
 * the file a bug report attaches. Messages use SLF4J's {} placeholders; a trailing Throwable is
 * logged with its stack trace.
 */
public final class ModLogger {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private ModLogger() {}

    public static void info(String msg, Object... args) {
        TelsaNix.LOGGER.info(msg, args);
        write("INFO", msg, args);
    }

    public static void warn(String msg, Object... args) {
        TelsaNix.LOGGER.warn(msg, args);
        write("WARN", msg, args);
    }

    public static void error(String msg, Object... args) {
        TelsaNix.LOGGER.error(msg, args);
        write("ERROR", msg, args);
    }

    /**
     * Synchronized so that lines from different threads are written one at a time and never
     * interleave in the file.
     */
    private static synchronized void write(String level, String msg, Object[] args) {
        // arrayFormat fills the {} slots in order. A trailing Throwable with no slot left is
        // returned separately: ("x {}", 3, ex) gives the text "x 3" plus ex.
        FormattingTuple t = MessageFormatter.arrayFormat(msg, args);
        StringBuilder line = new StringBuilder()
                .append('[').append(LocalDateTime.now().format(TIME)).append("] [").append(level).append("] ")
                .append(t.getMessage()).append(System.lineSeparator());
        if (t.getThrowable() != null) {
            StringWriter sw = new StringWriter();
            t.getThrowable().printStackTrace(new PrintWriter(sw));
            line.append(sw);
        }
        try {
            Path file = FabricLoader.getInstance().getGameDir().resolve("telsanix").resolve("mod.log");
            // The telsanix folder is created on first use. CREATE with APPEND makes a new file, or
            // adds to the end of an existing one.
            Files.createDirectories(file.getParent());
            Files.writeString(file, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // A failed file write is reported only to the game log, not through warn(), because
            // warn() would try to write the file again.
            TelsaNix.LOGGER.warn("mod.log no se pudo escribir: {}", e.getMessage());
        }
    }
}
