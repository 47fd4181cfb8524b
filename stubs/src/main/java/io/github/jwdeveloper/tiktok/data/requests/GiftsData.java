// Stand-in for the TikTokLiveJava library's type, written from the mod's callers.
package io.github.jwdeveloper.tiktok.data.requests;

public final class GiftsData {
    private GiftsData() {}

    public static final class Response {}
}
