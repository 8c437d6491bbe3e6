// Stand-in for NeoForge (FML): only what Allay Folks calls.
package net.neoforged.fml;

import java.util.LinkedHashSet;
import java.util.Set;

/** The ids of the mods that are loaded, and their containers. */
public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = new LinkedHashSet<>();
    private final java.util.Map<String, ModContainer> containers = new java.util.LinkedHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** Called by the loader for each mod it loads. */
    public void add(String modId) {
        loaded.add(modId);
    }

    /** A mod's container, made by the loader; the mod's own calls on it are kept there. */
    void addContainer(ModContainer container) {
        containers.putIfAbsent(container.getModId(), container);
    }

    /** The container of a loaded mod, or empty when no mod has that id. */
    public java.util.Optional<ModContainer> getModContainerById(String modId) {
        if (!loaded.contains(modId)) {
            return java.util.Optional.empty();
        }
        return java.util.Optional.of(containers.computeIfAbsent(modId, id -> new ModContainer(id, null)));
    }
}
