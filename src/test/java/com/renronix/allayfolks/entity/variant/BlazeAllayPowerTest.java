package com.renronix.allayfolks.entity.variant;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renronix.allayfolks.entity.Allays;
import com.renronix.allayfolks.registry.ModEntityTypes;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The blaze allay's power: out with its player, it gives Fire Ward, which cuts the fire damage the player takes. */
class BlazeAllayPowerTest {

    @Test
    void fireWardCutsTheHeatOfAFire() {
        ServerPlayer player = Allays.player("Stoker");
        Allays.tamedBy(player, ModEntityTypes.ALLAY_BLAZE.get());
        for (int i = 0; i < 5; i++) Allays.level().getServer().tickServer(() -> true);

        player.invulnerableTime = 0;
        player.hurt(player.damageSources().inFire(), 10f);
        // Two points of protection against fire, with none worn: 8% less.
        assertEquals(player.getMaxHealth() - 9.2f, player.getHealth(), 0.01f, "the fire wasn't cut");
    }
}
