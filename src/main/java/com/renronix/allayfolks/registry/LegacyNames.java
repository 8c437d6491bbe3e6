package com.renronix.allayfolks.registry;

import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Bridge for ids from the old {@code betterallays} namespace. {@link #aliasAll} adds a
 * DeferredRegister alias for every entry so the old id resolves to the current object.
 */
public final class LegacyNames {
    public static final String OLD_MODID = "betterallays";

    private LegacyNames() {}

    /**
     * Keeps the path and swaps only the namespace, e.g. old("cloud") gives betterallays:cloud.
     */
    public static Identifier old(String path) {
        return Identifier.fromNamespaceAndPath(OLD_MODID, path);
    }

    /**
     * Only entries already registered when this runs get an alias, so call it after every
     * register() on that register.
     */
    public static <T> void aliasAll(DeferredRegister<T> register) {
        for (DeferredHolder<T, ? extends T> entry : register.getEntries()) {
            register.addAlias(old(entry.getId().getPath()), entry.getId());
        }
    }
}
