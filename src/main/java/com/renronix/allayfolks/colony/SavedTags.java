/*
 * Builds a SavedDataType under the allayfolks namespace from three plain functions. A new instance
 * comes from the supplier, and loading and saving go through a CompoundTag codec that calls the
 * load and save functions.
 */
package com.renronix.allayfolks.colony;

import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Builds a SavedDataType from a create function, a load function and a tag writer. */
public final class SavedTags {

    /**
     * Only the static factory is used, so no instance is made.
     */
    private SavedTags() {
    }

    @FunctionalInterface
    public interface Load<T> {
        T load(CompoundTag tag, HolderLookup.Provider registries);
    }

    @FunctionalInterface
    public interface Save<T> {
        CompoundTag save(T data, CompoundTag tag, HolderLookup.Provider registries);
    }

    public static <T extends SavedData> SavedDataType<T> type(String name, Supplier<T> create,
                                                       Load<T> load, Save<T> save) {
        return new SavedDataType<>(
                Identifier.fromNamespaceAndPath("allayfolks", name),
                level -> create.get(),
                level -> {
                    // With no level, loading falls back to an empty registry lookup.
                    HolderLookup.Provider registries =
                            level != null ? level.registryAccess() : RegistryAccess.EMPTY;
                    // Each save gets a fresh empty tag to fill, and the tag it returns is what the
                    // codec writes.
                    return CompoundTag.CODEC.xmap(
                            tag -> load.load(tag, registries),
                            data -> save.save(data, new CompoundTag(), registries));
                });
    }
}
