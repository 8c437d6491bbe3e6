/*
 * Tests the golem allay's powers through its player, with each test taming one with Allays.tamedBy
 * and running five server ticks first. The shockwave test needs the client to play its player, so
 * it disconnects the client and joins a new player. It then softens two zombie blows and fires the
 * shockwave by double-tapping the skill key.
 */
package com.renronix.allayfolks.entity.variant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.Allays;
import java.io.OutputStream;
import java.io.PrintStream;
import com.renronix.allayfolks.registry.ModEffects;
import com.renronix.allayfolks.registry.ModEntityTypes;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** The golem allay's power: out with its player, it gives Iron Hide and Village Reputation, and a mob's blow charges it. */
class GolemAllayPowerTest {
    private static final int SKILL_KEY = 225;

    /**
     * Runs n full server ticks, each told it has time to spare.
     */
    private static void tick(int n) {
        for (int i = 0; i < n; i++) Allays.level().getServer().tickServer(() -> true);
    }

    @Test
    void outWithItsPlayerItGivesBothBoons() {
        ServerPlayer player = Allays.player("Smith");
        Allays.tamedBy(player, ModEntityTypes.ALLAY_GOLEM.get());
        tick(5);

        assertTrue(player.hasEffect(ModEffects.IRON_HIDE));
        assertTrue(player.hasEffect(ModEffects.VILLAGE_REPUTATION));
        assertFalse(player.hasEffect(MobEffects.HERO_OF_THE_VILLAGE), "the hero effect waits for a villager's talk");
    }

    @Test
    void aMobsBlowIsSoftenedAndChargesTheShockwave() {
        // A newcomer the client plays: whoever it played before leaves first.
        Minecraft minecraft = Minecraft.getInstance();
        // Leaving first lets join make "Anvil" the client's player, so the key taps below reach
        // it; a player from Allays.player has no client behind it.
        minecraft.disconnectFromWorld(Component.empty());
        ServerPlayer player = Launcher.start(new PrintStream(OutputStream.nullOutputStream())).world().join("Anvil");
        Allays.tamedBy(player, ModEntityTypes.ALLAY_GOLEM.get());
        tick(5);
        Zombie zombie = EntityTypes.ZOMBIE.create(Allays.level(), EntitySpawnReason.COMMAND);
        // Two blocks off, the zombie stands where this test expects the shockwave to reach it.
        zombie.snapTo(player.getX() + 2, player.getY(), player.getZ(), 0f, 0f);
        Allays.level().addFreshEntity(zombie);

        // Two blows of 12 land as 10.8 each: a full charge.
        for (int blow = 0; blow < 2; blow++) {
            player.invulnerableTime = 0;
            player.hurt(player.damageSources().mobAttack(zombie), 12f);
            // The blow of 12 is cut by a tenth to 10.8, measured from full health; the heal after
            // it keeps the next blow measured the same way.
            assertEquals(player.getMaxHealth() - 10.8f, player.getHealth(), 0.01f, "the blow wasn't softened");
            player.setHealth(player.getMaxHealth());
        }
        // The skill key, tapped twice on the client.
        for (int tap = 0; tap < 2; tap++) {
            minecraft.keyboardHandler.keyPress(SKILL_KEY, true);
            tick(1);
            minecraft.keyboardHandler.keyPress(SKILL_KEY, false);
            tick(1);
        }
        // One more tick lets the second tap's effect reach the zombie before the check.
        tick(1);

        assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "the shockwave didn't fire");
    }
}
