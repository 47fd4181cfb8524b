/*
 * Tests the chat path through its shared singletons: the filtered window of the bounded queue, and
 * the dispatcher dropping blocked users and words before queueing and counting. It also checks
 * that the continuous exporter writes a JSON line for a dispatched message only while its config
 * flag is on. The last two tests call ChatOverlayTest.reset() before changing the shared
 * ConfigManager settings.
 */
package com.telsanix.chat;

import static com.telsanix.render.ChatOverlayTest.msg;
import static org.junit.jupiter.api.Assertions.*;

import com.telsanix.config.ConfigManager;
import com.telsanix.model.Platform;
import com.telsanix.model.UnifiedChatMessage;
import com.telsanix.render.ChatOverlayTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

class ChatPipelineTest {
    @Test
    void queueWindowCountsFilteredAndKeepsNewestLastWithinItsBound() {
        ChatMessageQueue q = new ChatMessageQueue(6);
        // Even i are TWITCH and odd i KICK, so eight adds go into a queue built with a bound of
        // six.
        for (int i = 0; i < 8; i++) q.add(msg(i % 2 == 0 ? Platform.TWITCH : Platform.KICK, "u", "m" + i));
        List<UnifiedChatMessage> out = new ArrayList<>();
        // The expected values show that the returned count and the output differ: three TWITCH
        // messages match, yet only two are copied to out, oldest first.
        int passed = q.drainWindowFiltered(1, 2, m -> m.platform() == Platform.TWITCH, out);
        assertEquals(3, passed); // the bound dropped m0: twitch left m2, m4, m6
        assertEquals(List.of("m2", "m4"), out.stream().map(UnifiedChatMessage::content).toList());
    }

    @Test
    void blockedUsersAndWordsAreDroppedBeforeTheQueueAndStats() {
        ChatOverlayTest.reset();
        // Both entries use different spacing or case from the dispatched name and text, so the
        // test also covers trimming and case-insensitive matching.
        ConfigManager.get().blockedUsers.add(" Troll ");
        ConfigManager.get().blockedWords.add("Enlace");
        ChatMessageDispatcher d = ChatMessageDispatcher.INSTANCE;
        // A baseline is read first because the dispatcher singleton is shared with other tests, so
        // only the difference is checked.
        int before = d.sessionMessageCount();
        d.dispatch(msg(Platform.TWITCH, "troll", "hola"));
        d.dispatch(msg(Platform.TWITCH, "ana", "mira este ENLACE"));
        d.dispatch(msg(Platform.TWITCH, "ana", "hola"));
        assertEquals(List.of("hola"), d.getQueue().snapshot().stream().map(UnifiedChatMessage::content).toList());
        assertEquals(before + 1, d.sessionMessageCount());
        // Blocked authors must also stay out of the chatter ranking, not just out of the queue.
        assertTrue(d.topChatters(10).stream().noneMatch(e -> e.getKey().equals("troll")));
    }

    @Test
    void exporterAppendsOneJsonLineWhileOn() throws Exception {
        ChatOverlayTest.reset();
        ConfigManager.get().overlay.continuousExport = true;
        ContinuousExporter.INSTANCE.start();
        ChatMessageDispatcher.INSTANCE.dispatch(msg(Platform.KICK, "ana", "exportame"));
        // The flag is turned off without stopping the exporter, so the assertion below shows that
        // each dispatch checks the flag itself.
        ConfigManager.get().overlay.continuousExport = false;
        ChatMessageDispatcher.INSTANCE.dispatch(msg(Platform.KICK, "ana", "esto no"));

        Path dir = FabricLoader.getInstance().getGameDir().resolve("telsanix");
        Path file;
        try (var files = Files.list(dir)) {
            // Among the chat-export- files, the one whose path sorts last is read. orElseThrow
            // fails the test when there is none.
            file = files.filter(f -> f.getFileName().toString().startsWith("chat-export-")).max(Path::compareTo).orElseThrow();
        }
        List<String> lines = Files.readAllLines(file);
        // Only the last line is checked, because the exporter appends to the file and other lines
        // may already be in it.
        String last = lines.get(lines.size() - 1);
        assertTrue(last.contains("\"content\":\"exportame\"") && last.contains("\"platform\":\"KICK\""), last);
        assertTrue(lines.stream().noneMatch(l -> l.contains("esto no")));
    }
}
