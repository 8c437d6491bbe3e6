// Stand-in for Minecraft: the server's data packs, here every data/ folder on the class path (the mod's jar and the stand-in's); the client's assets/ folders are read the same way.
package net.minecraft.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

/**
 * The files under data/ of every class-path root, by their path below data/ ("ns/tags/block/logs.json");
 * a path more than one root has keeps each root's text, in class-path order.
 */
public final class DataFiles {
    private final Map<String, List<String>> files = new TreeMap<>();

    private DataFiles() {
    }

    /** Reads every data/ folder the class loader sees. */
    public static DataFiles fromClassPath(ClassLoader loader) throws IOException {
        return fromClassPath(loader, "data");
    }

    /** Reads every folder of this name the class loader sees (data/, or the client's assets/). */
    public static DataFiles fromClassPath(ClassLoader loader, String folder) throws IOException {
        DataFiles data = new DataFiles();
        for (URL url : Collections.list(loader.getResources(folder))) {
            if (url.getProtocol().equals("file")) {
                Path root;
                try {
                    root = Path.of(url.toURI());
                } catch (URISyntaxException e) {
                    throw new IOException(e);
                }
                try (Stream<Path> walk = Files.walk(root)) {
                    for (Path p : (Iterable<Path>) walk.filter(f -> f.toString().endsWith(".json"))::iterator) {
                        data.add(root.relativize(p).toString().replace('\\', '/'), Files.readString(p));
                    }
                }
            } else if (url.getProtocol().equals("jar") && url.openConnection() instanceof JarURLConnection jar) {
                jar.setUseCaches(false);
                try (JarFile file = jar.getJarFile()) {
                    for (JarEntry e : Collections.list(file.entries())) {
                        if (e.getName().startsWith(folder + "/") && e.getName().endsWith(".json")) {
                            try (InputStream in = file.getInputStream(e)) {
                                data.add(e.getName().substring(folder.length() + 1),
                                        new String(in.readAllBytes(), StandardCharsets.UTF_8));
                            }
                        }
                    }
                }
            }
        }
        return data;
    }

    private void add(String path, String text) {
        files.computeIfAbsent(path, p -> new ArrayList<>()).add(text);
    }

    /**
     * The .json files of the folder in every namespace (data/ns/folder/**.json), by the id ns:path
     * they name (their path below the folder, without .json).
     */
    public Map<Identifier, List<String>> json(String folder) {
        Map<Identifier, List<String>> found = new LinkedHashMap<>();
        files.forEach((path, texts) -> {
            int slash = path.indexOf('/');
            if (slash < 0 || !path.endsWith(".json")) return;
            String rest = path.substring(slash + 1);
            if (!rest.startsWith(folder + "/")) return;
            String name = rest.substring(folder.length() + 1, rest.length() - ".json".length());
            found.put(Identifier.fromNamespaceAndPath(path.substring(0, slash), name), texts);
        });
        return found;
    }
}
