/*
 * A one-line chat composer: both the Send button and either Enter key go through sendLine, which
 * trims the text, hands it to PlatformManager and then either returns to the parent or keeps the
 * screen open with a red status. The status string is the only state sendLine shares with the
 * render pass, which draws it under the buttons.
 */
package com.telsanix.screen;

import com.telsanix.model.Platform;
import com.telsanix.platform.PlatformManager;
import com.telsanix.util.ChatNotifier;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Sends one line to the connected chats that can send (Twitch with a token). Enter or "Enviar"
 * sends and closes; where no chat can take it the screen stays open and says so.
 */
public class ChatSendScreen extends AbstractNexusScreen {
    private final Screen parent;
    private EditBox input;
    private String status = "";

    public ChatSendScreen(Screen parent) {
        super(Component.translatable("telsanix.keybind.open_chat_send"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Both init and extractRenderState use height / 2 - 30 as the row top, so the title and
        // status stay aligned with the widgets. Each button is (300 - 4) / 2 = 148 wide, leaving a
        // 4-pixel gap.
        int cx = width / 2, y = height / 2 - 30, w = 300;
        input = addRenderableWidget(new EditBox(font, cx - w / 2, y, w, 20, Component.literal("Mensaje")));
        input.setMaxLength(500);
        input.setHint(Component.literal("Escribe un mensaje y pulsa Enter"));
        setFocused(input);
        standardButton(Component.literal("§aEnviar"), cx - w / 2, y + 26, (w - 4) / 2, btn -> sendLine());
        backButton(parent, cx + 2, y + 26, (w - 4) / 2);
    }

    private void sendLine() {
        String text = input.getValue().trim();
        if (text.isEmpty()) return;
        // send returns the platforms that accepted the text. An empty list means none could, so
        // the screen stays open and the typed text is kept.
        List<Platform> sent = PlatformManager.INSTANCE.send(text);
        if (sent.isEmpty()) {
            status = "§cNingún chat conectado puede enviar (Twitch necesita un token)";
            return;
        }
        ChatNotifier.ok("Enviado a " + sent.stream()
                .map(p -> p.name().charAt(0) + p.name().substring(1).toLowerCase()).collect(Collectors.joining(", ")));
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Returning true consumes Enter before super runs, so the focused field never sees it;
        // other keys get the normal handling.
        if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
            sendLine();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() { minecraft.gui.setScreen(parent); }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        int y = height / 2 - 30;
        drawTitle(ctx, y - 20);
        // Drawn at y + 54, just below the button row that spans y + 26 to y + 46. Nothing is drawn
        // while status is empty.
        if (!status.isEmpty()) ctx.centeredText(font, Component.literal(status), width / 2, y + 54, 0xFFFFFFFF);
        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }
}
