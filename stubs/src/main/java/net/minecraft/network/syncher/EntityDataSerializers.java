// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.network.syncher;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;
import org.joml.Vector3fc;

import java.util.Optional;
import java.util.UUID;

/** The kinds of synced entity values. */
public final class EntityDataSerializers {
    /**
     * These serializers only copy values, while Minecraft's also carry a stream codec that writes
     * each value into the entity data packet.
     */
    public static final EntityDataSerializer<Integer> INT = EntityDataSerializer.simple();
    public static final EntityDataSerializer<Long> LONG = EntityDataSerializer.simple();
    public static final EntityDataSerializer<Float> FLOAT = EntityDataSerializer.simple();
    public static final EntityDataSerializer<String> STRING = EntityDataSerializer.simple();
    public static final EntityDataSerializer<Boolean> BOOLEAN = EntityDataSerializer.simple();
    public static final EntityDataSerializer<Optional<net.minecraft.network.chat.Component>> OPTIONAL_COMPONENT = EntityDataSerializer.simple();
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = EntityDataSerializer.copying(ItemStack::copy);
    public static final EntityDataSerializer<Optional<BlockPos>> OPTIONAL_BLOCK_POS = EntityDataSerializer.simple();
    public static final EntityDataSerializer<Optional<UUID>> OPTIONAL_UUID = EntityDataSerializer.simple();
    public static final EntityDataSerializer<Vector3fc> VECTOR3 = EntityDataSerializer.copying(v -> new Vector3f(v));

    private EntityDataSerializers() {
    }
}
