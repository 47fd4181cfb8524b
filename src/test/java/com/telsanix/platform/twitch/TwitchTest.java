/*
 * Drives the Twitch integration through TwitchAuthScreen and ChatSendScreen on the Console host
 * against the services' Twitch: anonymous joins of main and extra channels, token validation,
 * sending chat, the OAuth device-code flow with and without a client id, subscription notices, and
 * switching accounts by token. Before each test the Twitch fields are blanked and disabled, the
 * connection is rebuilt and the services log is drained. Tests then wait on services log lines, on
 * HUD frame text, or on messages in ChatMessageDispatcher's queue.
 */
package com.telsanix.platform.twitch;

import static org.junit.jupiter.api.Assertions.*;

import com.telsanix.StandinServices;
import com.telsanix.chat.ChatMessageDispatcher;
import com.telsanix.config.ConfigManager;
import com.telsanix.config.TwitchPlatformConfig;
import com.telsanix.model.ChatBadge;
import com.telsanix.model.MessageType;
import com.telsanix.model.Platform;
import com.telsanix.model.UnifiedChatMessage;
import com.telsanix.platform.PlatformManager;
import com.telsanix.screen.ChatSendScreen;
import com.telsanix.screen.TwitchAuthScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.host.Console;

/** Twitch through TwitchAuthScreen / ChatSendScreen against the stand-in services' Twitch. */
class TwitchTest {
    @BeforeAll
    static void boot() {
        StandinServices.start();
        Console.boot();
    }

    @BeforeEach
    void reset() {
        Console.run("join Steve"); // closes the last test's screen first: closing saves its fields
        TwitchPlatformConfig t = ConfigManager.get().twitch;
        t.enabled = false;
        t.channelName = t.oauthToken = t.username = t.twitchClientId = "";
        t.extraChannelNames = new ArrayList<>();
        // Reconnecting with Twitch disabled ends the connection the previous test left open.
        PlatformManager.INSTANCE.reconnect(Platform.TWITCH);
        StandinServices.drain();
    }

    static void open(net.minecraft.client.gui.screens.Screen s) {
        Minecraft.getInstance().gui.setScreen(s);
    }

    /** Ticks until the condition holds (render-thread tasks run on ticks). */
    static void until(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) Console.run("wait 50");
        // Fails with "timed out" if the condition still does not hold when the time is up.
        assertTrue(cond.getAsBoolean(), "timed out");
    }

    static String frameWith(String text) {
        String[] f = {""};
        until(() -> (f[0] = Console.run("frame")).contains(text), 15_000);
        return f[0];
    }

    @Test
    void channelAndConectarBringTypedChatAndAnonymousCannotSend() {
        open(new TwitchAuthScreen(null));
        Console.run("click 100 45");           // channel field
        Console.run("type Canal_Uno");
        Console.run("click 100 241");          // extra channels field
        // Extra channels are typed as a comma-separated list with a trailing separator.
        Console.run("type canal_dos, ");
        Console.run("click Conectar");
        assertTrue(ConfigManager.get().twitch.enabled);
        // With no token the client logs in anonymously.
        StandinServices.await("(anonymous)", 10_000);
        // Join names are lower case: "Canal_Uno" becomes "#canal_uno".
        StandinServices.await("JOIN #canal_uno", 10_000);
        StandinServices.await("JOIN #canal_dos", 10_000);

        // A line on the extra channel is dispatched like one on the main channel.
        StandinServices.send("twitch canal_dos Mod_Ana/moderator,subscriber hola desde el chat");
        List<UnifiedChatMessage> got = new ArrayList<>();
        // peek copies the match into got, since the lambda cannot assign a local variable.
        until(() -> ChatMessageDispatcher.INSTANCE.getQueue().snapshot().stream()
                .filter(m -> m.content().equals("hola desde el chat")).peek(got::add).findAny().isPresent(), 10_000);
        UnifiedChatMessage m = got.get(0);
        assertEquals(Platform.TWITCH, m.platform());
        assertEquals("Mod_Ana", m.author().displayName());
        assertEquals(List.of("moderator", "subscriber"), m.badges().stream().map(ChatBadge::id).toList());
        assertNotEquals(0xFFFFFFFF, m.author().nameColor());
        // The top byte is 0xFF, so the name colour is fully opaque.
        assertEquals(0xFF, m.author().nameColor() >>> 24);

        // read-only (anonymous) chat: nothing is sent and the screen says so
        open(new ChatSendScreen(null));
        Console.run("type no debe llegar");
        Console.run("key ENTER");
        assertTrue(Console.run("frame").contains("Ningún chat conectado puede enviar"));
    }

    @Test
    void validarTokenAcceptsOnlyATokenTwitchKnows() {
        StandinServices.send("twitch-token tok4validate streamer_x");
        StandinServices.await("token for streamer_x added", 5_000);
        ConfigManager.get().twitch.channelName = "streamer_x";
        // A token Twitch does not know; validating it must leave Twitch disabled.
        ConfigManager.get().twitch.oauthToken = "oauth:wrongtoken";
        open(new TwitchAuthScreen(null));
        Console.run("click Validar token");
        frameWith("Token invalido");
        assertFalse(ConfigManager.get().twitch.enabled);

        Console.run("esc");
        // Set while no screen is open, because a closing screen saves its fields over the config
        // and the new screen reads this token.
        ConfigManager.get().twitch.oauthToken = "oauth:tok4validate";
        open(new TwitchAuthScreen(null));
        Console.run("click Validar token");
        frameWith("Token valido");
        StandinServices.await("validate streamer_x: ok", 5_000);
        // A valid token enables Twitch and logs in as the token's account.
        assertTrue(ConfigManager.get().twitch.enabled);
        StandinServices.await("streamer_x logged in", 10_000);
    }

    @Test
    void chatSendScreenLineReachesTheChannel() {
        StandinServices.send("twitch-token tok4send sender_y");
        StandinServices.await("token for sender_y added", 5_000);
        TwitchPlatformConfig t = ConfigManager.get().twitch;
        t.channelName = "sender_y";
        t.oauthToken = "oauth:tok4send";
        t.enabled = true;
        PlatformManager.INSTANCE.reconnect(Platform.TWITCH);
        until(() -> PlatformManager.INSTANCE.isConnected(Platform.TWITCH), 10_000);

        open(new ChatSendScreen(null));
        Console.run("type hola chat");
        Console.run("key ENTER");
        StandinServices.await("sender_y PRIVMSG #sender_y :hola chat", 5_000);
        // Sending a line closes ChatSendScreen.
        assertNull(Minecraft.getInstance().gui.screen());
    }

    @Test
    void oauthButtonRunsTheDeviceFlowAndStoresTheToken() {
        ConfigManager.get().twitch.twitchClientId = "cid_test";
        open(new TwitchAuthScreen(null));
        Console.run("click OAuth");
        // The device code is read from the HUD frame, where it follows "Código: ".
        Matcher code = Pattern.compile("Código: (\\w+)").matcher(frameWith("Código: "));
        assertTrue(code.find());
        // The services activate that code for viewer42, which lets the polling flow receive its
        // token.
        StandinServices.send("twitch-activate " + code.group(1) + " viewer42");
        // Allows up to 20 s, since the token only arrives when the flow next polls.
        until(() -> ConfigManager.get().twitch.oauthToken.startsWith("oauth:"), 20_000);
        assertEquals("viewer42", ConfigManager.get().twitch.username);
        assertTrue(ConfigManager.get().twitch.enabled);
        assertFalse(TwitchDeviceCodeFlow.isActive());
        frameWith("Autenticado");
        StandinServices.await("viewer42 logged in", 10_000);
        Console.run("click Volver"); // closing saves the screen's fields: the new token must survive
        assertTrue(ConfigManager.get().twitch.oauthToken.startsWith("oauth:"));
    }

    @Test
    void oauthWithoutAnyClientIdShowsTwitchsError() {
        open(new TwitchAuthScreen(null));
        Console.run("click OAuth");
        String f = frameWith("Error: missing client_id");
        // After the error the button shows its idle "§bOAuth" label again and no flow is left
        // running.
        assertTrue(f.contains("widget Button \"§bOAuth\""));
        assertFalse(TwitchDeviceCodeFlow.isActive());
    }

    @Test
    void subscriptionNoticeBecomesASubscriptionLine() {
        TwitchPlatformConfig t = ConfigManager.get().twitch;
        t.channelName = "sub_chan";
        t.enabled = true;
        PlatformManager.INSTANCE.reconnect(Platform.TWITCH);
        StandinServices.await("JOIN #sub_chan", 10_000);
        // The services command is channel, user, months, then message; the dispatched content adds
        // tier 1 and the month count before the message.
        StandinServices.send("twitch-sub sub_chan Fan_1 3 gran stream");
        List<UnifiedChatMessage> got = new ArrayList<>();
        until(() -> ChatMessageDispatcher.INSTANCE.getQueue().snapshot().stream()
                .filter(m -> m.type() == MessageType.SUBSCRIPTION).peek(got::add).findAny().isPresent(), 10_000);
        assertEquals("Fan_1", got.get(0).author().displayName());
        assertEquals("Fan_1 subscribed at Tier 1. They've subscribed for 3 months! gran stream", got.get(0).content());
    }

    @Test
    void clientIdTypedOnTheScreenStartsTheDeviceFlow() {
        open(new TwitchAuthScreen(null));
        // A client id typed on the screen is used without being saved first, as the services log
        // below shows.
        Console.run("click Client ID");
        Console.run("type cid_typed");
        Console.run("click OAuth");
        StandinServices.await("for client_id=cid_typed", 10_000);
        // Cancelar stops the running flow.
        Console.run("click Cancelar");
        assertFalse(TwitchDeviceCodeFlow.isActive());
    }

    @Test
    void aNewTokenLogsInAsItsOwnAccountNotTheStoredOne() {
        StandinServices.send("twitch-token tok4second second_acc");
        StandinServices.await("token for second_acc added", 5_000);
        TwitchPlatformConfig t = ConfigManager.get().twitch;
        t.username = "viewer42"; // left by an earlier device-flow sign-in
        t.channelName = "second_acc";
        t.oauthToken = "oauth:expired";
        t.enabled = true;
        PlatformManager.INSTANCE.reconnect(Platform.TWITCH);
        // The expired token makes the client fall back to an anonymous login.
        StandinServices.await("logged in (anonymous)", 10_000);
        // With a valid token the client logs in as the token's account, second_acc, not the stored
        // username viewer42.
        t.oauthToken = "oauth:tok4second";
        PlatformManager.INSTANCE.reconnect(Platform.TWITCH);
        StandinServices.await("second_acc logged in", 10_000);
    }
}
