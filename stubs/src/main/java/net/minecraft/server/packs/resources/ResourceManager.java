// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Optional;
import net.minecraft.resources.Identifier;

/** Finds the files of the loaded packs by id. */
public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);

    default InputStream open(Identifier id) throws IOException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString())).open();
    }

    /**
     * The files under a folder whose ids pass the filter. Files found by id alone can't be listed
     * by folder, so a manager that only finds files by id lists none.
     */
    default java.util.Map<Identifier, Resource> listResources(String path, java.util.function.Predicate<Identifier> filter) {
        return java.util.Map.of();
    }

    default BufferedReader openAsReader(Identifier id) throws IOException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString())).openAsReader();
    }

    /**
     * The packs on the class path: "assets" (client resources) or "data" (server data), where the
     * file of namespace:path is /root/namespace/path.
     */
    static ResourceManager classpath(String root) {
        return id -> {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) {
                cl = ResourceManager.class.getClassLoader();
            }
            URL url = cl.getResource(root + "/" + id.getNamespace() + "/" + id.getPath());
            return url == null ? Optional.empty() : Optional.of(new Resource(id.getNamespace(), url::openStream));
        };
    }
}
