package com.renronix.allayfolks.entity;

import com.renronix.allayfolks.entity.variant.BasicAllay;
import com.renronix.allayfolks.registry.ModEffects;
import com.renronix.allayfolks.registry.ModEntityTypes;
import com.mojang.authlib.GameProfile;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.UUID;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.RegisterEvent;
import standin.Launcher;

/**
 * The stand-in server, started once for these tests, with fresh allays and players in its
 * overworld. While AllayFolks itself is not in the build, the entity types are bound here as it
 * binds them.
 */
public final class Allays {
    private static Launcher launcher;

    private Allays() {
    }

    public static synchronized ServerLevel level() {
        if (launcher == null) {
            launcher = Launcher.start(new PrintStream(OutputStream.nullOutputStream()));
            if (!ModEntityTypes.ALLAY_BASIC.isBound()) {
                IEventBus bus = BusBuilder.builder().build();
                ModEntityTypes.ENTITY_TYPES.register(bus);
                ModEffects.MOB_EFFECTS.register(bus);
                bus.post(new RegisterEvent(Registries.ENTITY_TYPE, BuiltInRegistries.ENTITY_TYPE));
                bus.post(new RegisterEvent(Registries.MOB_EFFECT, BuiltInRegistries.MOB_EFFECT));
            }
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
}
