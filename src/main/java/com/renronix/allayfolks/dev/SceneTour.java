package com.renronix.allayfolks.dev;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.AllayTime;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.registry.ModBlocks;
import com.renronix.allayfolks.registry.ModEntityTypes;
import com.renronix.allayfolks.registry.ModTickets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Every gag the mod tells, filmed end to end.
 *
 * One scene after another. Each one casts its own actors, builds its set,
 * settles off camera, then rolls while the shot runs. At the end the stage is
 * torn down.
 */
public final class SceneTour {

    // Dead frames before a scene rolls: the set is prepared at -PREP_TICKS and
    // staged at -SETTLE_TICKS.
    private static final int PREP_TICKS = 200;
    private static final int SETTLE_TICKS = 100;

    // Where the camera rolls from, where it goes, what it looks at, how long it
    // runs, and whether particles show. A still sets both ends the same.
    public record Shot(String name, Vec3 from, Vec3 to, Vec3 lookFrom, Vec3 lookTo,
            int settle, int ticks, boolean particles, boolean follow) {}

    @Nullable
    public static volatile Shot shot;

    public static volatile boolean running; // tour owns the stage and the player

    public static volatile boolean sneak; // hold the tour player crouching
    public static volatile boolean forward; // hold forward
    public static volatile boolean jump; // hold jump

    /**
     * Any other value pins the tour player's yaw to this many degrees.
     */
    public static volatile float facing = Float.NaN; // NaN: leave the tour player's look alone

    public static volatile boolean behind; // follow shots film from behind the player
    public static volatile boolean names; // show the actors' names for the family shot
    public static final java.util.Set<java.util.UUID> NAME_BELOW = java.util.concurrent.ConcurrentHashMap.newKeySet();

    // Frames filmed of the current shot. The tour never advances past it, so
    // the recorder sees every frame.
    public static volatile int filmed;

    private final ServerPlayer player;
    private final ServerLevel level;
    private final List<Scene> all;

    private record Scene(String name, int ticks, Runnable stage, Runnable tick) {}

    private final List<Scene> scenes = new ArrayList<>();
    private final List<Entity> cast = new ArrayList<>();
    /**
     * Read when the tour is built, which is before start turns costumes off, so finish can restore
     * the setting the world had before the tour.
     */
    private final boolean costumesWereOff = NoCostumes.off();
    private int scene;
    // Below zero are dead frames: the set is built and settles, but nothing
    // rolls. 0 marks the real start of the scene.
    private int t = -PREP_TICKS;
    private int tapping = -1; // step of a sneak tap in progress, -1 when not
    private BlockPos spot = BlockPos.ZERO; // where the scene's set is built
    // Radius of the chunk ticket held around the set.
    private static final int SET_CHUNKS = 3;
    @Nullable
    private ChunkPos held; // the set's chunks, while the scene runs

    // Centre of the current stage floor.
    private Vec3 c = Vec3.ZERO;

    @Nullable
    private BlockPos home; // the block the scene is about (a home, or the smith's anvil)

    @Nullable
    private AbstractModAllay star; // a scene's hero, when there is more than one actor

    /**
     * Scene names are also the shot names published to the recorder.
     */
    private SceneTour(ServerPlayer player, @Nullable String only) {
        this.player = player;
        this.level = player.level();

        all = List.of(
                // Character.
                new Scene("family", 90, this::familyStage, this::familyTick),
                new Scene("outfits", 90, this::outfitsStage, this::familyTick),
                // Homes.
                new Scene("chest", 100, this::chestStage, this::knockAt8),
                new Scene("door", 110, this::doorStage, this::knockAt8),
                new Scene("lantern", 120, this::lanternStage, this::knockAt8),
                // Interactions.
                new Scene("pat", 90, this::patStage, this::patTick),
                new Scene("perch", 110, this::perchStage, this::perchTick),
                new Scene("skulls", 150, this::skullsStage, this::skullsTick),
                new Scene("ride", 120, this::rideStage, this::rideTick),
                new Scene("dance", 120, this::danceStage, this::danceTick),
                new Scene("gift", 140, this::giftStage, this::giftTick),
                // Skills.
                new Scene("skill_cloud", 110, this::cloudStage, this::cloudTick),
                new Scene("skill_fairy_ring", 110, this::fairyStage, this::crouchAt10),
                new Scene("skill_echo", 100, this::echoStage, this::crouchAt10),
                new Scene("skill_lava_crust", 110, this::crustStage, this::crustTick),
                new Scene("skill_shockwave", 90, this::shockwaveStage, this::shockwaveTick),
                // Jobs.
                new Scene("smith", 140, this::smithStage, this::smithTick),
                new Scene("lumberjack", 130, this::lumberjackStage, this::lumberjackTick),
                // Skills.
                new Scene("skill_blink", 100, this::blinkStage, this::blinkTick),
                new Scene("skill_spring", 140, this::springStage, this::springTick),
                // Vehicles.
                new Scene("cart", 120, this::cartStage, this::rideAlong),
                new Scene("boat", 120, this::boatStage, this::rideAlong));

        // Names are matched exactly. Scenes keep the order of the full list whatever order they
        // are named in, and unknown or repeated names have no effect.
        List<String> wanted = only == null ? null : Arrays.asList(only.split(","));
        for (Scene each : all) {
            if (wanted == null || wanted.contains(each.name())) {
                scenes.add(each);
            }
        }
    }

    /** Begins the tour. {@code page} may be {@code scenes:name,name,...} to film only those scenes. */
    public static void start(ServerPlayer player, String page) {
        String only = page.startsWith("scenes:") ? page.substring("scenes:".length()) : null;
        SceneTour tour = new SceneTour(player, only);
        // Must follow the constructor, which records the earlier costume setting.
        NoCostumes.set(true);
        running = true;
        log(tour.scenes.size() + " scenes");
        NeoForge.EVENT_BUS.register(tour);
    }

    private static void log(String text) {
        AllayFolks.LOGGER.info("scene tour: {}", text);
    }

    @SubscribeEvent
    public void onTick(ServerTickEvent.Post event) {
        if (!running) {
            return;
        }
        if (player.isRemoved()) {
            finish();
            return;
        }
        // An empty selection, for example a page naming no known scene, ends the tour on its first
        // tick.
        if (scene >= scenes.size()) {
            finish();
            return;
        }

        Scene now = scenes.get(scene);

        // A sneak tap: crouch, release, crouch, release over four ticks.
        if (tapping >= 0) {
            player.setShiftKeyDown(tapping % 2 == 0);
            tapping = tapping < 3 ? tapping + 1 : -1;
        }

        // Dead frames prepare and settle the set before the scene rolls at 0.
        if (t == -PREP_TICKS) {
            // This has to run before the new ticket is added, because it releases the ticket held
            // for the previous set through the same held field.
            clearCast();
            NoCostumes.set(true);
            sneak = false;
            forward = false;
            jump = false;
            facing = Float.NaN;
            player.removeAllEffects();
            player.setHealth(player.getMaxHealth());
            player.clearFire();
            // Peaceful, morning, clear skies for every scene.
            player.level().getServer().setDifficulty(net.minecraft.world.Difficulty.PEACEFUL, true);
            AllayTime.setDayTime(level, 4000);
            level.getServer().setWeatherParameters(12000, 0, false, false);
            player.setGameMode(GameType.SPECTATOR);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // The offset comes from the position in the full list, not in the filtered one, so a
            // scene is built at the same place whether it is filmed alone or in the whole tour.
            // Scene 3 ("door") sits 400 + 3 * 160 = 880 blocks east of the world spawn.
            int index = all.indexOf(now);
            spot = level.getRespawnData().pos().offset(400 + index * 160, 0, 0);
            // The later scenes are set in plains found further out.
            if (index > 17) {
                var plains = level.findClosestBiome3d(
                        biome -> biome.is(net.minecraft.world.level.biome.Biomes.PLAINS)
                                || biome.is(net.minecraft.world.level.biome.Biomes.SUNFLOWER_PLAINS),
                        spot.offset(0, 64, (index - 17) * 600), 3000, 32, 64);
                if (plains != null) {
                    spot = plains.getFirst();
                }
            }
            // Up high over the set while its chunks load.
            player.connection.teleport(spot.getX() + 0.5, 160, spot.getZ() + 0.5, 0, 30);
            // Keep the set's chunks loaded before anything is built.
            held = ChunkPos.containing(spot);
            level.getChunkSource().addTicketWithRadius(ModTickets.SCENE_SET.get(), held, SET_CHUNKS);
        } else if (t == -SETTLE_TICKS) {
            // By now the set's chunks have been loaded for a hundred ticks, so the heightmap
            // reflects real terrain.
            spot = level.getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, spot);
            home = null;
            star = null;
            // Clear every mob around the set, taking tame allays off the roster.
            AABB round = new AABB(player.blockPosition()).inflate(64, 200, 64);
            for (Mob stray : level.getEntitiesOfClass(Mob.class, round)) {
                if (stray instanceof AbstractModAllay tame && tame.isTame()) {
                    com.renronix.allayfolks.colony.AllayRoster.get(level.getServer()).remove(tame);
                }
                stray.discard();
            }
            // Drop the previous scene's companion claim.
            java.util.UUID companion = com.renronix.allayfolks.entity.AllayCompanions.get(player);
            if (companion != null) {
                com.renronix.allayfolks.entity.AllayCompanions.forget(player, companion);
            }
            com.renronix.allayfolks.entity.AllayCompanions.clearBackup(player);
            names = false;
            // Staging runs after the mob sweep, so the new cast is never swept. Every stage calls
            // still, film or followPlayer, and each of those resets filmed and publishes a new
            // shot.
            now.stage().run();
            log(now.name() + " staged at " + spot.toShortString());
        } else if (t >= 0) {
            // Advance only as far as the recorder has filmed.
            while (t < Math.min(filmed, now.ticks())) {
                now.tick().run();
                t++;
            }
        }
        // The dead frames count up once per server tick whatever the recorder does: preparation
        // runs at -200, staging at -100, and the scene can roll from 0, a hundred ticks later.
        if (t < 0) {
            t++;
        }

        // A finished scene drops its shot and starts the next one's dead frames. The set itself is
        // only torn down at the next -PREP_TICKS, or in finish.
        if (t >= now.ticks()) {
            shot = null;
            log(now.name() + " filmed");
            scene++;
            t = -PREP_TICKS;
        }
    }

    private void finish() {
        running = false;
        shot = null;
        sneak = false;
        forward = false;
        jump = false;
        clearCast();
        NoCostumes.set(costumesWereOff);
        player.setGameMode(GameType.CREATIVE);
        NeoForge.EVENT_BUS.unregister(this);
        log("done");
    }

    private void clearCast() {
        for (Entity each : cast) {
            if (each instanceof AbstractModAllay tame && tame.isTame()) {
                com.renronix.allayfolks.colony.AllayRoster.get(level.getServer()).remove(tame);
            }
            each.discard();
        }
        cast.clear();
        if (held != null) {
            level.getChunkSource().removeTicketWithRadius(ModTickets.SCENE_SET.get(), held, SET_CHUNKS);
            held = null;
        }
    }

    /**
     * Cuts a level patch of grass at the set and clears the air above it.
     * Returns the floor the actors stand on.
     */
    private BlockPos ground(int radius) {
        // The pad is levelled at the dry surface, which may sit up to 48 blocks from spot. c and
        // every later offset follow that surface, not spot.
        BlockPos top = dryLand(spot);

        // Clear the space above the pad.
        for (BlockPos at : BlockPos.betweenClosed(
                top.offset(-radius, 1, -radius), top.offset(radius, 14, radius))) {
            set(at, Blocks.AIR.defaultBlockState());
        }

        // Dirt three deep under a grass top.
        for (BlockPos at : BlockPos.betweenClosed(
                top.offset(-radius, -3, -radius), top.offset(radius, -1, radius))) {
            set(at, Blocks.DIRT.defaultBlockState());
        }
        // Laid after the dirt, so the top layer ends up as grass even where the dirt range
        // overlapped it.
        for (BlockPos at : BlockPos.betweenClosed(
                top.offset(-radius, 0, -radius), top.offset(radius, 0, radius))) {
            set(at, Blocks.GRASS_BLOCK.defaultBlockState());
        }

        // A few tufts and flowers, so it isn't a bare square of grass.
        int[][] tufts = {{-3, -2}, {-4, 1}, {3, -3}, {4, 0}, {-2, -4}, {2, -5}, {-5, -2}, {5, -2}};
        net.minecraft.world.level.block.state.BlockState[] plants = {
            Blocks.SHORT_GRASS.defaultBlockState(), Blocks.POPPY.defaultBlockState(),
            Blocks.SHORT_GRASS.defaultBlockState(), Blocks.DANDELION.defaultBlockState(),
            Blocks.CORNFLOWER.defaultBlockState(), Blocks.SHORT_GRASS.defaultBlockState(),
            Blocks.AZURE_BLUET.defaultBlockState(), Blocks.SHORT_GRASS.defaultBlockState()
        };
        for (int i = 0; i < tufts.length; i++) {
            // Only tufts strictly inside the radius are placed, so a small pad gets fewer of them
            // and none sit on its edge.
            if (Math.abs(tufts[i][0]) < radius && Math.abs(tufts[i][1]) < radius) {
                set(top.offset(tufts[i][0], 1, tufts[i][1]), plants[i]);
            }
        }

        BlockPos floor = top.above();
        // Every stage builds from c, so ground must run before c is read.
        c = Vec3.atBottomCenterOf(floor);

        // Anything dropped when the blocks above were cleared.
        for (var dropped : level.getEntitiesOfClass(
                net.minecraft.world.entity.item.ItemEntity.class, new AABB(floor).inflate(radius + 2))) {
            dropped.discard();
        }
        return floor;
    }

    /**
     * The dry, fairly flat surface nearest {@code from}, searched in rings of
     * eight blocks out to 48. Falls back to the surface at {@code from}.
     */
    private BlockPos dryLand(BlockPos from) {
        // r runs 0, 8, ..., 48. At r = 0 only from itself is tried. At r = 8 the eight points on
        // the square ring around it are tried, and so on outward.
        for (int r = 0; r <= 48; r += 8) {
            for (int dx = -r; dx <= r; dx += 8) {
                for (int dz = -r; dz <= r; dz += 8) {
                    // Skips the inside of the square, which earlier, smaller rings have already
                    // tried.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    BlockPos top = surface(from.offset(dx, 0, dz));
                    // An unloaded chunk counts as unusable, as does water on or just above the top
                    // block.
                    if (top == null || !level.getFluidState(top).isEmpty()
                            || !level.getFluidState(top.above()).isEmpty()) {
                        continue;
                    }
                    // No water around it, and no more than three blocks of slope.
                    int low = top.getY();
                    int high = top.getY();
                    boolean dry = true;
                    // Samples a 5 by 5 grid three blocks apart, 12 by 12 around the candidate. Any
                    // unloaded or wet sample rejects it. For example, heights 64 to 67 pass and 64
                    // to 68 fail.
                    for (int ox = -6; ox <= 6 && dry; ox += 3) {
                        for (int oz = -6; oz <= 6 && dry; oz += 3) {
                            BlockPos there = surface(top.offset(ox, 0, oz));
                            dry = there != null && level.getFluidState(there).isEmpty();
                            if (dry) {
                                low = Math.min(low, there.getY());
                                high = Math.max(high, there.getY());
                            }
                        }
                    }
                    if (dry && high - low <= 3) {
                        return top;
                    }
                }
            }
        }
        BlockPos top = surface(from);
        // With the column's chunk unloaded, this falls back to the block under from.
        return top == null ? from.below() : top;
    }

    /** The top block of the column, ignoring leaves; null when its chunk isn't loaded. */
    @Nullable
    private BlockPos surface(BlockPos column) {
        if (!level.hasChunkAt(column)) {
            return null;
        }
        // The heightmap gives the first open block above the column, so the block below it is the
        // top solid one.
        return level.getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                column).below();
    }

    private void set(BlockPos at, net.minecraft.world.level.block.state.BlockState state) {
        // Flag 2 sends the change to clients without updating neighbouring blocks, so the set can
        // be built in any order without blocks popping off or reshaping mid-build.
        level.setBlock(at, state, Block.UPDATE_CLIENTS);
    }

    private void fill(BlockPos from, BlockPos to, net.minecraft.world.level.block.state.BlockState state) {
        BlockPos.betweenClosed(from, to).forEach(each -> set(each, state));
    }

    /** A demo actor: held still, placed, and kept for the scene. */
    private AbstractModAllay actor(java.util.function.Supplier<? extends net.minecraft.world.entity.EntityType<? extends AbstractModAllay>> type,
            Vec3 at, float yaw) {
        AbstractModAllay allay = type.get().create(level, null, BlockPos.containing(at),
                net.minecraft.world.entity.EntitySpawnReason.COMMAND, false, false);
        allay.addTag("allayfolks_preview");
        allay.skipSpawnAnimation();
        allay.setNoAi(true);
        allay.setPersistenceRequired();
        place(allay, at, yaw);
        level.addFreshEntity(allay);
        cast.add(allay);
        return allay;
    }

    /**
     * A cast member owned by the tour player and ordered to stay; {@code change}
     * edits its saved data before it is loaded back.
     */
    private AbstractModAllay pet(java.util.function.Supplier<? extends net.minecraft.world.entity.EntityType<? extends AbstractModAllay>> type,
            Vec3 at, float yaw, java.util.function.Consumer<net.minecraft.nbt.CompoundTag> change) {
        AbstractModAllay allay = type.get().create(level, null, BlockPos.containing(at),
                net.minecraft.world.entity.EntitySpawnReason.COMMAND, false, false);
        allay.addTag("allayfolks_preview");
        allay.skipSpawnAnimation();
        place(allay, at, yaw);
        level.addFreshEntity(allay);
        // The allay is saved, edited and loaded back. change runs after Owner and OrderedToStay
        // are written, so a caller can override either of them; perch and withCompanion clear
        // OrderedToStay. Unlike actor, its AI is left on unless the caller turns it off.
        net.minecraft.nbt.CompoundTag tag = com.renronix.allayfolks.entity.EntityNbt.saveWithoutId(allay);
        tag.store("Owner", net.minecraft.core.UUIDUtil.CODEC, player.getUUID());
        tag.putBoolean("OrderedToStay", true);
        change.accept(tag);
        com.renronix.allayfolks.entity.EntityNbt.load(allay, tag);
        cast.add(allay);
        return allay;
    }

    /** A home block with a resident allay bound to it. */
    private void residentHome(BlockPos at, net.minecraft.world.level.block.state.BlockState block,
            java.util.function.Supplier<? extends net.minecraft.world.entity.EntityType<? extends AbstractModAllay>> type) {
        set(at, block);
        // The resident appears one block above its home.
        AbstractModAllay resident = pet(type, Vec3.atBottomCenterOf(at).add(0, 1, 0), 0, tag -> tag.store(
                "HomePos", net.minecraft.core.BlockPos.CODEC, at));
        if (level.getBlockEntity(at) instanceof com.renronix.allayfolks.block.AllayHomeBlockEntity entrance) {
            entrance.tryAddOccupant(resident);
        }
        // With more than one resident home, the last one placed is kept. In the lantern scene that
        // is the hanging lantern, and that is the one knocked on.
        home = at.immutable();
    }

    private static void place(net.minecraft.world.entity.Entity actor, Vec3 at, float yaw) {
        actor.snapTo(at.x, at.y, at.z, yaw, 0);
        actor.setYHeadRot(yaw);
        actor.setYBodyRot(yaw);
    }

    /** Yaw that points {@code from} at {@code to}. */
    private static float yawTo(Vec3 from, Vec3 to) {
        // Minecraft yaw is 0 facing +z and -90 facing +x, hence the 90-degree shift from atan2.
        // From the origin, a target at (0, 0, 1) gives 90 - 90 = 0 and a target at (1, 0, 0) gives
        // 0 - 90 = -90. The factor converts radians to degrees.
        return (float) (net.minecraft.util.Mth.atan2(to.z - from.z, to.x - from.x) * net.minecraft.util.Mth.RAD_TO_DEG) - 90.0F;
    }

    /** Puts the tour player on camera, standing at {@code feet} and looking at {@code lookAt}. */
    private void showPlayer(Vec3 feet, Vec3 lookAt) {
        player.setGameMode(GameType.CREATIVE);
        player.getAbilities().flying = false;
        player.onUpdateAbilities();
        Vec3 eye = feet.add(0, player.getEyeHeight(), 0);
        // The sign is flipped because Minecraft pitch is positive when looking down. A target
        // above the eye gives a negative pitch.
        float pitch = (float) -(net.minecraft.util.Mth.atan2(lookAt.y - eye.y,
                lookAt.subtract(eye).horizontalDistance()) * net.minecraft.util.Mth.RAD_TO_DEG);
        player.connection.teleport(feet.x, feet.y, feet.z, yawTo(feet, lookAt), pitch);
        player.setYHeadRot(yawTo(feet, lookAt));
    }

    /** Parks the tour player in spectator behind the camera, out of the shot. */
    private void hidePlayer(Vec3 eye, Vec3 target) {
        player.setGameMode(GameType.SPECTATOR);
        // Steps four blocks further back along the line from the target through the eye, so the
        // spectator stands behind the lens and looking at the target.
        Vec3 back = eye.add(eye.subtract(target).normalize().scale(4));
        player.connection.teleport(back.x, back.y, back.z, yawTo(back, target), 0);
    }

    // Rolls the camera from one eye and target to another over the scene.
    private void film(Vec3 from, Vec3 to, Vec3 lookFrom, Vec3 lookTo, boolean particles) {
        Scene now = scenes.get(scene);
        // Resetting filmed holds the scene at frame 0 until the recorder films the new shot.
        filmed = 0;
        shot = new Shot(now.name(), from, to, lookFrom, lookTo, SETTLE_TICKS, now.ticks(), particles, false);
    }

    // A rolling shot that rides along with the tour player instead of a fixed spot.
    private void followPlayer(boolean fromBehind) {
        Scene now = scenes.get(scene);
        filmed = 0;
        behind = fromBehind;
        // The end points are unused for a follow shot. The camera rides with the player, and
        // particles are always shown.
        shot = new Shot(now.name(), Vec3.ZERO, Vec3.ZERO, Vec3.ZERO, Vec3.ZERO, SETTLE_TICKS, now.ticks(), true,
                true);
    }

    // A fixed camera.
    private void still(Vec3 eye, Vec3 target, boolean particles) {
        film(eye, eye, target, target, particles);
    }

    private static final List<java.util.function.Supplier<? extends net.minecraft.world.entity.EntityType<? extends AbstractModAllay>>> FAMILY = List.of(
            ModEntityTypes.ALLAY_BASIC, ModEntityTypes.ALLAY_AXOLOTL, ModEntityTypes.ALLAY_BEE,
            ModEntityTypes.ALLAY_BLAZE, ModEntityTypes.ALLAY_ENDER, ModEntityTypes.ALLAY_GOLEM,
            ModEntityTypes.ALLAY_MUSHROOM, ModEntityTypes.ALLAY_SCULK, ModEntityTypes.ALLAY_SLIME,
            ModEntityTypes.ALLAY_UNDEAD);

    // The lineup floats above the set, raised 26 blocks but no higher than y 110.
    private Vec3 familyLead() {
        // The lineup is eight blocks east and south of spot. For spot y 70 it floats at 96; for y
        // 90 it is capped at 110.
        return Vec3.atBottomCenterOf(spot.atY(Math.min(spot.getY() + 26, 110)).offset(8, 0, 8));
    }

    // A front row of five, and a back row set back, half a block up and shifted
    // half a slot.
    private static Vec3 familySlot(int i) {
        // Slots 0 to 4 run z -2 to 2. Slots 5 to 9 sit 1.1 blocks west and 0.55 up, at z -1.5 to
        // 2.5; slot 7, for example, is (-1.1, 0.55, 0.5).
        boolean back = i >= 5;
        return new Vec3(back ? -1.1 : 0.0, back ? 0.55 : 0.0, (i % 5 - 2) * 1.0 + (back ? 0.5 : 0.0));
    }

    private void familyStage() {
        for (int i = 0; i < FAMILY.size(); i++) {
            AbstractModAllay allay = actor(FAMILY.get(i), familyLead().add(familySlot(i)), -90);
            // Named after its type; the front row carries its label below.
            allay.setCustomName(FAMILY.get(i).get().getDescription());
            allay.setCustomNameVisible(true);
            if (i < 5) {
                NAME_BELOW.add(allay.getUUID());
            }
        }
        names = true;
        Vec3 eye = familyLead().add(3.4, 0.20, 0.25);
        Vec3 target = familyLead().add(-0.5, -0.1, 0.25);
        hidePlayer(eye, target);
        still(eye, target, false);
    }

    private void familyTick() {
        int ticks = scenes.get(scene).ticks();
        // Each bobs on its own phase, two beats a shot.
        for (int i = 0; i < cast.size(); i++) {
            // The bob goes through two full sine cycles over the scene, 0.25 blocks each way, with
            // each actor 1.3 radians behind the one before.
            double bob = 0.25 * net.minecraft.util.Mth.sin((float) (t * Math.PI * 2 * 2 / ticks + i * 1.3));
            place(cast.get(i), familyLead().add(familySlot(i)).add(0, bob, 0), -90);
        }
    }

    // The dressing room: nine outfits, each actor holding the tool of its job.
    private void outfitsStage() {
        record Worker(java.util.function.Supplier<? extends net.minecraft.world.entity.EntityType<? extends AbstractModAllay>> type,
                int outfit, net.minecraft.world.item.Item tool) {}
        List<Worker> crew = List.of(
                new Worker(ModEntityTypes.ALLAY_SLIME, 2, net.minecraft.world.item.Items.IRON_AXE),
                new Worker(ModEntityTypes.ALLAY_GOLEM, 8, net.minecraft.world.item.Items.IRON_PICKAXE),
                new Worker(ModEntityTypes.ALLAY_BLAZE, 9, net.minecraft.world.item.Items.AIR),
                new Worker(ModEntityTypes.ALLAY_MUSHROOM, 7, net.minecraft.world.item.Items.BOWL),
                new Worker(ModEntityTypes.ALLAY_BASIC, 1, net.minecraft.world.item.Items.IRON_HOE),
                new Worker(ModEntityTypes.ALLAY_AXOLOTL, 3, net.minecraft.world.item.Items.FISHING_ROD),
                new Worker(ModEntityTypes.ALLAY_ENDER, 10, net.minecraft.world.item.Items.SPYGLASS),
                new Worker(ModEntityTypes.ALLAY_SCULK, 6, net.minecraft.world.item.Items.SHEARS),
                new Worker(ModEntityTypes.ALLAY_BEE, 5, net.minecraft.world.item.Items.BUCKET));
        for (int i = 0; i < crew.size(); i++) {
            AbstractModAllay allay = actor(crew.get(i).type(), familyLead().add(familySlot(i)), -90);
            net.minecraft.nbt.CompoundTag tag = com.renronix.allayfolks.entity.EntityNbt.saveWithoutId(allay);
            tag.putInt("Outfit", crew.get(i).outfit());
            com.renronix.allayfolks.entity.EntityNbt.load(allay, tag);
            allay.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(crew.get(i).tool()));
        }
        Vec3 eye = familyLead().add(3.4, 0.20, 0.25);
        Vec3 target = familyLead().add(-0.5, -0.1, 0.25);
        hidePlayer(eye, target);
        still(eye, target, false);
    }

    // Knocks on the scene's home on frame 8.
    private void knockAt8() {
        if (t == 8 && home != null
                && level.getBlockEntity(home) instanceof com.renronix.allayfolks.block.AllayHomeBlockEntity entrance) {
            entrance.knock();
        }
    }

    // A chest home with a mushroom resident.
    private void chestStage() {
        BlockPos floor = ground(8);
        residentHome(floor,
                ModBlocks.ALLAY_CHEST.get().defaultBlockState()
                        .setValue(com.renronix.allayfolks.block.AllayChestBlock.FACING, Direction.SOUTH),
                ModEntityTypes.ALLAY_MUSHROOM);
        Vec3 eye = c.add(1.0, 1.4, 2.9);
        Vec3 target = c.add(0, 1.0, 0);
        hidePlayer(eye, target);
        still(eye, target, true);
    }

    // A door home set in a plank wall.
    private void doorStage() {
        BlockPos floor = ground(8);
        fill(floor.offset(-2, 0, -1), floor.offset(2, 3, -1), Blocks.SPRUCE_PLANKS.defaultBlockState());
        fill(floor.offset(-2, 0, -1), floor.offset(-2, 3, -1),
                net.minecraft.world.level.block.Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState());
        fill(floor.offset(2, 0, -1), floor.offset(2, 3, -1),
                net.minecraft.world.level.block.Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState());
        residentHome(floor.above(),
                ModBlocks.ALLAY_DOOR.get().defaultBlockState()
                        .setValue(com.renronix.allayfolks.block.AllayDoorBlock.FACING, Direction.SOUTH),
                ModEntityTypes.ALLAY_BASIC);
        Vec3 eye = c.add(1.3, 1.9, 4.0);
        Vec3 target = c.add(0, 1.5, 0);
        hidePlayer(eye, target);
        still(eye, target, true);
    }

    // Lanterns: one on the floor, one hanging from a braided vine under a
    // spruce frame.
    private void lanternStage() {
        BlockPos floor = ground(8);
        // The frame: two log posts and a crossbeam overhead.
        fill(floor.offset(-2, 0, 0), floor.offset(-2, 3, 0),
                net.minecraft.world.level.block.Blocks.SPRUCE_LOG.defaultBlockState());
        fill(floor.offset(2, 0, 0), floor.offset(2, 3, 0),
                net.minecraft.world.level.block.Blocks.SPRUCE_LOG.defaultBlockState());
        fill(floor.offset(-2, 4, 0), floor.offset(2, 4, 0),
                net.minecraft.world.level.block.Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState()
                        .setValue(net.minecraft.world.level.block.RotatedPillarBlock.AXIS,
                                net.minecraft.core.Direction.Axis.X));
        set(floor.above(3), com.renronix.allayfolks.registry.ModBlocks.BRAIDED_VINE.get().defaultBlockState());
        net.minecraft.world.level.block.state.BlockState lantern =
                com.renronix.allayfolks.registry.ModBlocks.ALLAY_LANTERN.get().defaultBlockState()
                        .setValue(com.renronix.allayfolks.block.AllayLanternBlock.FACING, Direction.SOUTH);
        residentHome(floor.offset(-1, 0, 1),
                lantern.setValue(com.renronix.allayfolks.block.AllayLanternBlock.FACE,
                        net.minecraft.world.level.block.state.properties.AttachFace.FLOOR),
                ModEntityTypes.ALLAY_BEE);
        residentHome(floor.above(2),
                lantern.setValue(com.renronix.allayfolks.block.AllayLanternBlock.FACE,
                        net.minecraft.world.level.block.state.properties.AttachFace.CEILING),
                ModEntityTypes.ALLAY_SLIME);
        Vec3 eye = c.add(1.2, 2.0, 4.6);
        Vec3 target = c.add(-0.2, 1.7, 0);
        hidePlayer(eye, target);
        still(eye, target, true);
    }

    /** One owned allay hovering face to face with the player, held still. */
    private AbstractModAllay faceToFace(
            java.util.function.Supplier<? extends net.minecraft.world.entity.EntityType<? extends AbstractModAllay>> type,
            java.util.function.Consumer<net.minecraft.nbt.CompoundTag> change) {
        return faceToFace(type, change, 1.3);
    }

    private AbstractModAllay faceToFace(
            java.util.function.Supplier<? extends net.minecraft.world.entity.EntityType<? extends AbstractModAllay>> type,
            java.util.function.Consumer<net.minecraft.nbt.CompoundTag> change, double away) {
        ground(8);
        Vec3 at = c.add(0.85, 1.25, 0);
        showPlayer(c, at.add(0, 0.3, 0));
        AbstractModAllay allay = pet(type, at, yawTo(at, c), change);
        allay.setNoAi(true);
        // The camera sits {@code away} to the side of the pair.
        still(at.add(-0.1, 0.35, away), at.add(-0.35, 0.3, 0), true);
        return allay;
    }

    // Petting: one allay across from the player, patted twice.
    private void patStage() {
        star = faceToFace(ModEntityTypes.ALLAY_AXOLOTL, tag -> {});
    }

    private void patTick() {
        if ((t == 8 || t == 50) && star != null) {
            player.swing(InteractionHand.MAIN_HAND, net.minecraft.world.item.component.SwingAnimation.DEFAULT, true);
            star.menuPat(player);
        }
    }

    // Perching: an allay carrying a lantern settles on the player.
    private void perchStage() {
        ground(8);
        showPlayer(c, c.add(0, 1.5, 3));
        star = pet(ModEntityTypes.ALLAY_BASIC, c.add(-0.6, 1.4, 0.7), 180,
                tag -> tag.putBoolean("OrderedToStay", false));
        star.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(net.minecraft.world.item.Items.LANTERN));
        star.menuStartCarrying(player);
        Vec3 eye = c.add(0.45, 1.8, 1.45);
        Vec3 target = c.add(-0.2, 1.6, 0);
        still(eye, target, true);
    }

    private void perchTick() {
        if (t == 12 && star != null) {
            player.swing(InteractionHand.MAIN_HAND, net.minecraft.world.item.component.SwingAnimation.DEFAULT, true);
            star.menuTogglePerch(player);
            log("perch: perched " + star.isPerched() + ", holding " + star.getItemInHand(InteractionHand.MAIN_HAND));
        }
        if (t == 60 && star != null) {
            log("perch: still perched " + star.isPerched() + ", " + star.distanceTo(player) + " from the player");
        }
    }

    // An undead allay already carrying two wither heads, offered another skull.
    private void skullsStage() {
        star = faceToFace(ModEntityTypes.ALLAY_UNDEAD, tag -> tag.putInt("WitherHeads", 2),
                2.2);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(net.minecraft.world.item.Items.WITHER_SKELETON_SKULL));
    }

    private void skullsTick() {
        if (t == 10 && star instanceof com.renronix.allayfolks.entity.variant.UndeadAllay undead) {
            player.swing(InteractionHand.MAIN_HAND, net.minecraft.world.item.component.SwingAnimation.DEFAULT, true);
            undead.interact(player, InteractionHand.MAIN_HAND, net.minecraft.world.phys.Vec3.ZERO);
            log("skulls: heads " + undead.getWitherHeads() + ", transforming " + undead.isTransforming());
        }
    }

    // Riding: three animals in a fenced pen, an allay sitting on each.
    private static final float[] RIDE_YAWS = {90, -100, 70};

    private void rideStage() {
        BlockPos floor = ground(9);
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                if (Math.abs(x) == 3 || Math.abs(z) == 3) {
                    // Fences use flag 3, which also updates neighbours, so each post joins up with
                    // the ones beside it.
                    level.setBlock(floor.offset(x, 0, z), Blocks.OAK_FENCE.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        java.util.List<net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.animal.Animal>> animals =
                java.util.List.of(net.minecraft.world.entity.EntityTypes.COW,
                        net.minecraft.world.entity.EntityTypes.SHEEP,
                        net.minecraft.world.entity.EntityTypes.PIG);
        java.util.List<java.util.function.Supplier<? extends net.minecraft.world.entity.EntityType<? extends AbstractModAllay>>> riders =
                java.util.List.of(ModEntityTypes.ALLAY_MUSHROOM, ModEntityTypes.ALLAY_BEE, ModEntityTypes.ALLAY_AXOLOTL);
        Vec3[] spots = {c.add(-1.0, 0, 0), c.add(1.2, 0, -1.0), c.add(0.3, 0, 1.3)};
        for (int i = 0; i < animals.size(); i++) {
            net.minecraft.world.entity.animal.Animal animal = animals.get(i).create(
                    level, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            place(animal, spots[i], RIDE_YAWS[i]);
            animal.setPersistenceRequired();
            level.addFreshEntity(animal);
            cast.add(animal);
            AbstractModAllay rider = actor(riders.get(i), spots[i].add(0, 1.2, 0), animal.getYRot());
            rider.startRiding(animal, true, true);
            rider.setSitting(true);
        }
        Vec3 eye = c.add(1.6, 2.1, 4.1);
        Vec3 target = c.add(0, 1.0, 0);
        hidePlayer(eye, target);
        still(eye, target, true);
    }

    private void rideTick() {
        for (Entity each : cast) {
            if (each instanceof AbstractModAllay rider && rider.getVehicle() instanceof net.minecraft.world.entity.LivingEntity mount) {
                // The rider's yaw is reset to its mount's body yaw every frame, so it turns with
                // the animal.
                place(rider, rider.position(), mount.yBodyRot);
                // Interactions staggered across the riders by entity id.
                if ((t + rider.getId() * 17) % 60 == 0) {
                    rider.triggerAnim("movement", "interact1");
                }
            }
        }
    }

    // Dancing: six allays circling a playing jukebox.
    private static final List<java.util.function.Supplier<? extends net.minecraft.world.entity.EntityType<? extends AbstractModAllay>>> DANCERS = List.of(
            ModEntityTypes.ALLAY_BASIC, ModEntityTypes.ALLAY_SLIME, ModEntityTypes.ALLAY_BLAZE,
            ModEntityTypes.ALLAY_ENDER, ModEntityTypes.ALLAY_SCULK, ModEntityTypes.ALLAY_GOLEM);

    private Vec3 dancerSpot(int i) {
        int ticks = scenes.get(scene).ticks();
        // Dancers start 60 degrees apart, and over the whole scene the ring turns one sixth of a
        // circle, so each dancer ends where the next one began. The 0.15 bob runs three cycles
        // over the scene.
        double angle = (i + (double) t / ticks) * Math.PI * 2 / DANCERS.size();
        double bob = 0.15 * net.minecraft.util.Mth.sin((float) (t * Math.PI * 2 * 3 / ticks + i));
        return c.add(Math.cos(angle) * 1.4, 1.0 + bob, Math.sin(angle) * 1.4);
    }

    private void danceStage() {
        BlockPos floor = ground(8);
        set(floor, net.minecraft.world.level.block.Blocks.JUKEBOX.defaultBlockState());
        net.minecraft.world.item.JukeboxPlayable.tryInsertIntoJukebox(
                level, floor, new ItemStack(net.minecraft.world.item.Items.MUSIC_DISC_CAT), player);
        for (int i = 0; i < DANCERS.size(); i++) {
            AbstractModAllay dancer = actor(DANCERS.get(i), dancerSpot(i), 0);
            dancer.setDancing(true);
            place(dancer, dancerSpot(i), yawTo(dancerSpot(i), c));
        }
        Vec3 eye = c.add(0, 1.9, 3.5);
        Vec3 target = c.add(0, 1.15, 0);
        hidePlayer(eye, target);
        still(eye, target, false);
    }

    private void danceTick() {
        // Only the dancers are in the cast (the jukebox is a block), so cast index i is dancer i.
        for (int i = 0; i < cast.size(); i++) {
            place(cast.get(i), dancerSpot(i), yawTo(dancerSpot(i), c));
        }
    }

    // Gifting: a bee allay carries a poppy over to a mushroom allay and hands it
    // over. The giver glides in on an arc between frames 10 and 50.
    private Vec3 giverSpot() {
        // Fixed before frame 10 and after frame 50. At frame 30 the smoothstep gives 0.5, putting
        // the giver at x -0.4 and at the top of its arc, 1.6 up. From frame 50 it stays at x 0.8,
        // 0.6 short of the mushroom allay at 1.4.
        double along = net.minecraft.util.Mth.clamp((t - 10) / 40.0, 0, 1);
        along = along * along * (3 - 2 * along); // smoothstep: ease both ends
        return c.add(-1.6 + along * 2.4, 1.2 + 0.4 * net.minecraft.util.Mth.sin((float) (along * Math.PI)), 0);
    }

    private void giftStage() {
        ground(8);
        AbstractModAllay giver = actor(ModEntityTypes.ALLAY_BEE, giverSpot(), -90);
        giver.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.POPPY));
        star = actor(ModEntityTypes.ALLAY_MUSHROOM, c.add(1.4, 1.2, 0), 90);
        Vec3 eye = c.add(-0.1, 1.55, 2.4);
        Vec3 target = c.add(-0.1, 1.4, 0);
        hidePlayer(eye, target);
        still(eye, target, true);
    }

    private void giftTick() {
        // The giver is the first actor added by giftStage.
        AbstractModAllay giver = (AbstractModAllay) cast.get(0);
        place(giver, giverSpot(), -90);
        // The handoff: the poppy changes hands, with hearts and the give sound.
        if (t == 55 && star != null) {
            giver.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            star.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.POPPY));
            star.triggerAnim("movement", "interact2");
            giver.triggerAnim("movement", "interact1");
            level.sendParticles(
                    net.minecraft.core.particles.ParticleTypes.HEART,
                    star.getX(), star.getY() + 0.9, star.getZ(), 4, 0.3, 0.1, 0.3, 0);
            star.playSound(net.minecraft.sounds.SoundEvents.ALLAY_ITEM_GIVEN, 1.0f, 1.2f);
        }
        if (t == 90) {
            giver.triggerAnim("movement", "interact3");
        }
    }

    // The skills: the player drives them with sneak, forward and jump while a
    // companion follows.

    /**
     * Puts the player in survival at {@code feet} with a following companion
     * claimed beside them; the companion becomes the scene's star.
     */
    private AbstractModAllay withCompanion(
            java.util.function.Supplier<? extends net.minecraft.world.entity.EntityType<? extends AbstractModAllay>> type,
            Vec3 feet, float yaw) {
        player.setGameMode(GameType.SURVIVAL);
        player.connection.teleport(feet.x, feet.y, feet.z, yaw, 10);
        player.resetFallDistance();
        // The companion is placed 1.2 blocks out at right angles to the player's facing, and 1.4
        // up.
        Vec3 beside = feet.add(net.minecraft.util.Mth.cos((float) Math.toRadians(yaw)) * 1.2,
                1.4, net.minecraft.util.Mth.sin((float) Math.toRadians(yaw)) * 1.2);
        AbstractModAllay allay = pet(type, beside, yaw,
                tag -> tag.putBoolean("OrderedToStay", false));
        // A following companion has to be claimed. The next scene's staging forgets this claim and
        // clears the backup.
        com.renronix.allayfolks.entity.AllayCompanions.claim(player, allay);
        star = allay;
        return allay;
    }

    /** Crouch held from frame 10 on. */
    private void crouchAt10() {
        if (t == 10) {
            sneak = true;
        }
    }

    // Cloud: the player starts on a raised ledge, crouches, then walks off it.
    private void cloudStage() {
        ground(10);
        // The ledge is seven blocks up and three west of centre. Its grass top sits one block
        // under ledge, so the player stands at ledge height.
        BlockPos ledge = BlockPos.containing(c).offset(-3, 7, 0);
        fill(ledge.offset(-2, -2, -1), ledge.offset(0, -2, 1), Blocks.DIRT.defaultBlockState());
        fill(ledge.offset(-2, -1, -1), ledge.offset(0, -1, 1), Blocks.GRASS_BLOCK.defaultBlockState());
        withCompanion(ModEntityTypes.ALLAY_BASIC, Vec3.atBottomCenterOf(ledge).add(-0.5, 0, 0), -90);
        // The teleport inside withCompanion uses pitch 10; this re-aims the same spot to pitch 12.
        player.connection.teleport(player.getX(), player.getY(), player.getZ(), -90, 12);
        followPlayer(false);
    }

    private void cloudTick() {
        sneak = t >= 5;
        forward = t >= 10;
    }

    // Fairy ring: a mushroom companion, the player crouching from frame 10.
    private void fairyStage() {
        ground(8);
        withCompanion(ModEntityTypes.ALLAY_MUSHROOM, c, 0);
        still(c.add(0, 3.4, 4.4), c.add(0, 0.4, 0), true);
    }

    // Echo: a sculk companion, a deepslate wall and three cows behind it.
    private void echoStage() {
        BlockPos floor = ground(10);
        fill(floor.offset(-4, 0, -3), floor.offset(4, 3, -3), Blocks.DEEPSLATE_BRICKS.defaultBlockState());
        for (int i = -2; i <= 2; i += 2) {
            net.minecraft.world.entity.animal.cow.Cow cow = net.minecraft.world.entity.EntityTypes.COW.create(
                    level, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            cow.snapTo(c.x + i, c.y, c.z - 5.5, 0, 0);
            cow.setPersistenceRequired();
            level.addFreshEntity(cow);
            cast.add(cow);
        }
        withCompanion(ModEntityTypes.ALLAY_SCULK, c, 180);
        still(c.add(1.4, 2.6, 4.2), c.add(0, 1.4, -3), true);
    }

    // Lava crust: the player stands on a small grass island in a lava lake and
    // walks out across it with a blaze companion.
    private void crustStage() {
        BlockPos floor = ground(10);
        // The floor is one block above the pad's grass, so this replaces the grass layer with a 15
        // by 15 lava pool, then leaves a 3 by 3 grass island under the player.
        fill(floor.offset(-7, -1, -7), floor.offset(7, -1, 7), Blocks.LAVA.defaultBlockState());
        fill(floor.offset(-1, -1, -1), floor.offset(1, -1, 1), Blocks.GRASS_BLOCK.defaultBlockState());
        withCompanion(ModEntityTypes.ALLAY_BLAZE, c, 0);
        // Pins the player's yaw to due south for the walk out.
        facing = 0;
        player.connection.teleport(player.getX(), player.getY(), player.getZ(), 0, 40);
        followPlayer(true);
    }

    private void crustTick() {
        sneak = t >= 5;
        // Forward is released at frame 100, before the 110-frame scene ends.
        forward = t >= 10 && t < 100;
    }

    // Shockwave: a golem companion, the player charged, four husks around them.
    private void shockwaveStage() {
        ground(10);
        // Husks need a difficulty above peaceful.
        player.level().getServer().setDifficulty(net.minecraft.world.Difficulty.NORMAL, true);
        withCompanion(ModEntityTypes.ALLAY_GOLEM, c, 0);
        // The ring of husks at 45, 135, 225 and 315 degrees.
        for (int i = 0; i < 4; i++) {
            double angle = Math.PI / 4 + i * Math.PI / 2;
            Vec3 at = c.add(Math.cos(angle) * 2.6, 0, Math.sin(angle) * 2.6);
            net.minecraft.world.entity.monster.zombie.Husk husk = net.minecraft.world.entity.EntityTypes.HUSK
                    .create(level, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            husk.snapTo(at.x, at.y, at.z, yawTo(at, c), 0);
            husk.setPersistenceRequired();
            level.addFreshEntity(husk);
            cast.add(husk);
        }
        still(c.add(7, 6.5, 7), c.add(0, 0.6, 0), true);
    }

    private void shockwaveTick() {
        if (t == 0) {
            // Charged on the first frame; sneak is then held from frame 25 to 34.
            com.renronix.allayfolks.entity.variant.GolemAllay.charge(player, 20);
        }
        sneak = t >= 25 && t < 35;
        // Keep the player alive among the husks.
        player.setHealth(player.getMaxHealth());
        // Freeze the husks once the blast has gone off.
        if (t == 55) {
            cast.stream()
                    .filter(e -> e instanceof net.minecraft.world.entity.monster.zombie.Husk)
                    .forEach(e -> ((net.minecraft.world.entity.Mob) e).setNoAi(true));
        }
    }

    // Smithing: a blaze allay on an anvil repairing a worn iron sword.
    private void smithStage() {
        BlockPos floor = ground(8);
        BlockPos anvil = floor.immutable();
        set(anvil, Blocks.ANVIL.defaultBlockState().setValue(net.minecraft.world.level.block.AnvilBlock.FACING,
                Direction.EAST));
        Vec3 at = c.add(0, 0.863, 0.51);
        star = pet(ModEntityTypes.ALLAY_BLAZE, at, 180, tag -> tag.putInt("Outfit", 9));
        star.setNoAi(true);
        star.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(net.minecraft.world.item.Items.IRON_INGOT));
        home = anvil;
        smithStyle(0);
        Vec3 eye = c.add(1.5, 1.75, 1.9);
        Vec3 target = c.add(0, 1.15, 0.25);
        hidePlayer(eye, target);
        still(eye, target, true);
    }

    private void smithStyle(int k) {
        net.minecraft.world.item.ItemStack worn = new ItemStack(net.minecraft.world.item.Items.IRON_SWORD);
        // Four points of durability from breaking.
        worn.setDamageValue(worn.getMaxDamage() - 4); // nearly broken
        // home and star must already be set, as smithStage does before its first call.
        star.showRepair(worn, 300, home,
                new int[]{1, 2, 3}[k % 3]); // cycles styles 1, 2, 3
        star.setSmithSince((int) level.getGameTime());
    }

    private void smithTick() {
        // A fresh repair, in the next style, every 45 ticks.
        if (t > 0 && t % 45 == 0 && star != null) {
            smithStyle(t / 45);
        }
    }

    // Lumberjack: a slime allay chopping a small oak at the stage centre.
    private final List<BlockPos> tree = new ArrayList<>();

    private void lumberjackStage() {
        BlockPos floor = ground(9);
        tree.clear();
        // The trunk is the first entry, and it is later read back as tree.get(0).
        BlockPos trunk = floor.offset(0, 0, 0);
        for (int y = 0; y < 5; y++) {
            set(trunk.above(y), Blocks.OAK_LOG.defaultBlockState());
            tree.add(trunk.above(y));
        }
        // The crown: a 5x5 without its corners, narrowing to a cross at the top.
        for (BlockPos leaf : BlockPos.betweenClosed(
                trunk.offset(-2, 3, -2), trunk.offset(2, 6, 2))) {
            int far = Math.abs(leaf.getX() - trunk.getX()) + Math.abs(leaf.getZ() - trunk.getZ());
            boolean corner = Math.abs(leaf.getX() - trunk.getX()) == 2
                    && Math.abs(leaf.getZ() - trunk.getZ()) == 2;
            // Trunk blocks already placed at heights 3 and 4 are skipped here, so tree lists each
            // position once. From height 5 up, only the centre and the four blocks beside it get
            // leaves.
            if (!level.isEmptyBlock(leaf) || corner
                    || (leaf.getY() - trunk.getY() >= 5 && far > 1)) {
                continue;
            }
            set(leaf, Blocks.OAK_LEAVES.defaultBlockState()
                    .setValue(net.minecraft.world.level.block.LeavesBlock.DISTANCE, 1));
            tree.add(leaf.immutable());
        }
        Vec3 at = c.add(0, 0.7, 0.95);
        star = pet(ModEntityTypes.ALLAY_SLIME, at, yawTo(at, c), tag -> tag.putInt("Outfit", 2));
        star.setNoAi(true);
        star.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(net.minecraft.world.item.Items.IRON_AXE));
        Vec3 eye = c.add(1.7, 1.15, 1.25);
        Vec3 target = c.add(0, 0.95, 0.85);
        hidePlayer(eye, target);
        still(eye, target, true);
    }

    private void lumberjackTick() {
        if (star == null || tree.isEmpty()) {
            return;
        }
        BlockPos trunk = tree.get(0);
        // Swing and crack the trunk for 80 ticks, then break the tree a block a tick.
        star.showSwingingTool(t < 80);
        if (t < 80 && t % com.renronix.allayfolks.entity.job.LumberjackJob.CHOP_TICKS == 3) {
            // Hits land on frames where the count modulo CHOP_TICKS is 3. The crack stage t / 10
            // goes from 0 to 7 across the first 80 frames.
            level.destroyBlockProgress(star.getId(), trunk, t / 10); // the crack, deepening
            level.playSound(null, trunk, net.minecraft.sounds.SoundEvents.WOOD_HIT,
                    net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 1.0f);
        }
        // From frame 82 one block goes per frame in list order, trunk bottom up and then the
        // leaves. The crack is cleared first, and nothing drops.
        if (t >= 82 && t < 82 + tree.size()) {
            level.destroyBlockProgress(star.getId(), trunk, -1);
            level.destroyBlock(tree.get(t - 82), false);
        }
        if (t == 100) {
            star.triggerAnim("movement", "interact1");
        }
    }

    // Turns the tour player's view.
    private void lookTowards(float yaw, float pitch) {
        player.connection.teleport(player.getX(), player.getY(), player.getZ(), yaw, pitch);
        player.setYHeadRot(yaw);
    }

    // Blink: an ender companion holding a pearl; the player taps sneak twice.
    private void blinkStage() {
        ground(12);
        AbstractModAllay allay = withCompanion(ModEntityTypes.ALLAY_ENDER, c.add(-4, 0, 0), -90);
        allay.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(net.minecraft.world.item.Items.ENDER_PEARL));
        lookTowards(-90, 0);
        followPlayer(true);
    }

    private void blinkTick() {
        int k = t;
        // Each value starts a four-tick sneak tap, crouching twice.
        if (k == 20 || k == 65) {
            tapping = 0;
        }
        if (k == 50 || k == 90) {
            log("blink t" + k + ": x " + (player.getX() - c.x));
        }
    }

    // Spring: the player starts on a glass block twelve up with a slime
    // companion; the glass goes, and the player crouches through the fall and
    // jumps.
    @Nullable
    private BlockPos prop;

    private void springStage() {
        ground(16);
        BlockPos perch = BlockPos.containing(c).offset(0, 12, 0);
        prop = perch.below();
        set(prop, Blocks.GLASS.defaultBlockState());
        withCompanion(ModEntityTypes.ALLAY_SLIME, Vec3.atBottomCenterOf(perch), -90);
        lookTowards(-90, 55);
        followPlayer(true);
    }

    private void springTick() {
        // The glass goes on frame 6, and the player falls the twelve blocks.
        if (t == 6 && prop != null) {
            set(prop, Blocks.AIR.defaultBlockState());
        }
        jump = t >= 55 && t < 62;
        // Sneak is held from the start of the fall until the jump ends, so frames 55 to 61 crouch
        // and jump at once.
        sneak = t < 62;
        if (t == 50 || t == 70 || t == 100) {
            log("spring t" + t + ": y " + (player.getY() - c.y) + ", gauge " + star.getSkillGauge());
        }
    }

    // Vehicles: the player rides east with a companion following.
    @Nullable
    private Entity vehicle;

    private void ride(Entity ride, Vec3 start,
            java.util.function.Supplier<? extends net.minecraft.world.entity.EntityType<? extends AbstractModAllay>> helper) {
        player.setGameMode(GameType.SURVIVAL);
        player.connection.teleport(start.x, start.y, start.z, -90, 12);
        // The ride is placed at the player's start, facing east, before the player mounts it.
        ride.snapTo(start.x, start.y, start.z, -90, 0);
        level.addFreshEntity(ride);
        cast.add(ride);
        vehicle = ride;
        player.startRiding(ride, true, true);
        // A companion, following behind.
        AbstractModAllay allay = pet(helper, start.add(-1.5, 1.0, 0), -90,
                tag -> tag.putBoolean("OrderedToStay", false));
        com.renronix.allayfolks.entity.AllayCompanions.claim(player, allay);
        star = allay;
    }

    // Holds forward; a minecart also gets a push east on the first frame.
    private void rideAlong() {
        forward = true;
        // The cart is pushed only on frame 0. After that, only forward is held.
        if (t == 0 && vehicle instanceof net.minecraft.world.entity.vehicle.minecart.AbstractMinecart coaster) {
            coaster.setDeltaMovement(0.3, 0, 0);
        }
    }

    // A cleared strip of grass with a straight rail running east.
    private void cartStage() {
        BlockPos floor = ground(10);
        // The strip runs 16 blocks west to 110 east and 9 either side. It is cleared eleven high
        // and given fresh grass and dirt, so the cart's path is level and open. The rail runs
        // along the centre line.
        for (int x = -16; x <= 110; x++) {
            for (int z = -9; z <= 9; z++) {
                BlockPos at = floor.offset(x, 0, z);
                for (int up = 0; up <= 10; up++) {
                    set(at.above(up), Blocks.AIR.defaultBlockState());
                }
                set(at.below(), Blocks.GRASS_BLOCK.defaultBlockState());
                set(at.below(2), Blocks.DIRT.defaultBlockState());
            }
            set(floor.offset(x, 0, 0), Blocks.RAIL.defaultBlockState()
                    .setValue(net.minecraft.world.level.block.RailBlock.SHAPE,
                            net.minecraft.world.level.block.state.properties.RailShape.EAST_WEST));
        }
        ride(net.minecraft.world.entity.EntityTypes.MINECART.create(
                level, net.minecraft.world.entity.EntitySpawnReason.COMMAND), c.add(-10, 0.1, 0), ModEntityTypes.ALLAY_BEE);
        followPlayer(true);
    }

    // A water channel between grass banks running east.
    private void boatStage() {
        BlockPos floor = ground(10);
        for (int x = -12; x <= 110; x++) {
            for (int z = -4; z <= 4; z++) {
                BlockPos at = floor.offset(x, 0, z);
                for (int up = 0; up <= 4; up++) {
                    set(at.above(up), Blocks.AIR.defaultBlockState());
                }
                // The water channel is five blocks wide, two deep, and walled by grass banks three
                // blocks wide.
                boolean bank = Math.abs(z) > 2;
                set(at.below(), bank ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.WATER.defaultBlockState());
                set(at.below(2), bank ? Blocks.DIRT.defaultBlockState() : Blocks.WATER.defaultBlockState());
                set(at.below(3), Blocks.DIRT.defaultBlockState());
            }
        }
        net.minecraft.world.entity.vehicle.boat.Boat boat = net.minecraft.world.entity.EntityTypes.OAK_BOAT
                .create(level, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        // Starts 0.6 blocks below the floor, down in the channel's water.
        ride(boat, c.add(-10, -0.6, 0), ModEntityTypes.ALLAY_AXOLOTL);
        followPlayer(true);
    }
}
