// Stand-in for the TikTokLiveJava library's type, written from the mod's callers.
package io.github.jwdeveloper.tiktok;

import io.github.jwdeveloper.tiktok.live.LiveRoomInfo;

public class TikTokRoomInfo implements LiveRoomInfo {
    private String roomId;
    private String hostName;

    @Override public String getRoomId() { return roomId; }
    public void setRoomId(String roomId) { this.roomId = roomId; }
    @Override public String getHostName() { return hostName; }
    public void setHostName(String hostName) { this.hostName = hostName; }
}
