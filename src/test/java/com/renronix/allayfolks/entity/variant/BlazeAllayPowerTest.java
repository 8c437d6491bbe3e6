/*
 * Tests the blaze allay's powers through its player. Each test makes fresh named players in the
 * shared overworld, tames a blaze allay for one of them with Allays.tamedBy and runs five server
 * ticks. It then hurts that player, either by a bare damage source or by a zombie's own blows. The
 * third test raises the difficulty and sets it back before asserting.
 */
package com.renronix.allayfolks.entity.variant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.Allays;
import com.renronix.allayfolks.registry.ModEntityTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.Test;

/**
 * The blaze allay's powers, out with its player: Fire Thorns sets a mob that strikes the player alight and keeps a
 * burning one from lighting them, Fire Ward cuts fire damage.
 */
class BlazeAllayPowerTest {
    @Test
    void aMobThatStrikesItsPlayerCatchesFire() {
        ServerPlayer player = Allays.player("Ember");
        Allays.tamedBy(player, ModEntityTypes.ALLAY_BLAZE.get());
        // Five full server ticks, each told it has time to spare, run before any harm comes.
        for (int i = 0; i < 5; i++) Allays.level().getServer().tickServer(() -> true);
        Zombie zombie = EntityTypes.ZOMBIE.create(Allays.level(), EntitySpawnReason.COMMAND);
        zombie.snapTo(player.getX() + 1, player.getY(), player.getZ(), 0f, 0f);
        Allays.level().addFreshEntity(zombie);

        // The blow comes from a mob-attack source that names the zombie, not from the zombie's own
        // attack, so any fire on the zombie comes from the player's side.
        player.hurt(player.damageSources().mobAttack(zombie), 2f);

        assertTrue(zombie.isOnFire(), "the zombie wasn't set alight");
    }

    @Test
    void fireWardCutsTheHeatOfAFire() {
        ServerPlayer player = Allays.player("Stoker");
        Allays.tamedBy(player, ModEntityTypes.ALLAY_BLAZE.get());
        for (int i = 0; i < 5; i++) Allays.level().getServer().tickServer(() -> true);

        // Cleared so this hit isn't swallowed by invulnerability left from an earlier hurt; the 10
        // points below, cut to 9.2, are then measured from full health.
        player.invulnerableTime = 0;
        player.hurt(player.damageSources().inFire(), 10f);
        // Two points of protection against fire, with none worn: 8% less.
        assertEquals(player.getMaxHealth() - 9.2f, player.getHealth(), 0.01f, "the fire wasn't cut");
    }

    @Test
    void aBurningZombiesBlowsDontLightItsPlayer() {
        ServerPlayer player = Allays.player("Cinder");
        ServerPlayer other = Allays.player("Kindling");
        Allays.tamedBy(player, ModEntityTypes.ALLAY_BLAZE.get());
        for (int i = 0; i < 5; i++) Allays.level().getServer().tickServer(() -> true);
        Difficulty was = Allays.level().getDifficulty();
        // On Hard a burning zombie's blows light their target most often, so the control player
        // gets its best chance to catch fire.
        Allays.level().getServer().setDifficulty(Difficulty.HARD, true);
        Zombie zombie = EntityTypes.ZOMBIE.create(Allays.level(), EntitySpawnReason.COMMAND);
        zombie.snapTo(player.getX() + 1, player.getY(), player.getZ(), 0f, 0f);
        Allays.level().addFreshEntity(zombie);
        zombie.igniteForSeconds(60);

        // Twenty rounds, each healing both players and clearing their invulnerability so every
        // blow lands; the second player has no allay and takes the same blows as a control.
        for (int i = 0; i < 20; i++) {
            for (ServerPlayer hit : new ServerPlayer[]{player, other}) {
                hit.invulnerableTime = 0;
                hit.setHealth(hit.getMaxHealth());
                zombie.doHurtTarget(Allays.level(), hit);
            }
        }
        // Set back before the asserts, so a failing one leaves no Hard difficulty behind for later
        // tests.
        Allays.level().getServer().setDifficulty(was, true);
        assertTrue(other.isOnFire(), "its blows never lit a player without the blaze allay: this shows nothing");
        assertFalse(player.isOnFire(), "a burning zombie lit the blaze allay's player");
    }
}
