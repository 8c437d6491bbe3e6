package com.renronix.allayfolks.gametest;
import com.renronix.allayfolks.block.AllayChestBlockEntity;
import com.renronix.allayfolks.block.AllayDoorBlockEntity;
import com.renronix.allayfolks.block.AllayHomeBlockEntity;
import com.renronix.allayfolks.block.AllayLanternBlock;
import com.renronix.allayfolks.block.AllayLanternBlockEntity;
import com.renronix.allayfolks.block.BraidedVineBlock;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.registry.ModBlocks;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * All tests build on the "platform" structure; DOOR and the other positions are relative to it,
 * and converted positions are used where the level itself is read.
 */
@PrefixGameTestTemplate(false)
@GameTestHolder("allayfolks")
public final class AllayGameTests {

    /** Where the door goes in each test. */
    private static final BlockPos DOOR = new BlockPos(3, 2, 3);

    /** A bare-handed punch on an occupied chest brings its allay out on top. */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void allayChestHomeAnswersAKnock(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        AllayChestBlockEntity chest = placeAllayChest(helper);
        UUID id = allay.m_20148_();

        helper.m_246336_(chest.tryAddOccupant(allay), "it didn't move into the chest");
        helper.m_246336_(chest.getOccupantCount() == 1 && allay.m_213877_(), "it isn't inside");

        // A bare-handed knock.
        hold(player, ItemStack.f_41583_);
        punch(helper, DOOR, player);
        BlockPos at = helper.m_177449_(DOOR);
        helper.m_177361_(() -> {
            Entity entity = helper.m_177100_().m_8791_(id);
            // Half a block above the chest's own y is the line for "on top". An allay still level
            // with the chest fails, and so does no entity with that id.
            helper.m_246336_(entity instanceof AbstractModAllay out && out.m_20186_() > at.m_123342_() + 0.5,
                    "it didn't come out on top");
            helper.m_246336_(chest.getOccupantCount() == 0, "it's still inside too");
        });
    }

    /**
     * Right-clicking opens the chest without disturbing its allay; a punch brings it out,
     * and a punch while it's out calls it back in.
     */
    @GameTest(template = "platform", timeoutTicks = 400)
    public static void allayChestPunchKnocksClickOpens(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        AllayChestBlockEntity chest = placeAllayChest(helper);
        UUID id = allay.m_20148_();
        helper.m_246336_(chest.tryAddOccupant(allay), "it didn't move in");

        // Opening is safe: a click doesn't call its allay out.
        hold(player, ItemStack.f_41583_);
        helper.m_246440_(DOOR, player);
        helper.m_246336_(player.f_36096_ != player.f_36095_, "a click didn't open it");
        // Close it again.
        player.m_6915_();
        // This check at 30 must run before the punch at 31. A punch any earlier would empty the
        // chest and fail this check.
        helper.m_177306_(30L, () ->
                helper.m_246336_(chest.getOccupantCount() == 1, "a click knocked it out"));

        // Then punch it out.
        helper.m_177306_(31L, () -> punch(helper, DOOR, player));
        // One-element arrays let the per-tick callback record what the final check reads, since
        // lambdas only capture effectively final locals.
        boolean[] wasOut = {false};
        boolean[] calledBack = {false};
        // Once it's out and done moving, punch again.
        helper.m_177423_(() -> {
            // This guard makes the second punch happen once. Without it, every tick the allay is
            // out would punch again.
            if (!wasOut[0]) {
                Entity entity = helper.m_177100_().m_8791_(id);
                if (entity instanceof AbstractModAllay out
                        && !out.isMovingThroughChest() && chest.getOccupantCount() == 0) {
                    wasOut[0] = true;
                    // Out and waiting: a punch here should call it back in.
                    punch(helper, DOOR, player);
                    calledBack[0] = true;
                }
            }
        });
        helper.m_177361_(() -> {
            // calledBack is set only after the allay was seen out, so this also proves the first
            // punch worked.
            helper.m_246336_(calledBack[0], "a punch didn't bring it out");
            helper.m_246336_(chest.getOccupantCount() == 1, "a punch while it was out didn't call it back in");
        });
    }

    /** Punching an allay door brings its allay out. */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void allayDoorPunchKnocks(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        BlockPos at = placeDoor(helper);
        AllayDoorBlockEntity door = (AllayDoorBlockEntity) helper.m_177100_().m_7702_(at);
        UUID id = allay.m_20148_();

        helper.m_246336_(door.tryAddOccupant(allay), "it didn't move in");
        // Knock bare-handed.
        helper.m_177100_().m_8055_(at).m_60686_(helper.m_177100_(), at, player);
        helper.m_177361_(() -> {
            helper.m_246336_(helper.m_177100_().m_8791_(id) instanceof AbstractModAllay, "it didn't come out");
            helper.m_246336_(door.getOccupantCount() == 0, "it's still inside too");
        });
    }

    /** Places an allay lantern at DOOR with the given face, with stone above it and to its south. */
    private static AllayLanternBlockEntity placeLantern(GameTestHelper helper, AttachFace face) {
        // Something for it to hang from.
        helper.m_177245_(DOOR.m_7494_(), Blocks.f_50069_);
        helper.m_177245_(DOOR.m_122019_(), Blocks.f_50069_);
        helper.m_177252_(DOOR, ModBlocks.ALLAY_LANTERN.get().m_49966_()
                .m_61124_(AllayLanternBlock.FACE, face).m_61124_(AllayLanternBlock.FACING, Direction.NORTH));
        return (AllayLanternBlockEntity) helper.m_177100_().m_7702_(helper.m_177449_(DOOR));
    }

    /**
     * The lantern lights while its allay is inside and goes dark when a knock brings it out;
     * its door's light follows how far it's open.
     */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void allayLanternLightsWhileItsAllayIsIn(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        AllayLanternBlockEntity lantern = placeLantern(helper, AttachFace.CEILING);
        BlockPos at = helper.m_177449_(DOOR);
        UUID id = allay.m_20148_();

        helper.m_246336_(lantern.tryAddOccupant(allay), "it didn't move in");
        helper.m_246336_(AllayHomeBlockEntity.themeOf(allay.m_6095_()).equals(lantern.getTheme()),
                "it didn't take its allay's look: " + lantern.getTheme());
        // Give the block state a couple of ticks to update.
        helper.m_177306_(2L, () -> {
            helper.m_246336_(helper.m_177100_().m_8055_(at).m_61143_(AllayLanternBlock.LIT),
                    "it isn't lit with its allay in");
            // Its own light while lit.
            int light = helper.m_177100_().m_7146_(at);
            // Any level from 9 to 15 passes, so the exact lit brightness may change without
            // breaking this.
            helper.m_246336_(light >= 9 && light <= 15, "lit, but its light is " + light);
            // The door's light reads by how far it's open: a crack lets some out, wide open lets it all,
            // shut lets none.
            helper.m_246336_(lantern.doorLightAt("knock", 1.5f) > 0, "a crack lets no light out");
            helper.m_246336_(lantern.doorLightAt("knock", 2.8f) == 15,
                    "wide open isn't full light: " + lantern.doorLightAt("knock", 2.8f));
            helper.m_246336_(lantern.doorLightAt("knock", 0.7f) == 0, "shut, its door lets light out");

            // Knock it out: the lamp goes dark with it.
            helper.m_177100_().m_8055_(at).m_60686_(helper.m_177100_(), at, player);
            helper.m_177361_(() -> {
                helper.m_246336_(helper.m_177100_().m_8791_(id) instanceof AbstractModAllay,
                        "a knock didn't bring it out");
                // Retried until it holds or the 200-tick timeout ends the test, since the lamp may
                // go dark a few ticks after the allay leaves.
                helper.m_277053_(helper.m_177100_().m_8055_(at).m_61143_(AllayLanternBlock.LIT),
                        "still lit with its allay out");
            });
        });
    }

    /**
     * The lantern can only hang where something holds it; standing on the floor it needs
     * nothing. A chain holds it too.
     */
    @GameTest(template = "platform")
    public static void allayLanternNeedsSomethingToHangFrom(GameTestHelper helper) {
        BlockState lanterns = ModBlocks.ALLAY_LANTERN.get().m_49966_()
                .m_61124_(AllayLanternBlock.FACING, Direction.NORTH);
        BlockPos at = helper.m_177449_(DOOR);
        // Each pass resets both neighbours to air first. The previous pass left stone there, which
        // would otherwise let every later face pass the unsupported check.
        for (AttachFace face : AttachFace.values()) {
            // Open air above and beside it.
            helper.m_177245_(DOOR.m_7494_(), Blocks.f_50016_);
            helper.m_177245_(DOOR.m_122019_(), Blocks.f_50016_);
            BlockState state = lanterns.m_61124_(AllayLanternBlock.FACE, face);
            // Standing on the floor needs nothing; the other faces need something to hang from.
            boolean onFloor = face == AttachFace.FLOOR;
            // Comparing with onFloor checks both ways: the floor face must survive with nothing
            // around it, and every other face must fail.
            helper.m_246336_(state.m_60710_(helper.m_177100_(), at) == onFloor,
                    face + " with nothing to hang from: " + state.m_60710_(helper.m_177100_(), at));

            // Something for it to hang from: stone above and beside it.
            helper.m_177245_(DOOR.m_7494_(), Blocks.f_50069_);
            helper.m_177245_(DOOR.m_122019_(), Blocks.f_50069_);
            helper.m_246336_(state.m_60710_(helper.m_177100_(), at), face + " can't hang where it should");
        }
        // Chain holds it too.
        helper.m_177245_(DOOR.m_7494_(), Blocks.f_50184_);
        helper.m_246336_(lanterns.m_61124_(AllayLanternBlock.FACE, AttachFace.CEILING)
                        .m_60710_(helper.m_177100_(), at),
                "it can't hang from a chain");
        // Only block-state checks are made, so the test passes at once with no ticks to wait for.
        helper.m_177412_();
    }

    /**
     * Flint and steel kindles a lantern and a shovel puts it out; a kindled lantern stays lit
     * around its allay coming and going.
     */
    @GameTest(template = "platform")
    public static void allayLanternKindledNeverGoesDark(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AllayLanternBlockEntity lantern = placeLantern(helper, AttachFace.FLOOR);
        BooleanProperty kindled = AllayLanternBlock.KINDLED;

        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42409_));
        helper.m_246440_(DOOR, player);
        helper.m_246336_(helper.m_177232_(DOOR).m_61143_(kindled),
                "flint and steel didn't light nobody's lantern");
        helper.m_246336_(helper.m_177100_().m_7146_(helper.m_177449_(DOOR)) > 0,
                "kindled, but it gives off no light");

        // A shovel puts it back out.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42421_));
        helper.m_246440_(DOOR, player);
        helper.m_277053_(helper.m_177232_(DOOR).m_61143_(kindled), "a shovel didn't put it out");

        // Kindle it again and move an allay in.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42409_));
        helper.m_246440_(DOOR, player);
        AbstractModAllay allay = pet(helper, player, false);
        UUID id = allay.m_20148_();
        helper.m_246336_(lantern.tryAddOccupant(allay), "it didn't move in");
        BlockPos at = helper.m_177449_(DOOR);
        // Give the block state a couple of ticks to update.
        helper.m_177306_(2L, () -> {
            helper.m_246336_(helper.m_177232_(DOOR).m_61143_(kindled),
                    "an allay moving in put it out");
            helper.m_246336_(helper.m_177232_(DOOR).m_61143_(AllayLanternBlock.LIT),
                    "its allay's light isn't on");
            helper.m_177100_().m_8055_(at).m_60686_(helper.m_177100_(), at, player);
            helper.m_177361_(() -> {
                helper.m_246336_(helper.m_177100_().m_8791_(id) instanceof AbstractModAllay,
                        "a knock didn't bring it out");
                // With its allay gone, LIT must turn off while the light stays above zero. Only
                // the kindling keeps it bright.
                helper.m_277053_(helper.m_177232_(DOOR).m_61143_(AllayLanternBlock.LIT),
                        "still its allay's light");
                helper.m_246336_(helper.m_177100_().m_7146_(at) > 0,
                        "kindled, but dark with its allay out");
            });
        });
    }

    /** A braided vine hangs like a chain: only its last block is a tip, it's solid and climbable, and lanterns hang from it. */
    @GameTest(template = "platform")
    public static void braidedVineHangsLikeAChain(GameTestHelper helper) {
        BraidedVineBlock vine = (BraidedVineBlock) ModBlocks.BRAIDED_VINE.get();
        // With nothing above, it can't hang.
        helper.m_277053_(vine.m_49966_().m_60710_(helper.m_177100_(),
                helper.m_177449_(DOOR.m_7494_())), "a vine hangs from nothing");

        // Stone goes at +3 with vines at +2 and +1, and the lantern later goes at DOOR under the
        // lowest vine. Top-down order gives each vine support as it is placed.
        helper.m_177245_(DOOR.m_6630_(3), Blocks.f_50069_);
        helper.m_177245_(DOOR.m_6630_(2), vine);
        helper.m_177245_(DOOR.m_6630_(1), vine);
        // Only the lowest vine is a tip.
        helper.m_277053_(helper.m_177232_(DOOR.m_6630_(2)).m_61143_(BraidedVineBlock.TIP),
                "the upper vine is a tip");
        helper.m_246336_(helper.m_177232_(DOOR.m_6630_(1)).m_61143_(BraidedVineBlock.TIP),
                "the last vine isn't a tip");
        // It has a collision shape.
        helper.m_277053_(helper.m_177232_(DOOR.m_6630_(1))
                .m_60812_(helper.m_177100_(), helper.m_177449_(DOOR.m_6630_(1))).m_83281_(),
                "the vine isn't solid");
        // Climbable like chain and vines.
        helper.m_246336_(helper.m_177232_(DOOR.m_6630_(1)).m_204336_(BlockTags.f_13082_), "the vine isn't climbable");
        // A hanging lantern can hang from the lowest vine.
        BlockState lantern = ModBlocks.ALLAY_LANTERN.get().m_49966_()
                .m_61124_(AllayLanternBlock.FACE, AttachFace.CEILING);
        helper.m_246336_(lantern.m_60710_(helper.m_177100_(), helper.m_177449_(DOOR)), "a lantern can't hang from the vine");
        // Hung there, the lantern knows it hangs from a braided vine.
        helper.m_177252_(DOOR, lantern);
        helper.m_246336_(helper.m_177347_(DOOR) instanceof AllayLanternBlockEntity l
                        && l.hangsFromBraid(),
                "the lantern doesn't know it hangs from a braided vine");
        // A hanging lantern has a collision shape too.
        helper.m_277053_(helper.m_177232_(DOOR).m_60812_(helper.m_177100_(),
                helper.m_177449_(DOOR)).m_83281_(), "a hanging lantern isn't solid");
        // Removing the top stone should take down the whole column. The checks below are retried
        // until all three blocks are gone or the test times out.
        helper.m_177245_(DOOR.m_6630_(3), Blocks.f_50016_);
        helper.m_177361_(() -> {
            // Both vines and the lantern go with the stone.
            helper.m_177341_(vine, DOOR.m_6630_(2));
            helper.m_177341_(vine, DOOR.m_6630_(1));
            helper.m_177341_(ModBlocks.ALLAY_LANTERN.get(), DOOR);
        });
    }

    /**
     * Each lantern model's animation file has every shared animation and the ones of its own kind.
     */
    @GameTest(template = "platform")
    public static void allayLanternHasEveryAnimation(GameTestHelper helper) {
        // The file is searched as text, not parsed. A name passes if it appears anywhere in
        // quotes, e.g. "animation.allay_lantern.calm".
        String[] common = {"calm", "excited", "sleepy", "enter", "leave", "knock", "knock_empty",
                "bump", "peek", "settle", "thunder", "shiver", "morning"};
        Map<String, String[]> own = Map.of(
                "floor", new String[] {"hop", "spin", "draft"},
                "hanging", new String[] {"bob", "twirl", "gust", "still"});
        for (String kind : own.keySet()) {
            String file = "/assets/allayfolks/animations/block/allay_lantern_" + kind + ".animation.json";
            // The path is absolute from the classpath root. Both kinds must have their file
            // shipped with the mod's assets.
            try (InputStream in = AllayGameTests.class.getResourceAsStream(file)) {
                // A missing resource fails the test here, before readAllBytes is reached.
                helper.m_246336_(in != null, "no " + file);
                String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                for (String[] names : new String[][] { common, own.get(kind) }) {
                    for (String name : names) {
                        helper.m_246336_(json.contains("\"animation.allay_lantern." + name + "\""),
                                kind + " has no " + name);
                    }
                }
            } catch (IOException e) {
                // A read error fails the test with the file's name instead of throwing out of the
                // test.
                helper.m_177284_("couldn't read " + file);
            }
        }
        helper.m_177412_();
    }

    /**
     * The chest lights up while its lid is open as its allay comes out, and goes dark
     * once the lid shuts.
     */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void allayChestLightsUpWhileOpen(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        AllayChestBlockEntity chest = placeAllayChest(helper);
        // Shut, it gives off no light.
        helper.m_246336_(chest.lightNow() == 0, "a shut chest is lit");
        helper.m_246336_(chest.tryAddOccupant(allay), "it didn't move in");

        punch(helper, DOOR, player);
        boolean[] wasLit = {false};
        // Watch every tick for light while its allay is out.
        helper.m_177423_(() -> wasLit[0] |= chest.lightNow() > 0 && chest.getOccupantCount() == 0);
        helper.m_177361_(() -> {
            helper.m_246336_(wasLit[0], "it didn't light up as its allay came out");
            // Dark again once the lid shuts, or only faint with an allay back inside.
            helper.m_246336_(chest.lightNow() == 0 || (chest.getOccupantCount() > 0 && chest.lightNow() <= 6),
                    "it stayed lit after its lid shut: " + chest.lightNow());
        });
    }

    /**
     * An allay in its chest peeks at a player walking up: the chest lights dimly and the
     * allay stays inside.
     */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void allayChestPeekLightsDimly(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        // Start the player away from the chest.
        player.m_20219_(helper.m_177227_(new Vec3(DOOR.m_123341_() + 8.5, DOOR.m_123342_(), DOOR.m_123343_() + 0.5)));
        AllayChestBlockEntity chest = placeAllayChest(helper);
        helper.m_246336_(chest.tryAddOccupant(allay), "it didn't move in");

        // Then walk up close.
        helper.m_177306_(45L, () -> player.m_20219_(
                helper.m_177227_(new Vec3(DOOR.m_123341_() + 2.5, DOOR.m_123342_(), DOOR.m_123343_() + 0.5))));
        helper.m_177361_(() -> {
            int light = chest.lightNow();
            // At least 3 but below the chest's full light of 14, which is lightAt's fully open
            // value checked below.
            helper.m_246336_(light >= 3 && light < 14, "it didn't light dimly peeking at a player walking up: " + light);
            helper.m_246336_(chest.getOccupantCount() == 1, "it came out instead of peeking");
        });
    }

    /** The chest's light follows how far its lid is open in each animation. */
    @GameTest(template = "platform")
    public static void allayChestLightFollowsTheLid(GameTestHelper helper) {
        // The light depends only on the animation and its time, so no level is needed.
        BiFunction<String, Float, Integer> at = AllayChestBlockEntity::lightAt;
        // The chest's full light is 14. The door's is 13, and a shut door keeps 6 from its window.
        int full = 14;
        helper.m_246336_(at.apply("peek", 0.0f) == 0, "lit before the lid moved: " + at.apply("peek", 0.0f));
        // A peek 1.0 into its animation must give between 6 and 13. At 2.0 the lid is fully open.
        int crack = at.apply("peek", 1.0f);
        helper.m_246336_(crack >= 6 && crack < full, "a peek's crack isn't well lit: " + crack);
        helper.m_246336_(at.apply("peek", 2.0f) == full,
                "wide open in a peek isn't fully lit: " + at.apply("peek", 2.0f));
        // Opening: partly lit early on, fully lit held open.
        helper.m_246336_(at.apply("open", 0.1f) > 0 && at.apply("open", 0.1f) < full,
                "opening isn't on its way up: " + at.apply("open", 0.1f));
        helper.m_246336_(at.apply("open", 5.0f) == full, "held open isn't fully lit");
        // The "close" animation must be dark by 0.6.
        helper.m_246336_(at.apply("close", 0.6f) == 0, "lit after the lid closed");
        // Breathing lifts the lid only a little: faint light.
        helper.m_246336_(at.apply("breathe", 1.8f) > 0 && at.apply("breathe", 1.8f) <= 6,
                "breathing isn't faint: " + at.apply("breathe", 1.8f));
        helper.m_177412_();
    }

    /** The door's light follows how far it's open in each animation. */
    @GameTest(template = "platform")
    public static void allayDoorLightFollowsTheDoor(GameTestHelper helper) {
        BiFunction<String, Float, Integer> at = AllayDoorBlockEntity::lightAt;
        int full = 13;
        helper.m_246336_(at.apply("peek", 0.0f) == 0, "lit before the door moved");
        int crack = at.apply("peek", 0.8f);
        helper.m_246336_(crack >= 5 && crack < full, "a peek's crack isn't well lit: " + crack);
        helper.m_246336_(at.apply("peek", 1.7f) == full,
                "swung wide in a peek isn't fully lit: " + at.apply("peek", 1.7f));
        helper.m_246336_(at.apply("curious", 0.8f) > 0 && at.apply("curious", 0.8f) < full,
                "a curious peek isn't dimly lit");
        // The "enter" animation must be dark by 1.15, once the door has shut behind the allay.
        helper.m_246336_(at.apply("enter", 1.15f) == 0, "lit after the door shut");
        helper.m_177412_();
    }

    /** The door lights up fully as its allay goes in, and keeps only its window's light once shut. */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void allayDoorLightsUpWhileOpen(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        // The door is looked up at the allay's own home position, not at DOOR. No door is placed
        // by this test.
        AllayDoorBlockEntity door = (AllayDoorBlockEntity) helper.m_177100_().m_7702_(allay.getHomePos());

        helper.m_246336_(door.lightNow() == 0, "a shut door gives off light");
        helper.m_246336_(door.tryAddOccupant(allay), "it didn't go in");
        boolean[] wasLit = {false};
        // Check every tick whether it was ever fully lit.
        helper.m_177423_(() -> wasLit[0] |= door.lightNow() == 13);
        // After it's had time to shut again.
        helper.m_177306_(40L, () -> helper.m_177361_(() -> {
            helper.m_246336_(wasLit[0], "it didn't light up as its allay went in");
            // Shut: only its window's light.
            helper.m_246336_(door.lightNow() == 6, "not just its window's light after its door shut: " + door.lightNow());
        }));
    }

    /** At night a pet that lives in its chest dives into it, and is only inside once the dive is done. */
    @GameTest(template = "platform", batch = "night", timeoutTicks = 400)
    public static void allayChestPetDivesIn(GameTestHelper helper) {
        // 18000 is midnight in the day cycle. The "night" batch keeps this test apart from those
        // that set day, since the time is shared by the level.
        helper.m_177100_().m_8615_(18000L);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        AllayChestBlockEntity chest = placeAllayChest(helper);

        boolean[] dove = {false};
        // This is checked every tick. While the dive is under way the chest must still report no
        // occupant.
        helper.m_177423_(() -> {
            if (allay.isMovingThroughChest()) {
                dove[0] = true;
                // Not inside until the dive is done.
                helper.m_246336_(chest.getOccupantCount() == 0, "it was inside before its dive was done");
            }
        });
        helper.m_177361_(() -> {
            helper.m_246336_(dove[0], "it went in without its dive");
            helper.m_246336_(chest.getOccupantCount() == 1 && allay.m_213877_(), "it isn't inside");
        });
    }

}
