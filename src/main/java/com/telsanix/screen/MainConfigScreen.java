/*
 * Builds the mod's main settings menu as a two-column grid of buttons, each of which either opens
 * a sub-screen or flips a config flag and saves at once. init computes every widget position from
 * the screen centre and stores the section top Y values, which extractRenderState reads again to
 * place the section headers. A small search box filters a fixed table of entries. updateSearch
 * fills searchResults, extractRenderState draws them as a dropdown over the widgets, and
 * mouseClicked maps a click back to the same rows, so the two must share one row geometry. The
 * footer button saves, reloads the platforms and returns to the parent screen.
 */
package com.telsanix.screen;

import com.telsanix.chat.ContinuousExporter;
import com.telsanix.config.ConfigManager;
import com.telsanix.config.OverlayConfig;
import com.telsanix.config.ProfileManager;
import com.telsanix.model.Platform;
import com.telsanix.platform.PlatformManager;
import com.telsanix.texture.TextureDiskCache;
import com.telsanix.update.WhatsNewLoader;
import com.telsanix.util.ChatNotifier;
import com.telsanix.util.ModInfo;
import com.telsanix.util.ThreadUtil;
import com.telsanix.web.WebUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;

/**
 * Menú de configuración: layout en dos columnas con encabezados de sección.
 * Columna izquierda: Conexiones + Perfiles + Herramientas.
 * Columna derecha: Overlay + Social + Estilo/Notificaciones.
 */
public class MainConfigScreen extends AbstractNexusScreen {

    // ── Búsqueda interna ──────────────────────────────────────────────────
    private record SearchEntry(String label, String keywords, Function<Screen, Screen> open) {}
    /**
     * Fixed search table of 20 entries. Each entry pairs a visible label with space-separated
     * keywords and a factory that builds the target screen from a given parent, so mouseClicked
     * can open it with this screen as the way back. The array order is also the order in which
     * matches appear in the dropdown.
     */
    private static final SearchEntry[] SEARCH_ENTRIES = {
        new SearchEntry("Twitch",            "conectar canal oauth token moderacion",      p -> new TwitchAuthScreen(p)),
        new SearchEntry("YouTube",           "conectar canal handle",                      p -> new YouTubeAuthScreen(p)),
        new SearchEntry("Kick",              "conectar canal",                             p -> new KickAuthScreen(p)),
        new SearchEntry("TikTok",            "conectar canal eulerstream apikey",           p -> new TikTokAuthScreen(p)),
        new SearchEntry("Perfiles",          "perfil overlay guardar cargar duplicar",     p -> new ProfilesScreen(p)),
        new SearchEntry("Estadísticas",      "stats chatters emotes mensajes por minuto",  p -> new ChatStatsScreen(p)),
        new SearchEntry("Historial",         "history mensajes pasados sesion",            p -> new HistoryScreen(p)),
        new SearchEntry("Posición y tamaño", "overlay mover tamaño escala x y width",     p -> new OverlayPositionScreen(p)),
        new SearchEntry("Posición de la Encuesta", "poll encuesta prediction posicion mover", p -> new PollPositionScreen(p)),
        new SearchEntry("Widgets",           "widgets chat encuesta musica activar desactivar mover", p -> new WidgetsScreen(p)),
        new SearchEntry("Spotify",           "spotify conectar musica artistas api oauth",  p -> new SpotifyAuthScreen(p)),
        new SearchEntry("Usuarios especiales (grupo 1)", "zeres destacados badge",        p -> new SpecialUsersScreen(p, "zeres")),
        new SearchEntry("Usuarios especiales (grupo 2)", "wanted alerta badge",           p -> new SpecialUsersScreen(p, "wanted")),
        new SearchEntry("Bloqueo",           "blocklist palabras usuarios bloqueados",     p -> new BlocklistScreen(p)),
        new SearchEntry("Equipo",            "team solo mi equipo confianza",              p -> new TeamUsersScreen(p)),
        new SearchEntry("Text-to-Speech",    "tts voz hablar leer permisos",              p -> new TtsConfigScreen(p)),
        new SearchEntry("Notificaciones",    "sonido volumen mencion sub dono",           p -> new NotificationsScreen(p)),
        new SearchEntry("Colores de Rol",    "role colors mod vip sub streamer",          p -> new RoleColorsScreen(p)),
        new SearchEntry("Ayuda",             "help atajos accesibilidad alto contraste",   p -> new AyudaScreen(p)),
        new SearchEntry("Alertas Streamlabs/StreamElements", "streamlabs streamelements donacion tip jwt token", p -> new AlertsBridgeScreen(p)),
    };

    /**
     * Used both for the browser open and for the two clickable chat lines the Wiki button sends.
     */
    private static final String WIKI_URL    = "https://wiki.example/";
    private static final String DISCORD_URL = "https://discord.gg/exampleinvite";

    /**
     * Screen returned to by the save button, and handed again to the new instance built by the
     * overlay reset button so the way back survives the rebuild.
     */
    private final Screen parent;
    /**
     * Kept as fields so that extractRenderState can rewrite their labels every frame. They stay
     * null if init leaves early for the update screen, which is why the render code checks each
     * one.
     */
    private Button twitchButton, youtubeButton, kickButton, tiktokButton;
    private Button profileBtn;
    private Button streamerBtn;
    private EditBox searchField;
    /**
     * Shared state of the search feature: written only by updateSearch and cleared in init, then
     * read by both the dropdown drawing and the click handling. It keeps SEARCH_ENTRIES order.
     */
    private final List<SearchEntry> searchResults = new ArrayList<>();

    // ── Layout dimensions ─────────────────────────────────────────────────
    private int leftX, rightX, leftW, rightW;
    /**
     * All section tops are set in init from the vertical centre and read by extractRenderState for
     * the headers, so moving a section means changing only these assignments.
     */
    private int conY;    // top of connections section
    private int profY;   // top of profiles section
    private int toolY;   // top of tools section
    private int overY;   // top of overlay section (right column)
    private int socY;    // top of social section
    private int notifY;  // top of style/notif section
    private int halfL;   // half-width button in left column
    private int halfR;   // half-width button in right column

    /**
     * Only stores the parent; no widget is built until init runs.
     */
    public MainConfigScreen(Screen parent) {
        super(Component.translatable("telsanix.screen.config.title"));
        this.parent = parent;
    }

    /**
     * When an unseen update exists, the menu is swapped for the update screen with this menu as
     * its parent, and no widget or layout field is set in this pass.
     */
    @Override
    protected void init() {
        if (WhatsNewLoader.hasUnseenUpdate()) {
            minecraft.gui.setScreen(new WhatsNewScreen(this));
            return;
        }

        // Every coordinate below is an offset from this centre point, so the whole grid stays
        // centred on any window size.
        int cx = this.width / 2;
        int cy = this.height / 2;
        int btnH = 20;

        // ── Section Y positions ───────────────────────────────────────────
        leftX  = cx - 215;
        // The left column spans cx-215 to cx-5 and the right column spans cx+5 to cx+215, leaving
        // a 10 px gutter on the centre line. For example, a width of 480 gives cx 240, leftX 25
        // and rightX 245.
        leftW  = 210;
        rightX = cx + 5;
        rightW = 210;
        // With a 5 px margin on each side and a 5 px gap between the pair, (210 - 15) / 2 gives 97
        // px per button. The second button of a row therefore starts at leftX + 10 + 97 and ends
        // at leftX + 204.
        halfL  = (leftW - 15) / 2;  // two buttons side by side, 5px gap
        halfR  = (rightW - 15) / 2;

        // Left sections sit 90 px and then 58 px apart. Inside a section the header is at +5, the
        // first button row at +22 and the second at +50, 28 px apart.
        conY   = cy - 120;   // connections
        profY  = cy - 30;    // profiles
        toolY  = cy + 28;    // tools

        // Right sections sit 58 px and then 88 px apart. The last one is taller because it holds
        // three button rows, at +20, +44 and +68.
        overY  = cy - 120;   // overlay (right column starts at same top)
        socY   = cy - 62;    // social
        notifY = cy + 26;    // style+notif

        // ═══════════════════════════════════════════════════════════════════
        // === COLUMNA IZQUIERDA ===
        // ═══════════════════════════════════════════════════════════════════

        // ── Conexiones (2 per row, rows at conY+22 and conY+50) ───────────
        twitchButton = addRenderableWidget(Button.builder(
                Component.literal("Twitch " + connectionStatus(Platform.TWITCH)),
                btn -> minecraft.gui.setScreen(new TwitchAuthScreen(this))
        ).bounds(leftX + 5, conY + 22, halfL, btnH).build());

        // Each platform button shows the name plus a status tag from connectionStatus. The tag is
        // fixed here only for the first frame and is rewritten on every render.
        youtubeButton = addRenderableWidget(Button.builder(
                Component.literal("YouTube " + connectionStatus(Platform.YOUTUBE)),
                btn -> minecraft.gui.setScreen(new YouTubeAuthScreen(this))
        ).bounds(leftX + 10 + halfL, conY + 22, halfL, btnH).build());

        kickButton = addRenderableWidget(Button.builder(
                Component.literal("Kick " + connectionStatus(Platform.KICK)),
                btn -> minecraft.gui.setScreen(new KickAuthScreen(this))
        ).bounds(leftX + 5, conY + 50, halfL, btnH).build());

        tiktokButton = addRenderableWidget(Button.builder(
                Component.literal("TikTok " + connectionStatus(Platform.TIKTOK)),
                btn -> minecraft.gui.setScreen(new TikTokAuthScreen(this))
        ).bounds(leftX + 10 + halfL, conY + 50, halfL, btnH).build());

        // ── Perfiles (triggers at profY+22) ────────────────────────────────
        String activeProf = ProfileManager.activeName();
        // The active profile name is cut to 14 characters by truncate. The button is leftW - 38 =
        // 172 px wide to leave room for the reset button at its right.
        profileBtn = addRenderableWidget(Button.builder(
                Component.translatable("telsanix.screen.config.btn.profile", truncate(activeProf, 14)),
                btn -> minecraft.gui.setScreen(new ProfilesScreen(this))
        ).tooltip(Tooltip.create(Component.translatable("telsanix.screen.config.tooltip.profiles")))
         .bounds(leftX + 5, profY + 22, leftW - 38, btnH).build());

        // The reset button sits at leftX + 182 with 23 px width, which ends at leftX + 205 in line
        // with the other rows.
        addRenderableWidget(Button.builder(
                Component.literal("↻"),
                btn -> {
                    // Replaces the whole overlay block with a fresh OverlayConfig and saves. It
                    // then builds a new menu instead of refreshing this one, so every toggle label
                    // below is read again from the reset values.
                    ConfigManager.get().overlay = new OverlayConfig();
                    ConfigManager.save();
                    minecraft.gui.setScreen(new MainConfigScreen(parent));
                }
        ).tooltip(Tooltip.create(Component.translatable("telsanix.screen.config.tooltip.reset_overlay")))
         .bounds(leftX + leftW - 28, profY + 22, 23, btnH).build());

        // ── Herramientas (two rows at toolY+22, toolY+50) ─────────────────
        addRenderableWidget(Button.builder(
                Component.literal("▣ Stats"),
                btn -> minecraft.gui.setScreen(new ChatStatsScreen(this))
        ).tooltip(Tooltip.create(Component.translatable("telsanix.screen.config.tooltip.stats")))
         .bounds(leftX + 5, toolY + 22, halfL, btnH).build());

        addRenderableWidget(Button.builder(
                Component.translatable("telsanix.screen.config.btn.history"),
                btn -> minecraft.gui.setScreen(new HistoryScreen(this))
        ).tooltip(Tooltip.create(Component.translatable("telsanix.screen.config.tooltip.history")))
         .bounds(leftX + 10 + halfL, toolY + 22, halfL, btnH).build());

        // continuousExport toggle (second row, first)
        boolean contExp = ConfigManager.get().overlay.continuousExport;
        // Reads the flag once to pick the first label. The click handler reads it again, because
        // the stored value may have changed since init.
        addRenderableWidget(Button.builder(
                Component.literal(contExp ? "§aExport ON" : "Export OFF"),
                btn -> {
                    // Flips the flag and sets the label from the new value. Switching it on also
                    // calls start on ContinuousExporter, while switching it off only changes the
                    // flag. The save comes last, so the stored file matches the shown state.
                    boolean cur = ConfigManager.get().overlay.continuousExport;
                    ConfigManager.get().overlay.continuousExport = !cur;
                    btn.setMessage(Component.literal(!cur ? "§aExport ON" : "Export OFF"));
                    if (!cur) ContinuousExporter.INSTANCE.start();
                    ConfigManager.save();
                }
        ).tooltip(Tooltip.create(Component.translatable("telsanix.screen.config.tooltip.continuous_export")))
         .bounds(leftX + 5, toolY + 50, halfL, btnH).build());

        addRenderableWidget(Button.builder(
                Component.translatable("telsanix.screen.config.btn.clear_cache"),
                btn -> {
                    // The count returned by the cache clear is shown in the button's own label
                    // instead of a chat message.
                    int n = TextureDiskCache.clear();
                    btn.setMessage(Component.translatable("telsanix.screen.config.btn.clear_cache_result", n));
                }
        ).tooltip(Tooltip.create(Component.translatable("telsanix.screen.config.tooltip.clear_cache")))
         .bounds(leftX + 10 + halfL, toolY + 50, halfL, btnH).build());

        // ═══════════════════════════════════════════════════════════════════
        // === COLUMNA DERECHA ===
        // ═══════════════════════════════════════════════════════════════════

        // ── Overlay ────────────────────────────────────────────────────────
        addRenderableWidget(Button.builder(
                Component.translatable("telsanix.screen.config.btn.widgets"),
                btn -> minecraft.gui.setScreen(new WidgetsScreen(this))
        ).tooltip(Tooltip.create(Component.translatable("telsanix.screen.config.tooltip.widgets")))
         .bounds(rightX + 5, overY + 22, 120, btnH).build());

        boolean visible = ConfigManager.get().overlay.visible;
        // Overlay visibility toggle, placed after the 120 px Widgets button and rightW - 135 = 75
        // px wide. The label text comes from visibleLabel so both states use the translated
        // wording.
        addRenderableWidget(Button.builder(
                Component.literal(visibleLabel(visible)),
                btn -> {
                    // Negates the stored flag in place, relabels from the new value, then saves.
                    ConfigManager.get().overlay.visible = !ConfigManager.get().overlay.visible;
                    btn.setMessage(Component.literal(visibleLabel(ConfigManager.get().overlay.visible)));
                    ConfigManager.save();
                }
        ).bounds(rightX + 130, overY + 22, rightW - 135, btnH).build());

        // ── Social ────────────────────────────────────────────────────────
        int socBtnH = 22;
        // The group labels come from config and can be any length, so they are fitted by pixel
        // width and the full text is kept for the tooltip.
        String zeresFull  = ConfigManager.get().zeresGroup.label;
        String wantedFull = ConfigManager.get().wantedGroup.label;
        // socAvail is 195 and halfSoc is (195 - 5) / 2 = 95. That is 2 px narrower than halfR
        // because the gap is taken out of the already-reduced width. The second button starts at
        // sbx + 100.
        int socAvail = rightW - 15;
        int halfSoc  = (socAvail - 5) / 2;
        int sbx = rightX + 5;

        // The label may use at most halfSoc - 4 = 91 px, which leaves a small margin inside the
        // button border. The string passed to SpecialUsersScreen selects which group that screen
        // edits.
        addRenderableWidget(Button.builder(
                Component.literal(fitText(zeresFull, halfSoc - 4)),
                btn -> minecraft.gui.setScreen(new SpecialUsersScreen(this, "zeres"))
        ).tooltip(Tooltip.create(Component.translatable("telsanix.screen.config.tooltip.edit_group", zeresFull)))
         .bounds(sbx, socY + 20, halfSoc, socBtnH).build());

        addRenderableWidget(Button.builder(
                Component.literal(fitText(wantedFull, halfSoc - 4)),
                btn -> minecraft.gui.setScreen(new SpecialUsersScreen(this, "wanted"))
        ).tooltip(Tooltip.create(Component.translatable("telsanix.screen.config.tooltip.edit_group", wantedFull)))
         .bounds(sbx + halfSoc + 5, socY + 20, halfSoc, socBtnH).build());

        addRenderableWidget(Button.builder(
                Component.translatable("telsanix.screen.config.btn.blocklist"),
                btn -> minecraft.gui.setScreen(new BlocklistScreen(this))
        ).tooltip(Tooltip.create(Component.translatable("telsanix.screen.config.tooltip.blocklist")))
         .bounds(sbx, socY + 48, halfSoc, socBtnH).build());

        addRenderableWidget(Button.builder(
                Component.translatable("telsanix.screen.config.btn.team"),
                btn -> minecraft.gui.setScreen(new TeamUsersScreen(this))
        ).tooltip(Tooltip.create(Component.translatable("telsanix.screen.config.tooltip.team")))
         .bounds(sbx + halfSoc + 5, socY + 48, halfSoc, socBtnH).build());

        // ── Estilo + Notificaciones ───────────────────────────────────────
        addRenderableWidget(Button.builder(
                Component.literal("♫ TTS"),
                btn -> minecraft.gui.setScreen(new TtsConfigScreen(this))
        ).tooltip(Tooltip.create(Component.translatable("telsanix.screen.config.tooltip.tts")))
         .bounds(rightX + 5, notifY + 20, rightW - 10, btnH).build());

        // These two share the 97 px half width and the 5 px gap used in the left column, while the
        // TTS button above uses the full rightW - 10 = 200 px.
        addRenderableWidget(Button.builder(
                Component.translatable("telsanix.screen.config.btn.notifications"),
                btn -> minecraft.gui.setScreen(new NotificationsScreen(this))
        ).tooltip(Tooltip.create(Component.translatable("telsanix.screen.config.tooltip.notifications")))
         .bounds(rightX + 5, notifY + 44, halfR, btnH).build());

        addRenderableWidget(Button.builder(
                Component.translatable("telsanix.screen.config.btn.role_colors"),
                btn -> minecraft.gui.setScreen(new RoleColorsScreen(this))
        ).tooltip(Tooltip.create(Component.translatable("telsanix.screen.config.tooltip.role_colors")))
         .bounds(rightX + 10 + halfR, notifY + 44, halfR, btnH).build());

        // onlyMentions + onlyTeam toggles (rows at notifY + 68, halfR each)
        boolean onlyM = ConfigManager.get().overlay.onlyMentions;
        // Only-mentions filter toggle. Its label is a translated on or off key picked from the
        // stored flag.
        addRenderableWidget(Button.builder(
                onlyM ? Component.translatable("telsanix.screen.config.btn.mentions_on")
                      : Component.translatable("telsanix.screen.config.btn.mentions_off"),
                btn -> {
                    // Same flip, relabel and save order as the other toggles. The current value is
                    // read at click time, not captured from init.
                    boolean cur = ConfigManager.get().overlay.onlyMentions;
                    ConfigManager.get().overlay.onlyMentions = !cur;
                    btn.setMessage(!cur ? Component.translatable("telsanix.screen.config.btn.mentions_on")
                                        : Component.translatable("telsanix.screen.config.btn.mentions_off"));
                    ConfigManager.save();
                }
        ).tooltip(Tooltip.create(Component.translatable("telsanix.screen.config.tooltip.only_mentions")))
         .bounds(rightX + 5, notifY + 68, halfR, btnH).build());

        boolean onlyT = ConfigManager.get().overlay.onlyTeam;
        // Only-team filter toggle, the right half of the last row. It follows the same read, flip,
        // relabel and save pattern.
        addRenderableWidget(Button.builder(
                onlyT ? Component.translatable("telsanix.screen.config.btn.team_on")
                      : Component.translatable("telsanix.screen.config.btn.team_off"),
                btn -> {
                    boolean cur = ConfigManager.get().overlay.onlyTeam;
                    ConfigManager.get().overlay.onlyTeam = !cur;
                    btn.setMessage(!cur ? Component.translatable("telsanix.screen.config.btn.team_on")
                                        : Component.translatable("telsanix.screen.config.btn.team_off"));
                    ConfigManager.save();
                }
        ).tooltip(Tooltip.create(Component.translatable("telsanix.screen.config.tooltip.only_team")))
         .bounds(rightX + 10 + halfR, notifY + 68, halfR, btnH).build());

        // ═══════════════════════════════════════════════════════════════════
        // === FOOTER ===
        // ═══════════════════════════════════════════════════════════════════

        addRenderableWidget(Button.builder(
                Component.translatable("telsanix.screen.config.btn.save_return"),
                btn -> {
                    // Saves first so that the platform reload reads the edited connection
                    // settings, then hands control back to the parent.
                    ConfigManager.save();
                    PlatformManager.INSTANCE.reload();
                    minecraft.gui.setScreen(parent);
                }
        ).bounds(cx - 90, Math.min(this.height / 2 + 130, this.height - 26), 180, 22).build());

        // Botón de ayuda / atajos (esquina superior derecha).
        addRenderableWidget(Button.builder(
                Component.literal("?"),
                btn -> minecraft.gui.setScreen(new AyudaScreen(this))
        ).tooltip(Tooltip.create(Component.translatable("telsanix.screen.config.tooltip.help")))
         .bounds(this.width - 30, 10, 20, 20).build());

        // Modo streamer (Y=10, X=-55).
        boolean sm = ConfigManager.get().streamerMode;
        // Top-right icon row: buttons are 20 px wide at width - 30, -55, -80, -105, -130 and -155,
        // a 25 px step that leaves 5 px between icons.
        streamerBtn = addRenderableWidget(Button.builder(
                Component.literal(sm ? "§c[S]" : "§7[S]"),
                btn -> {
                    // Computes the new value once, stores and saves it, then colours the [S] tag
                    // from that same value.
                    boolean now = !ConfigManager.get().streamerMode;
                    ConfigManager.get().streamerMode = now;
                    ConfigManager.save();
                    btn.setMessage(Component.literal(now ? "§c[S]" : "§7[S]"));
                }
        ).tooltip(Tooltip.create(Component.translatable("telsanix.screen.config.tooltip.streamer_mode")))
         .bounds(this.width - 55, 10, 20, 20).build());

        // Wiki (Y=10, X=-80)
        addRenderableWidget(Button.builder(
                Component.literal("[W]"),
                btn -> {
                    // The browser open is submitted to ThreadUtil.IO_POOL, so the click handler
                    // returns without waiting for it. The chat messages below are sent on the
                    // current thread right away.
                    ThreadUtil.IO_POOL.submit(() -> WebUtil.openInBrowser(WIKI_URL));
                    ChatNotifier.send(Component.translatable("telsanix.screen.config.chat.wiki_link")
                            .setStyle(Style.EMPTY.withColor(ChatFormatting.AQUA)
                                    .withClickEvent(new ClickEvent.OpenUrl(URI.create(WIKI_URL)))
                                    .withHoverEvent(new HoverEvent.ShowText(
                                            Component.translatable("telsanix.screen.config.chat.wiki_link_hover", WIKI_URL)))));
                    // Second chat line: a grey line whose click copies the link to the clipboard
                    // instead of opening it.
                    ChatNotifier.send(Component.literal("  §7" + WIKI_URL)
                            .setStyle(Style.EMPTY.withColor(ChatFormatting.GRAY)
                                    .withClickEvent(new ClickEvent.CopyToClipboard(WIKI_URL))
                                    .withHoverEvent(new HoverEvent.ShowText(
                                            Component.translatable("telsanix.screen.config.chat.wiki_copy_hover")))));
                }
        ).tooltip(Tooltip.create(Component.translatable("telsanix.screen.config.tooltip.wiki")))
         .bounds(this.width - 80, 10, 20, 20).build());

        // Puente de alertas Streamlabs/StreamElements (Y=10, X=-105).
        addRenderableWidget(Button.builder(
                Component.literal("🔔"),
                btn -> minecraft.gui.setScreen(new AlertsBridgeScreen(this))
        ).tooltip(Tooltip.create(Component.translatable("telsanix.screen.config.tooltip.alerts_bridge")))
         .bounds(this.width - 105, 10, 20, 20).build());

        // Reportar bug (Y=10, X=-130).
        addRenderableWidget(Button.builder(
                Component.literal("🐞"),
                btn -> minecraft.gui.setScreen(new ReportBugScreen(this))
        ).tooltip(Tooltip.create(Component.translatable("telsanix.screen.config.tooltip.report_bug")))
         .bounds(this.width - 130, 10, 20, 20).build());

        // Discord (Y=10, X=-155).
        addRenderableWidget(Button.builder(
                Component.literal("💬"),
                btn -> {
                    // Same pattern as the Wiki button: an async open attempt plus an open-on-click
                    // line and a copy-on-click line in chat.
                    ThreadUtil.IO_POOL.submit(() -> WebUtil.openInBrowser(DISCORD_URL));
                    // Fallback: si el navegador no se abre solo, se ofrecen abajo
                    // links clickeables en el chat del juego.
                    ChatNotifier.send(Component.literal("§bSi no se abrió el navegador solo, hacé clic acá para unirte al Discord:")
                            .setStyle(Style.EMPTY.withColor(ChatFormatting.AQUA)
                                    .withClickEvent(new ClickEvent.OpenUrl(URI.create(DISCORD_URL)))
                                    .withHoverEvent(new HoverEvent.ShowText(Component.literal("Abrir en el navegador")))));
                    // Indented grey line whose click event copies the invite link.
                    ChatNotifier.send(Component.literal("  §7" + DISCORD_URL)
                            .setStyle(Style.EMPTY.withColor(ChatFormatting.GRAY)
                                    .withClickEvent(new ClickEvent.CopyToClipboard(DISCORD_URL))
                                    .withHoverEvent(new HoverEvent.ShowText(Component.literal("Copiar enlace")))));
                }
        ).tooltip(Tooltip.create(Component.translatable("telsanix.screen.config.tooltip.discord")))
         .bounds(this.width - 155, 10, 20, 20).build());

        // ── Barra de búsqueda interna (Y=20, centrada) ───────────────────
        searchField = addRenderableWidget(new EditBox(this.font,
                cx - 80, 20, 160, 16, Component.literal("buscar")));
        // The field is 160 px wide and 16 px high at y 20, so it ends at y 36. The dropdown rows
        // start at y 38, just below it.
        searchField.setHint(Component.translatable("telsanix.screen.config.hint.search"));
        searchField.setMaxLength(40);
        // Every edit of the text calls updateSearch, so the result list always matches the current
        // field contents without any separate submit step.
        searchField.setResponder(this::updateSearch);
        // init runs again on a return or a resize: the new field is empty, so no old results stay.
        searchResults.clear();
        // Unfocused so that keys typed right after opening reach the screen and not the box.
        searchField.setFocused(false);
    }

    // ── Lógica de búsqueda ────────────────────────────────────────────────
    private void updateSearch(String query) {
        // The previous results are always dropped first. An empty or whitespace-only query
        // therefore leaves the dropdown hidden.
        searchResults.clear();
        if (query == null || query.isBlank()) return;
        // Case-insensitive substring match against either the label or the keyword string. For
        // example, "conectar" matches Twitch, YouTube, Kick, TikTok and Spotify, giving five rows
        // in table order, while "sub" matches only Notificaciones and Colores de Rol.
        String lc = query.toLowerCase();
        for (SearchEntry e : SEARCH_ENTRIES) {
            if (e.label().toLowerCase().contains(lc) || e.keywords().toLowerCase().contains(lc))
                searchResults.add(e);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // The centre is recomputed each frame from the current width. It must match the cx used in
        // init and in mouseClicked for the search geometry.
        int cx = this.width / 2;

        // Etiqueta de búsqueda (arriba al centro)
        context.centeredText(this.font, Component.literal("§7🔍 Buscar ajuste"), cx, 10, 0xFFAAAAAA);

        // ── Título principal ───────────────────────────────────────────────
        context.centeredText(this.font, Component.literal("§l").append(this.title), cx,
                conY - 24, 0xFFFFFFFF);

        // ── Versión + estado de conexiones ────────────────────────────────
        String vStr = "§8v" + ModInfo.version();
        // The status line picks among three translation keys. With zero connections or exactly
        // one, no number is passed; with two or more, the count is passed in as an argument.
        int n = connectedCount();
        Component cStr = (n == 0)
                ? Component.translatable("telsanix.screen.config.status.no_connections")
                : (n == 1)
                        ? Component.translatable("telsanix.screen.config.status.one_connected")
                        : Component.translatable("telsanix.screen.config.status.n_connected", n);
        context.centeredText(this.font, Component.literal(vStr + "  §8│  ").append(cStr), cx,
                conY - 13, 0xFF888888);

        // ── Encabezados de sección ─────────────────────────────────────────
        drawSectionHeader(context,
                Component.translatable("telsanix.screen.config.section.connections").getString(),
                leftX + 7, conY + 5);

        // Headers are drawn at +5 from each stored section top and 7 px in from the column edge,
        // above the buttons placed at +20 or +22.
        drawSectionHeader(context,
                Component.translatable("telsanix.screen.config.section.profiles").getString(),
                leftX + 7, profY + 5);

        drawSectionHeader(context,
                Component.translatable("telsanix.screen.config.section.tools").getString(),
                leftX + 7, toolY + 5);

        drawSectionHeader(context,
                Component.translatable("telsanix.screen.config.section.overlay").getString(),
                rightX + 7, overY + 5);

        drawSectionHeader(context,
                Component.translatable("telsanix.screen.config.section.social").getString(),
                rightX + 7, socY + 5);

        drawSectionHeader(context,
                Component.translatable("telsanix.screen.config.section.style_notif").getString(),
                rightX + 7, notifY + 5);

        // ── Actualizar botones de conexión ────────────────────────────────
        if (twitchButton  != null) twitchButton.setMessage(Component.literal("Twitch " + connectionStatus(Platform.TWITCH)));
        // Rewriting the labels on every frame is what animates the connecting dots and shows a
        // connection change while the menu stays open.
        if (youtubeButton != null) youtubeButton.setMessage(Component.literal("YouTube " + connectionStatus(Platform.YOUTUBE)));
        if (kickButton    != null) kickButton.setMessage(Component.literal("Kick " + connectionStatus(Platform.KICK)));
        if (tiktokButton  != null) tiktokButton.setMessage(Component.literal("TikTok " + connectionStatus(Platform.TIKTOK)));

        // Widgets (incluye el campo de búsqueda)
        super.extractRenderState(context, mouseX, mouseY, delta);

        // Dropdown de resultados (se dibuja encima de todo)
        if (!searchResults.isEmpty()) {
            // Dropdown rows are 14 px high and 160 px wide from y 38. This geometry is repeated in
            // mouseClicked and must stay identical there, or clicks will land on the wrong entry.
            int rx = cx - 80;
            int ry = 38;
            int rw = 160;
            int rh = 14;
            // Drawn after super.extractRenderState, so the rows paint over any button they
            // overlap. Row i spans y 38 + 14i to 52 + 14i.
            for (int i = 0; i < searchResults.size(); i++) {
                int ry2 = ry + i * rh;
                // Both edges are inclusive, so the shared edge line of two neighbouring rows
                // counts as hovered in both.
                boolean hovered = mouseX >= rx && mouseX <= rx + rw
                               && mouseY >= ry2 && mouseY <= ry2 + rh;
                // The hovered row gets a different fill colour. The label is inset 3 px from the
                // row's top-left corner.
                context.fill(rx, ry2, rx + rw, ry2 + rh, hovered ? 0xEE3A3A3A : 0xEE202020);
                context.text(this.font, Component.literal("§f" + searchResults.get(i).label()),
                        rx + 3, ry2 + 3, 0xFFFFFFFF);
            }
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private int connectedCount() {
        // Counts, over every Platform constant, those that PlatformManager reports as connected.
        int n = 0;
        for (Platform p : Platform.values()) if (PlatformManager.INSTANCE.isConnected(p)) n++;
        return n;
    }

    /**
     * Precedence is connected, then connecting, then the configured enabled flag. A platform that
     * is connecting shows the spinner even if it is disabled in config.
     */
    private String connectionStatus(Platform platform) {
        if (PlatformManager.INSTANCE.isConnected(platform)) return "[§a●ON§r]";
        if (PlatformManager.INSTANCE.isConnecting(platform)) {
            if (ConfigManager.get().overlay.reduceMotion) return "[§e⟳…§r]";
            // The frame index changes every 400 ms and cycles 0, 1, 2, giving one to three dots
            // over a 1.2 s loop. For example, 1,000 ms gives (1000 / 400) % 3 = 2, which shows
            // three dots.
            int frame = (int) ((System.currentTimeMillis() / 400L) % 3);
            return "[§e⟳" + ".".repeat(frame + 1) + "§r]";
        }
        // A switch expression with no default must cover every enum constant, so a new Platform
        // value will not compile until a case for it is added here.
        boolean enabled = switch (platform) {
            case TWITCH  -> ConfigManager.get().twitch.enabled;
            case YOUTUBE -> ConfigManager.get().youtube.enabled;
            case KICK    -> ConfigManager.get().kick.enabled;
            case TIKTOK  -> ConfigManager.get().tiktok.enabled;
        };
        // An enabled platform that is not connected shows a yellow open circle; a disabled one
        // shows a red cross. The section-sign codes colour each tag, and the reset code after it
        // restores the colour for the rest of the label.
        return enabled ? "[§e○OFF§r]" : "[§c✗OFF§r]";
    }

    /**
     * Resolves the translation to a plain String because the caller wraps it in Component.literal.
     */
    private static String visibleLabel(boolean visible) {
        return visible
                ? Component.translatable("telsanix.screen.config.label.visible").getString()
                : Component.translatable("telsanix.screen.config.label.hidden").getString();
    }

    /**
     * Counts characters, not pixels. The result is at most max characters long: for example, a
     * 16-character name with max 14 becomes its first 13 characters plus the ellipsis. A null or
     * empty name shows "?".
     */
    private static String truncate(String s, int max) {
        if (s == null || s.isEmpty()) return "?";
        return s.length() <= max ? s : s.substring(0, max - 1) + "…";
    }

    /** Trunca {@code s} para que su ancho renderizado no supere {@code maxPx} píxeles. */
    private String fitText(String s, int maxPx) {
        // Text that already fits is returned unchanged, so the ellipsis appears only when
        // something was actually cut.
        if (s == null || s.isEmpty()) return "?";
        if (this.font.width(s) <= maxPx) return s;
        String ell = "…";
        int ellW = this.font.width(ell);
        StringBuilder sb = new StringBuilder();
        // Grows the prefix one character at a time until it plus the ellipsis would pass maxPx,
        // then drops the character that crossed the limit. If even the first character does not
        // fit, the result is the ellipsis alone.
        for (int i = 0; i < s.length(); i++) {
            sb.append(s.charAt(i));
            if (this.font.width(sb.toString()) + ellW > maxPx) {
                if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
                break;
            }
        }
        // The loop always breaks before the end, because the whole string was already found to be
        // too wide, so the ellipsis is always appended here.
        return sb.append(ell).toString();
    }

    /**
     * Esc closes the menu through the base screen path, not through the footer button's save and
     * reload steps.
     */
    @Override public boolean shouldCloseOnEsc() { return true; }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the primary button is tested against the dropdown, and only while it has results.
        // Any other click goes straight to the widgets.
        if (!searchResults.isEmpty() && event.button() == 0) {
            int cx = this.width / 2;
            int rx = cx - 80;
            int ry = 38;
            int rw = 160;
            int rh = 14;
            double mx = event.x(), my = event.y();
            for (int i = 0; i < searchResults.size(); i++) {
                int ry2 = ry + i * rh;
                // Rows are tested in order, so a click on the shared edge of two rows opens the
                // upper one. For example, y = 52 matches row 0 before row 1.
                if (mx >= rx && mx <= rx + rw && my >= ry2 && my <= ry2 + rh) {
                    SearchEntry entry = searchResults.get(i);
                    // Opens the entry's screen with this menu as its parent, then returns true so
                    // the widget under the dropdown row does not also get the click.
                    minecraft.gui.setScreen(entry.open().apply(this));
                    return true;
                }
            }
        }
        // Clicks outside the dropdown, or with no results showing, go to the normal widget
        // handling.
        return super.mouseClicked(event, doubleClick);
    }
}
