/*
 * Turns an image URL into a registered texture identifier, loading it in the background. get
 * answers from the in-memory map, and for a URL not yet requested it queues load on the IO pool.
 * load downloads the file if it is missing or stale, decodes it, and registers the texture on the
 * render thread; only then does it put the identifier in the map. clear empties both sets and the
 * directory, so later get calls start loading again.
 */
package com.telsanix.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.telsanix.config.ConfigManager;
import com.telsanix.util.ModLogger;
import com.telsanix.util.ThreadUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Images from the web (the group icons of SpecialGroup.iconUrl) kept on disk under
 * <gameDir>/telsanix/texture_cache, downloaded again once older than textureCacheTtlDays.
 */
public final class TextureDiskCache {
    private static final Path DIR = FabricLoader.getInstance().getGameDir().resolve("telsanix").resolve("texture_cache");
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL).connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * Maps URL to registered texture; entries are added only on the render thread after
     * registration.
     */
    private static final Map<String, Identifier> LOADED = new ConcurrentHashMap<>();
    /**
     * URLs already queued, so repeated calls during loading start no second load; a failed load
     * keeps its entry until clear.
     */
    private static final Set<String> REQUESTED = ConcurrentHashMap.newKeySet();

    private TextureDiskCache() {}

    /** The texture of the image at url, or null until it is loaded (the first call starts loading). */
    public static Identifier get(String url) {
        if (url == null || url.isBlank()) return null;
        Identifier id = LOADED.get(url);
        // add returns false for a URL already present, so only the first caller queues the load.
        if (id == null && REQUESTED.add(url)) ThreadUtil.IO_POOL.execute(() -> load(url));
        return id;
    }

    /** Deletes the cached files and forgets the loaded images; returns how many files it deleted. */
    public static int clear() {
        LOADED.clear();
        REQUESTED.clear();
        int n = 0;
        // The maps are cleared before this check, so a missing directory still resets the
        // in-memory state.
        if (!Files.isDirectory(DIR)) return 0;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(DIR)) {
            // Counts only the files that were actually removed.
            for (Path f : files) if (Files.deleteIfExists(f)) n++;
        } catch (IOException e) {
            ModLogger.warn("[Texturas] No se pudo limpiar la caché: {}", e.getMessage());
        }
        return n;
    }

    private static void load(String url) {
        try {
            // The file name is the SHA-1 of the URL in hex, a fixed 40-character name for any URL.
            String key = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1")
                    .digest(url.getBytes(StandardCharsets.UTF_8)));
            Path file = DIR.resolve(key + ".png");
            // Converts days to milliseconds; 7 days gives 604,800,000 ms. The long constant makes
            // the product a long.
            long ttlMs = ConfigManager.get().textureCacheTtlDays * 86_400_000L;
            // Downloads when the file is missing or older than the TTL; otherwise the copy on disk
            // is decoded directly.
            if (!Files.exists(file) || System.currentTimeMillis() - Files.getLastModifiedTime(file).toMillis() > ttlMs) {
                HttpResponse<byte[]> r = CLIENT.send(HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofSeconds(15)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
                // Any status outside 2xx goes to the catch before anything is written.
                if (r.statusCode() / 100 != 2) throw new IOException("HTTP " + r.statusCode());
                // The directory is created only when a file is about to be written.
                Files.createDirectories(DIR);
                Files.write(file, r.body());
            }
            NativeImage image;
            try (InputStream in = Files.newInputStream(file)) {
                image = NativeImage.read(in);
            }
            // Named from the same hash as the file, so one URL always maps to one identifier.
            Identifier id = Identifier.fromNamespaceAndPath("telsanix", "cache/" + key);
            // Registration and the map entry both happen on the render thread, with the entry
            // added after registration.
            ThreadUtil.onRenderThread(() -> {
                Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(id::toString, image));
                LOADED.put(url, id);
            });
        } catch (Exception e) {
            // Failures are logged and the URL stays requested, so get keeps returning null for it
            // until clear.
            ModLogger.warn("[Texturas] No se pudo cargar {}: {}", url, e.toString());
        }
    }
}
