/*
 * Drives the Kick, YouTube and TikTok connections end to end through their auth screens on the
 * Console host, against StandinServices, which plays the platforms and logs each request it
 * serves. Commands sent to the services set up channels, users, blocked routes and live viewer
 * counts; the tests then click and type on screens and wait for log lines, for HUD frame text, or
 * for the message in ChatMessageDispatcher's queue. Config and connections are shared static
 * state, so clear() runs before each test and once after all to disable the three platforms, blank
 * their fields, save, reconnect and drain the services log.
 */
package com.telsanix.platform;

import static org.junit.jupiter.api.Assertions.*;

import com.telsanix.StandinServices;
import com.telsanix.chat.ChatMessageDispatcher;
import com.telsanix.config.ConfigManager;
import com.telsanix.config.TelsaNixConfig;
import com.telsanix.model.ChatBadge;
import com.telsanix.model.Platform;
import com.telsanix.model.UnifiedChatMessage;
import com.telsanix.platform.kick.KickAuthProvider;
import com.telsanix.platform.tiktok.EulerStreamHttpAdapter;
import com.telsanix.screen.KickAuthScreen;
import com.telsanix.screen.TikTokAuthScreen;
import com.telsanix.screen.YouTubeAuthScreen;

import io.github.jwdeveloper.tiktok.data.requests.LiveUserData;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.host.Console;

/** Kick, YouTube and TikTok through their screens and connections against the stand-in services. */
class PlatformConnectionsTest {
    /**
     * The three platforms this class enables and resets; Twitch is not touched here.
     */
    private static final List<Platform> MINE = List.of(Platform.KICK, Platform.YOUTUBE, Platform.TIKTOK);

    @BeforeAll
    static void boot() {
        StandinServices.start();
        Console.boot();
    }

    @BeforeEach
    void reset() {
        clear();
    }

    @AfterAll
    static void clear() {
        Console.run("join Steve"); // closes the last test's screen first: closing saves its fields
        TelsaNixConfig c = ConfigManager.get();
        c.kick.enabled = c.youtube.enabled = c.tiktok.enabled = false;
        c.kick.channelName = c.kick.manualChatroomId = c.kick.chatroomResolvedForChannel = "";
        c.kick.chatroomId = 0;
        c.youtube.channelHandle = "";
        c.tiktok.channelName = c.tiktok.sessionId = c.tiktok.ttTargetIdc = c.tiktok.apiKey = "";
        c.overlay.viewCounter.enabled = false;
        ConfigManager.saveNow();
        MINE.forEach(PlatformManager.INSTANCE::reconnect);
        StandinServices.drain();
    }

    /**
     * Each round runs "wait 50" on Console so host ticks keep running; on timeout the failure
     * message carries the current frame.
     */
    static void until(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) Console.run("wait 50");
        assertTrue(cond.getAsBoolean(), () -> "timed out at " + Console.run("frame"));
    }

    static String frameWith(String text) {
        // A one-element array lets the lambda keep the last frame it read, which is returned once
        // it holds the text.
        String[] f = {""};
        until(() -> (f[0] = Console.run("frame")).contains(text), 15_000);
        return f[0];
    }

    /** The last word of the services' line containing text. */
    static String made(String command, String text) {
        StandinServices.send(command);
        String line = StandinServices.await(text, 5_000);
        // With a line ending in "chatroom 1234" this returns "1234"; a line without a space is
        // returned whole.
        return line.substring(line.lastIndexOf(' ') + 1);
    }

    /** Types the chat line on the services and returns the dispatched message once the HUD shows it. */
    static UnifiedChatMessage typedLineOnHud(Platform p, String command, String text) {
        // Waits for the connection first so the typed line is not sent before anyone listens.
        until(() -> PlatformManager.INSTANCE.isConnected(p), 15_000);
        Console.run("esc");
        StandinServices.send(command + " " + text);
        frameWith(text);
        // Returns the first queued message with exactly this content; orElseThrow fails if the
        // queue no longer holds it.
        return ChatMessageDispatcher.INSTANCE.getQueue().snapshot().stream()
                .filter(m -> m.content().equals(text)).findFirst().orElseThrow();
    }

    static List<String> badges(UnifiedChatMessage m) {
        return m.badges().stream().map(ChatBadge::id).toList();
    }

    @Test
    void kickScreenResolvesTheChatroomAndTypedChatReachesTheHud() {
        // The services create the channel and answer with its chatroom id as the last word.
        String room = made("kick-channel Kick_Streamer", "channel kick_streamer: chatroom");
        Minecraft.getInstance().gui.setScreen(new KickAuthScreen(null));
        // The channel field is hit by its screen position, not by a label.
        Console.run("click 100 95");
        Console.run("type Kick_Streamer");
        Console.run("click Resolver ID");
        frameWith("Chatroom ID: " + room);
        // Resolving alone already stores the chatroom id in config, before Conectar is pressed.
        assertEquals(Long.parseLong(room), ConfigManager.get().kick.chatroomId);
        Console.run("click Conectar");
        assertTrue(ConfigManager.get().kick.enabled);
        StandinServices.await("GET kick.com/ -> 200", 10_000); // the Pusher key, from the page
        StandinServices.await("subscribe chatrooms." + room + ".v2", 10_000);

        // The services command is platform, channel, Author/badges, then the chat text.
        UnifiedChatMessage m = typedLineOnHud(Platform.KICK, "kick kick_streamer Mod_Ana/moderator,vip", "hola desde kick");
        assertEquals(Platform.KICK, m.platform());
        assertEquals("Mod_Ana", m.author().displayName());
        assertEquals(List.of("moderator", "vip"), badges(m));
        // The author gets a name colour other than opaque white.
        assertNotEquals(0xFFFFFFFF, m.author().nameColor());
    }

    @Test
    void kickResolveFallsBackRouteByRouteUntilCloudflareBlocksThemAll() {
        long room = Long.parseLong(made("kick-channel Fallback_K", "channel fallback_k: chatroom"));
        made("kick-channel sin_chat none", "channel sin_chat");
        // Each step lists the routes the services block and the log line of the route that then
        // answers, so with v2 blocked the resolver moves to the v1 API, then the mirror, then the
        // channel page, then the proxy, and still finds the same id.
        String[][] steps = {{"v2", "kick.com/api/v1/channels/fallback_k -> 200"},
                {"v2,v1", "kickapi.hackmap.win/api/v2/channels/fallback_k -> 200"},
                {"v2,v1,mirror", "kick.com/fallback_k -> 200"},
                {"v2,v1,mirror,page", "api.allorigins.win/get https://kick.com/api/v2/channels/fallback_k (upstream 200 chatroom"}};
        try {
            for (String[] s : steps) {
                made("kick-block " + s[0], "Cloudflare blocks");
                // The padded, mixed-case name still resolves, so it is trimmed and matched in
                // lower case.
                assertEquals(room, KickAuthProvider.resolveChatroom(" Fallback_K ").chatroomId(), s[0]);
                StandinServices.await(s[1], 5_000);
            }
            // With all five routes blocked the result is -1 with the Cloudflare message, and
            // getPusherConfig returns null too.
            made("kick-block v2,v1,mirror,page,proxy", "Cloudflare blocks");
            assertEquals(new KickAuthProvider.ResolveResult(-1, "Bloqueado por Cloudflare. Usa el ID Manual."),
                    KickAuthProvider.resolveChatroom("fallback_k"));
            assertNull(KickAuthProvider.getPusherConfig());
            made("kick-block none", "Cloudflare blocks");
            // A channel without a chatroom gives -1, and a blank name gives the "Canal vacio"
            // error.
            assertEquals(-1, KickAuthProvider.resolveChatroom("sin_chat").chatroomId());
            assertEquals("Canal vacio", KickAuthProvider.resolveChatroom(" ").error());
        } finally {
            // Unblocks every route even if an assert failed, so later tests can reach Kick.
            StandinServices.send("kick-block none");
        }
    }

    @Test
    void youtubeScreenFindsTheLiveVideoAndTypedChatReachesTheHud() {
        made("youtube-channel @Canal_YT", "channel @Canal_YT");
        Minecraft.getInstance().gui.setScreen(new YouTubeAuthScreen(null));
        Console.run("click 100 115");
        Console.run("type @Canal_YT");
        Console.run("click Conectar");
        // The handle is stored as typed, "@" included.
        assertEquals("@Canal_YT", ConfigManager.get().youtube.channelHandle);
        StandinServices.await("GET /@Canal_YT/live -> live", 10_000);

        UnifiedChatMessage m = typedLineOnHud(Platform.YOUTUBE, "youtube @canal_yt Ana_YT/moderator,member", "hola desde youtube");
        assertEquals("Ana_YT", m.author().displayName());
        // The YouTube "member" badge is dispatched under the id "subscriber".
        assertEquals(List.of("moderator", "subscriber"), badges(m));
    }

    @Test
    void tiktokScreenConnectsThroughEulerStreamAndTypedCommentsReachTheHud() {
        made("tiktok-user streamer_tt", "@streamer_tt live in room");
        made("tiktok-apikey clave_euler", "API key registered");
        Minecraft.getInstance().gui.setScreen(new TikTokAuthScreen(null));
        // Three fields by screen position: user, session id, then API key.
        Console.run("click 100 77");
        Console.run("type streamer_tt");
        Console.run("click 100 115");
        Console.run("type ses123");
        Console.run("click 100 153");
        Console.run("type clave_euler");
        String f = Console.run("frame");
        // No text line of the frame may show the typed session id.
        assertTrue(f.lines().filter(l -> l.startsWith("text")).noneMatch(l -> l.contains("ses123")), f);
        Console.run("click Conectar");
        // The services log that the fetch carried the API key and a sessionid cookie.
        StandinServices.await("fetch @streamer_tt (api key ok, cookies: sessionid) -> room", 10_000);
        StandinServices.await("push connected to room", 10_000);

        UnifiedChatMessage m = typedLineOnHud(Platform.TIKTOK, "tiktok streamer_tt Fan_TT/moderator", "hola desde tiktok");
        assertEquals("Fan_TT", m.author().displayName());
        assertEquals(List.of("moderator"), badges(m));
    }

    @Test
    void eulerStreamAdapterFindsTheRoomIdWhereverTheAnswerPutsItAndSortsFailures() {
        String room = made("tiktok-user sala_tt", "@sala_tt live in room");
        // Builds an adapter with the given key and no cookies and fetches the user sala_tt.
        java.util.function.Function<String, LiveUserData.Response> fetch =
                key -> new EulerStreamHttpAdapter(key, "sala_tt", Map.of()).fetchLiveUserData(new LiveUserData.Request("sala_tt"));
        try {
            // The services put the room id under room_id, roomId, params, or nowhere; the first
            // three yield the real id, and with none the user is still Live but with room id "0".
            for (String shape : List.of("room_id", "roomId", "params", "none")) {
                made("tiktok-euler " + shape, "eulerstream puts the room id");
                LiveUserData.Response r = fetch.apply("");
                assertEquals(LiveUserData.UserStatus.Live, r.getUserStatus(), shape);
                assertEquals(shape.equals("none") ? "0" : room, r.getRoomInfo().getRoomId(), shape);
            }
            made("tiktok-euler room_id", "eulerstream puts the room id");
            // An unknown user gives NotFound, a wrong key (401) gives Offline, and a JSON body
            // after the live ended also gives Offline.
            assertEquals(LiveUserData.UserStatus.NotFound, new EulerStreamHttpAdapter("", "nadie_tt", Map.of())
                    .fetchLiveUserData(new LiveUserData.Request("nadie_tt")).getUserStatus());
            assertEquals(LiveUserData.UserStatus.Offline, fetch.apply("clave_mala").getUserStatus()); // 401
            made("live tiktok off", "every live ended");
            assertEquals(LiveUserData.UserStatus.Offline, fetch.apply("").getUserStatus());  // a JSON body
        } finally {
            // Restores the room_id shape and live TikTok so later tests are unaffected.
            StandinServices.send("tiktok-euler room_id");
            StandinServices.send("live tiktok 0");
        }
    }

    @Test
    void viewerCountsOfTheConnectedPlatformsAddUpInTheWidget() {
        made("kick-channel cuenta_k", "channel cuenta_k");
        made("youtube-channel @cuenta_yt", "channel @cuenta_yt");
        made("tiktok-user cuenta_tt", "@cuenta_tt live in room");
        TelsaNixConfig c = ConfigManager.get();
        c.kick.channelName = "cuenta_k";
        c.tiktok.channelName = "cuenta_tt";
        c.youtube.channelHandle = "@cuenta_yt";
        c.kick.enabled = c.youtube.enabled = c.tiktok.enabled = true;
        c.overlay.viewCounter.enabled = true;
        ConfigManager.saveNow();
        MINE.forEach(PlatformManager.INSTANCE::reconnect);
        until(() -> MINE.stream().allMatch(PlatformManager.INSTANCE::isConnected), 15_000);
        // The widget must show 30 + 100 + 12 = 142, the sum over the three connected platforms.
        made("live kick 30", "every channel live");
        made("live youtube 100", "every channel live");
        made("live tiktok 12", "every user live");
        String[] f = {""};
        until(() -> {
            // poll() is called directly on each round so the counts are fetched without waiting
            // for a schedule.
            ViewerCountPoller.poll();
            return (f[0] = Console.run("frame")).contains("§f142\"");
        }, 10_000);
    }
}
