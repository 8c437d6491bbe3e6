/*
 * Drives a scripted showcase of companion skills from the server tick. start registers a SkillTour
 * instance on the NeoForge event bus. onTick advances the counter t, calls stage at t 0 to rebuild
 * the arena and reset the player, and then dispatches to the current scene method through run on
 * every tick. Scenes act on fixed values of t: they spawn the companion and extras, drive the
 * public static key flags and write screenshot names into SHOT. Between scenes the flags are
 * released and t drops to -20, giving a 20-tick pause. The instance unregisters itself once scene
 * reaches SCENES or the player is removed.
 */
package com.renronix.allayfolks.dev;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.AllayTime;
import com.renronix.allayfolks.block.FairyMushroomBlock;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayBoons;
import com.renronix.allayfolks.entity.AllayCompanions;
import com.renronix.allayfolks.entity.EntityNbt;
import com.renronix.allayfolks.entity.variant.BeeAllay;
import com.renronix.allayfolks.event.SkillToggle;
import com.renronix.allayfolks.registry.ModBlocks;
import com.renronix.allayfolks.registry.ModEntityTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Walks a player through one scene per companion skill, each on its own stone floor at y 200, 48 blocks
 * east of the last. Every scene spawns a fresh companion, presses the keys through the static flags and
 * names each screenshot to take in {@link #SHOT}.
 */
public final class SkillTour {

    /**
     * Name of the screenshot the current moment calls for. Each set replaces the previous name,
     * and "quit" is written when the tour ends or stops on a death.
     */
    public static final AtomicReference<String> SHOT = new AtomicReference<>();
    /** Held down while true. */
    public static volatile boolean sneak;
    /**
     * These key flags are volatile, so a read on another thread sees the latest write. onTick
     * clears sneak, forward, jump, skillKey and toggleKey on the last tick of every scene, so no
     * key stays held into the next arena.
     */
    public static volatile boolean forward;
    public static volatile boolean jump;
    /**
     * Not cleared at the end of a scene. Several scenes set it true on their first tick, and stage
     * resets it to false for the next scene.
     */
    public static volatile boolean behind;
    public static volatile boolean toggleKey;
    /** The one scene to run, or -1 for the whole tour. */
    private int only = -1;

    /**
     * Driven mostly by doubleTap, which switches it on and off on fixed ticks.
     */
    public static volatile boolean skillKey;

    /**
     * Length of a normal scene in ticks. Scene 10 uses 380 instead, see onTick.
     */
    private static final int SCENE_TICKS = 200;
    /**
     * Must match the number of cases in run. Scenes 0 to 12 each have a method, with 12 reached
     * through the default branch.
     */
    private static final int SCENES = 13;

    private final ServerPlayer player;
    private final ServerLevel level;
    /**
     * The player's starting x and z, lifted to y 200. Every arena floor is laid at this height.
     */
    private final BlockPos base;
    /**
     * Index of the running scene. It selects both the scene method in run and the arena offset in
     * center.
     */
    private int scene;
    /**
     * Tick within the current scene. Negative values are a waiting period: -40 at the start, -20
     * between scenes. stage runs at 0, and scene actions start at 1.
     */
    private int t = -40;
    /**
     * The current scene's companion. It stays null until the first companion spawns, and stage
     * discards it before the next scene.
     */
    private @Nullable AbstractModAllay allay;
    /**
     * Husks and cows spawned for the current scene, in spawn order. Scenes read them back by
     * index, so the order of husk calls matters.
     */
    private final List<Entity> extras = new ArrayList<>();
    /**
     * Scratch position reused across scenes: a start point, a landing point or a husk position,
     * depending on the scene.
     */
    private Vec3 mark = Vec3.ZERO;
    /**
     * Scratch number reused across scenes. springJump keeps the peak y here, and honeyPuddle keeps
     * the tick the puddle landed on.
     */
    private double highest;

    /**
     * Keeps the player's level and fixes base once, so all arenas line up east of where the tour
     * was started.
     */
    private SkillTour(ServerPlayer player) {
        this.player = player;
        this.level = player.level();
        this.base = new BlockPos(player.blockPosition().getX(), 200, player.blockPosition().getZ());
    }

    /**
     * Runs all scenes from scene 0.
     */
    public static void start(ServerPlayer player) {
        start(player, -1);
    }

    /**
     * With only 0 or more, the tour starts at that scene and ends after it, because onTick jumps
     * scene to SCENES once only is set. Registering the instance is what makes onTick run on every
     * server tick.
     */
    public static void start(ServerPlayer player, int only) {
        player.level().getServer().setDifficulty(Difficulty.NORMAL, true);
        SkillTour tour = new SkillTour(player);
        if (only >= 0) {
            tour.scene = only;
            tour.only = only;
        }
        NeoForge.EVENT_BUS.register(tour);
    }

    @SubscribeEvent
    public void onTick(ServerTickEvent.Post event) {
        // Once every scene has run, or the player has left, this handler unregisters itself.
        if (scene >= SCENES || player.isRemoved()) {
            // Unregistering from inside the handler ends the tour. The next tick no longer reaches
            // this instance.
            NeoForge.EVENT_BUS.unregister(this);
            return;
        }
        if (!player.isAlive()) {
            // A dead player would spoil every later scene: stop.
            log("player died in scene " + scene + " - stopped");
            // Setting scene to SCENES makes the next tick take the unregister branch above.
            scene = SCENES;
            SHOT.set("quit");
            return;
        }
        // t rises by one per server tick. From -40 this gives 40 idle ticks before stage runs at t
        // 0.
        t++;
        if (t < 0) return;

        // Hold midday.
        if (player.tickCount % 200 == 0) AllayTime.setDayTime(level, 6000L);

        // stage runs before run on the same tick, so the arena and the player's position are ready
        // before the scene method first sees t 0.
        if (t == 0) stage();
        run();

        // The honey scene waits for its puddle to dry, so it runs longer than the others.
        if (t == (scene == 10 ? 380 : SCENE_TICKS) - 1) {
            // Released on the last tick of a scene. For a normal scene that is t 199, and for
            // scene 10 it is t 379.
            sneak = false;
            forward = false;
            jump = false;
            skillKey = false;
            toggleKey = false;
            // Heal and put out the player before the next scene.
            player.setHealth(player.getMaxHealth());
            player.clearFire();
            // Example: scene 3 ending goes to scene 4 with t at -20, and stage runs 20 ticks
            // later. A single-scene run goes straight to SCENES instead.
            scene = only >= 0 ? SCENES : scene + 1;
            t = -20;
            if (scene >= SCENES) {
                log("done");
                SHOT.set("quit");
            }
        }
    }

    /**
     * Each scene sits 48 blocks further east, so scene 2 is centred 96 blocks east of base.
     */
    private BlockPos center() {
        return base.east(scene * 48);
    }

    private static void log(String line) {
        AllayFolks.LOGGER.info("skill tour: {}", line);
    }

    /**
     * betweenClosed includes both corners. Block.UPDATE_CLIENTS sends the change to clients
     * without the neighbour-update flag.
     */
    private void fill(BlockPos from, BlockPos to, Block block) {
        BlockPos.betweenClosed(from, to).forEach(p -> level.setBlock(p, block.defaultBlockState(), Block.UPDATE_CLIENTS));
    }

    /**
     * Prepares the arena on tick 0 of every scene.
     */
    private void stage() {
        BlockPos c = center();
        // Floor from -15 to 15 on both axes: 31 by 31 blocks, laid at y 200.
        fill(c.offset(-15, 0, -15), c.offset(15, 0, 15), Blocks.SMOOTH_STONE);
        // Every scene is a new arena: nothing from the last one stays.
        if (allay != null) allay.discard();
        extras.forEach(Entity::discard);
        extras.clear();
        // Survival with flight off, so falls, damage and death apply in the scenes.
        player.setGameMode(GameType.SURVIVAL);
        player.getAbilities().flying = false;
        // Sends the changed abilities to the client.
        player.onUpdateAbilities();
        player.removeAllEffects();
        player.setHealth(player.getMaxHealth());
        // Yaw 0 faces toward positive z, where the scenes place their husks, walls, pools and
        // crops.
        player.connection.teleport(c.getX() + 0.5, c.getY() + 1, c.getZ() + 0.5, 0, 20);
        // Clears the fall distance carried over from the previous arena, so the teleport does not
        // end in fall damage.
        player.resetFallDistance();
        behind = false;
    }

    /**
     * Turns the player to face positive z at the given pitch without moving them.
     */
    private void view(float pitch) {
        player.connection.teleport(player.getX(), player.getY(), player.getZ(), 0, pitch);
    }

    /**
     * Spawns the scene's companion beside the player, makes the player its owner and stores it in
     * allay.
     */
    private void companion(EntityType<? extends AbstractModAllay> type) {
        // At x +1.5, z +2.5 and one block up from the player's feet.
        Vec3 at = player.position().add(1.5, 1.0, 2.5);
        AbstractModAllay spawned = type.create(level, null, BlockPos.containing(at), EntitySpawnReason.COMMAND, false, false);
        // If create returns null, the method returns early and allay is not replaced.
        if (spawned == null) return;
        // Yaw 180 turns the companion to face back toward the player.
        spawned.snapTo(at.x, at.y, at.z, 180, 0);
        spawned.addTag("allayfolks_preview");
        spawned.skipSpawnAnimation();
        level.addFreshEntity(spawned);
        // Owned by the player and following him.
        CompoundTag nbt = EntityNbt.saveWithoutId(spawned);
        // The owner is written into saved data and loaded back, so it goes through the entity's
        // own load path rather than a setter.
        nbt.store("Owner", UUIDUtil.CODEC, player.getUUID());
        nbt.putBoolean("OrderedToStay", false);
        EntityNbt.load(spawned, nbt);
        // Then the companion is registered with AllayCompanions.claim for this player.
        AllayCompanions.claim(player, spawned);
        allay = spawned;
    }

    /**
     * Spawns a husk centred on the block, facing the player, and appends it to extras.
     */
    private Husk husk(BlockPos at) {
        Husk h = EntityTypes.HUSK.create(level, EntitySpawnReason.COMMAND);
        h.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 180, 0);
        // Persistence keeps the husk from despawning during the scene.
        h.setPersistenceRequired();
        level.addFreshEntity(h);
        extras.add(h);
        return h;
    }

    /** Presses the skill key twice, two ticks each, starting on tick {@code first}. */
    private void doubleTap(int first) {
        // Example with first 40: on at 40, off at 42, on at 44 and off at 46. Called every tick,
        // it leaves the flag unchanged on all other ticks.
        if (t == first || t == first + 4) skillKey = true;
        else if (t == first + 2 || t == first + 6) skillKey = false;
    }

    /**
     * Counts lava crust blocks in the box, both corners included.
     */
    private int crustBlocks(BlockPos from, BlockPos to) {
        int n = 0;
        for (BlockPos p : BlockPos.betweenClosed(from, to)) if (level.getBlockState(p).is(ModBlocks.LAVA_CRUST.get())) n++;
        return n;
    }

    /**
     * Called on every tick from 0 until the scene's last tick. Each scene method filters on t
     * itself.
     */
    private void run() {
        switch (scene) {
            case 0 -> fairyRing();
            case 1 -> echoPulse();
            case 2 -> blink();
            case 3 -> springJump();
            case 4 -> lavaCrust();
            case 5 -> shockwave();
            case 6 -> playDead();
            case 7 -> pollen();
            case 8 -> lastStand();
            case 9 -> cloudStep();
            case 10 -> honeyPuddle();
            case 11 -> powersOff();
            // Scene 12. onTick ends the tour before scene could exceed 12.
            default -> lowHealthShockwave();
        }
    }

    private void fairyRing() {
        if (t == 1) {
            companion(ModEntityTypes.ALLAY_MUSHROOM.get());
            view(35);
        }
        // Skill key taps at 40 and 44.
        doubleTap(40);
        if (t == 125) {
            SHOT.set("skill_fairy_ring");
            // The scan covers 11 by 3 by 11 blocks around the player, one block below to one
            // above: 363 positions.
            int mushrooms = 0;
            int brown = 0;
            BlockPos around = player.blockPosition();
            for (BlockPos q : BlockPos.betweenClosed(around.offset(-5, -1, -5), around.offset(5, 1, 5))) {
                if (level.getBlockState(q).is(ModBlocks.FAIRY_MUSHROOM.get())) {
                    mushrooms++;
                    brown += level.getBlockState(q).getValue(FairyMushroomBlock.BROWN) ? 1 : 0;
                }
            }
            // The husk spawned just after this becomes extras index 0, because stage emptied
            // extras when the scene began.
            log(
                "fairy ring: " + mushrooms + " mushrooms (" + brown + " brown), gauge "
                    + allay.getSkillGauge()
            );
            // A husk next to the player, to see what the ring does to it.
            husk(around.south(2));
        } else if (t == 175) {
            // Reads the husk placed at t 125.
            log(
                "fairy ring: husk " + extras.get(0).distanceTo(player) + " blocks off, regeneration "
                    + player.hasEffect(MobEffects.REGENERATION)
            );
            SHOT.set("skill_fairy_ring_husk");
        } else if (t == 178) {
            // Look east, then west, for two more shots of the ring.
            player.connection.teleport(player.getX(), player.getY(), player.getZ(), -90, 35);
        } else if (t == 184) {
            // Each shot comes six ticks after its turn. Yaw -90 faces positive x and yaw 90 faces
            // negative x.
            SHOT.set("skill_fairy_ring_east");
        } else if (t == 187) {
            player.connection.teleport(player.getX(), player.getY(), player.getZ(), 90, 35);
        } else if (t == 193) SHOT.set("skill_fairy_ring_west");
    }

    private void echoPulse() {
        if (t == 1) {
            companion(ModEntityTypes.ALLAY_SCULK.get());
            BlockPos c = center();
            // A wall 17 blocks wide and 5 high at z +6, between the player and the cows.
            fill(c.offset(-8, 1, 6), c.offset(8, 5, 6), Blocks.DEEPSLATE_BRICKS);
            // A row of cows behind the wall, for the pulse to light up.
            for (int i = -2; i <= 2; i++) {
                // Five cows at x offsets -4, -2, 0, 2 and 4, all at z +9.5, so extras index 0 is
                // the one at x -4.
                Cow cow = EntityTypes.COW.create(level, EntitySpawnReason.COMMAND);
                cow.snapTo(c.getX() + i * 2 + 0.5, c.getY() + 1, c.getZ() + 9.5);
                level.addFreshEntity(cow);
                extras.add(cow);
            }
            // Level gaze toward the wall.
            view(0);
        }
        doubleTap(40);
        // Logged 31 ticks after the first tap at 40.
        if (t == 75) {
            SHOT.set("skill_echo_pulse");
            log(
                "echo pulse: cow glowing "
                    + ((LivingEntity) extras.get(0)).hasEffect(MobEffects.GLOWING) + ", warning "
                    + allay.getSkillGauge()
            );
        }
    }

    private void blink() {
        if (t == 1) {
            companion(ModEntityTypes.ALLAY_ENDER.get());
            // Puts an ender pearl in the companion's hand. The log at t 60 reports how many
            // remain.
            allay.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.ENDER_PEARL));
            // mark is taken at t 40, one tick before the first tap, as the point the blink is
            // measured from.
            behind = true;
            view(0);
        } else if (t == 40) mark = player.position();
        // Blink away, then blink again later.
        doubleTap(41);
        // The second pair of taps falls on ticks 90 and 94.
        doubleTap(90);
        // Measured 19 ticks after the first tap.
        if (t == 60) {
            SHOT.set("skill_blink");
            log(
                "blink: hopped " + player.position().distanceTo(mark) + ", pearl in hand "
                    + allay.getItemInHand(InteractionHand.MAIN_HAND).getCount() + ", gauge "
                    + allay.getSkillGauge()
            );
        } else if (t == 110) {
            // Distance from mark after the second tap pair.
            log(
                "blink: back to " + player.position().distanceTo(mark) + " from the start"
            );
        }
    }

    private void springJump() {
        if (t == 1) {
            companion(ModEntityTypes.ALLAY_SLIME.get());
            behind = true;
            view(10);
        } else if (t == 40) {
            // The floor position is stored before the lift, so later heights are measured from the
            // floor.
            mark = player.position();
            // Drop the player from 12 blocks up.
            player.connection.teleport(mark.x, mark.y + 12, mark.z, 0, 10);
            // Cleared so the drop counts only the 12 blocks fallen from this point.
            player.resetFallDistance();
        } else if (t == 85) {
            // Logged 45 ticks after the drop, once the player has come down.
            SHOT.set("skill_spring_kept");
            log(
                "spring: landed at " + (player.getY() - mark.y) + " up, gauge "
                    + allay.getSkillGauge()
            );
            // Starts the peak from the landing height, then holds jump for ticks 85 to 87.
            highest = player.getY();
            jump = true;
        } else if (t == 88) jump = false;
        else if (t > 88 && t < 170) {
            // From tick 89 to 169 the highest y is kept, and tick 170 logs it relative to the
            // floor.
            highest = Math.max(highest, player.getY());
            if (t == 100) SHOT.set("skill_spring_up");
        } else if (t == 170) log("spring: rose " + (highest - mark.y) + " blocks (it fell 12)");
    }

    private void lavaCrust() {
        BlockPos c = center();
        if (t == 1) {
            companion(ModEntityTypes.ALLAY_BLAZE.get());
            // A lava pool across the player's path.
            fill(c.offset(-4, 0, 2), c.offset(4, 0, 14), Blocks.LAVA);
            // Pitch 40 looks down onto the pool ahead.
            view(40);
        } else if (t == 40) forward = true;
        else if (t == 110 || t == 150) {
            // Gives two shots, skill_lava_crust_110 and skill_lava_crust_150.
            SHOT.set("skill_lava_crust_" + t);
            // The pool replaces floor blocks from x -4 to 4 and z 2 to 14: 117 blocks counted for
            // crust. forward is held from tick 40 to 154.
            log(
                "lava crust: " + crustBlocks(c.offset(-4, 0, 2), c.offset(4, 0, 14)) + " crust blocks, player z +"
                    + (player.getZ() - c.getZ()) + " y +" + (player.getY() - c.getY()) + ", in lava "
                    + player.isInLava() + ", slowed " + SkillToggle.isSlowed(player) + ", gauge "
                    + allay.getSkillGauge()
            );
        } else if (t == 155) forward = false;
    }

    private void shockwave() {
        // One block above the floor, so the husks stand on it.
        BlockPos c = center().above();
        if (t == 1) {
            companion(ModEntityTypes.ALLAY_GOLEM.get());
            // Three husks in a fan ahead of the player.
            husk(c.offset(-3, 0, 3));
            // In spawn order the husks are extras 0 at the left, 1 in the middle at z +4 and 2 at
            // the right.
            husk(c.offset(0, 0, 4));
            husk(c.offset(3, 0, 3));
            // The charge at t 30 comes before the shot at t 50, which precedes the taps.
            behind = true;
            view(15);
        } else if (t == 30) {
            // Fill the golem's charge directly.
            com.renronix.allayfolks.entity.variant.GolemAllay.charge(player, 20f);
        } else if (t == 50) SHOT.set("skill_shockwave_full");

        // Taps on ticks 55 and 59. The shot follows at 63.
        doubleTap(55);
        if (t == 63) SHOT.set("skill_shockwave");
        else if (t == 80) {
            // Only the middle husk is checked.
            Husk h = (Husk) extras.get(1);
            log(
                "shockwave: husk health " + h.getHealth() + "/" + h.getMaxHealth() + ", now "
                    + h.distanceTo(player) + " off, gauge " + allay.getSkillGauge()
            );
        }
    }

    private void playDead() {
        BlockPos c = center();
        if (t == 1) {
            companion(ModEntityTypes.ALLAY_AXOLOTL.get());
            // A glass tank of water with the player and a husk inside.
            fill(c.offset(-5, 1, -5), c.offset(5, 3, 5), Blocks.GLASS);
            // Water one block inside the glass, 9 by 9 by 3, leaving a glass rim one block thick
            // on the sides.
            fill(c.offset(-4, 1, -4), c.offset(4, 3, 4), Blocks.WATER);
            // Puts the player back in the middle of the tank, now underwater.
            player.connection.teleport(c.getX() + 0.5, c.getY() + 1, c.getZ() + 0.5, 0, 0);
            // At x -3, z +3 and one block up, inside the water.
            husk(c.offset(-3, 1, 3));
        } else if (t == 40) {
            // Index 0 is the husk placed at t 1, the only extra in this scene.
            Husk h = (Husk) extras.get(0);
            // The target is set before the hit, and the log below reads it back.
            h.setTarget(player);
            // Bring the player low, then let the husk hit him.
            player.damageCooldownTime = 0;
            // At 9 health before the 4-point mob hit, before any reduction.
            player.setHealth(9);
            player.hurt(player.damageSources().mobAttack(h), 4f);
            // Logged right after the hit, together with whether the PLAY_DEAD boon is active.
            log(
                "play dead: health " + player.getHealth() + ", in water " + player.isInWater() + ", boon "
                    + AllayBoons.Boon.PLAY_DEAD.isActive(player) + ", husk target "
                    + ((Husk) extras.get(0)).getTarget()
            );
        } else if (t == 41) view(0);
        else if (t > 41 && t <= 70) {
            // Hold the companion in front of the player's eyes.
            allay.setNoAi(true);
            // From tick 42 to 70 the companion is snapped every tick 1.6 blocks in front of the
            // player's eyes, facing back. No-AI stays on until stage discards it.
            allay.snapTo(player.getX(), player.getEyeY() - 0.4, player.getZ() + 1.6, 180f, 0f);
        }

        // Logged in the middle of the held view.
        if (t == 60) {
            SHOT.set("skill_play_dead");
            log(
                "play dead: allay belly up " + allay.isPlayingDead() + ", resting " + allay.isSkillResting()
                    + " " + allay.getSkillRestSeconds() + " s"
            );
        }
    }

    private void pollen() {
        BlockPos c = center();
        if (t == 1) {
            companion(ModEntityTypes.ALLAY_BEE.get());
            // Poppies on grass to walk past, then wheat on farmland to grow.
            fill(c.offset(-1, 0, 1), c.offset(1, 0, 6), Blocks.GRASS_BLOCK);
            // Six poppies down the middle of the three-wide grass strip, at z +1 to +6.
            fill(c.offset(0, 1, 1), c.offset(0, 1, 6), Blocks.POPPY);
            fill(c.offset(-3, 0, 7), c.offset(3, 0, 10), Blocks.FARMLAND);
            // Wheat over x -3 to 3 and z 7 to 10: 28 plants, all placed at the default age.
            fill(c.offset(-3, 1, 7), c.offset(3, 1, 10), Blocks.WHEAT);
            view(30);
        } else if (t == 40) forward = true;
        else if (t == 75) forward = false;
        else if (t == 80) {
            SHOT.set("skill_pollen_full");
            log(
                "pollen: " + ((BeeAllay) allay).getPollen() + " of 32, gauge " + allay.getSkillGauge()
            );
        } else if (t == 150) {
            // Only crops with age above 0 count. Planted wheat starts at 0, so each one counted
            // has grown since it was placed.
            int grown = 0;
            for (BlockPos p : BlockPos.betweenClosed(c.offset(-3, 1, 7), c.offset(3, 1, 10))) {
                if (level.getBlockState(p).getBlock() instanceof CropBlock
                    && level.getBlockState(p).getValue(CropBlock.AGE) > 0) grown++;
            }
            SHOT.set("skill_pollen_crops");
            log(
                "pollen: " + grown + " crops grown, left " + ((BeeAllay) allay).getPollen()
            );
        }
    }

    private void lastStand() {
        if (t == 1) {
            companion(ModEntityTypes.ALLAY_UNDEAD.get());
            view(10);
        } else if (t == 40) {
            // Far more damage than the player has health.
            player.damageCooldownTime = 0;
            // The cooldown reset keeps the hit from being ignored during invulnerability ticks, so
            // the full 1000 points are applied.
            player.hurt(player.damageSources().generic(), 1000f);
            // Logs whether the player is still alive right after the blow.
            log(
                "last stand: alive " + player.isAlive() + ", health " + player.getHealth()
            );
        } else if (t == 60) {
            // Twenty ticks later the companion's skill rest state is logged.
            SHOT.set("skill_last_stand");
            log(
                "last stand: resting " + allay.isSkillResting() + " " + allay.getSkillRestSeconds() + " s"
            );
        }
    }

    private void cloudStep() {
        BlockPos c = center();
        if (t == 1) {
            companion(ModEntityTypes.ALLAY_BASIC.get());
            // Cut the floor away from z+3 on, with a new floor six blocks below.
            fill(c.offset(-15, 0, 3), c.offset(15, 0, 15), Blocks.AIR);
            // Replacement floor six blocks down, over the same x and z range.
            fill(c.offset(-15, -6, 3), c.offset(15, -6, 15), Blocks.SMOOTH_STONE);
            behind = true;
            view(20);
        } else if (t == 40) {
            // Start point for measuring height after the walk off the edge at z +3.
            mark = player.position();
            forward = true;
        } else if (t == 75) forward = false;
        else if (t == 80) {
            SHOT.set("skill_cloud_step");
            log(
                "cloud step: walked off the edge, now " + (player.getY() - mark.y) + " up, z +"
                    + (player.getZ() - c.getZ()) + ", on a cloud " + onCloud() + ", slowed "
                    + SkillToggle.isSlowed(player) + ", gauge " + allay.getSkillGauge()
            );
            // mark moves to the post-walk position so the sinking is measured from here.
            mark = player.position();
            // Held from tick 80 to 130: 50 ticks.
            sneak = true;
        } else if (t == 130) {
            SHOT.set("skill_cloud_sink");
            log(
                "cloud step: crouched 50 ticks, sank " + (mark.y - player.getY()) + " blocks, on a cloud " + onCloud()
            );
            sneak = false;
        }
    }

    /**
     * Looks at the block 0.3 below the player's feet.
     */
    private boolean onCloud() {
        return level.getBlockState(BlockPos.containing(player.getX(), player.getY() - 0.3, player.getZ()))
            .is(ModBlocks.CLOUD.get());
    }

    private void honeyPuddle() {
        BlockPos c = center().above();
        if (t == 1) {
            companion(ModEntityTypes.ALLAY_BEE.get());
            // A husk seven blocks ahead on positive z, aimed at the player.
            Husk h = husk(c.offset(0, 0, 7));
            h.setTarget(player);
            behind = true;
            view(25);
        }
        // Keep the husk coming at the player.
        if (t > 1 && t < 150) {
            ((Husk) extras.get(0)).setTarget(player);
        }
        // Here highest holds the tick the puddle landed on, 0 until then.
        BeeAllay bee = allay instanceof BeeAllay found ? found : null;
        // Records the first tick within 2 to 149 on which the bee reports a puddle. highest stays
        // at that value because of the highest == 0 test.
        if (bee != null && t > 1 && t < 150 && bee.getHoneyPuddle() != null && highest == 0) {
            // The timed shots below count from this value.
            highest = t;
            log(
                "honey: puddle down on tick " + t + " at " + bee.getHoneyPuddle().distanceTo(player.position())
                    + " from the player"
            );
        }
        // Cleared on tick 1 because springJump leaves its peak height in highest. The detection
        // above needs t above 1, so it runs only after the reset.
        if (t == 1) highest = 0;
        else if (highest > 0 && t == (int) highest + 8) {
            // Example with the puddle at tick 60: splash at 62, this shot at 68, the later shot at
            // 100 and the drying shot at 340, all before the scene ends at 379.
            SHOT.set("skill_honey_puddle");
            Husk h = (Husk) extras.get(0);
            log(
                "honey: husk slowed " + bee.isSlowedByHoney(h) + ", player slowed "
                    + bee.isSlowedByHoney(player) + ", husk speed "
                    + h.getDeltaMovement().horizontalDistance()
            );
        } else if (highest > 0 && t == (int) highest + 2) {
            SHOT.set("skill_honey_splash");
        } else if (highest > 0 && t == (int) highest + 40) {
            SHOT.set("skill_honey_puddle_later");
        } else if (highest > 0 && t == (int) highest + 300 - 20) {
            SHOT.set("skill_honey_drying");
        } else if (t == 199 && highest == 0) {
            // Only logged if no puddle appeared by tick 199.
            log("honey: NO puddle in 200 ticks");
        }
    }

    private void powersOff() {
        BlockPos c = center().above();
        if (t == 1) {
            companion(ModEntityTypes.ALLAY_GOLEM.get());
            husk(c.offset(0, 0, 4));
            behind = true;
            view(15);
        } else if (t == 30) {
            // Charge the golem, then switch the powers off.
            com.renronix.allayfolks.entity.variant.GolemAllay.charge(player, 20f);
            // The charge is filled first, and the toggle is then held from tick 30 to 32.
            toggleKey = true;
        } else if (t == 33) toggleKey = false;
        else if (t == 45) {
            // The husk's position is stored here so the reading at t 75 shows whether the tap at
            // 60 moved it.
            SHOT.set("skill_powers_off");
            log(
                "powers off: on " + com.renronix.allayfolks.event.SkillToggle.isOn(player)
                    + ", gauge " + allay.getSkillGauge()
            );
            mark = extras.get(0).position();
        }
        // A double tap while the powers are off.
        doubleTap(60);

        // Logged 15 ticks after the taps at 60 and 64, with whether the player was reminded.
        if (t == 75) {
            SHOT.set("skill_powers_off_tap");
            log(
                "powers off: a double tap - reminded "
                    + com.renronix.allayfolks.event.SkillToggle.wasReminded(player)
                    + ", husk moved " + extras.get(0).position().distanceTo(mark) + ", gauge "
                    + allay.getSkillGauge()
            );
            // Switch the powers back on.
        } else if (t == 110) {
            // Held from 110 to 112 to switch the powers back on, then checked at t 125.
            toggleKey = true;
        } else if (t == 113) toggleKey = false;
        else if (t == 125) {
            SHOT.set("skill_powers_on");
            log(
                "powers on again: on " + com.renronix.allayfolks.event.SkillToggle.isOn(player)
            );
        }
    }

    /**
     * The golem is charged and the player's health is dropped without a key press, to see whether
     * the husks are hit anyway.
     */
    private void lowHealthShockwave() {
        BlockPos c = center().above();
        if (t == 1) {
            companion(ModEntityTypes.ALLAY_GOLEM.get());
            // Two husks, extras 0 on the left and 1 on the right, both at z +3.
            husk(c.offset(-2, 0, 3));
            husk(c.offset(2, 0, 3));
            behind = true;
            view(15);
        } else if (t == 30) {
            com.renronix.allayfolks.entity.variant.GolemAllay.charge(player, 20f);
            // The left husk's position after the charge, used by the reading at t 70.
            mark = extras.get(0).position();
        } else if (t == 40) {
            // Low health, and no key pressed.
            player.setHealth(5f);
        } else if (t == 48) SHOT.set("skill_low_health_shockwave");
        // Clear the husks and heal the player.
        else if (t == 70) {
            // Only the left husk is measured.
            Husk h = (Husk) extras.get(0);
            log(
                "low health: no key, husk moved " + h.position().distanceTo(mark) + ", health " + h.getHealth()
                    + "/" + h.getMaxHealth() + ", gauge " + allay.getSkillGauge()
            );
            // Done at t 70 although the scene runs to 199, so the remaining ticks pass without the
            // husks.
            extras.forEach(Entity::discard);
            extras.clear();
            player.setHealth(player.getMaxHealth());
        }
    }

}
