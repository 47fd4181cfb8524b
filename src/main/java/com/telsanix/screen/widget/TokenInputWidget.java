package com.telsanix.screen.widget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * Text field for secrets: masked by default (toggleMask shows the value), and always hidden while
 * force-hidden (streamer mode). Only the drawing is masked; getValue returns the real text.
 */
public class TokenInputWidget extends EditBox {
    private boolean masked = true;
    private boolean forceHidden;

    public TokenInputWidget(int x, int y, int width, int height, Component label) {
        super(Minecraft.getInstance().font, x, y, width, height, label);
        setMaxLength(256);
    }

    public void setMasked(boolean masked) { this.masked = masked; }
    public boolean isMasked() { return masked; }
    public void toggleMask() { masked = !masked; }
    public void setForceHidden(boolean forceHidden) { this.forceHidden = forceHidden; }

    @Override
    protected String displayText(String value) {
        return masked || forceHidden ? "*".repeat(value.length()) : value;
    }
}
