/*
 * Runs the fluteground command from an overworld player far from spawn. Between the first and
 * second runs, the Ember the first run made is saved and removed, and after the second run that
 * save is loaded back into the Nether. After two ticks only one allay may remain near the Nether
 * spot, so the old Ember has to leave once it is loaded again. The difficulty and the mob spawning
 * rule are read first and put back afterwards, and nearby entities are discarded before the
 * assertion, so a failure still restores the world.
 */
package com.renronix.allayfolks.dev;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;

import com.renronix.allayfolks.entity.AbstractModAllay;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import standin.Launcher;
import standin.StandInWorld;

/** /allayfolks fluteground, typed again while the player is in the overworld and Ember's Nether chunk lies unloaded. */
class FluteGroundTest {
    @Test
    void theOldEmberLeavesWhenItsUnloadedChunkComesBack() throws Exception {
        StandInWorld world = Launcher.start(new PrintStream(OutputStream.nullOutputStream())).world();
        Difficulty was = world.server().overworld().getDifficulty();
        boolean mobs = world.server().overworld().getGameRules().get(GameRules.SPAWN_MOBS);
        ServerPlayer player = world.join("Piper");
        // The Nether search box is centred on x 3000, z -3000, which is one eighth of the player's
        // coordinates, and spans y 90 to 110 widened by 10 on every side.
        player.snapTo(24000.5, 64, -24000.5, 0f, 0f);
        world.server().getCommandDispatcher().execute("allayfolks fluteground", world.sourceOf(player));
        ServerLevel nether = world.server().getLevel(Level.NETHER);
        AABB furnace = new AABB(3000, 90, -3000, 3000, 110, -3000).inflate(10);
        // The getFirst call fails if the first run left no allay in that box.
        AbstractModAllay old = nether.getEntitiesOfClass(AbstractModAllay.class, furnace).getFirst();
        // The game unloads the Nether chunk with nobody there, saving Ember with it.
        TagValueOutput saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, nether.registryAccess());
        old.save(saved);
        old.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        world.server().getCommandDispatcher().execute("allayfolks fluteground", world.sourceOf(player));
        // The player goes to the Nether: the chunk loads, and Ember with it.
        CompoundTag tag = saved.buildResult();
        // EntitySpawnReason.LOAD together with addLoadedEntity brings the old Ember back as a
        // loaded entity rather than a new spawn.
        nether.addLoadedEntity(EntityType.create(tag, nether, EntitySpawnReason.LOAD).orElseThrow());
        world.tick(2);
        // The allays are counted before the cleanup, and the assertion waits until the world has
        // been restored.
        int embers = nether.getEntitiesOfClass(AbstractModAllay.class, furnace).size();
        nether.getEntitiesOfClass(Entity.class, furnace).forEach(Entity::discard);
        player.level().getEntitiesOfClass(Entity.class, new AABB(player.blockPosition()).inflate(700), e -> e != player)
                .forEach(Entity::discard);
        world.server().setDifficulty(was, true);
        world.server().overworld().getGameRules().set(GameRules.SPAWN_MOBS, mobs, world.server());
        world.leave(player);
        assertEquals(1, embers, "the old Ember came back beside the new one");
    }
}
