// Stand-in for the host (Minecraft + Fabric), not the real thing: the headless client's command
// interpreter. run(line) executes one command and returns what it printed, including chat and
// sound lines that happened since the previous command.
package standin.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import org.lwjgl.glfw.GLFW;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;

public final class Console {
    static final String USAGE = "usage: key [ctrl+|shift+|alt+]<NAME|code> | bind <mapping> <NAME|code> | type <text> | click <x> <y> | click <label>"
            + " | drag <x1> <y1> <x2> <y2> | scroll <x> <y> <amount> | esc | tick [n] | wait <ms> | frame | join <name> | quit";

    private static final StringBuilder OUT = new StringBuilder();
    /**
     * The partial tick is always 1.0 here, whatever is asked; in Minecraft it is the fraction of
     * the current tick that has passed at the frame, between 0 and 1.
     */
    private static final DeltaTracker DELTA = runsNormally -> 1.0f;
    private static Map<String, Integer> keys;
    private static int mouseX = -1;
    private static int mouseY = -1;

    private Console() {}

    /** Starts the client once: calls the client entrypoints and shows the title screen. */
    public static synchronized void boot() {
        if (Minecraft.getInstance() != null) return;
        Minecraft mc = new Minecraft();
        for (ClientModInitializer init : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class))
            init.onInitializeClient();
        mc.gui.setScreen(null);
    }

    /** Prints a line: it is returned by the current (or next) run. */
    public static void emit(String line) {
        synchronized (OUT) {
            OUT.append(line).append('\n');
        }
    }

    public static synchronized String run(String line) {
        boot();
        try {
            execute(line.strip());
        } catch (RuntimeException e) {
            emit("[error] " + e);
            e.printStackTrace();
        }
        synchronized (OUT) {
            String s = OUT.toString();
            OUT.setLength(0);
            return s;
        }
    }

    private static void execute(String line) {
        if (line.isEmpty() || line.equals("quit")) return;
        String[] a = line.split("\\s+");
        String rest = line.substring(a[0].length()).strip();
        Minecraft mc = Minecraft.getInstance();
        Screen screen = mc.gui.screen();
        switch (a[0]) {
            case "key" -> { if (a.length == 2) key(mc, a[1]); else emit(USAGE); }
            case "esc" -> key(mc, "ESCAPE");
            case "bind" -> {
                Integer code = a.length == 3 ? keyCode(a[2].toUpperCase()) : null;
                if (code == null || !KeyMapping.bind(a[1], code)) emit(USAGE);
            }
            case "type" -> {
                if (screen != null) rest.codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c, 0)));
            }
            case "click" -> {
                if (a.length == 3 && isInt(a[1]) && isInt(a[2])) click(mc, Integer.parseInt(a[1]), Integer.parseInt(a[2]));
                else if (!rest.isEmpty()) clickLabel(mc, rest);
                else emit(USAGE);
            }
            case "drag" -> {
                if (a.length != 5 || screen == null) { emit(USAGE); return; }
                int x1 = Integer.parseInt(a[1]), y1 = Integer.parseInt(a[2]), x2 = Integer.parseInt(a[3]), y2 = Integer.parseInt(a[4]);
                screen.mouseClicked(new MouseButtonEvent(x1, y1, 0), false);
                // One drag event carries the whole move from the press point to the end point,
                // while Minecraft sends a drag event for each mouse movement while the button is
                // held.
                screen.mouseDragged(new MouseButtonEvent(x2, y2, 0), x2 - x1, y2 - y1);
                if (mc.gui.screen() != null) mc.gui.screen().mouseReleased(new MouseButtonEvent(x2, y2, 0));
                mouseX = x2;
                mouseY = y2;
            }
            case "scroll" -> {
                if (a.length != 4 || screen == null) { emit(USAGE); return; }
                mouseX = Integer.parseInt(a[1]);
                mouseY = Integer.parseInt(a[2]);
                screen.mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(a[3]));
            }
            case "tick" -> { for (int i = a.length > 1 ? Integer.parseInt(a[1]) : 1; i > 0; i--) tick(mc); }
            case "wait" -> {
                long end = System.currentTimeMillis() + (a.length > 1 ? Long.parseLong(a[1]) : 0);
                for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                    try {
                        // Time moves only while this command runs, at one tick per 50 ms, the 20
                        // ticks a second of Minecraft; between commands no tick happens, while
                        // Minecraft ticks on its own all the time.
                        Thread.sleep(Math.min(50, left));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    tick(mc);
                }
            }
            case "frame" -> emit(frame(mc).stripTrailing());
            case "join" -> {
                mc.player = new LocalPlayer(a.length > 1 ? a[1] : "Player");
                mc.gui.setScreen(null);
            }
            default -> emit(USAGE);
        }
    }

    /**
     * A tick here only runs the queued tasks and then the end-of-tick hooks, while Minecraft's
     * tick also advances the world, the open screen and the input handling.
     */
    private static void tick(Minecraft mc) {
        mc.runAllTasks();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
    }

    private static void key(Minecraft mc, String spec) {
        int mods = 0;
        String name = spec.toUpperCase();
        for (int i; (i = name.indexOf('+')) > 0; name = name.substring(i + 1)) {
            switch (name.substring(0, i)) {
                case "CTRL" -> mods |= GLFW.GLFW_MOD_CONTROL;
                case "SHIFT" -> mods |= GLFW.GLFW_MOD_SHIFT;
                case "ALT" -> mods |= GLFW.GLFW_MOD_ALT;
                default -> { emit("unknown modifier: " + name.substring(0, i)); return; }
            }
        }
        Integer code = keyCode(name);
        if (code == null) { emit("unknown key: " + spec); return; }
        Screen screen = mc.gui.screen();
        // Only a press is sent, with scancode 0, while Minecraft also reports the key's release
        // and keeps the key held down in between.
        if (screen != null) screen.keyPressed(new KeyEvent(code, 0, mods));
        else KeyMapping.click(code);
    }

    private static Integer keyCode(String name) {
        return isInt(name) ? Integer.valueOf(name) : keys().get(name);
    }

    private static void click(Minecraft mc, int x, int y) {
        mouseX = x;
        mouseY = y;
        Screen screen = mc.gui.screen();
        if (screen == null) return;
        screen.mouseClicked(new MouseButtonEvent(x, y, 0), false);
        if (mc.gui.screen() != null) mc.gui.screen().mouseReleased(new MouseButtonEvent(x, y, 0));
    }

    private static void clickLabel(Minecraft mc, String label) {
        Screen screen = mc.gui.screen();
        if (screen != null) {
            for (GuiEventListener l : screen.children()) {
                if (l instanceof AbstractWidget w && w.visible && w.getMessage().getString().contains(label)) {
                    click(mc, w.getX() + w.getWidth() / 2, w.getY() + w.getHeight() / 2);
                    return;
                }
            }
        }
        emit("no widget: " + label);
    }

    /** The open screen (or, with none, the HUD) as text: header, widgets, then what was drawn. */
    static String frame(Minecraft mc) {
        Screen screen = mc.gui.screen();
        StringBuilder drawn = new StringBuilder();
        GuiGraphicsExtractor ctx = new GuiGraphicsExtractor(drawn, Gui.WIDTH, Gui.HEIGHT);
        StringBuilder sb = new StringBuilder();
        if (screen == null) {
            sb.append("== HUD\n");
            for (HudElement e : List.copyOf(HudElementRegistry.elements())) e.extractRenderState(ctx, DELTA);
            return sb.append(drawn).toString();
        }
        screen.extractRenderState(ctx, mouseX, mouseY, 1.0f);
        sb.append("== ").append(kind(screen.getClass())).append(' ')
                .append(GuiGraphicsExtractor.quote(screen.getTitle().getString())).append('\n');
        AbstractWidget hovered = null;
        for (GuiEventListener l : screen.children()) {
            if (!(l instanceof AbstractWidget w)) continue;
            sb.append("widget ").append(kind(w.getClass())).append(' ').append(GuiGraphicsExtractor.quote(w.getMessage().getString()));
            if (w instanceof EditBox box) sb.append(" value=").append(GuiGraphicsExtractor.quote(box.getValue()));
            sb.append(' ').append(w.getX()).append(' ').append(w.getY()).append(' ').append(w.getWidth()).append(' ').append(w.getHeight());
            if (!w.active) sb.append(" inactive");
            if (!w.visible) sb.append(" hidden");
            if (w.isFocused()) sb.append(" focused");
            sb.append('\n');
            if (w.getTooltip() != null && w.isMouseOver(mouseX, mouseY)) hovered = w;
        }
        sb.append(drawn);
        if (hovered != null) sb.append("tooltip ").append(GuiGraphicsExtractor.quote(hovered.getTooltip().message().getString())).append('\n');
        return sb.toString();
    }

    private static String kind(Class<?> c) {
        while (c.getSimpleName().isEmpty()) c = c.getSuperclass();
        return c.getSimpleName();
    }

    private static boolean isInt(String s) { return s.matches("-?\\d+"); }

    /** GLFW key names (M, ESCAPE, F3, ...) read from the GLFW class file's constants, without loading it. */
    private static synchronized Map<String, Integer> keys() {
        if (keys != null) return keys;
        Map<String, Integer> map = new HashMap<>();
        try (InputStream in = Console.class.getClassLoader().getResourceAsStream("org/lwjgl/glfw/GLFW.class")) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public FieldVisitor visitField(int access, String name, String desc, String sig, Object value) {
                    if (name.startsWith("GLFW_KEY_") && value instanceof Integer v) map.put(name.substring(9), v);
                    return null;
                }
            }, ClassReader.SKIP_CODE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return keys = map;
    }
}
