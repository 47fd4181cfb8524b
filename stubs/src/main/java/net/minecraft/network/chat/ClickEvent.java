// Stand-in for the host (Minecraft), not the real thing: what clicking a chat text does.
package net.minecraft.network.chat;

import java.net.URI;

public interface ClickEvent {
    record OpenUrl(URI uri) implements ClickEvent {}

    record CopyToClipboard(String value) implements ClickEvent {}
}
