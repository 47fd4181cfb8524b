// Stand-in for the TikTokLiveJava library's type, written from the mod's callers.
package io.github.jwdeveloper.tiktok.live;

public interface LiveRoomInfo {
    String getRoomId();
    String getHostName();
}
