// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.chunk.storage;

import net.minecraft.nbt.CompoundTag;

/** A chunk's saved data as read from disk; here only the attachments part. */
public class SerializableChunkData {
    private final CompoundTag attachmentData;

    public SerializableChunkData(CompoundTag attachmentData) {
        this.attachmentData = attachmentData;
    }

    public CompoundTag attachmentData() {
        return attachmentData;
    }
}
