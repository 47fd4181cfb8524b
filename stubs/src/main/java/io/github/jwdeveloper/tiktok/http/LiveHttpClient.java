// Stand-in for the TikTokLiveJava library's type, written from the mod's callers.
package io.github.jwdeveloper.tiktok.http;

import io.github.jwdeveloper.tiktok.data.requests.GiftsData;
import io.github.jwdeveloper.tiktok.data.requests.LiveConnectionData;
import io.github.jwdeveloper.tiktok.data.requests.LiveData;
import io.github.jwdeveloper.tiktok.data.requests.LiveUserData;
import io.github.jwdeveloper.tiktok.live.LiveRoomInfo;

/** What the live client asks of its HTTP side: user data, live data, connection data. */
public interface LiveHttpClient {
    LiveUserData.Response fetchLiveUserData(LiveUserData.Request request);
    LiveConnectionData.Response fetchLiveConnectionData(LiveConnectionData.Request request);
    LiveData.Response fetchLiveData(LiveData.Request request);
    GiftsData.Response fetchRoomGiftsData(String roomId);
    boolean sendChat(LiveRoomInfo roomInfo, String sessionId, String ttTargetIdc, String message);
}
