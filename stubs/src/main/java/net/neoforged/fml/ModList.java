// Stand-in for NeoForge (FML): only what Allay Folks calls.
package net.neoforged.fml;

import java.util.LinkedHashSet;
import java.util.Set;

/** The ids of the mods that are loaded. */
public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = new LinkedHashSet<>();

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

    /** The container of a loaded mod, or empty when no mod has that id. */
    public java.util.Optional<ModContainer> getModContainerById(String modId) {
        return loaded.contains(modId) ? java.util.Optional.of(new ModContainer(modId, null)) : java.util.Optional.empty();
    }

    public Set<String> ids() {
        return Set.copyOf(loaded);
    }
}
