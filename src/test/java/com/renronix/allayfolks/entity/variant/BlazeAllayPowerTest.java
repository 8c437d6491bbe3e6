package com.renronix.allayfolks.entity.variant;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.Allays;
import com.renronix.allayfolks.registry.ModEntityTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.Test;

/** The blaze allay's power: out with its player, a mob that strikes the player is set alight (Fire Thorns). */
class BlazeAllayPowerTest {
    @Test
    void aMobThatStrikesItsPlayerCatchesFire() {
        ServerPlayer player = Allays.player("Ember");
        Allays.tamedBy(player, ModEntityTypes.ALLAY_BLAZE.get());
        for (int i = 0; i < 5; i++) Allays.level().getServer().tickServer(() -> true);
        Zombie zombie = EntityTypes.ZOMBIE.create(Allays.level(), EntitySpawnReason.COMMAND);
        zombie.snapTo(player.getX() + 1, player.getY(), player.getZ(), 0f, 0f);
        Allays.level().addFreshEntity(zombie);

        player.hurt(player.damageSources().mobAttack(zombie), 2f);

        assertTrue(zombie.isOnFire(), "the zombie wasn't set alight");
    }
}
