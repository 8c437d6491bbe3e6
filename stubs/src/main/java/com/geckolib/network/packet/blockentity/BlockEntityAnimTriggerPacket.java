// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.network.packet.blockentity;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Tells clients to play a triggered animation on the block entity at a position. */
public record BlockEntityAnimTriggerPacket(BlockPos pos, Optional<String> controllerName, String animName)
        implements CustomPacketPayload {
    public static final Type<BlockEntityAnimTriggerPacket> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("geckolib", "block_entity_anim_trigger"));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
