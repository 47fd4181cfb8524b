// Stand-in for the TikTokLiveJava library's type, written from the mod's callers.
package io.github.jwdeveloper.tiktok.data.requests;

public final class LiveData {
    private LiveData() {}

    /**
     * Only HostOnline here; the library also lists offline and not-found.
     */
    public enum LiveStatus { HostOnline }

    public static final class Request {
        private final String roomId;
        public Request(String roomId) { this.roomId = roomId; }
        public String getRoomId() { return roomId; }
    }

    public static final class Response {
        private LiveStatus liveStatus;
        public LiveStatus getLiveStatus() { return liveStatus; }
        public void setLiveStatus(LiveStatus liveStatus) { this.liveStatus = liveStatus; }
    }
}
