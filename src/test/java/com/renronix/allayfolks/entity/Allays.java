package com.renronix.allayfolks.entity;

import com.renronix.allayfolks.entity.variant.BasicAllay;
import com.renronix.allayfolks.registry.ModEntityTypes;
import com.renronix.allayfolks.registry.ModTags;
import com.mojang.authlib.GameProfile;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.UUID;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.phys.Vec3;
import standin.Launcher;

/**
 * The stand-in server, started once for these tests, with fresh allays and players in its
 * overworld.
 */
public final class Allays {
    private static Launcher launcher;

    private Allays() {
    }

    public static synchronized ServerLevel level() {
        if (launcher == null) {
            launcher = Launcher.start(new PrintStream(OutputStream.nullOutputStream()));
        }
        return launcher.world().server().overworld();
    }

    /** A player of its own, standing at the origin. */
    public static ServerPlayer player(String name) {
        ServerLevel level = level();
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), name));
        player.snapTo(0.5, 64, 0.5, 0f, 0f);
        level.addFreshEntity(player);
        return player;
    }

    /** A wild basic allay next to the origin. */
    public static BasicAllay wild() {
        ServerLevel level = level();
        BasicAllay allay = new BasicAllay(ModEntityTypes.ALLAY_BASIC.get(), level);
        allay.snapTo(2.5, 64, 0.5, 0f, 0f);
        level.addFreshEntity(allay);
        return allay;
    }

    /** A basic allay tamed by the player. */
    public static BasicAllay tamedBy(ServerPlayer player) {
        return tamedBy(player, ModEntityTypes.ALLAY_BASIC.get());
    }

    /**
     * An allay of this kind tamed by the player as a player tames one: spawned from its egg on a meadow of their own
     * and won over with its favourite food, as the game's data names it. Then the player is back where they stood,
     * with the allay next to them.
     */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractModAllay> T tamedBy(ServerPlayer player, EntityType<T> kind) {
        Vec3 stood = player.position();
        float yaw = player.getYRot();
        float pitch = player.getXRot();
        ItemStack held = player.getMainHandItem();
        Meadow meadow = new Meadow(player);
        T allay = (T) meadow.spawn(SpawnEggItem.byId(kind).orElseThrow().value(), meadow.origin);
        Item food = BuiltInRegistries.ITEM.getTagOrEmpty(ModTags.Items.allayFood(allay.getVariantId())).iterator().next().value();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(food, 64));
        if (!meadow.offer(allay, 2400, allay::isTame)) throw new AssertionError("its favourite food never tamed it");
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        player.snapTo(stood.x, stood.y, stood.z, yaw, pitch);
        allay.snapTo(stood.x + 2, stood.y, stood.z, 0f, 0f);
        return allay;
    }
}
