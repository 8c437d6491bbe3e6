/*
 * Spawns allay traders in the overworld on a two-level clock: an in-memory counter lets the
 * per-level Clock be checked once every 1200 ticks, and the Clock's saved countdown and chance
 * decide when a spawn attempt is rolled. A passing attempt calls sendTo, which aims at a meeting
 * point near a random player, or the player's position itself, and places a random variant on a
 * surface spot with room. The Clock is SavedData, so the countdown and ramping chance carry across
 * restarts. The dev-only command reuses sendTo and skips the clock and dice.
 */
package com.renronix.allayfolks.event;

import com.renronix.allayfolks.colony.SavedTags;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.registry.ModEntityTypes;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Sends allay traders around, on the wandering trader's clock and odds.
 *
 *  Same where as the vanilla traders: around a bell, else around a player. */
public class AllayTraderSpawner {
    private static final int TICK_DELAY = 1200;
    private static final int SPAWN_DELAY = 24000;

    private static final int MIN_CHANCE = 25;
    private static final int MAX_CHANCE = 75;
    private static final int CHANCE_STEP = 25;
    private static final int ONE_IN = 10;
    private static final int RANGE = 48;
    private static final int SPAWN_TRIES = 10;

    public static final int DESPAWN_DELAY = 48000;

    /** The kinds a trader can be, picked evenly. */
    private static final List<Supplier<? extends EntityType<? extends AbstractModAllay>>> VARIANTS = List.of(
            ModEntityTypes.ALLAY_AXOLOTL,
            ModEntityTypes.ALLAY_BASIC,
            ModEntityTypes.ALLAY_MUSHROOM,
            ModEntityTypes.ALLAY_SCULK,
            ModEntityTypes.ALLAY_SLIME,
            ModEntityTypes.ALLAY_UNDEAD,
            ModEntityTypes.ALLAY_BEE,
            ModEntityTypes.ALLAY_ENDER,
            ModEntityTypes.ALLAY_BLAZE,
            ModEntityTypes.ALLAY_GOLEM
    );

    private final RandomSource random = RandomSource.create();
    private int tickDelay = TICK_DELAY;

    @SubscribeEvent
    public void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) return;
        if (!level.getGameRules().get(GameRules.SPAWN_WANDERING_TRADERS)) return;
        // tickDelay is per instance and not saved, so after a restart the first check comes up to
        // 1200 ticks later.
        if (--tickDelay > 0) return;
        tickDelay = TICK_DELAY;

        Clock clock = Clock.of(level);
        // Each check takes 1200 off the saved delay, so a full 24000 delay runs out after 20
        // checks. setDirty comes before the early return so the shorter countdown is saved even
        // when no roll follows.
        clock.spawnDelay -= TICK_DELAY;
        clock.setDirty();
        if (clock.spawnDelay > 0) return;
        clock.spawnDelay = SPAWN_DELAY;

        if (!level.getGameRules().get(GameRules.SPAWN_MOBS)) return;

        // The roll uses the chance from before the bump, and the bump happens whatever the
        // outcome. Starting at 25, failed tries roll against 25, then 50, then 75, and it stays at
        // 75.
        int baseChance = clock.chance;
        clock.chance = Mth.clamp(clock.chance + CHANCE_STEP, MIN_CHANCE, MAX_CHANCE);
        // nextInt(100) gives 0 to 99, so a chance of 25 passes on rolls 0 through 25, which is 26
        // out of 100.
        if (random.nextInt(100) > baseChance) return;

        Player player = level.getRandomPlayer();
        if (player == null) {
            // With no player to aim at, the ramp drops back to the minimum.
            clock.chance = MIN_CHANCE;
            return;
        }
        // A further one-in-ten roll after the chance roll. The chance resets only when a trader
        // was actually placed.
        if (random.nextInt(ONE_IN) != 0) return;
        if (sendTo(level, player.blockPosition(), random) != null) {
            clock.chance = MIN_CHANCE;
        }
    }

    /** Sends a trader toward the nearest meeting point within RANGE, else
     *  toward near. Null if no spot was found to spawn it. */
    @Nullable
    public static AbstractModAllay sendTo(ServerLevel level, BlockPos near, RandomSource random) {
        PoiManager poi = level.getPoiManager();
        // Any meeting POI in range qualifies, occupied or not. Without one, the trader is aimed at
        // near itself.
        Optional<BlockPos> found = poi.find(t -> t.is(PoiTypes.MEETING), pos -> true,
                near, RANGE, PoiManager.Occupancy.ANY);
        BlockPos target = found.orElse(near);
        BlockPos at = findSpawnPositionNear(level, target, RANGE, random);
        // The biome check applies only to the chosen spot, so a found spot in a no-trader biome
        // ends the attempt without trying other spots.
        if (at == null || level.getBiome(at).is(BiomeTags.WITHOUT_WANDERING_TRADER_SPAWNS)) {
            return null;
        }

        AbstractModAllay trader = VARIANTS.get(random.nextInt(VARIANTS.size())).get()
                .create(level, EntitySpawnReason.COMMAND);
        if (trader == null) return null;
        // The trader is centered on the block, facing a random yaw.
        trader.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, random.nextFloat() * 360f, 0f);
        // The target, either the meeting point or near, and the 48000-tick despawn delay are
        // handed to the trader.
        trader.makeTrader(target, DESPAWN_DELAY);
        level.addFreshEntity(trader);
        return trader;
    }

    @Nullable
    private static BlockPos findSpawnPositionNear(ServerLevel level, BlockPos pos, int range, RandomSource random) {
        for (int i = 0; i < SPAWN_TRIES; i++) {
            // The offset runs from -range to range-1. With range 48 that is -48 to 47 around pos.
            int dx = pos.getX() + random.nextInt(range * 2) - range;
            int dz = pos.getZ() + random.nextInt(range * 2) - range;
            // Y comes from the WORLD_SURFACE heightmap at that column, so only surface spots are
            // tried, never caves.
            BlockPos cand = new BlockPos(dx, level.getHeight(Heightmap.Types.WORLD_SURFACE, dx, dz), dz);
            if (roomFor(level, cand)) return cand;
        }
        return null;
    }

    /** Sturdy ground below, no fluid, and two blocks free of collision. */
    private static boolean roomFor(ServerLevel level, BlockPos pos) {
        BlockPos below = pos.below();
        if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)
                || !level.getFluidState(pos).isEmpty()) {
            return false;
        }
        for (BlockPos b : BlockPos.betweenClosed(pos, pos.above())) {
            // Both the spot and the block above must have no collision shape.
            if (!level.getBlockState(b).getCollisionShape(level, b).isEmpty()) return false;
        }
        return true;
    }

    /** /allayfolks trader: send one out now, regardless of the clock and the
     *  dice. Development builds only. */
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        if (FMLEnvironment.isProduction()) return;
        var troupe = Commands.literal("trader")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(ctx -> {
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    AbstractModAllay trader = AllayTraderSpawner.sendTo(
                            p.level(), p.blockPosition(), p.getRandom());
                    p.sendSystemMessage(Component.translatable(trader != null
                            ? "message.allayfolks.trader.sent"
                            : "message.allayfolks.trader.no_room"));
                    // The command result is 1 when a trader spawned and 0 when no spot was found.
                    return trader != null ? 1 : 0;
                });
        event.getDispatcher().register(
                Commands.literal("allayfolks").then(troupe)
        );
    }

    /** Countdown and chance for the next try, saved with the level. */
    static final class Clock extends SavedData {
        private static final String NAME = "allayfolks_trader_spawner";

        int spawnDelay = SPAWN_DELAY;
        int chance = MIN_CHANCE;

        static Clock of(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(
                    SavedTags.type(NAME, Clock::new, Clock::load, Clock::save));
        }

        private static Clock load(CompoundTag tag, HolderLookup.Provider registries) {
            Clock clock = new Clock();
            // Missing keys load as 0. A spawnDelay of 0 makes the first check roll at once. A
            // chance of 0 passes only on a roll of 0, and the clamp then raises it to 25.
            clock.spawnDelay = tag.getIntOr("SpawnDelay", 0);
            clock.chance = tag.getIntOr("SpawnChance", 0);
            return clock;
        }

        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putInt("SpawnDelay", spawnDelay);
            tag.putInt("SpawnChance", chance);
            return tag;
        }
    }
}
