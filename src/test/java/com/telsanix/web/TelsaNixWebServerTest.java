/*
 * Uses the local web panel over HTTP as a browser would, while StandinServices plays Twitch,
 * YouTube and Spotify. Each request goes through HTTP, and effects are checked in ConfigManager,
 * in the services' logged output (StandinServices.await) and in the overlay frame. The tests cover
 * the config and connect endpoints, the checks on origin and field, the Twitch and Spotify sign-in
 * callbacks, and the Spotify now-playing widget across a token renewal. Several tests restore what
 * they change, because the config and the server are shared by the whole class.
 */
package com.telsanix.web;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telsanix.StandinServices;
import com.telsanix.config.ConfigManager;
import com.telsanix.model.Platform;
import com.telsanix.platform.PlatformManager;
import com.telsanix.platform.spotify.SpotifyNowPlaying;
import com.telsanix.platform.spotify.SpotifyOAuthFlow;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.host.Console;

/** The local web panel as a browser uses it, with the stand-in services as Twitch and Spotify. */
class TelsaNixWebServerTest {
    static final HttpClient HTTP = HttpClient.newHttpClient(); // follows no redirects: the tests do
    static String base;

    @BeforeAll
    static void boot() {
        StandinServices.start();
        Console.boot();
        Console.run("join Steve");
        // The panel's port is read from the running server once, after boot.
        base = "http://127.0.0.1:" + TelsaNixWebServer.get().getPort();
    }

    static HttpResponse<String> get(String url) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> post(String path, String form, String origin) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        // With no Origin header the request is sent as a same-origin form would be. The config
        // tests below accept it.
        if (origin != null) b.header("Origin", origin);
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** GET the URL, then its redirect (the browser going back to the panel's callback). */
    static HttpResponse<String> followOnce(String url) throws Exception {
        HttpResponse<String> r = get(url);
        assertEquals(302, r.statusCode(), r.body());
        // The second request goes to the Location of the first response.
        return get(r.headers().firstValue("Location").orElseThrow());
    }

    @Test
    void configThenConnectShowsTwitchConnectedInStatus() throws Exception {
        assertTrue(get(base + "/").body().contains("TelsaNix"));
        ConfigManager.get().twitch.oauthToken = "";
        // Accepted both with the panel's own origin and, on the next line, with no origin.
        assertEquals(200, post("/api/config", "platform=twitch&field=channelName&value=web_chan", base).statusCode());
        assertEquals(200, post("/api/config", "platform=twitch&field=enabled&value=true", null).statusCode());
        assertEquals("web_chan", ConfigManager.get().twitch.channelName);

        assertEquals(200, get(base + "/api/connect/twitch").statusCode());
        StandinServices.await("JOIN #web_chan", 10_000);
        JsonObject twitch = null;
        // Polls the status every 50 ms for up to 10 seconds, since the connection finishes in the
        // background.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            twitch = JsonParser.parseString(get(base + "/api/status").body()).getAsJsonObject().getAsJsonObject("twitch");
            if (twitch.get("connected").getAsBoolean()) break;
        }
        assertTrue(twitch.get("connected").getAsBoolean());
        assertEquals("web_chan", twitch.get("channel").getAsString());
    }

    @Test
    void conectarTurnsOnAPlatformThatIsOff() throws Exception {
        ConfigManager.get().youtube.enabled = false;
        assertEquals(200, post("/api/config", "platform=youtube&field=channelHandle&value=@WebCanal", null).statusCode());
        assertEquals(200, get(base + "/api/connect/youtube").statusCode());
        StandinServices.await("GET /@WebCanal/live", 10_000);
        // Connecting a disabled platform turns it on. It is then turned off again and reconnected
        // so later tests don't see YouTube enabled.
        assertTrue(ConfigManager.get().youtube.enabled);
        ConfigManager.get().youtube.enabled = false;
        PlatformManager.INSTANCE.reconnect(Platform.YOUTUBE);
    }

    @Test
    void foreignOriginsAndUnknownTargetsAreRefused() throws Exception {
        ConfigManager.get().twitch.channelName = "mine";
        assertEquals(403, post("/api/config", "platform=twitch&field=channelName&value=evil", "http://evil.example").statusCode());
        // A localhost origin on another port is refused as well.
        assertEquals(403, post("/api/device-start", "clientId=x", "http://localhost:1").statusCode());
        assertEquals("mine", ConfigManager.get().twitch.channelName);
        // The token is not a field the panel will set, and an unknown platform gets 404.
        assertEquals(400, post("/api/config", "platform=twitch&field=oauthToken&value=x", null).statusCode());
        assertEquals(404, get(base + "/api/connect/myspace").statusCode());
    }

    @Test
    void twitchBrowserSignInStoresTheToken() throws Exception {
        ConfigManager.get().twitch.oauthToken = "";
        StandinServices.send("twitch-login web_user");
        StandinServices.await("signed in as web_user", 5_000);
        String url = JsonParser.parseString(get(base + "/api/twitch/auth-url?clientId=cid_web").body())
                .getAsJsonObject().get("url").getAsString();
        // The sign-in URL uses PKCE with an S256 challenge.
        assertTrue(url.startsWith("https://id.twitch.tv/oauth2/authorize?") && url.contains("code_challenge_method=S256"));
        // Following the authorize URL once gives the panel's callback URL with the code.
        String callback = get(url).headers().firstValue("Location").orElseThrow();
        assertTrue(get(callback).body().contains("Conectado"));
        assertTrue(ConfigManager.get().twitch.oauthToken.startsWith("oauth:"));
        assertEquals("web_user", ConfigManager.get().twitch.username);
        // the same callback again (a reload of the page) stores nothing new and says so
        ConfigManager.get().twitch.oauthToken = "";
        // Loading the same callback a second time stores no new token and shows the error page.
        assertTrue(get(callback).body().contains("No se pudo obtener el token"));
        assertEquals("", ConfigManager.get().twitch.oauthToken);
    }

    @Test
    void spotifyCallbackStoresTheTokens() throws Exception {
        ConfigManager.get().spotify.clientId = "";
        // With no client id, no sign-in URL is made.
        assertNull(SpotifyOAuthFlow.startAndGetUrl());
        ConfigManager.get().spotify.clientId = "spotify_cid";
        assertTrue(followOnce(SpotifyOAuthFlow.startAndGetUrl()).body().contains("Conectado"));
        StandinServices.await("authorization_code granted to client_id=spotify_cid", 5_000);
        assertFalse(ConfigManager.get().spotify.accessToken.isBlank());
        assertFalse(ConfigManager.get().spotify.refreshToken.isBlank());
        assertTrue(ConfigManager.get().spotify.expiresAtMs > System.currentTimeMillis());
    }

    @Test
    void spotifyNowPlayingShowsInTheMusicWidgetAcrossATokenRenewal() throws Exception {
        ConfigManager.get().spotify.clientId = "spotify_np";
        followOnce(SpotifyOAuthFlow.startAndGetUrl());
        ConfigManager.get().overlay.music.enabled = true;
        StandinServices.send("spotify-play Artista | Tema lindo");
        StandinServices.await("playing Artista - Tema lindo", 5_000);
        SpotifyNowPlaying.poll();
        assertTrue(Console.run("frame").contains("Tema lindo — Artista"));

        StandinServices.send("spotify-expire");
        StandinServices.await("expired", 5_000);
        // Setting the expiry to 0 makes the next poll renew the token before it reads the song.
        ConfigManager.get().spotify.expiresAtMs = 0;
        SpotifyNowPlaying.poll();
        assertTrue(Console.run("frame").contains("Tema lindo"));

        StandinServices.send("spotify-stop");
        StandinServices.await("nothing playing", 5_000);
        SpotifyNowPlaying.poll();
        // Once playback stops, the song leaves the widget, which is then turned off for later
        // tests.
        assertFalse(Console.run("frame").contains("Tema lindo"));
        ConfigManager.get().overlay.music.enabled = false;
    }
}
