// Stand-in for the TikTokLiveJava library's type, written from the mod's callers.
package io.github.jwdeveloper.tiktok.data.requests;

import io.github.jwdeveloper.tiktok.messages.webcast.ProtoMessageFetchResult;

import java.net.URI;

public final class LiveConnectionData {
    private LiveConnectionData() {}

    public static final class Request {
        private final String roomId;
        public Request(String roomId) { this.roomId = roomId; }
        public String getRoomId() { return roomId; }
    }

    public static final class Response {
        private final String websocketCookies;
        private final URI websocketUrl;
        private final ProtoMessageFetchResult webcastResponse;

        public Response(String websocketCookies, URI websocketUrl, ProtoMessageFetchResult webcastResponse) {
            this.websocketCookies = websocketCookies;
            this.websocketUrl = websocketUrl;
            this.webcastResponse = webcastResponse;
        }
        public String getWebsocketCookies() { return websocketCookies; }
        public URI getWebsocketUrl() { return websocketUrl; }
        public ProtoMessageFetchResult getWebcastResponse() { return webcastResponse; }
    }
}
