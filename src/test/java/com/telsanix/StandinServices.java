package com.telsanix;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: the stand-in services (stubs/services/services.js) on 127.0.0.1:443, started once
 * per JVM (waiting while another run holds the port), ended at JVM exit. Commands are typed on
 * its input; the lines it prints are awaited.
 */
public final class StandinServices {
    private static Process process;
    private static PrintWriter input;
    private static final BlockingQueue<String> LINES = new LinkedBlockingQueue<>();

    private StandinServices() {}

    public static synchronized void start() {
        if (process != null) return;
        long deadline = System.currentTimeMillis() + 180_000;
        try {
            while (true) {
                Process p = new ProcessBuilder("node", "stubs/services/services.js")
                        .redirectError(ProcessBuilder.Redirect.INHERIT).start();
                BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = out.readLine()) != null && !line.equals("ready")) LINES.add(line);
                if (line != null) {
                    process = p;
                    input = new PrintWriter(p.getOutputStream(), true, StandardCharsets.UTF_8);
                    Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
                    Thread reader = new Thread(() -> out.lines().forEach(LINES::add), "standin-services");
                    reader.setDaemon(true);
                    reader.start();
                    return;
                }
                // exit code 2: port 443 is held (another run's services); wait for it
                if (p.waitFor() != 2 || System.currentTimeMillis() > deadline) fail("stand-in services did not start");
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            fail("stand-in services did not start: " + e);
        }
    }

    /** Types a command on the services' input. */
    public static void send(String command) {
        input.println(command);
    }

    /** The next printed line containing the text (earlier lines are dropped); fails on timeout. */
    public static String await(String text, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            for (String line; (line = LINES.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; )
                if (line.contains(text)) return line;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return fail("stand-in services printed no line with \"" + text + "\" within " + timeoutMs + " ms");
    }

    /** Drops the lines printed so far. */
    public static void drain() {
        LINES.clear();
    }
}
