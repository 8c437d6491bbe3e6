/*
 * Runs the newstuff command twice in a row from a player placed far from spawn, then counts item
 * entities within 320 blocks, and none may be found. Everything but the player is then discarded.
 * Ghost Form's run-out, the difficulty and the mob spawning rule are put back before the
 * assertion, so a failure still leaves the world as it was.
 */
package com.renronix.allayfolks.dev;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import standin.Launcher;
import standin.StandInWorld;

/** /allayfolks newstuff, typed again over the playground it built. */
class NewStuffPlaygroundTest {
    @Test
    void buildingAgainLeavesNoItemsFromTheOldChests() throws Exception {
        StandInWorld world = Launcher.start(new PrintStream(OutputStream.nullOutputStream())).world();
        Difficulty was = world.server().overworld().getDifficulty();
        boolean mobs = world.server().overworld().getGameRules().get(GameRules.SPAWN_MOBS);
        ServerPlayer player = world.join("Tinker");
        player.snapTo(-20000.5, 64, 20000.5, 0f, 0f);
        world.server().getCommandDispatcher().execute("allayfolks newstuff", world.sourceOf(player));
        world.server().getCommandDispatcher().execute("allayfolks newstuff", world.sourceOf(player));
        // The box reaches 320 blocks in every direction from the player's block, and that area is
        // where items are looked for.
        AABB playground = new AABB(player.blockPosition()).inflate(320);
        // Items are counted before the cleanup, since the cleanup discards them too.
        int items = player.level().getEntitiesOfClass(ItemEntity.class, playground).size();
        player.level().getEntitiesOfClass(Entity.class, playground, e -> e != player).forEach(Entity::discard);
        // Its allays and caged husks go; it turned Ghost Form's run-out off, mobs off and the difficulty to easy for everyone.
        world.server().getCommandDispatcher().execute("allayfolks ghost normal", world.sourceOf(player));
        world.server().setDifficulty(was, true);
        world.server().overworld().getGameRules().set(GameRules.SPAWN_MOBS, mobs, world.server());
        world.leave(player);
        assertEquals(0, items, "the old chests' contents lie about the new playground");
    }
}
