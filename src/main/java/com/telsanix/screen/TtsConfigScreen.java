/*
 * Builds an in-game settings screen for text-to-speech: voice choice, sound sliders, reading
 * options, per-platform modes, `!tts` permissions and test buttons. `init` places two columns from
 * fixed panel heights and creates widgets whose callbacks write straight into the shared
 * `OverlayConfig` and usually save it. The installed-voice list is fetched on an IO pool thread
 * and applied on the client thread through `Minecraft.execute`. Every frame, `extractRenderState`
 * draws the headers and rebuilds the toggle labels from the config, so click handlers only change
 * config values. Leaving by the save button or by Esc saves and reopens the parent screen.
 */
package com.telsanix.screen;

import com.telsanix.config.ConfigManager;
import com.telsanix.config.OverlayConfig;
import com.telsanix.util.ThreadUtil;
import com.telsanix.util.TtsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * ─── Text-to-Speech ────────────────────────────────────────────────────────
 *
 *  ┌────────────────────┬─────────────────────────────────┐
 *  │  VOZ               │  OPCIONES                       │
 *  │  SONIDO            │  PERMISOS                       │
 *  │  PRUEBA            │                                 │
 *  └────────────────────┴─────────────────────────────────┘
 *                         [Guardar y volver]
 *
 * Ambas columnas arrancan en yTop. El bloque vertical queda centrado en pantalla
 * según la columna más alta.
 */
public class TtsConfigScreen extends AbstractNexusScreen {

    /**
     * Panel heights in pixels. The widget offsets used inside each init*Panel method must fit
     * within them, and they feed COL_L, COL_R and TOTAL_H.
     */
    private static final int PH_VOZ    = 58;  // VOZ: encabezado + hints + botón
    private static final int PH_SONIDO = 152; // SONIDO: encabezado + 4 sliders
    private static final int PH_OPT    = 145; // OPCIONES: encabezado + 3 opciones + 4 plataformas
    private static final int PH_PERMS  = 136; // PERMISOS: encabezado + 4 btns + 2 campos de texto
    private static final int PH_TEST   = 98;  // PRUEBA: encabezado + 3 botones

    /**
     * Height shared by every button, slider and edit box on this screen, and by the save row in
     * TOTAL_H.
     */
    private static final int BTN_H  = 20;
    /**
     * Horizontal space between the two columns; initVoicePanel also subtracts it to make room for
     * the two 4 px gaps beside the voice button.
     */
    private static final int COL_GAP = 8;
    private static final int ROW_GAP = 8;

    /**
     * ROW_GAP is the gap init leaves between panels, so these totals match its offsets. Left is
     * 58+8+152+8+98 = 324, right is 145+8+136 = 289, so TOTAL_H = 324+8+20 = 352.
     */
    private static final int COL_L = PH_VOZ + ROW_GAP + PH_SONIDO + ROW_GAP + PH_TEST;
    private static final int COL_R = PH_OPT + ROW_GAP + PH_PERMS;
    private static final int TOTAL_H = Math.max(COL_L, COL_R) + ROW_GAP + BTN_H;

    /**
     * Screen reopened by the save button and by onClose.
     */
    private final Screen parent;

    /**
     * Layout values recomputed on every init call, so a resize re-places the whole screen; the
     * render pass reads them to position headers and hints.
     */
    private int panelX, panelW, colW;
    private int leftX, rightX;
    private int yTop;
    private int yVoz, ySonido;
    private int yOpt, yPerms, yTest;
    private int ySave;

    /**
     * Empty until the voice load finishes; after that, index 0 is a blank entry meaning the system
     * default voice. Only the client-thread task and cycleVoice change it.
     */
    private final List<String> voices = new ArrayList<>();
    /**
     * Position of the selected entry in voices, clamped to it by loadVoicesAsync and wrapped by
     * cycleVoice.
     */
    private int voiceIdx = 0;
    /**
     * Set only inside the client-thread task of loadVoicesAsync; init checks it so that later
     * rebuilds do not fetch the voices again.
     */
    private volatile boolean voicesLoaded = false;

    /**
     * Kept as fields so extractRenderState can refresh their labels each frame; they are null
     * until init has run.
     */
    private Button btnVoice, btnAutoTts, btnCmd, btnAuthor;
    private Button btnTwitch, btnYoutube, btnKick, btnTiktok;
    private Button btnAllowAll, btnAllowMod, btnAllowVip, btnAllowSub;
    private EditBox usersField;
    private EditBox blockedWordsField;

    public TtsConfigScreen(Screen parent) {
        super(Component.literal("Text-to-Speech"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Toggle and mode callbacks capture this object and flip its fields directly, while the
        // sliders and edit boxes look up ConfigManager.get().overlay again when they fire.
        OverlayConfig c = ConfigManager.get().overlay;
        int cx = this.width / 2;

        // Width example: at 300 px wide, panelW = 280, panelX = 10, colW = (280-8)/2 = 136 and
        // rightX = 154; at 854 px wide, panelW is capped at 430 and colW = 211.
        panelW  = Math.min(430, this.width - 20);
        panelX  = cx - panelW / 2;
        colW    = (panelW - COL_GAP) / 2;
        leftX   = panelX;
        rightX  = panelX + colW + COL_GAP;
        // El bloque se centra verticalmente; ambas columnas arrancan en yTop.
        yTop    = Math.max(24, (this.height - TOTAL_H) / 2);
        yVoz    = yTop;
        ySonido = yVoz + PH_VOZ + ROW_GAP;
        yTest   = ySonido + PH_SONIDO + ROW_GAP;   // PRUEBA debajo de SONIDO (alineada con izq.)
        yOpt    = yTop;                            // OPCIONES arranca a nivel de VOZ
        yPerms  = yTop + PH_OPT + ROW_GAP;         // PERMISOS justo debajo de OPCIONES
        // The save row goes one ROW_GAP below the taller column but never closer than 6 px to the
        // bottom edge. At height 480: yTop = 64 and ySave = 64+324+8 = 396. At height 300: yTop is
        // clamped to 24, and ySave becomes 300-26 = 274, so it sits over the panels.
        ySave   = Math.min(yTop + Math.max(COL_L, COL_R) + ROW_GAP, this.height - 6 - BTN_H);

        // Each panel builder reads the layout fields set above, so they must run after them.
        initVoicePanel(c);
        initSoundPanel(c);
        initOptionsPanel(c);
        initPermissionsPanel(c);
        initTestPanel();

        // Same effect as onClose: persist the config, then return to the parent.
        addRenderableWidget(Button.builder(Component.literal("Guardar y volver"), b -> {
            ConfigManager.save();
            this.minecraft.gui.setScreen(parent);
        }).bounds(cx - 90, ySave, 180, BTN_H).build());

        // A resize before the first result arrives submits another load; each run clears the list
        // before refilling it, so the run that finishes last decides the contents.
        if (!voicesLoaded) ThreadUtil.IO_POOL.submit(this::loadVoicesAsync);
    }

    // ════════════════════════════════════════════════════════════════════════
    //  COLUMNA IZQUIERDA
    // ════════════════════════════════════════════════════════════════════════

    private void initVoicePanel(OverlayConfig c) {
        // Fila de botones: [◀] [Voz actual (clic avanza)] [▶] — la voz ocupa todo el ancho
        int inner  = colW - 16;
        int arrowW = 26;
        // With colW = 211: inner = 195 and nameW = 195-52-8 = 135, so the row 26+4+135+4+26 fills
        // exactly the inner width.
        int nameW  = inner - arrowW * 2 - COL_GAP;

        addRenderableWidget(Button.builder(Component.literal("◀"), b -> cycleVoice(-1))
                .tooltip(Tooltip.create(Component.literal("Voz anterior")))
                .bounds(leftX + 8, yVoz + 30, arrowW, BTN_H).build());

        // Clicking the name advances like the right arrow. Its text comes from currentVoiceName,
        // which reads "Cargando voces…" until the voices are loaded.
        btnVoice = addRenderableWidget(Button.builder(Component.literal(currentVoiceName()), b -> cycleVoice(1))
                .tooltip(Tooltip.create(Component.literal("Clic para ir a la siguiente voz instalada")))
                .bounds(leftX + 8 + arrowW + 4, yVoz + 30, nameW, BTN_H).build());

        addRenderableWidget(Button.builder(Component.literal("▶"), b -> cycleVoice(1))
                .tooltip(Tooltip.create(Component.literal("Siguiente voz")))
                .bounds(leftX + 8 + arrowW + 4 + nameW + 4, yVoz + 30, arrowW, BTN_H).build());
    }

    private void initSoundPanel(OverlayConfig c) {
        int sw = colW - 16;
        // Sliders sit 32 px apart from +22; the last ends at 118+20 = 138, inside PH_SONIDO. Each
        // callback saves on every value change while dragging.
        SimpleSlider volSlider = addRenderableWidget(new SimpleSlider(leftX + 8, ySonido + 22, sw, BTN_H, "Volumen",
            c.ttsVolume, 0, 100, v -> {
                ConfigManager.get().overlay.ttsVolume = v;
                ConfigManager.save();
            }));
        volSlider.setTooltip(Tooltip.create(Component.literal("Volumen de la voz, 0-100%")));

        SimpleSlider rateSlider = addRenderableWidget(new SimpleSlider(leftX + 8, ySonido + 54, sw, BTN_H, "Vel.",
            c.ttsRate, -10, 10, v -> {
                ConfigManager.get().overlay.ttsRate = v;
                ConfigManager.save();
            }));
        rateSlider.setTooltip(Tooltip.create(Component.literal("Velocidad de lectura: negativo = más lento, positivo = más rápido")));

        SimpleSlider pitchSlider = addRenderableWidget(new SimpleSlider(leftX + 8, ySonido + 86, sw, BTN_H, "Tono",
            c.ttsPitch, -10, 10, v -> {
                ConfigManager.get().overlay.ttsPitch = v;
                ConfigManager.save();
                // Unlike volume, rate and gap, a pitch change also resets the TTS process, as
                // cycleVoice does after a voice change.
                TtsUtil.resetProcess();
            }));
        pitchSlider.setTooltip(Tooltip.create(Component.literal("Tono de la voz: negativo = más grave, positivo = más agudo")));

        SimpleSlider gapSlider = addRenderableWidget(new SimpleSlider(leftX + 8, ySonido + 118, sw, BTN_H, "Espera",
            c.ttsGapSeconds, 0, 10, v -> {
                ConfigManager.get().overlay.ttsGapSeconds = v;
                ConfigManager.save();
            }));
        gapSlider.setTooltip(Tooltip.create(Component.literal("Pausa en segundos tras cada frase antes de leer la siguiente")));
    }

    // ════════════════════════════════════════════════════════════════════════
    //  COLUMNA DERECHA
    // ════════════════════════════════════════════════════════════════════════

    private void initOptionsPanel(OverlayConfig c) {
        // Half-width for paired buttons. With colW = 211, hw = 95; the second button starts at
        // rightX+12+hw, leaving a 4 px gap.
        int hw = (colW - 20) / 2;

        // The click only flips the flag and saves; the new label appears on the next frame, when
        // extractRenderState rebuilds it.
        btnAutoTts = addRenderableWidget(Button.builder(
            Component.literal(mentionLabel(c.ttsEnabled)), b -> {
                c.ttsEnabled = !c.ttsEnabled; ConfigManager.save();
            })
            .tooltip(Tooltip.create(Component.literal("Leer menciones al jugador automáticamente")))
            .bounds(rightX + 8, yOpt + 22, hw, BTN_H).build());

        btnCmd = addRenderableWidget(Button.builder(
            Component.literal(cmdLabel(c.ttsCommandEnabled)), b -> {
                c.ttsCommandEnabled = !c.ttsCommandEnabled; ConfigManager.save();
            })
            .tooltip(Tooltip.create(Component.literal("Habilitar el comando !tts en el chat")))
            .bounds(rightX + 12 + hw, yOpt + 22, hw, BTN_H).build());

        btnAuthor = addRenderableWidget(Button.builder(
            Component.literal(authorLabel(c.ttsReadAuthor)), b -> {
                c.ttsReadAuthor = !c.ttsReadAuthor; ConfigManager.save();
            })
            .tooltip(Tooltip.create(Component.literal("Incluir 'Usuario dice:' antes del texto")))
            .bounds(rightX + 8, yOpt + 48, colW - 16, BTN_H).build());

        // Plataformas — cada botón ocupa media fila; el label siempre muestra el modo actual.
        // Clic rota: OFF → solo !tts → Menciones+!tts → Todo el chat → OFF.
        String platTip = "Clic: OFF → solo !tts → Menciones+!tts → Todo el chat → OFF";
        btnTwitch = addRenderableWidget(Button.builder(
            Component.literal(platModeLabel("Twitch", "§5", c.ttsModeTwitch)), b -> {
                c.ttsModeTwitch = (c.ttsModeTwitch + 1) % 4; ConfigManager.save();
            })
            .tooltip(Tooltip.create(Component.literal(platTip)))
            .bounds(rightX + 8, yOpt + 88, hw, BTN_H).build());

        btnYoutube = addRenderableWidget(Button.builder(
            Component.literal(platModeLabel("YouTube", "§c", c.ttsModeYoutube)), b -> {
                c.ttsModeYoutube = (c.ttsModeYoutube + 1) % 4; ConfigManager.save();
            })
            .tooltip(Tooltip.create(Component.literal(platTip)))
            .bounds(rightX + 12 + hw, yOpt + 88, hw, BTN_H).build());

        btnKick = addRenderableWidget(Button.builder(
            Component.literal(platModeLabel("Kick", "§a", c.ttsModeKick)), b -> {
                c.ttsModeKick = (c.ttsModeKick + 1) % 4; ConfigManager.save();
            })
            .tooltip(Tooltip.create(Component.literal(platTip)))
            .bounds(rightX + 8, yOpt + 112, hw, BTN_H).build());

        btnTiktok = addRenderableWidget(Button.builder(
            Component.literal(platModeLabel("TikTok", "§d", c.ttsModeTiktok)), b -> {
                c.ttsModeTiktok = (c.ttsModeTiktok + 1) % 4; ConfigManager.save();
            })
            .tooltip(Tooltip.create(Component.literal(platTip)))
            .bounds(rightX + 12 + hw, yOpt + 112, hw, BTN_H).build());
    }

    private void initPermissionsPanel(OverlayConfig c) {
        int px = rightX + 8;
        // A quarter of the inner width after three 6 px gaps (18). With colW = 211, qw =
        // (211-34)/4 = 44, so the four buttons span 4*44+18 = 194 px.
        int qw = (colW - 16 - 18) / 4;
        int yRow = yPerms + 28;

        btnAllowAll = addRenderableWidget(Button.builder(
            Component.literal(allowLabel("Todos", c.ttsAllowAll)), b -> {
                c.ttsAllowAll = !c.ttsAllowAll; ConfigManager.save();
            })
            .tooltip(Tooltip.create(Component.literal("Cualquier usuario puede usar !tts")))
            .bounds(px, yRow, qw, BTN_H).build());

        btnAllowMod = addRenderableWidget(Button.builder(
            Component.literal(allowLabel("Mod", c.ttsAllowMod)), b -> {
                c.ttsAllowMod = !c.ttsAllowMod; ConfigManager.save();
            })
            .tooltip(Tooltip.create(Component.literal("Moderadores y broadcaster pueden usar !tts")))
            .bounds(px + qw + 6, yRow, qw, BTN_H).build());

        btnAllowVip = addRenderableWidget(Button.builder(
            Component.literal(allowLabel("VIP", c.ttsAllowVip)), b -> {
                c.ttsAllowVip = !c.ttsAllowVip; ConfigManager.save();
            })
            .tooltip(Tooltip.create(Component.literal("VIPs pueden usar !tts")))
            .bounds(px + (qw + 6) * 2, yRow, qw, BTN_H).build());

        btnAllowSub = addRenderableWidget(Button.builder(
            Component.literal(allowLabel("Sub", c.ttsAllowSub)), b -> {
                c.ttsAllowSub = !c.ttsAllowSub; ConfigManager.save();
            })
            .tooltip(Tooltip.create(Component.literal("Suscriptores pueden usar !tts")))
            .bounds(px + (qw + 6) * 3, yRow, qw, BTN_H).build());

        int yField = yPerms + 68;
        usersField = addRenderableWidget(new EditBox(font, px, yField, colW - 16, BTN_H,
                Component.literal("Usuarios adicionales")));
        usersField.setHint(Component.literal("nick1, nick2, nick3 (separados por coma)"));
        usersField.setMaxLength(256);
        // A null list shows as an empty field rather than failing in String.join.
        String joined = c.ttsAllowedUsers == null ? "" : String.join(", ", c.ttsAllowedUsers);
        usersField.setValue(joined);
        // Runs on each edit and replaces the whole list without saving. The change is written to
        // disk by the next ConfigManager.save, such as on close or when another control changes.
        usersField.setResponder(s -> {
            if (s == null || s.isBlank()) {
                ConfigManager.get().overlay.ttsAllowedUsers = new ArrayList<>();
            } else {
                // Splits on commas, trims each piece and drops empty ones. Example: "ana, , Bob
                // ,ana" becomes [ana, Bob, ana], keeping duplicates and case.
                ConfigManager.get().overlay.ttsAllowedUsers = Arrays.stream(s.split(","))
                        .map(String::trim).filter(u -> !u.isEmpty())
                        .collect(Collectors.toList());
            }
        });

        int yBlocked = yPerms + 108;
        blockedWordsField = addRenderableWidget(new EditBox(font, px, yBlocked, colW - 16, BTN_H,
                Component.literal("Palabras bloqueadas TTS")));
        blockedWordsField.setHint(Component.literal("palabra1, palabra2 (opcional)"));
        blockedWordsField.setMaxLength(256);
        String joinedBlocked = c.ttsBlockedWords == null ? "" : String.join(", ", c.ttsBlockedWords);
        blockedWordsField.setValue(joinedBlocked);
        // Same parsing and save timing as the users field above.
        blockedWordsField.setResponder(s -> {
            if (s == null || s.isBlank()) {
                ConfigManager.get().overlay.ttsBlockedWords = new ArrayList<>();
            } else {
                ConfigManager.get().overlay.ttsBlockedWords = Arrays.stream(s.split(","))
                        .map(String::trim).filter(u -> !u.isEmpty())
                        .collect(Collectors.toList());
            }
        });
    }

    private void initTestPanel() {
        // Botones de prueba: debajo de SONIDO, alineados a la izquierda con VOZ.
        int w = colW - 16;
        // Rows start at +22 and step by 24 px; the last ends at 22+48+20 = 90, inside PH_TEST.
        int y = yTest + 22;
        addRenderableWidget(Button.builder(Component.literal("▶ Probar voz"), b ->
                TtsUtil.speak("Hola, esta es la voz seleccionada"))
                .tooltip(Tooltip.create(Component.literal("Reproduce una frase con la configuración actual")))
                .bounds(leftX + 8, y, w, BTN_H).build());

        addRenderableWidget(Button.builder(Component.literal("▶ !tts"), b ->
                TtsUtil.speak("alguien dice: hola mundo"))
                .tooltip(Tooltip.create(Component.literal("Simula un comando !tts del chat")))
                .bounds(leftX + 8, y + 24, w, BTN_H).build());

        addRenderableWidget(Button.builder(Component.literal("⏹ Detener"), b -> TtsUtil.stop())
                .tooltip(Tooltip.create(Component.literal("Para el TTS en curso y vacía la cola")))
                .bounds(leftX + 8, y + 48, w, BTN_H).build());
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Helpers
    // ════════════════════════════════════════════════════════════════════════

    private void loadVoicesAsync() {
        // Runs on an IO pool thread, so a slow voice query does not block the client thread.
        List<String> list = TtsUtil.listInstalledVoices();
        // Hands the result to the client thread, so the list, index, flag and button are only
        // changed there.
        Minecraft.getInstance().execute(() -> {
            voicesLoaded = true;
            voices.clear();
            voices.add("");        // "usar la predeterminada" del sistema
            voices.addAll(list);
            String cur = ConfigManager.get().overlay.ttsVoice;
            // indexOf returns -1 when the saved voice is no longer installed, which falls back to
            // index 0, the system default.
            voiceIdx = Math.max(0, voices.indexOf(cur));
            if (btnVoice != null) btnVoice.setMessage(Component.literal(currentVoiceName()));
        });
    }

    private void cycleVoice(int delta) {
        // Does nothing before the voices load, since the list is still empty.
        if (voices.isEmpty()) return;
        // floorMod wraps in both directions: index 0 with delta -1 and 4 entries gives 3.
        voiceIdx = Math.floorMod(voiceIdx + delta, voices.size());
        String sel = voices.get(voiceIdx);
        ConfigManager.get().overlay.ttsVoice = sel;
        ConfigManager.save();
        // Stops current speech and resets the process before the confirmation, so the new voice
        // speaks the announcement.
        TtsUtil.stop();
        TtsUtil.resetProcess();
        if (btnVoice != null) btnVoice.setMessage(Component.literal(currentVoiceName()));
        // Anuncia la voz seleccionada como confirmación
        TtsUtil.speak("Esta es la voz " + (sel.isBlank() ? "predeterminada" : sel));
    }

    private String currentVoiceName() {
        if (!voicesLoaded) return "Cargando voces…";
        if (voices.isEmpty()) return "Sin voces detectadas";
        // The index is clamped in case it points past the end of the list.
        String v = voices.get(Math.min(voiceIdx, voices.size() - 1));
        if (v.isBlank()) return "Predeterminada";
        // Recorta el nombre largo para caber en el botón (se elipsa si no entra).
        int maxW = colW - 120;
        // font is null before init, so the name is returned untrimmed in that case.
        if (font != null && font.width(v) > maxW) {
            while (v.length() > 1 && font.width(v + "…") > maxW) {
                v = v.substring(0, v.length() - 1);
            }
            return v + "…";
        }
        return v;
    }

    // ── Render ───────────────────────────────────────────────────────────────

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mx, int my, float delta) {
        // Read again each frame, so labels follow the current config object.
        OverlayConfig c = ConfigManager.get().overlay;

        // The title sits 12 px above the panel block.
        drawTitle(ctx, yTop - 12);

        drawSectionHeader(ctx, "VOZ",              leftX  + 8, yVoz    +  5);
        // The count leaves out the blank default entry. With 3 installed voices the list holds 4,
        // so index 0 shows "3 voces  (1/4)".
        String voiceInfo = voicesLoaded
                ? (voices.size() - 1) + " voces  (" + (voiceIdx + 1) + "/" + voices.size() + ")"
                : "detectando voces SAPI5…";
        drawHint(ctx, voiceInfo, leftX + 8, yVoz + 16);

        drawSectionHeader(ctx, "SONIDO",           leftX  + 8, ySonido +  5);
        drawSectionHeader(ctx, "OPCIONES",         rightX + 8, yOpt    +  5);
        drawHint(ctx, "Plataformas TTS:",             rightX + 8, yOpt    + 76);
        drawSectionHeader(ctx, "PERMISOS !TTS",    rightX + 8, yPerms +  5);
        drawHint(ctx, "¿Quién puede usar el comando !tts?", rightX + 8, yPerms + 16);
        drawHint(ctx, "Nicks adicionales (separados por coma):", rightX + 8, yPerms + 57);
        drawHint(ctx, "Palabras bloqueadas en TTS (no se leen):", rightX + 8, yPerms + 97);
        drawSectionHeader(ctx, "PRUEBA",           leftX  + 8, yTest   +  5);

        // Labels are rebuilt every frame from the config, which also picks up changes made outside
        // this screen.
        if (btnVoice != null) btnVoice.setMessage(Component.literal(currentVoiceName()));

        if (btnAutoTts != null)
            btnAutoTts.setMessage(Component.literal(mentionLabel(c.ttsEnabled)));
        if (btnCmd != null)
            btnCmd.setMessage(Component.literal(cmdLabel(c.ttsCommandEnabled)));
        if (btnAuthor != null)
            btnAuthor.setMessage(Component.literal(authorLabel(c.ttsReadAuthor)));
        if (btnTwitch != null)
            btnTwitch.setMessage(Component.literal(platModeLabel("Twitch", "§5", c.ttsModeTwitch)));
        if (btnYoutube != null)
            btnYoutube.setMessage(Component.literal(platModeLabel("YouTube", "§c", c.ttsModeYoutube)));
        if (btnKick != null)
            btnKick.setMessage(Component.literal(platModeLabel("Kick", "§a", c.ttsModeKick)));
        if (btnTiktok != null)
            btnTiktok.setMessage(Component.literal(platModeLabel("TikTok", "§d", c.ttsModeTiktok)));
        if (btnAllowAll != null)
            btnAllowAll.setMessage(Component.literal(allowLabel("Todos", c.ttsAllowAll)));
        if (btnAllowMod != null)
            btnAllowMod.setMessage(Component.literal(allowLabel("Mod", c.ttsAllowMod)));
        if (btnAllowVip != null)
            btnAllowVip.setMessage(Component.literal(allowLabel("VIP", c.ttsAllowVip)));
        if (btnAllowSub != null)
            btnAllowSub.setMessage(Component.literal(allowLabel("Sub", c.ttsAllowSub)));

        super.extractRenderState(ctx, mx, my, delta);
    }

    /**
     * The "§" prefixes are Minecraft formatting codes for color: §a green, §c red and §7 gray.
     */
    private static String mentionLabel(boolean v) { return v ? "§aMenciones: ON" : "§cMenciones: OFF"; }
    private static String cmdLabel(boolean v)     { return v ? "§aCmd !tts: ON"   : "§cCmd !tts: OFF"; }
    private static String authorLabel(boolean v)  { return v ? "§aAutor: ON"      : "§7Autor: OFF"; }

    private static String allowLabel(String name, boolean v) {
        // Allowed groups show in green with a check mark; denied ones show in plain gray.
        return v ? "§a" + name + " ✓" : "§7" + name;
    }

    /** Etiqueta de plataforma con su modo: OFF / solo !tts / Menciones+!tts / Todo el chat. */
    private static String platModeLabel(String name, String onColor, int mode) {
        // The default branch covers mode 3 and any other out-of-range value.
        return switch (mode) {
            case 0 -> "§c" + name;                                   // OFF
            case 1 -> "§7" + name + ": !tts";                       // solo !tts
            case 2 -> onColor + name + ": Menciones";               // Menciones+!tts
            default -> onColor + name + ": Todo el chat";           // todo el chat
        };
    }

    /**
     * Also reached by Esc, because shouldCloseOnEsc returns true, so leaving that way saves too.
     */
    @Override
    public void onClose() {
        ConfigManager.save();
        this.minecraft.gui.setScreen(parent);
    }

    @Override public boolean shouldCloseOnEsc() { return true; }

    // ── Slider reducido ──────────────────────────────────────────────────────

    /**
     * Slider entero que muestra "prefijo: valor" más un sufijo según el tipo
     * (porcentaje, segundos o descripción del valor).
     */
    private static final class SimpleSlider extends AbstractSliderButton {
        /**
         * Also selects the label suffix in updateMessage, so the prefixes passed in initSoundPanel
         * must match those case strings exactly.
         */
        private final String   prefix;
        private final int      min;
        private final int      max;
        private final IntConsumer onChange;

        SimpleSlider(int x, int y, int w, int h, String prefix,
                     int value, int min, int max, IntConsumer onChange) {
            // Converts the stored integer into the slider's 0..1 position. Example: rate 3 in
            // -10..10 gives 13/20 = 0.65.
            super(x, y, w, h, Component.empty(), (double) (value - min) / (max - min));
            this.prefix = prefix;
            this.min = min;
            this.max = max;
            this.onChange = onChange;
            // Sets the label before the first frame, because the super call gets an empty message.
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            int v = current();
            // Sufijo según el tipo de slider
            String label = switch (prefix) {
                case "Volumen" -> "%";
                // Example: -7 gives " (Grave)", 7 gives " (Agudo)" and 3 gives no suffix.
                case "Tono"    -> v == 0 ? " (Normal)" : v <= -5 ? " (Grave)" : v >= 5 ? " (Agudo)" : "";
                case "Vel."    -> v == 0 ? " (Normal)" : v <= -5 ? " (Lento)" : v >= 5 ? " (Rápido)" : "";
                case "Espera"  -> v == 0 ? "s (sin pausa)" : "s";
                default        -> "";
            };
            setMessage(Component.literal(prefix + ": " + v + label));
        }

        @Override
        protected void applyValue() { onChange.accept(current()); }

        /**
         * Maps the position back to an integer by rounding to the nearest step. Example: 0.65 in
         * -10..10 gives -10 + round(13.0) = 3.
         */
        int current() { return min + (int) Math.round(value * (max - min)); }
    }
}
