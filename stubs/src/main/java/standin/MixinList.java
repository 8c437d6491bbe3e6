// The stand-in host's start: lists the mixins a mod's mixin configs name (nothing applies them).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Reads mixin config files (their package and their common and client mixin lists). */
final class MixinList {
    private MixinList() {
    }

    /** "config: common [A, B], client [C]" for each config; a mixin whose class is not built is marked. */
    static String read(List<String> configs, ClassLoader loader) {
        if (configs.isEmpty()) {
            return "(no mixin config)";
        }
        List<String> parts = new ArrayList<>();
        for (String config : configs) {
            JsonObject json = load(config, loader);
            if (json == null) {
                parts.add(config + " (not found)");
                continue;
            }
            String pkg = json.has("package") ? json.get("package").getAsString() : "";
            parts.add(config + ": common " + names(json.getAsJsonArray("mixins"), pkg, loader)
                    + ", client " + names(json.getAsJsonArray("client"), pkg, loader));
        }
        return String.join("; ", parts);
    }

    private static JsonObject load(String config, ClassLoader loader) {
        try (InputStream in = loader.getResourceAsStream(config)) {
            if (in != null) {
                return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (IOException | RuntimeException ignored) {
            // try the source tree
        }
        Path file = Path.of("src/main/resources", config);
        try {
            return Files.isRegularFile(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static List<String> names(JsonArray array, String pkg, ClassLoader loader) {
        List<String> names = new ArrayList<>();
        if (array == null) {
            return names;
        }
        for (JsonElement e : array) {
            String name = e.getAsString();
            boolean built;
            try {
                Class.forName(pkg + "." + name, false, loader);
                built = true;
            } catch (ClassNotFoundException | LinkageError ex) {
                built = false;
            }
            names.add(built ? name : name + " (not built)");
        }
        return names;
    }
}
