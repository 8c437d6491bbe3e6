package com.renronix.allayfolks.entity;

import com.renronix.allayfolks.entity.variant.BasicAllay;
import com.renronix.allayfolks.registry.ModEntityTypes;
import com.mojang.authlib.GameProfile;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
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
        BasicAllay allay = wild();
        ((AbstractModAllay) allay).tameBy(player);
        return allay;
    }

    /** An allay of this kind tamed by the player, next to them. */
    public static <T extends AbstractModAllay> T tamedBy(ServerPlayer player, EntityType<T> kind) {
        T allay = kind.create(level(), EntitySpawnReason.COMMAND);
        allay.snapTo(player.getX() + 2, player.getY(), player.getZ(), 0f, 0f);
        level().addFreshEntity(allay);
        allay.tameBy(player);
        return allay;
    }
}
