// Stand-in for the host (Fabric Loader), not the real thing: the mods are the fabric.mod.json files on
// the classpath (plus "minecraft" and "fabricloader"); the game folder is the system property
// standin.gameDir, else the working directory.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * A final class in this stub, where Fabric Loader's FabricLoader is an interface whose static
 * getInstance returns the loader's own implementation.
 */
public final class FabricLoader {
    private static FabricLoader instance;

    private final Path gameDir = Path.of(System.getProperty("standin.gameDir", System.getProperty("user.dir"))).toAbsolutePath();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final List<JsonObject> modJsons = new ArrayList<>();
    private final ClassLoader loader = FabricLoader.class.getClassLoader();

    private FabricLoader() {
        add("minecraft", "stand-in");
        add("fabricloader", "stand-in");
        try {
            for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
                try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
                    modJsons.add(json);
                    add(json.get("id").getAsString(), json.get("version").getAsString());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void add(String id, String version) { mods.put(id, new ModContainer(new ModMetadata(id, version))); }

    public static synchronized FabricLoader getInstance() {
        if (instance == null) instance = new FabricLoader();
        return instance;
    }

    public Path getGameDir() { return gameDir; }

    public Path getConfigDir() {
        Path dir = gameDir.resolve("config");
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Optional<ModContainer> getModContainer(String id) { return Optional.ofNullable(mods.get(id)); }

    public Collection<ModContainer> getAllMods() { return mods.values(); }

    /** Creates the classes named under entrypoints.<key> in every fabric.mod.json. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (JsonObject json : modJsons) {
            JsonObject points = json.getAsJsonObject("entrypoints");
            if (points == null || !points.has(key)) continue;
            for (JsonElement e : points.getAsJsonArray(key)) {
                // Each name is loaded as a class and built with its no-argument constructor. An
                // object entry's adapter is ignored, and the loader's Class::member form is not
                // supported here.
                String name = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                try {
                    out.add(type.cast(Class.forName(name, true, loader).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException("Cannot create entrypoint " + name, ex);
                }
            }
        }
        return out;
    }
}
