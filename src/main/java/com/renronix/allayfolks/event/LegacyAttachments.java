package com.renronix.allayfolks.event;

import com.mojang.serialization.Codec;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.entity.job.PlacedBlocks;
import com.renronix.allayfolks.item.AllayCompasses;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkDataEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Restores attachment data saved in the 1.21.1 format. For players the old {@code .dat} file is read directly on
 * {@link PlayerEvent.LoadFromFile}; for chunks the attachment data of the loaded chunk is used. Each old NBT tag is
 * parsed with the attachment's own codec and set on the holder.
 */
public final class LegacyAttachments {
    private LegacyAttachments() {}

    /**
     * Pairs an attachment type with the codec that parses its old tag.
     */
    private record Old<T>(Supplier<AttachmentType<T>> type, Codec<T> codec) {
        void read(IAttachmentHolder holder, CompoundTag attachments) {
            // the old data stored each attachment under "allayfolks:<id>"
            String key = "allayfolks:" + id(type.get());
            Tag raw = attachments.get(key);
            // skip missing keys and compound entries that carry a "value" key
            if (raw != null && (!(raw instanceof CompoundTag tag) || !tag.contains("value")))
                codec.parse(NbtOps.INSTANCE, raw).result().ifPresent(value -> holder.setData(type.get(), value));
        }
    }

    private static String id(AttachmentType<?> type) {
        // An unregistered type throws here. On player load that is caught and logged, but on chunk
        // load it propagates.
        return Objects.requireNonNull(
                NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type)).getPath();
    }

    /**
     * The codecs must match the old stored format, not just the current one.
     */
    private static final List<Old<?>> ON_PLAYERS = List.of(
            new Old<>(ThankYouGreeting.THANKED, Codec.BOOL),
            new Old<>(ThankYouGreeting.WISHED, Codec.BOOL),
            new Old<>(AllayCompasses.FOUND_HOMES,
                    AllayCompasses.FOUND_CODEC));

    private static final List<Old<?>> ON_CHUNKS = List.of(
            new Old<>(PlacedBlocks.PLAYER_PLACED_LOGS,
                    PlacedBlocks.CODEC),
            new Old<>(PlacedBlocks.PLAYER_PLACED_ORES,
                    PlacedBlocks.CODEC),
            new Old<>(PlacedBlocks.PLAYER_PLACED_ON_WOOD,
                    PlacedBlocks.CODEC));

    public static void onPlayerLoad(PlayerEvent.LoadFromFile event) {
        // The old per-player file is "<uuid>.dat" in the player directory.
        File file = new File(event.getPlayerDirectory(), event.getPlayerUUID() + ".dat");
        if (!file.isFile()) return;
        try {
            // No size limit is applied while reading.
            CompoundTag player = NbtIo.readCompressed(file.toPath(), NbtAccounter.unlimitedHeap());
            // Files without an attachments compound restore nothing.
            player.getCompound("neoforge:attachments").ifPresent(attachments ->
                    ON_PLAYERS.forEach(old -> old.read(event.getEntity(), attachments)));
        } catch (IOException | RuntimeException e) {
            // an unreadable legacy file isn't fatal — log it and go on
            AllayFolks.LOGGER.warn("Allay Folks: couldn't read {} for 1.21.1 data", file, e);
        }
    }

    public static void onChunkLoad(ChunkDataEvent.Load event) {
        CompoundTag attachments = event.getData().attachmentData();
        // Chunks with no attachment data are left untouched.
        if (attachments != null) ON_CHUNKS.forEach(old -> old.read(event.getChunk(), attachments));
    }
}
