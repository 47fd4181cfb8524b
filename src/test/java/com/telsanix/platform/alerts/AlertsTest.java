/*
 * Tests the Streamlabs and StreamElements alert clients two ways: through AlertsBridgeScreen
 * against StandinServices, and by feeding raw events into each client's private onEvent through
 * reflection. A donation or tip ends up as a DONATION message in ChatMessageDispatcher's queue and
 * on the HUD. reset runs before and after every test, so both clients are disconnected and both
 * alert configs are fresh at each boundary.
 */
package com.telsanix.platform.alerts;

import static org.junit.jupiter.api.Assertions.*;

import com.telsanix.StandinServices;
import com.telsanix.chat.ChatMessageDispatcher;
import com.telsanix.config.ConfigManager;
import com.telsanix.config.StreamElementsConfig;
import com.telsanix.config.StreamlabsConfig;
import com.telsanix.config.TelsaNixConfig;
import com.telsanix.model.MessageType;
import com.telsanix.render.ChatOverlayTest;
import com.telsanix.screen.AlertsBridgeScreen;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.host.Console;

class AlertsTest {
    /**
     * Running after each test as well means a test that fails midway still leaves no client
     * connected for the next class.
     */
    @BeforeEach
    @AfterEach
    void reset() {
        StreamlabsClient.INSTANCE.disconnect();
        StreamElementsClient.INSTANCE.disconnect();
        TelsaNixConfig cfg = ChatOverlayTest.reset();
        cfg.streamlabs = new StreamlabsConfig();
        cfg.streamElements = new StreamElementsConfig();
        ConfigManager.saveNow();
        Console.run("join Steve");
    }

    /** Ticks until the output or the frame contains the text; returns them. */
    static String until(String text) {
        // Each round waits 100 ms and joins the command output with the frame, so the text may
        // appear in either; fail throws, and its return only satisfies the String type.
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; ) {
            String out = Console.run("wait 100") + Console.run("frame");
            if (out.contains(text)) return out;
        }
        return fail("no \"" + text + "\" within 15 s");
    }

    static void openBridge() {
        StandinServices.start();
        Minecraft.getInstance().gui.setScreen(new AlertsBridgeScreen(null));
    }

    @Test
    void streamlabsDonationTypedInTheServicesShowsOnTheHud() {
        openBridge();
        // The token field is clicked, then the toggle labelled OFF switches Streamlabs on and
        // connects with the typed token.
        Console.run("click Token");
        Console.run("type sl-token-1");
        Console.run("click Streamlabs OFF");
        StandinServices.await("[streamlabs] connected token=sl-token-1", 15_000);
        until("Streamlabs: alertas conectadas");
        assertTrue(Console.run("frame").contains("\"§aConectado\""));
        Console.run("click Guardar y volver");
        // The services command is name, amount, currency, then message; the amount shows as typed,
        // "5.50 USD".
        StandinServices.send("streamlabs Ana 5.50 usd gracias por el stream");
        assertTrue(until("\"ha donado 5.50 USD: gracias por el stream\"").contains("\"Ana\""));
    }

    @Test
    void streamElementsAuthenticatesOnlyWithTheServicesJwtThenTakesTips() {
        openBridge();
        // The services then accept only this JWT.
        StandinServices.send("streamelements-jwt se.jwt.ok");
        StandinServices.await("[streamelements] JWT set", 5_000);
        Console.run("click JWT");
        // The trailing X makes the typed JWT wrong, so the first attempt is refused.
        Console.run("type se.jwt.okX");
        Console.run("click StreamElements OFF");
        StandinServices.await("[streamelements] unauthorized (wrong JWT)", 15_000);
        StandinServices.await("[streamelements] disconnected", 5_000);
        // Gives the client time to register the disconnect before isConnected is checked.
        Console.run("wait 300");
        assertFalse(StreamElementsClient.INSTANCE.isConnected());

        Console.run("click JWT");
        // BACKSPACE removes the X; the toggle stayed on after the refused attempt, so it is
        // switched off and on again to reconnect with the corrected JWT.
        Console.run("key BACKSPACE");
        Console.run("click StreamElements ON");
        Console.run("click StreamElements OFF");
        StandinServices.await("[streamelements] authenticated", 15_000);
        until("StreamElements: alertas conectadas");
        assertTrue(StreamElementsClient.INSTANCE.isConnected());
        Console.run("click Guardar y volver");
        StandinServices.send("streamelements Leo 3 eur hola");
        // The whole amount 3 is shown as "3.0".
        assertTrue(until("\"ha donado 3.0 EUR: hola\"").contains("\"Leo\""));
    }

    static List<String> received(Object client, Object... events) throws Exception {
        // onEvent takes an Object[], so each event is wrapped in a one-element array and cast to
        // Object so invoke does not spread it as varargs; donations are formatted without a type
        // prefix.
        Method onEvent = client.getClass().getDeclaredMethod("onEvent", Object[].class);
        onEvent.setAccessible(true);
        for (Object e : events) onEvent.invoke(client, (Object) new Object[] {e});
        return ChatMessageDispatcher.INSTANCE.getQueue().snapshot().stream()
                .map(m -> (m.type() == MessageType.DONATION ? "" : m.type() + " ") + m.author().displayName() + ": " + m.content())
                .toList();
    }

    @Test
    void streamlabsTakesEachObjectOfADonationsMessageArrayOnly() throws Exception {
        // Only the last event counts: the plain string, the follow and the donation without a
        // message array are skipped; inside the array "x" is skipped, and the object with no name
        // becomes "Alguien" with the blank message dropped.
        assertEquals(List.of("Ana: ha donado 5.50 USD: hola", "Alguien: ha donado 10"), received(StreamlabsClient.INSTANCE,
                "no es json",
                new JSONObject("{type:'follow',message:[{name:'Bob'}]}"),
                new JSONObject("{type:'donation'}"),
                new JSONObject("{type:'donation',message:[{name:'Ana',amount:'5.50',currency:'USD',message:'hola'},'x',{amount:10,message:' '}]}")));
    }

    @Test
    void streamElementsTakesTipListenersOnly() throws Exception {
        // The follower listener and the tip with no event are skipped; a listener ending in ":tip"
        // is taken, its amount 5 shows as "5.0", and an empty event gives "Alguien: ha donado"
        // with no amount.
        assertEquals(List.of("Leo: ha donado 5.0 EUR: hola", "Alguien: ha donado"), received(StreamElementsClient.INSTANCE,
                new JSONObject("{listener:'follower-latest',event:{name:'Bob',data:{amount:1}}}"),
                new JSONObject("{listener:'tip-latest'}"),
                new JSONObject("{listener:'5f2a:tip',event:{name:'Leo',message:'hola',data:{amount:5,currency:'EUR'}}}"),
                new JSONObject("{listener:'tip-latest',event:{}}")));
    }
}
