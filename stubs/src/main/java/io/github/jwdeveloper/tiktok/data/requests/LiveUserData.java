// Stand-in for the TikTokLiveJava library's type, written from the mod's callers.
package io.github.jwdeveloper.tiktok.data.requests;

import io.github.jwdeveloper.tiktok.TikTokRoomInfo;

public final class LiveUserData {
    private LiveUserData() {}

    public enum UserStatus { NotFound, Offline, Live }

    public static final class Request {
        private final String userName;
        public Request(String userName) { this.userName = userName; }
        public String getUserName() { return userName; }
    }

    public static final class Response {
        private final String json;
        private final UserStatus userStatus;
        private final TikTokRoomInfo roomInfo;

        public Response(String json, UserStatus userStatus, TikTokRoomInfo roomInfo) {
            this.json = json;
            this.userStatus = userStatus;
            this.roomInfo = roomInfo;
        }
        public String getJson() { return json; }
        public UserStatus getUserStatus() { return userStatus; }
        public TikTokRoomInfo getRoomInfo() { return roomInfo; }
    }
}
