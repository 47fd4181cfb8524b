// Stand-in for the host (Minecraft), not the real thing: a slider whose value (0..1) follows the mouse.
package net.minecraft.client.gui.components;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Only the mouse moves this slider here, while the host's slider also steps its value with the
 * left and right arrow keys.
 */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    protected void onClick(MouseButtonEvent event, boolean doubleClick) { setValueFromMouse(event.x()); }

    @Override
    protected void onDrag(MouseButtonEvent event, double deltaX, double deltaY) { setValueFromMouse(event.x()); }

    private void setValueFromMouse(double mouseX) {
        double v = Math.clamp((mouseX - (getX() + 4)) / (width - 8), 0.0, 1.0);
        if (v == value) return;
        value = v;
        applyValue();
        updateMessage();
    }
}
