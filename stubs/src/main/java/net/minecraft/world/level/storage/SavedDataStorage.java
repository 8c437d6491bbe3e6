// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * A level's saved data, each kind loaded once and kept. With a folder, data is read from and
 * written to {@code <folder>/<namespace>/<path>.dat} as {"data": ...}.
 */
public class SavedDataStorage {
    private final Map<SavedDataType<?>, SavedData> cache = new HashMap<>();
    @Nullable
    private final Path dataFolder;
    @Nullable
    private ServerLevel level;

    public SavedDataStorage() {
        this(null, null);
    }

    public SavedDataStorage(@Nullable Path dataFolder, @Nullable ServerLevel level) {
        this.dataFolder = dataFolder;
        this.level = level;
    }

    /** The data of the kind: loaded if it was saved, else made fresh (and marked to save). */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T data = get(type);
        if (data == null) {
            data = type.constructor().apply(level);
            set(type, data);
        }
        return data;
    }

    /** The data of the kind if it is loaded or saved, else null. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedDataType<T> type) {
        SavedData cached = cache.get(type);
        if (cached != null || cache.containsKey(type)) return (T) cached;
        T read = read(type);
        if (read != null) cache.put(type, read);
        return read;
    }

    public <T extends SavedData> void set(SavedDataType<T> type, T data) {
        cache.put(type, data);
        data.setDirty();
    }

    @Nullable
    private <T extends SavedData> T read(SavedDataType<T> type) {
        Path file = file(type);
        if (file == null || !Files.isRegularFile(file)) return null;
        try {
            CompoundTag root = NbtIo.readCompressed(file, net.minecraft.nbt.NbtAccounter.unlimitedHeap());
            Tag data = root.get("data");
            return data == null ? null : type.codec().apply(level).parse(NbtOps.INSTANCE, data).result().orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    @Nullable
    private Path file(SavedDataType<?> type) {
        return dataFolder == null ? null
                : dataFolder.resolve(type.id().getNamespace()).resolve(type.id().getPath() + ".dat");
    }

    /** Writes every dirty data to its file (nothing without a folder). */
    @SuppressWarnings("unchecked")
    public void saveAndJoin() {
        for (Map.Entry<SavedDataType<?>, SavedData> entry : cache.entrySet()) {
            SavedData data = entry.getValue();
            if (data == null || !data.isDirty()) continue;
            Path file = file(entry.getKey());
            if (file == null) continue;
            SavedDataType<SavedData> type = (SavedDataType<SavedData>) entry.getKey();
            type.codec().apply(level).encodeStart(NbtOps.INSTANCE, data).result().ifPresent(tag -> {
                CompoundTag root = new CompoundTag();
                root.put("data", tag);
                try {
                    Files.createDirectories(file.getParent());
                    NbtIo.writeCompressed(root, file);
                    data.setDirty(false);
                } catch (IOException e) {
                    // left dirty: tried again on the next save
                }
            });
        }
    }
}
