// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.Set;

/** How far a player is with one advancement: the criteria met so far. */
public class AdvancementProgress {
    private final Set<String> met = new LinkedHashSet<>();

    /** Done once any criterion is met (the stand-in's advancements wait on one criterion). */
    public boolean isDone() {
        return !met.isEmpty();
    }

    /** Meets the criterion of that name. */
    public boolean grant(String criterion) {
        return met.add(criterion);
    }
}
