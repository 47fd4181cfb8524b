/*
 * Checks the bug report path end to end and the error helpers of BugReportSender. The first test
 * types a report into ReportBugScreen and waits on the services' output for the embed, the
 * truncated text and the attached log. It then checks the screen's thanks line and its cooldown
 * message. The second test calls private methods through reflection to map HTTP status codes to
 * messages and to check that a webhook on a host other than Discord is not used.
 */
package com.telsanix.report;

import static org.junit.jupiter.api.Assertions.*;

import com.telsanix.StandinServices;
import com.telsanix.render.ChatOverlayTest;
import com.telsanix.screen.ReportBugScreen;
import com.telsanix.util.ModLogger;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.host.Console;

class BugReportTest {
    @AfterEach
    void tearDown() {
        // The webhook property is global to the JVM, so it is cleared to keep it out of later
        // tests.
        System.clearProperty("telsanix.reportWebhookUrl");
    }

    @Test
    void reportTypedInTheScreenArrivesWithModLogAndTheCooldownAndEmptyTextAreRefused() {
        StandinServices.start();
        ChatOverlayTest.reset();
        Console.run("join Steve");
        System.setProperty("telsanix.reportWebhookUrl", "https://discord.com/api/webhooks/1/standin");
        String mark = "marca-" + UUID.randomUUID();
        // A unique marker written to the log proves that the attached mod.log is the current one.
        ModLogger.info("prueba {}", mark);
        Minecraft.getInstance().gui.setScreen(new ReportBugScreen(null));

        // An empty report is refused before anything is sent.
        assertTrue(Console.run("click Enviar").contains("El mensaje del reporte no puede estar vacío."));
        // Clicking the field labelled "reporte" focuses it, so the typed text goes into it.
        Console.run("click reporte");
        // 1600 characters go over the 1500 limit checked below.
        Console.run("type " + "x".repeat(1600));
        Console.run("click Enviar");
        StandinServices.await("[discord] embed \"🐞 Reporte de Steve\"", 15_000);
        // truncated to 1.500 chars, with its notice
        assertEquals("[discord]   " + "x".repeat(1500) + " …(truncado)", StandinServices.await("[discord]   x", 5_000));
        StandinServices.await("[discord] file mod.log (", 5_000);
        StandinServices.await(mark, 5_000);
        // Polls the screen in 100 ms steps for up to 10 seconds, because the send runs in the
        // background.
        String out = "";
        for (long end = System.currentTimeMillis() + 10_000; !out.contains("¡Gracias!") && System.currentTimeMillis() < end; )
            out = Console.run("wait 100");
        assertTrue(out.contains("Reporte enviado (mensaje truncado a 1500 caracteres). ¡Gracias!"), out);

        // Either 59 or 60 seconds may be left, depending on whether a second has passed since the
        // send.
        assertTrue(Console.run("click Enviar").matches("(?s).*Esperá (59|60)s antes de enviar otro reporte\\..*"));
    }

    @Test
    void statusCodesMapToTheirMessagesAndOnlyDiscordWebhooksAreTried() throws Exception {
        Method describe = BugReportSender.class.getDeclaredMethod("describeError", int.class);
        describe.setAccessible(true);
        assertTrue(((String) describe.invoke(null, 400)).startsWith("Discord rechazó el reporte (400)"));
        // 401 and 404 give the same message.
        assertEquals(describe.invoke(null, 404), describe.invoke(null, 401));
        assertTrue(((String) describe.invoke(null, 404)).contains("no está disponible ahora mismo."));
        assertTrue(((String) describe.invoke(null, 429)).contains("limitando los envíos"));
        assertTrue(((String) describe.invoke(null, 503)).contains("probá más tarde"));
        // Codes with no message of their own end with the raw status.
        assertTrue(((String) describe.invoke(null, 418)).endsWith("(HTTP 418)."));

        Method send = BugReportSender.class.getDeclaredMethod("sendInternal", String.class, String.class, boolean.class);
        send.setAccessible(true);
        System.setProperty("telsanix.reportWebhookUrl", "https://example.com/api/webhooks/1/x");
        // Arguments are the text, the author and a boolean flag. The call is refused because the
        // webhook is not a Discord one.
        BugReportSender.Result r = (BugReportSender.Result) send.invoke(null, "hola", "Steve", false);
        assertFalse(r.success());
        assertEquals("El webhook de reportes no está configurado. Avisale al autor del mod.", r.message());
    }
}
