package com.renronix.allayfolks.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
import com.renronix.allayfolks.build.BuilderPayloads;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Placing a builder's blueprint: the ghost follows the block looked at, and a use places it there. */
class BlueprintPlacingTest {
    private static final int USE = 1, PICK = 2;

    private static BuilderPayloads.StatePayload blueprint() {
        // 5 wide, 3 high, 3 deep, not placed yet.
        return new BuilderPayloads.StatePayload("hut", "hut", 5, 3, 3, 0, false, null, null, 0, "", 0, 0,
                false, "", 0, 0, null);
    }

    private static void click(int button) {
        BlueprintGhost.onClick(new InputEvent.InteractionKeyMappingTriggered(button,
                Minecraft.getInstance().options.keyUse, InteractionHand.MAIN_HAND));
    }

    @AfterEach
    void leave() {
        Minecraft.getInstance().disconnectFromWorld(Component.empty());
        BlueprintGhost.onTick(new ClientTickEvent.Post());
    }

    @Test
    void aUsePlacesTheBlueprintCentredOnTheFaceLookedAtAndTurnedByPickBlock() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = new ClientLevel(Level.OVERWORLD, RegistryAccess.EMPTY);
        minecraft.level = level;
        minecraft.player = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "placer"),
                new ClientPacketListener(true));
        ArmorStand builder = new ArmorStand(EntityTypes.ARMOR_STAND, level);
        level.addEntity(builder);

        ClientPacketDistributor.clearSent();
        BlueprintGhost.start(builder.getId(), blueprint());
        // The shape is asked for while the builder's menu is still open.
        assertEquals(List.of(new BuilderPayloads.AskPayload(BuilderPayloads.SHAPE, "hut")),
                ClientPacketDistributor.sent());

        // Looking at the top of the block at (10, 63, 20): the blueprint stands on it, centred.
        minecraft.hitResult = new BlockHitResult(new Vec3(10.5, 64, 20.5), Direction.UP, new BlockPos(10, 63, 20),
                false);
        click(PICK);
        BlueprintGhost.onTick(new ClientTickEvent.Post());
        ClientPacketDistributor.clearSent();
        click(USE);
        // Turned a quarter clockwise, the 5 by 3 footprint spans x 9..11 and z 18..22 about (10, 20).
        assertEquals(List.of(new BuilderPayloads.PlacePayload(builder.getId(), false, new BlockPos(11, 64, 18),
                "clockwise_90", "none")), ClientPacketDistributor.sent());

        // Placed: further uses reach the world again.
        ClientPacketDistributor.clearSent();
        click(USE);
        assertEquals(List.of(), ClientPacketDistributor.sent());
    }
}
