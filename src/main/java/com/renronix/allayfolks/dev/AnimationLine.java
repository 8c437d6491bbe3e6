/*
 * Spawns frozen, player-owned allays and drives their animations from the server tick, so each
 * job's moves can be watched or filmed. `start` builds a half ring of job actors and a half ring
 * of face allays. `blockMoves` and `moments` toggle smaller lines in front of the player, and
 * `film` shows one actor at a time to a teleported camera. Every actor is a list of steps:
 * `Actor.tick` counts down the current step and, when it ends, resets the allay with `clear`,
 * renames it and runs the next step's entry action. Static fields hold the shared state: the
 * cached animation JSON, the running block-move and moment lines, and the film in progress, which
 * `onTick` serves only from a registered instance that has no actors.
 */
package com.renronix.allayfolks.dev;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.AllayTime;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.EntityNbt;
import com.renronix.allayfolks.entity.job.FarmScenes;
import com.renronix.allayfolks.entity.job.FarmerJob;
import com.renronix.allayfolks.entity.job.JobPace;
import com.renronix.allayfolks.item.ExplorerCompassItem;
import com.renronix.allayfolks.registry.ModDataComponents;
import com.renronix.allayfolks.registry.ModEntityTypes;
import com.renronix.allayfolks.registry.ModItems;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/// Dev previews of the allay animations: a half ring of job allays looping their steps, the
/// block-move and moment lines, and a filmed walk through every step.
public final class AnimationLine {

    /**
     * Tag put on every allay that `spawn` creates.
     */
    private static final String TAG = "allayfolks_preview";
    /**
     * Distance in blocks from the player to each job allay in the `start` ring.
     */
    private static final double JOB_RADIUS = 8;
    /**
     * Radius of the ring of face allays in `start`, inside the job ring.
     */
    private static final double FACE_RADIUS = 5;
    /**
     * Blocks above the floor at which allays hover by default; an actor's `hover` field can raise
     * it, as the gardener's 1.1 does.
     */
    private static final double HOVER = 0.8;

    /// How long a looping step lasts, the rest after a one-shot, and the pause between loops.
    private static final int LOOP_TICKS = 3 * 20;
    /**
     * Added after a one-shot's paced length so the pose settles before the next step; at 20 ticks
     * a second this is 0.6 s.
     */
    private static final int GAP_TICKS = 12;
    /**
     * Ticks an actor waits with no step, named only by its job, before looping back to its first
     * step; 1.5 s.
     */
    private static final int RESTART_TICKS = 30;

    /// Read lazily from the allay animation file in the resources.
    @Nullable
    private static JsonObject animations;

    /// One step of an actor: `enter` runs when it starts, `each` (if set) runs every filmed tick.
    private record Step(String label, int ticks, Consumer<AbstractModAllay> enter,
                        @Nullable BiConsumer<AbstractModAllay, Integer> each) {
        /**
         * Shorthand for a step with no per-tick action; `Actor.tick` never calls `each`, only the
         * film does.
         */
        Step(String label, int ticks, Consumer<AbstractModAllay> enter) {
            this(label, ticks, enter, null);
        }
    }

    /// One looping line of steps for a single allay.
    private static final class Actor {
        /**
         * Job name, shown as the allay's custom name, followed by the step label while a step
         * runs.
         */
        final String job;
        final List<Step> steps = new ArrayList<>();
        /**
         * Set by whoever builds the line right after spawning; `tick` does nothing while it is
         * null or removed.
         */
        AbstractModAllay allay;
        /**
         * Index of the running step; -1 before the first step and during the restart pause.
         */
        int at = -1;
        /**
         * Ticks left in the current step. `tick` decrements it before testing, so a value of 20
         * lets the next step start on the 20th call.
         */
        int left;
        /// Set only by blockmoves: the block this allay works.
        @Nullable
        BlockPos block;

        /// How high above the ground the allay hovers.
        double hover = HOVER;

        Actor(final String job) {
            this.job = job;
        }

        /**
         * Builder setter; returns this so steps can be chained after it.
         */
        Actor hover(final double hover) {
            this.hover = hover;
            return this;
        }

        /// Plays `anim` once on `controller`, with `pouring` and the `shown` item set for the step.
        Actor once(final String controller, final String anim, final int pouring, final ItemStack shown) {
            // The step lasts the paced length from JobPace plus GAP_TICKS. On entry it sets this
            // step's pouring and shown item before triggering the animation, after `tick` has
            // already cleared them.
            steps.add(new Step(anim, JobPace.of(anim, length(anim)) + GAP_TICKS, allay -> {
                allay.setPouring(pouring);
                allay.setSmeltItem(shown);
                allay.triggerAnim(controller, anim);
                // Next to a job block, the scene is sent with the allay facing that block.
                if (block != null && allay.level() instanceof ServerLevel level) {
                    // Yaw uses the game's convention where 0 faces +Z. For a block centre 1 east
                    // of the allay (dx=1, dz=0), atan2(-1, 0) gives -90 degrees, which faces +X.
                    // `block` is read when the step runs, so actors without a block send no scene.
                    final var at = allay.position();
                    final float yaw = (float) Math.toDegrees(Math.atan2(
                            -(block.getX() + .5 - at.x), block.getZ() + .5 - at.z));
                    FarmScenes.send(level, allay, block, anim, at, yaw);
                }
            }));
            return this;
        }

        /**
         * Same one-shot with no item shown.
         */
        Actor once(final String controller, final String anim, final int pouring) {
            return once(controller, anim, pouring, ItemStack.EMPTY);
        }

        /// A looping animation, held for LOOP_TICKS.
        Actor loop(final String anim, final Consumer<AbstractModAllay> enter) {
            // The step holds a fixed 60 ticks whatever the animation's own length; only `enter`
            // runs, and no animation is triggered here.
            steps.add(new Step(anim, LOOP_TICKS, enter));
            return this;
        }

        /// A step held for the paced length of its animation, with no rest after it.
        Actor lineUp(final String anim, final Consumer<AbstractModAllay> enter) {
            // Unlike `once`, no GAP_TICKS is added and nothing is triggered, so the hoe farmer's
            // sweep runs straight into the following one-shot.
            steps.add(new Step(anim, JobPace.of(anim, length(anim)), enter));
            return this;
        }

        /**
         * Called once per server tick from `onTick` for each actor of a line.
         */
        void tick() {
            if (allay == null || allay.isRemoved()) return;
            if (--left > 0) return;
            // Past the last step the line pauses for RESTART_TICKS; the first call after the pause
            // moves `at` from -1 to 0 and starts over. With no steps, it only repeats the pause.
            at++;
            if (at >= steps.size()) {
                at = -1;
                left = RESTART_TICKS;
                clear(allay);
                allay.setCustomName(Component.literal(job));
                return;
            }
            // Each step starts from a cleared allay, so pouring, bobber, shearing or work set by
            // the previous step never carries over; `enter` runs last so it can set its own.
            final var step = steps.get(at);
            left = step.ticks;
            clear(allay);
            allay.setCustomName(Component.literal(job + ": " + step.label));
            step.enter.accept(allay);
        }

    }

    /**
     * Actors ticked by this instance; empty for the film instance, which is how `onTick` tells the
     * two apart.
     */
    private final List<Actor> actors = new ArrayList<>();

    /**
     * Instances come only from this class, and each is registered on the NeoForge event bus so its
     * `onTick` runs.
     */
    private AnimationLine() {}

    /**
     * Animation length in ticks, from the JSON parsed once and cached in `animations`; 1.21 s
     * becomes ceil(24.2) = 25 ticks. A read or parse failure is rethrown as IllegalStateException,
     * and a name missing from the file fails with an exception rather than yielding a default.
     */
    private static int length(final String anim) {
        if (animations == null) {
            try (final var in = AnimationLine.class.getClassLoader()
                    .getResourceAsStream("assets/allayfolks/geckolib/animations/allay/basic.animation.json")) {
                animations = JsonParser.parseReader(new InputStreamReader(
                        in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("animations");
            } catch (final Exception e) {
                throw new IllegalStateException("no animation file", e);
            }
        }
        return Mth.ceil(animations.getAsJsonObject(anim).get("animation_length").getAsFloat() * 20);
    }

    /**
     * Resets every work visual a step can set, so each step and the restart pause begin from a
     * neutral allay; the film adds `clearLife` for the everyday line's extra state.
     */
    private static void clear(final AbstractModAllay allay) {
        allay.setPouring(0);
        allay.setSmeltItem(ItemStack.EMPTY);
        allay.setShearing(false);
        allay.setBobber(null);
        allay.setBobberBiting(false);
        allay.showWork(FarmerJob.Work.NONE, false, 0);
    }

    /// An explorer compass pointing 400 blocks east of `near`, at a plains biome.
    private static ItemStack explorerCompass(final BlockPos near) {
        // The target holds an overworld position 400 blocks along +X from `near`, a 0 and the
        // plains biome id; `near` only anchors the position.
        final var compass = new ItemStack(ModItems.EXPLORER_COMPASS.get());
        compass.set(ModDataComponents.EXPLORER_COMPASS_TARGET.get(),
                new ExplorerCompassItem.Target(GlobalPos.of(Level.OVERWORLD, near.offset(400, 0, 0)), 0,
                        Identifier.withDefaultNamespace("plains")));
        return compass;
    }

    public static final class Commands {
        @SubscribeEvent
        public void onRegisterCommands(final RegisterCommandsEvent event) {
            // Dev-only commands; not registered in production.
            if (FMLEnvironment.isProduction()) return;
            // Two gamemaster-level subcommands under /allayfolks, each toggling a line.
            // getPlayerOrException makes them fail for sources that are not a player, and
            // returning 1 reports one success.
            event.getDispatcher().register(net.minecraft.commands.Commands.literal("allayfolks")
                    .then(net.minecraft.commands.Commands.literal("blockmoves")
                            .requires(net.minecraft.commands.Commands.hasPermission(
                                    net.minecraft.commands.Commands.LEVEL_GAMEMASTERS))
                            .executes(context -> {
                        AnimationLine.blockMoves(context.getSource().getPlayerOrException());
                        return 1;
                    }))
                    .then(net.minecraft.commands.Commands.literal("moments")
                            .requires(net.minecraft.commands.Commands.hasPermission(
                                    net.minecraft.commands.Commands.LEVEL_GAMEMASTERS))
                            .executes(context -> {
                        AnimationLine.moments(context.getSource().getPlayerOrException());
                        return 1;
                    }))
            );
        }
    }

    /**
     * The running moments line, or null; a second /allayfolks moments uses it to tear the line
     * down.
     */
    @Nullable
    private static AnimationLine moments;

    /// Loops the chef's chef_rat and the cartographer's carto_give_needle in front of the player.
    /// Run again to clear the pair.
    static void moments(final ServerPlayer player) {
        // The line is unregistered before its allays are discarded, so no tick touches a removed
        // allay, and the field is nulled so the next call builds a fresh pair.
        if (moments != null) {
            NeoForge.EVENT_BUS.unregister(moments);
            moments.actors.forEach(actor -> {
                if (actor.allay != null) actor.allay.discard();
            });
            moments = null;
            player.sendSystemMessage(Component.literal("Moments cleared."));
            return;
        }

        final var level = player.level();
        // The look direction is flattened to the ground plane. `right` is that direction turned a
        // quarter turn clockwise seen from above, so for a player looking south (+Z) it points
        // west (-X).
        final var toward = player.getLookAngle().multiply(1, 0, 1).normalize();
        final var right = new Vec3(-toward.z, 0, toward.x);
        final var line = new AnimationLine();
        // Each actor has a single one-shot step, so it plays once, then waits RESTART_TICKS before
        // repeating.
        final var chef = new Actor("Chef").once("chef_once", "chef_rat", 8);
        final var carto = new Actor("Cartographer")
                .once("carto_once", "carto_give_needle", 12, explorerCompass(player.blockPosition()));
        final var actors = new Actor[] {chef, carto};
        // tool(8) and tool(11) are the chef's and cartographer's tools in the jobs() order.
        final var tools = new ItemStack[] {tool(8), tool(11)};
        for (int i = 0; i < actors.length; i++) {
            // Both stand 3.5 blocks ahead; the chef is 1.5 blocks to the player's left and the
            // cartographer 1.5 to the right.
            final var at = player.position()
                    .add(toward.scale(3.5))
                    .add(right.scale(i == 0 ? -1.5 : 1.5));
            actors[i].allay = spawn(level, player, at.x, player.getY() + HOVER, at.z, actors[i].job);
            actors[i].allay.setItemInHand(InteractionHand.MAIN_HAND, tools[i]);
            // The outfit is written by saving the entity data, editing it and loading it back, the
            // same round trip `spawn` uses for owner and stay.
            final var tag = EntityNbt.saveWithoutId(actors[i].allay);
            tag.putInt("Outfit", i == 0 ? 7 : 10);
            EntityNbt.load(actors[i].allay, tag);
            // First step after 20 ticks.
            actors[i].left = 20;
            line.actors.add(actors[i]);
        }
        // Stored before registering so a repeated command finds it.
        moments = line;
        NeoForge.EVENT_BUS.register(line);
        player.sendSystemMessage(Component.literal(
                "Chef (chef_rat) and Cartographer (carto_give_needle) looping. /allayfolks moments again clears them."));
    }

    /**
     * The running block-move line, or null; `smelter()` also reads it.
     */
    @Nullable
    private static AnimationLine blockMoves;

    /// Builds every job block that moves in a row in front of the player, each with an allay
    /// looping that block's animations. Run again to clear the allays.
    static void blockMoves(final ServerPlayer player) {
        // On a second call, ticking stops and the allays are discarded; the job blocks and the
        // stone under them stay in the world.
        if (blockMoves != null) {
            NeoForge.EVENT_BUS.unregister(blockMoves);
            blockMoves.actors.forEach(actor -> {
                if (actor.allay != null) actor.allay.discard();
            });
            blockMoves = null;
            player.sendSystemMessage(Component.literal("Block moves cleared."));
            return;
        }

        final var level = player.level();
        // `toPlayer` points from the row back toward the player, along the horizontal axis the
        // player faces; `along` runs across it.
        final var toPlayer = player.getDirection().getOpposite();
        final var along = toPlayer.getClockWise();
        // Row centre, five blocks ahead of the player.
        final var base = player.blockPosition().relative(toPlayer.getOpposite(), 5);
        // The cookbook is tool(8), the chef's entry, and is used by both chef rows.
        final var cookbook = tool(8);
        final var wheat = new ItemStack(Items.WHEAT);
        // label, block, lift, outfit, held tool, controller, pouring, shown item, animations
        final Object[][] rows = {
                {"Smelter", Blocks.FURNACE, 0.0, 16, new ItemStack(Items.FLINT_AND_STEEL), "smelt_once", 7,
                        ItemStack.EMPTY,
                        new String[] {"smelt_peek", "smelt_feed", "smelt_light_nap", "smelt_light_oops",
                                "smelt_light_heart", "smelt_take", "smelt_sneeze", "smelt_take", "smelt_potato",
                                "smelt_take", "smelt_fan", "smelt_take", "smelt_mirror"}},
                {"Chef (table)", Blocks.CRAFTING_TABLE, 0.1, 7, cookbook, "chef_once", 8, ItemStack.EMPTY,
                        new String[] {"chef_recipe"}},
                {"Chef (stove)", Blocks.FURNACE, 0.1, 7, cookbook, "chef_once", 8, new ItemStack(Items.POTATO),
                        new String[] {"chef_prep", "chef_taste", "chef_hot", "chef_burnt", "chef_rat"}},
                {"Beekeeper", Blocks.BEEHIVE, 0.2, 12, new ItemStack(Items.GLASS_BOTTLE), "bee_once", 6,
                        ItemStack.EMPTY, new String[] {"bee_start", "bee_smoke"}},
                {"Putting away", Blocks.CHEST, 0.5, 0, ItemStack.EMPTY, "hv_once", 13, wheat,
                        new String[] {"hv_chest", "hv_chest_close", "hv_chest", "hv_chest_neat", "hv_chest",
                                "hv_chest_squeeze"}}};
        // All five rows share one line and are ticked together.
        final var line = new AnimationLine();
        for (int i = 0; i < rows.length; i++) {
            final var row = rows[i];
            // Blocks sit three apart, centred on `base`. With 5 rows, rows.length / 2 is 2, so the
            // offsets are -6, -3, 0, 3 and 6 along `along`.
            final var block = base.relative(along, (i - rows.length / 2) * 3);
            var state = ((Block) row[1]).defaultBlockState();
            // Blocks with a horizontal facing are turned toward the player; others keep their
            // default state.
            if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                state = state.setValue(BlockStateProperties.HORIZONTAL_FACING, toPlayer);
            }
            // Smooth stone is placed under each job block before the block itself.
            level.setBlockAndUpdate(block.below(), Blocks.SMOOTH_STONE.defaultBlockState());
            level.setBlockAndUpdate(block, state);
            // The smelter's furnace and the stove get something to smelt and fuel to burn.
            if ((i == 0 || i == 2) && level.getBlockEntity(block) instanceof AbstractFurnaceBlockEntity stove) {
                stove.setItem(0, new ItemStack(Items.RAW_IRON, 64));
                stove.setItem(1, new ItemStack(Items.COAL, 64));
            }
            final var actor = new Actor((String) row[0]);
            // Kept on the actor so each one-shot step can aim its scene at this block.
            actor.block = block.immutable();
            // Each name in the last column becomes a one-shot with the row's controller, pouring
            // and shown item, in the listed order, so repeats such as smelt_take fall between the
            // other moves.
            for (final var anim : (String[]) row[8]) {
                actor.once((String) row[5], anim, (Integer) row[6], (ItemStack) row[7]);
            }
            // The allay stands in front of the block on the player's side, 0.72 blocks out for the
            // smelter and 0.85 for the rest, raised by the row's lift.
            final var at = Vec3.atBottomCenterOf(block)
                    .add(toPlayer.getStepX() * (i == 0 ? 0.72 : 0.85), (Double) row[2],
                            toPlayer.getStepZ() * (i == 0 ? 0.72 : 0.85));
            actor.allay = spawn(level, player, at.x, at.y, at.z, actor.job);
            // Facing the opposite of `toPlayer` turns the allay toward its block, replacing the
            // face-the-player yaw that `spawn` set.
            final float yaw = toPlayer.getOpposite().toYRot();
            actor.allay.snapTo(at.x, at.y, at.z, yaw, 0);
            actor.allay.setYHeadRot(yaw);
            actor.allay.setYBodyRot(yaw);
            actor.allay.setItemInHand(InteractionHand.MAIN_HAND, (ItemStack) row[4]);
            final var tag = EntityNbt.saveWithoutId(actor.allay);
            tag.putInt("Outfit", (Integer) row[3]);
            EntityNbt.load(actor.allay, tag);
            // First step after 20 ticks; all five rows start together.
            actor.left = 20;
            line.actors.add(actor);
        }
        blockMoves = line;
        NeoForge.EVENT_BUS.register(line);
        player.sendSystemMessage(Component.literal(
                "Every moving job block, each with its allay, looping. /allayfolks blockmoves again clears the allays."));
    }

    /// The smelter of the block-move line: its allay, its block, the current step index, that
    /// step's label and the number of steps; null while the line is not running.
    @Nullable
    static Object[] smelter() {
        // Index 0 is the Smelter, the first row of `blockMoves`. The label is the empty string
        // while `at` is -1, during the restart pause.
        if (blockMoves == null || blockMoves.actors.isEmpty()) return null;
        final var smelter = blockMoves.actors.get(0);
        return new Object[] {smelter.allay, smelter.block, smelter.at,
                smelter.at >= 0 && smelter.at < smelter.steps.size() ? smelter.steps.get(smelter.at).label : "",
                smelter.steps.size()};
    }

    private static ItemStack stack(final Item item) {
        return new ItemStack(item);
    }

    /**
     * Builds fresh actors on each call, in the order that tool(i) and the film's actor numbers
     * follow: index 0 Farmer through 12 Hand-over. Steps run in the listed order, and names may
     * repeat.
     */
    private static List<Actor> jobs() {
        final List<Actor> actors = new ArrayList<>();
        // Pouring values used by every one-shot of a job; loop steps pass their own values
        // directly.
        final int water = 3, butter = 5, honey = 6,
                forge = 7, stew = 8, blooms = 10, tally = 12, flaps = 13;

        // Loop steps pick the farmer's work pose through showWork; one-shots only trigger their
        // animation.
        actors.add(new Actor("Farmer")
                .loop("farm_tug", a -> a.showWork(FarmerJob.Work.TUG, false, 0))
                .once("farm_once", "farm_pop", 0)
                .once("farm_once", "farm_plant", 0)
                .loop("farm_pick", a -> a.showWork(FarmerJob.Work.PICK, false, 0)));

        // Each sweep step runs for the paced length of farm_sweep and is followed by a sweep
        // one-shot, with no gap between them.
        actors.add(new Actor("Farmer, hoe")
                .loop("farm_hack", a -> a.showWork(FarmerJob.Work.HACK, false, 0))
                .lineUp("farm_sweep", a -> a.showWork(FarmerJob.Work.SWEEP, false, 0))
                .once("farm_sweep_once", "farm_sweep_spin", 0)
                .lineUp("farm_sweep", a -> a.showWork(FarmerJob.Work.SWEEP, false, 0))
                .once("farm_sweep_once", "farm_sweep_twirl", 0)
                .lineUp("farm_sweep", a -> a.showWork(FarmerJob.Work.SWEEP, false, 0))
                .once("farm_sweep_once", "farm_sweep_cheer", 0));
        // The bite loop puts the bobber on the same spot as the wait loop and adds the biting
        // flag; `clear` resets both at the next step.
        actors.add(new Actor("Fisher")
                .once("fish_once", "fish_cast", 0)
                // The bobber floats three blocks ahead of the allay and two below.
                .loop("fish_wait", a -> a.setBobber(a.blockPosition().relative(a.getDirection(), 3).below(2)))
                .loop("fish_bite", a -> {
                    a.setBobber(a.blockPosition().relative(a.getDirection(), 3).below(2));
                    a.setBobberBiting(true);
                })
                .once("fish_once", "fish_fight", 0)
                .once("fish_once", "fish_reel_hug", 0));
        // Shearing is on only during the snip loop; `clear` turns it off at the next step.
        actors.add(new Actor("Shepherd")
                .once("shear_once", "shear_start", 0)
                .loop("shear_snip", a -> a.setShearing(true))
                .once("shear_once", "shear_done", 0));
        // Hovers at 1.1 instead of HOVER. The water and fill loops set pouring 1 and 2 in place of
        // the one-shots' value.
        actors.add(new Actor("Gardener")
                .hover(1.1)
                .once("garden_once", "garden_water_start", water)
                .loop("garden_water", a -> a.setPouring(1))
                .once("garden_once", "garden_water_end", water)
                .once("garden_once", "garden_water_sneeze", water)
                .once("garden_once", "garden_bloom", water)
                .once("garden_once", "garden_bloom_bonk", water)
                .once("garden_once", "garden_fill_start", water)
                .loop("garden_fill", a -> a.setPouring(2))
                .once("garden_once", "garden_fill_end", water)
                .once("garden_once", "garden_fill_slosh", water));
        actors.add(new Actor("Rancher")
                .once("ranch_once", "ranch_feed", butter)
                .once("ranch_once", "ranch_milk_start", butter)
                .loop("ranch_milk", a -> a.setPouring(4))
                .once("ranch_once", "ranch_milk_end", butter)
                .once("ranch_once", "ranch_egg", butter)
                .once("ranch_once", "ranch_cull", butter));
        actors.add(new Actor("Beekeeper")
                .once("bee_once", "bee_smoke", honey)
                .once("bee_once", "bee_start", honey)
                .once("bee_once", "bee_fill", honey)
                .once("bee_once", "bee_smoke", honey)
                .once("bee_once", "bee_cut", honey));
        // Raw iron is shown for the steps before smelt_take, and an iron ingot from smelt_take on.
        actors.add(new Actor("Smelter")
                .once("smelt_once", "smelt_feed", forge, stack(Items.RAW_IRON))
                .once("smelt_once", "smelt_peek", forge, stack(Items.RAW_IRON))
                .once("smelt_once", "smelt_light_nap", forge, stack(Items.RAW_IRON))
                .once("smelt_once", "smelt_light_oops", forge, stack(Items.RAW_IRON))
                .once("smelt_once", "smelt_light_heart", forge, stack(Items.RAW_IRON))
                .once("smelt_once", "smelt_take", forge, stack(Items.IRON_INGOT))
                .once("smelt_once", "smelt_potato", forge, stack(Items.IRON_INGOT))
                .once("smelt_once", "smelt_fan", forge, stack(Items.IRON_INGOT))
                .once("smelt_once", "smelt_mirror", forge, stack(Items.IRON_INGOT))
                .once("smelt_once", "smelt_sneeze", forge, stack(Items.IRON_INGOT)));
        actors.add(new Actor("Chef")
                .once("chef_once", "chef_recipe", stew)
                .once("chef_once", "chef_prep", stew, stack(Items.CARROT))
                .loop("chef_stir", a -> a.setPouring(9))
                .once("chef_once", "chef_taste", stew)
                .once("chef_once", "chef_kiss", stew)
                .once("chef_once", "chef_hot", stew)
                .once("chef_once", "chef_salt", stew)
                .once("chef_once", "chef_sneaky", stew)
                .once("chef_once", "chef_burnt", stew)
                .once("chef_once", "chef_rat", stew));
        // The shown item changes per step: mostly an apple, a diamond for the treasure and rotten
        // flesh for phew.
        actors.add(new Actor("Collector")
                .once("collect_once", "collect_find", blooms, stack(Items.APPLE))
                .once("collect_once", "collect_achoo", blooms, stack(Items.APPLE))
                .once("collect_once", "collect_showoff", blooms, stack(Items.APPLE))
                .once("collect_once", "collect_treasure", blooms, stack(Items.DIAMOND))
                .once("collect_once", "collect_phew", blooms, stack(Items.ROTTEN_FLESH))
                .once("collect_once", "collect_runaway", blooms, stack(Items.APPLE))
                .once("collect_once", "collect_off", blooms, stack(Items.APPLE)));
        // The three mining loops differ only in the last showWork argument, 0, 1 and 2, each with
        // the mining flag set.
        actors.add(new Actor("Miner")
                .once("mine_once", "mine_spot", 0)
                .loop("mine_loop", a -> a.showWork(FarmerJob.Work.NONE, true, 0))
                .loop("mine_up", a -> a.showWork(FarmerJob.Work.NONE, true, 1))
                .loop("mine_down", a -> a.showWork(FarmerJob.Work.NONE, true, 2))
                .once("mine_once", "mine_wow", 0)
                .once("mine_once", "mine_done", 0));
        // carto_give_needle shows an explorer compass aimed 400 blocks east of the world origin;
        // the study loop sets pouring 11 instead of `tally`.
        actors.add(new Actor("Cartographer")
                .once("carto_once", "carto_plan", tally)
                .once("carto_once", "carto_windy", tally)
                .loop("carto_study", a -> a.setPouring(11))
                .once("carto_once", "carto_spot", tally, stack(Items.COMPASS))
                .once("carto_once", "carto_give_jewel", tally, stack(Items.COMPASS))
                .once("carto_once", "carto_give_needle", tally, explorerCompass(BlockPos.ZERO))
                .once("carto_once", "carto_give_pack", tally, stack(Items.COMPASS))
                .once("carto_once", "carto_leave", tally)
                .once("carto_once", "carto_back_tale", tally, stack(Items.OAK_SAPLING))
                .once("carto_once", "carto_back_show", tally, stack(Items.OAK_SAPLING))
                .once("carto_once", "carto_back_tired", tally, stack(Items.OAK_SAPLING))
                .once("carto_once", "carto_back_keep", tally)
                .once("carto_once", "carto_look", tally)
                .once("carto_once", "carto_table", tally));
        actors.add(new Actor("Hand-over")
                .once("hv_once", "hv_chest", flaps, stack(Items.WHEAT))
                .once("hv_once", "hv_chest_close", flaps)
                .once("hv_once", "hv_chest_neat", flaps)
                .once("hv_once", "hv_chest_squeeze", flaps)
                .once("hv_once", "deposit_full", flaps, stack(Items.WHEAT))
                .once("hv_once", "hv_give", flaps, stack(Items.RAW_IRON))
                .once("hv_once", "hv_give_plain", flaps, stack(Items.RAW_IRON))
                .once("hv_once", "hv_give_present", flaps, stack(Items.RAW_IRON))
                .once("hv_once", "hv_give_five", flaps)
                .once("hv_once", "hv_give_cling", flaps, stack(Items.RAW_IRON))
                .once("hv_once", "hand_full", flaps, stack(Items.RAW_IRON)));
        return actors;
    }

    /// The tool held by the job at this index of `jobs()`; empty for jobs without one.
    private static ItemStack tool(final int job) {
        // Indices follow jobs(): 1 hoe farmer, 2 fisher, 3 shepherd, 4 gardener, 5 rancher, 6
        // beekeeper, 8 chef, 10 miner, 11 cartographer; 0, 7, 9 and 12 get an empty stack.
        return switch (job) {
            case 1 -> stack(Items.IRON_HOE);
            case 2 -> stack(Items.FISHING_ROD);
            case 3 -> stack(Items.SHEARS);
            case 4 -> stack(Items.BUCKET);
            case 5 -> stack(Items.LEAD);
            case 6 -> stack(Items.GLASS_BOTTLE);
            // The cookbook is looked up by id in the item registry each time this runs.
            case 8 -> stack(BuiltInRegistries.ITEM.getValue(
                    Identifier.parse("jordyscookbook:cookbook")));
            case 10 -> stack(Items.IRON_PICKAXE);
            case 11 -> stack(Items.SPYGLASS);
            default -> ItemStack.EMPTY;
        };
    }

    /**
     * Creates one allay facing the player, adds it to the level, then pins it: owned by the
     * player, ordered to stay, no AI, no gravity, and its name shown. Callers may re-aim it
     * afterwards, as `blockMoves` does.
     */
    private static AbstractModAllay spawn(final ServerLevel level, final ServerPlayer player,
                                          final double x, final double y, final double z, final String name) {
        final var allay = (AbstractModAllay) ModEntityTypes.ALLAY_BASIC.get().create(level, null,
                BlockPos.containing(x, y, z), EntitySpawnReason.COMMAND, false, false);
        // Yaw toward the player. With the player 1 block south (dz=1, dx=0), atan2(1, 0) is 90
        // degrees, and minus 90 gives 0, which faces +Z.
        final float yaw = (float) (Mth.atan2(player.getZ() - z, player.getX() - x) * Mth.RAD_TO_DEG) - 90;
        allay.snapTo(x, y, z, yaw, 0);
        // Face the player with head and body alike.
        allay.setYHeadRot(yaw);
        allay.setYBodyRot(yaw);
        // The tag marks preview allays; nothing in this class reads it back.
        allay.addTag(TAG);
        allay.skipSpawnAnimation();
        // The entity is in the level before the owner data is loaded into it.
        level.addFreshEntity(allay);

        // Owned by the player and ordered to stay.
        final var tag = EntityNbt.saveWithoutId(allay);
        tag.store("Owner", UUIDUtil.CODEC, player.getUUID());
        tag.putBoolean("OrderedToStay", true);
        EntityNbt.load(allay, tag);
        // No AI and no gravity keep the allay exactly where it was placed, at its hover height,
        // unless a step moves it.
        allay.setNoAi(true);
        allay.setNoGravity(true);
        allay.setCustomName(Component.literal(name));
        allay.setCustomNameVisible(true);
        return allay;
    }

    /**
     * Sets a fixed scene: time 6000, clear weather for 36000 ticks and creative mode. It then
     * builds the job ring and face ring around the player and registers the line.
     */
    static void start(final ServerPlayer player) {
        final var level = player.level();
        AllayTime.setDayTime(level, 6000);
        level.getServer().setWeatherParameters(36_000, 0, false, false);
        player.setGameMode(GameType.CREATIVE);
        // Clear the area around the player down to a smooth stone floor, and drop loose items.
        final var center = player.blockPosition();
        // A 23 by 23 column from one block below the player to 40 above is reset: the layer under
        // the player's feet becomes smooth stone and everything else air.
        final int span = 11;
        for (final var pos : BlockPos.betweenClosed(
                center.offset(-span, -1, -span), center.offset(span, 40, span))) {
            level.setBlockAndUpdate(pos, pos.getY() == center.getY() - 1
                    ? Blocks.SMOOTH_STONE.defaultBlockState()
                    : Blocks.AIR.defaultBlockState());
        }
        // Item entities are removed in a box 8 blocks wider than the cleared area on each side and
        // 48 blocks up and down.
        level.getEntitiesOfClass(ItemEntity.class,
                new AABB(center).inflate(span + 8, 48, span + 8)).forEach(ItemEntity::discard);
        player.getAbilities().flying = false;
        player.onUpdateAbilities();
        // Flying is turned off, and the player is moved to the block's centre facing yaw 0 and
        // pitch 0, with the server-side position set as well.
        player.connection.teleport(center.getX() + .5, center.getY(), center.getZ() + .5, 0, 0);
        player.setPos(center.getX() + .5, center.getY(), center.getZ() + .5);
        final var line = new AnimationLine();
        final var jobs = jobs();

        for (int i = 0; i < jobs.size(); i++) {
            // Jobs are spread over half a circle. With 13 jobs, job i sits at angle pi*i/12, from
            // +X (i=0) through +Z to -X (i=12); a single job would sit at pi/2.
            final double angle = Math.PI * (jobs.size() == 1 ? 0.5 : (double) i / (jobs.size() - 1));
            final var job = jobs.get(i);
            job.allay = spawn(level, player,
                    player.getX() + Math.cos(angle) * JOB_RADIUS, center.getY() + job.hover,
                    player.getZ() + Math.sin(angle) * JOB_RADIUS, job.job);
            // Starts are staggered by a tick per job.
            job.allay.setItemInHand(InteractionHand.MAIN_HAND, tool(i));
            // Job 0 starts at tick 10 and job 12 at tick 22.
            job.left = 10 + i;
            line.actors.add(job);
        }

        // The eight faces stand in the other half ring, each pinned to its face.
        final var names = new String[] {"Calm", "Happy", "Love", "Sleepy", "Sad", "Scared", "Eager", "Hurt"};
        // `order` maps slot i to a face index; as the identity, slot i shows face i.
        final int[] order = {0, 1, 2, 3, 4, 5, 6, 7};
        for (int i = 0; i < order.length; i++) {
            // Faces fill the other half circle, angles pi to 2pi in steps of pi/7, on the player's
            // -Z side.
            final double angle = Math.PI + Math.PI * i / (order.length - 1);
            final var face = spawn(level, player, player.getX() + Math.cos(angle) * FACE_RADIUS,
                    center.getY() + HOVER, player.getZ() + Math.sin(angle) * FACE_RADIUS, names[i]);
            // Faces are not added to the line's actors, so they are never ticked and keep their
            // pinned face.
            face.forceFace(order[i]);
        }

        // From here the line advances through `onTick` on every server tick.
        NeoForge.EVENT_BUS.register(line);
        AllayFolks.LOGGER.info("allayfolks preview: animation line, {} jobs, {} faces",
                jobs.size(), order.length);
    }

    // ===================== animfilm =====================

    private static final int FILM_EVERY = 5;
    /**
     * FILM_EVERY sets how often a shot name is issued (every 5 ticks). FILM_GAP is added to every
     * step's length and to the wait before a new actor's first step.
     */
    private static final int FILM_GAP = 6;
    /**
     * The film in progress, or null; while it is set, any registered instance with no actors
     * drives it.
     */
    @Nullable
    private static FilmState film;

    /// Length of the still steps of the everyday line.
    private static final int LIFE_LOOP = 50;

    /**
     * One-shot on the `movement` controller, paced by JobPace.life and followed by GAP_TICKS.
     */
    private static Step lifeOnce(final String anim) {
        return new Step(anim, JobPace.life(anim).t(length(anim)) + GAP_TICKS, allay ->
                allay.triggerAnim("movement", anim));
    }

    /**
     * Builds the everyday line as one actor: idle, a walk, dance, sit, two held items, the
     * one-shots, then each face for 40 ticks. The walk and idle-after-walk steps read `film.home`,
     * so this line needs a running film.
     */
    private static List<Actor> life() {
        final var line = new Actor("Everyday");
        line.steps.add(new Step("idle", LIFE_LOOP, allay -> {}));
        // Strolls back and forth along the allay's side around its home spot.
        line.steps.add(new Step("walk", 80, a -> {}, (a, t) -> {
            final float yaw = a.getYRot() * Mth.DEG_TO_RAD;
            // `stroll` swings between -0.8 and 0.8 blocks with a 30-tick period; at t = 7 it is
            // sin(1.466) * 0.8, about 0.80.
            final double stroll = Math.sin(t * Math.PI * 2 / 30) * 0.8;
            // The offset runs along (-cos yaw, -sin yaw), the allay's sideways axis, so it strolls
            // across the camera's view without turning.
            final var at = film.home.add(-Mth.cos(yaw) * stroll, 0, -Mth.sin(yaw) * stroll);
            a.snapTo(at.x, at.y, at.z, a.getYRot(), 0);
        }));
        // Puts the allay back exactly at home, wherever the sine left it on the walk's last tick.
        line.steps.add(new Step("idle after walk", 30,
                a -> a.snapTo(film.home.x, film.home.y, film.home.z, a.getYRot(), 0)));
        line.steps.add(new Step("dance", 60, a -> a.setDancing(true), (a, t) -> {
            // Set again on every filmed tick, so the allay keeps dancing for the whole step.
            a.setDancing(true);
        }));
        line.steps.add(new Step("sit", LIFE_LOOP, a -> a.setSitting(true)));
        line.steps.add(new Step("holding", LIFE_LOOP,
                a -> a.setItemInHand(InteractionHand.MAIN_HAND, stack(Items.APPLE))));
        line.steps.add(new Step("holding_tool", LIFE_LOOP,
                a -> a.setItemInHand(InteractionHand.MAIN_HAND, stack(Items.IRON_SWORD))));
        for (final var anim : new String[] {"spawn", "hurt", "pickup", "eat",
                "interact1", "interact2", "interact3",
                "arm_pat", "arm_feed", "arm_give"}) {
            line.steps.add(lifeOnce(anim));
        }

        final var faces = new String[] {"face calm", "face happy", "face love", "face sleepy",
                "face sad", "face scared", "face eager", "face hurt"};
        // Identity order: step i pins face i.
        final int[] order = {0, 1, 2, 3, 4, 5, 6, 7};
        for (int i = 0; i < faces.length; i++) {
            final int face = order[i];
            // `face` is a per-iteration local, so each lambda captures its own value.
            line.steps.add(new Step(faces[i], 40, a -> a.forceFace(face)));
        }

        return List.of(line);
    }

    /**
     * Undoes the everyday line's dance, sit, pinned face and held item; the film runs it after
     * `clear` before each everyday step.
     */
    private static void clearLife(final AbstractModAllay a) {
        a.setDancing(false);
        a.setSitting(false);
        a.forceFace(-1);
        a.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    /**
     * All state of one film run. `actor` indexes `jobs` and `step` indexes that actor's steps,
     * both -1 before their first. `left` counts down the current wait, `frame` numbers shots
     * within a step and `ticks` counts every filmed tick.
     */
    private static final class FilmState {
        final ServerPlayer player;
        final ServerLevel level;
        final Vec3 spot;
        final List<Actor> jobs;
        final boolean life;
        /// Where the current actor was spawned; the walk strolls around it and the camera holds on it.
        Vec3 home;
        /**
         * `left` starts at 20, so the first actor spawns on the 20th tick.
         */
        int actor = -1, step = -1, left = 20, frame, ticks;
        /// Ticks into the current step.
        int stepTicks;

        /**
         * Uses either the everyday line or a fresh jobs() list; `spot` is the centre of the
         * player's block at floor level.
         */
        FilmState(final ServerPlayer player, final Vec3 spot, final boolean life) {
            this.player = player;
            this.level = player.level();
            this.spot = spot;
            this.jobs = life ? AnimationLine.life() : AnimationLine.jobs();
            this.life = life;
        }
    }

    /// Films every actor step by step from one spot, naming the shots af_actor_step_frame.
    static void film(final ServerPlayer player) {
        // Films the job actors rather than the everyday line.
        film(player, false);
    }

    /**
     * Clears a 17 by 17 area from one block below to 20 above, with a smooth stone floor. Flying
     * is turned on so the camera player does not fall between teleports, and an instance with no
     * actors is registered to drive the film.
     */
    static void film(final ServerPlayer player, final boolean life) {
        final var level = player.level();
        level.getServer().setWeatherParameters(36_000, 0, false, false);
        player.setGameMode(GameType.CREATIVE);
        final var center = player.blockPosition();
        for (final var pos : BlockPos.betweenClosed(center.offset(-8, -1, -8), center.offset(8, 20, 8))) {
            level.setBlockAndUpdate(pos, pos.getY() == center.getY() - 1
                    ? Blocks.SMOOTH_STONE.defaultBlockState()
                    : Blocks.AIR.defaultBlockState());
        }
        level.getEntitiesOfClass(ItemEntity.class, new AABB(center).inflate(16)).forEach(ItemEntity::discard);
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
        film = new FilmState(player, new Vec3(center.getX() + .5, center.getY(), center.getZ() + .5), life);
        // This instance has no actors, so its `onTick` only calls `tickFilm` while `film` is set.
        NeoForge.EVENT_BUS.register(new AnimationLine());
        AllayFolks.LOGGER.info("allayfolks animfilm: {} jobs", film.jobs.size());
    }

    /**
     * Runs once per tick while filming. It keeps the time at 6000, aims the camera, names a shot
     * every FILM_EVERY ticks and runs the step's per-tick action. When `left` runs out it starts
     * the next step, retires the actor and spawns the next, or ends the film.
     */
    private static void tickFilm() {
        final var f = film;
        AllayTime.setDayTime(f.level, 6000);
        f.ticks++;
        // `actor` is null during the initial wait, while the index is -1.
        final var actor = f.actor >= 0 && f.actor < f.jobs.size() ? f.jobs.get(f.actor) : null;

        if (actor != null && actor.allay != null) {
            final var allay = actor.allay;
            // The camera looks at the actor from in front of it, off to one side and a touch above.
            final float yaw = allay.getYRot() * Mth.DEG_TO_RAD;
            final var forward = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
            final var right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
            // For the everyday line the camera holds on `home`, so the walk crosses a still frame;
            // otherwise it follows the allay's position.
            final var target = (f.life && f.home != null ? f.home : allay.position()).add(0, 0.3, 0);
            // Nothing but players may stand near the everyday allay.
            if (f.life) {
                f.level.getEntities(allay, allay.getBoundingBox().inflate(6), e -> !(e instanceof Player))
                        .forEach(Entity::discard);
            }
            // Eye offset from the target: 1.05 forward, 0.75 sideways and 0.35 up.
            final var eye = target.add(forward.scale(1.05)).add(right.scale(0.75)).add(0, 0.35, 0);
            final var sight = target.subtract(eye);
            // Yaw uses the same formula as `spawn`. For pitch, the eye is 0.35 above the target
            // and sqrt(1.05^2 + 0.75^2) = 1.29 away horizontally, so atan2(-0.35, 1.29) is about
            // -15.2 degrees, and the negated pitch looks 15.2 degrees down.
            final float camYaw = (float) (Mth.atan2(sight.z, sight.x) * Mth.RAD_TO_DEG) - 90;
            final float camPitch = (float) -(Mth.atan2(sight.y, sight.horizontalDistance()) * Mth.RAD_TO_DEG);
            // Subtracting the eye height puts the player's eyes, not feet, at `eye`.
            f.player.connection.teleport(eye.x, eye.y - f.player.getEyeHeight(), eye.z, camYaw, camPitch);

            // Shot timing uses the global tick count, so a step's first shot can land 1 to 5 ticks
            // in. Actor 3, step 2, frame 7 gives af_03_02_007.
            if (f.step >= 0 && f.ticks % FILM_EVERY == 0) {
                SkillTour.SHOT.set(String.format("af_%02d_%02d_%03d", f.actor, f.step, f.frame++));
            }

            // `each` receives `stepTicks` before it is incremented, so its first call sees 0.
            if (f.step >= 0 && actor.steps.get(f.step).each() != null) {
                actor.steps.get(f.step).each().accept(allay, f.stepTicks);
            }

            f.stepTicks++;
        }

        // When `left` reaches zero, the actor moves to its next step if it has one; otherwise the
        // film moves to the next actor.
        if (--f.left > 0) return;
        if (actor != null && actor.allay != null && f.step + 1 < actor.steps.size()) {
            f.step++;
            f.frame = 0;
            final var step = actor.steps.get(f.step);
            // A step lasts its own ticks plus FILM_GAP; a 37-tick one-shot is held for 43 ticks.
            f.left = step.ticks() + FILM_GAP;
            f.stepTicks = 0;
            // Each step starts from a reset allay; the everyday line also drops its dance, sit,
            // face and held item.
            clear(actor.allay);
            if (f.life) clearLife(actor.allay);
            actor.allay.setCustomName(Component.literal(actor.job + ": " + step.label()));
            step.enter().accept(actor.allay);
            AllayFolks.LOGGER.info("allayfolks animfilm: af_{} {} {} = {}",
                    String.format("%02d_%02d", f.actor, f.step), actor.job, step.label(), step.ticks());
            return;
        }

        // The actor is done: it is removed and the next one is spawned in its place.
        if (actor != null && actor.allay != null) actor.allay.discard();
        // `step` returns to -1 so the new actor's first step starts at index 0.
        f.actor++;
        f.step = -1;
        // After the last actor, SHOT is set to quit and `film` is nulled; the registered instance
        // stays on the bus, but its `onTick` then does nothing.
        if (f.actor >= f.jobs.size()) {
            AllayFolks.LOGGER.info("allayfolks animfilm: done");
            SkillTour.SHOT.set("quit");
            film = null;
            return;
        }

        final var next = f.jobs.get(f.actor);
        // The allay is spawned at the fixed spot plus the actor's hover, facing the player's
        // current position.
        next.allay = spawn(f.level, f.player, f.spot.x, f.spot.y + next.hover, f.spot.z, next.job);
        // Job actors hold their tool; the everyday line holds nothing.
        next.allay.setItemInHand(InteractionHand.MAIN_HAND, f.life ? ItemStack.EMPTY : tool(f.actor));
        // `home` is read after spawning, so it includes the hover height.
        f.home = next.allay.position();
        // The new actor's first step starts after FILM_GAP + 9 = 15 ticks.
        f.left = FILM_GAP + 9;
    }

    /**
     * Every registered instance receives this after each server tick.
     */
    @SubscribeEvent
    public void onTick(final ServerTickEvent.Post event) {
        // An instance with no actors drives the film while one is set; instances with actors tick
        // them regardless of the film.
        if (film != null && actors.isEmpty()) {
            tickFilm();
            return;
        }
        for (final var actor : actors) actor.tick();
    }
}
