package com.renronix.allayfolks.gametest;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.CropDetection;
import com.renronix.allayfolks.entity.job.FarmScenes;
import com.renronix.allayfolks.entity.job.FarmerJob;
import com.renronix.allayfolks.entity.job.JobPace;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AttachedStemBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CaveVines;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {

    private static void farmerSweepsGrainInOneLineUp(GameTestHelper helper, Item hoe) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(hoe));
        placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        helper.m_177245_(new BlockPos(11, 0, 9), Blocks.f_49990_);
        BlockPos[] crops = {new BlockPos(11, 1, 11), new BlockPos(13, 1, 11)};
        for (BlockPos crop : crops) {
            helper.m_177252_(crop.m_7495_(), (BlockState) Blocks.f_50093_.m_49966_().m_61124_(FarmBlock.f_53243_, 7));
            helper.m_177252_(crop, (BlockState) Blocks.f_50092_.m_49966_().m_61124_(CropBlock.f_52244_, 7));
        }
        List<Integer> lineUps = new ArrayList<>();
        // Lambdas may only capture effectively final locals, so every counter the per-tick
        // callback changes is a one-element array.
        int[] run = {0};
        int[] endedAt = {-1};                       // the tick the last line-up ended at
        int[] cutAfter = {-1};                      // ticks from the last line-up to the first crop cut
        int[] replantAfter = {-1};                  // ticks from the last line-up to the first replant
        // Both crops are placed ripe before the callback starts, so it starts from true and the
        // first loss of ripeness counts as a cut.
        boolean[] wasRipe = {true, true};
        helper.m_177423_(() -> {
            boolean sweeping = allay.getFarmWork() == FarmerJob.Work.SWEEP;
            if (sweeping) {
                run[0]++;
            } else if (run[0] > 0) {
                lineUps.add(run[0]);
                run[0] = 0;
                // This is overwritten at the end of every line-up, so each delay is measured from
                // the line-up that ended most recently before it.
                endedAt[0] = (int) helper.m_177436_();
            }
            for (int i = 0; i < crops.length; i++) {
                BlockState now = helper.m_177232_(crops[i]);
                boolean ripe = now.m_60713_(Blocks.f_50092_) && now.m_61143_(CropBlock.f_52244_) == 7;
                // Only the first cut is timed, and only once some line-up has ended. A cut before
                // any line-up is ignored.
                if (wasRipe[i] && !ripe && cutAfter[0] < 0 && endedAt[0] >= 0) {
                    cutAfter[0] = (int) helper.m_177436_() - endedAt[0];
                }
                // A replant is a crop that was not ripe on the previous call and is now wheat at
                // age 0. wasRipe is updated only after both checks, so both compare against the
                // previous call.
                if (!wasRipe[i] && now.m_60713_(Blocks.f_50092_) && now.m_61143_(CropBlock.f_52244_) == 0
                        && replantAfter[0] < 0 && endedAt[0] >= 0) {
                    replantAfter[0] = (int) helper.m_177436_() - endedAt[0];
                }
                wasRipe[i] = ripe;
            }
        });
        helper.m_177361_(() -> {
            helper.m_246336_(lineUps.size() >= 2, "it lined up " + lineUps.size() + " times, not once for each crop");
            for (int ticks : lineUps) {
                // The window runs from 4 ticks below to 6 ticks above the sweep's length. If t(24)
                // returned 24, runs of 20 to 30 ticks would pass.
                helper.m_246336_(ticks >= JobPace.FARMER.t(24) - 4 && ticks <= JobPace.FARMER.t(24) + 6,
                        "a line-up took " + ticks + " ticks, not the sweep's " + JobPace.FARMER.t(24) + ": " + lineUps);
            }
            // The cut comes right after the line-up; the replant waits until the motion is over.
            helper.m_246336_(cutAfter[0] >= 1 && cutAfter[0] <= 6,
                    "the wheat went " + cutAfter[0] + " ticks after the line-up, not at the cut");
            // The replant has to wait at least 32 ticks after the line-up ends. A replant at the
            // cut itself would fail here.
            helper.m_246336_(replantAfter[0] >= 32, "replanted " + replantAfter[0] + " ticks after the line-up, before the finish was over");
            for (BlockPos crop : crops) {
                BlockState now = helper.m_177232_(crop);
                helper.m_246336_(now.m_60713_(Blocks.f_50092_) && now.m_61143_(CropBlock.f_52244_) == 0,
                        "a crop wasn't replanted");
            }
            helper.m_246336_(inventoryHas(allay, Items.f_42405_), "no wheat in its inventory");
        });
    }

    /** One crop harvested and replanted, worked at from above it but not too high. */
    private static void farmerHarvests(GameTestHelper helper, Block plant, Item gives, FarmerJob.Work way, double over, double under) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42387_));
        placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        helper.m_177245_(new BlockPos(11, 0, 9), Blocks.f_49990_);
        BlockPos crop = new BlockPos(11, 1, 11);
        helper.m_177252_(crop.m_7495_(), (BlockState) Blocks.f_50093_.m_49966_().m_61124_(FarmBlock.f_53243_, 7));
        helper.m_177252_(crop, (BlockState) plant.m_49966_().m_61124_(CropBlock.f_52244_, 7));
        BlockPos at = helper.m_177449_(crop);
        boolean[] tugged = {false};
        boolean[] onLeaves = {false};
        double[] highest = {-1};
        boolean[] bare = {false};
        helper.m_177423_(() -> {
            // The spot has to be empty at some point once the work started, before the replant.
            bare[0] |= tugged[0] && helper.m_177232_(crop).m_60795_();
            if (allay.getFarmWork() != way) {
                return;
            }
            // It has to get more than 'over' above the crop's floor while at it.
            tugged[0] = true;
            // Being above the floor plus 'over' once is enough. 'highest' keeps the maximum, which
            // then has to stay below 'under'.
            onLeaves[0] |= allay.m_20186_() > at.m_123342_() + over;
            highest[0] = Math.max(highest[0], allay.m_20186_() - at.m_123342_());
            // This is checked on every call during the work, so the harvest may only land after
            // the work ends.
            helper.m_246336_(!inventoryHas(allay, gives), "it had the harvest before it was done");
        });
        helper.m_177361_(() -> {
            helper.m_246336_(tugged[0], "it never worked at the crop as " + way);
            helper.m_246336_(onLeaves[0], "it worked from too low down in the crop");
            helper.m_246336_(highest[0] < under, "it worked from " + highest[0] + " over the crop's floor, too high (its fists in the air)");
            helper.m_246336_(inventoryHas(allay, gives), "no harvest in its inventory yet");
            BlockState now = helper.m_177232_(crop);
            helper.m_246336_(now.m_60713_(plant) && now.m_61143_(CropBlock.f_52244_) == 0, "the crop wasn't replanted");
            helper.m_246336_(bare[0], "the seedling was there before it planted it");
            helper.m_246336_(allay.getFarmWork() == FarmerJob.Work.NONE, "it's still at it");
        });
    }

    private static void farmerPlaysScene(GameTestHelper helper, BlockPos at, FarmerJob.Scene scene, int finish, Item fruit) {
        // A supplier that returns null adds no check, because the final assertion passes on null.
        farmerPlaysScene(helper, at, scene, finish, fruit, () -> null);
    }

    @GameTest(template = "platform", timeoutTicks = 1200, batch = "farm_scene_glow")
    public static void farmerSceneGlowSwing(GameTestHelper helper) {
        // The 5×5 layer at y 6 sits directly over the two vine pieces below it.
        for (int x = 9; x <= 13; x++) {
            for (int z = 9; z <= 13; z++) {
                helper.m_177245_(new BlockPos(x, 6, z), Blocks.f_50069_);
            }
        }
        helper.m_177252_(new BlockPos(11, 5, 11), (BlockState) Blocks.f_152539_.m_49966_().m_61124_(CaveVines.f_152949_, false));
        helper.m_177252_(new BlockPos(11, 4, 11), (BlockState) Blocks.f_152538_.m_49966_().m_61124_(CaveVines.f_152949_, true));
        // The scene is aimed at the lower vine piece, the one placed with the property true, given
        // as an absolute position.
        farmerPlaysScene(helper, helper.m_177449_(new BlockPos(11, 4, 11)), FarmerJob.Scene.GLOW, 1, Items.f_151079_);
    }

    @GameTest(template = "platform", timeoutTicks = 1200, batch = "farm_scene_melon")
    public static void farmerSceneMelon(GameTestHelper helper) {
        BlockPos stem = new BlockPos(10, 1, 11);
        helper.m_177252_(stem.m_7495_(), (BlockState) Blocks.f_50093_.m_49966_().m_61124_(FarmBlock.f_53243_, 7));
        helper.m_177252_(stem, (BlockState) Blocks.f_50188_.m_49966_().m_61124_(AttachedStemBlock.f_48830_, Direction.EAST));
        helper.m_177245_(stem.m_122029_(), Blocks.f_50186_);
        // The scene's spot is the block placed next to the stem, not the stem itself.
        farmerPlaysScene(helper, helper.m_177449_(stem.m_122029_()), FarmerJob.Scene.MELON, 0, Items.f_42028_);
    }

    @GameTest(template = "platform", timeoutTicks = 1200, batch = "farm_scene_berry")
    public static void farmerSceneBerry(GameTestHelper helper) {
        BlockPos bush = new BlockPos(11, 1, 11);
        helper.m_177245_(bush.m_7495_(), Blocks.f_50440_);
        helper.m_177252_(bush, (BlockState) Blocks.f_50685_.m_49966_().m_61124_(SweetBerryBushBlock.f_57244_, 3));
        farmerPlaysScene(helper, helper.m_177449_(bush), FarmerJob.Scene.BERRY, 1, Items.f_42780_);
    }

    @GameTest(template = "platform", timeoutTicks = 1200, batch = "farm_scene_cocoa")
    public static void farmerSceneCocoa(GameTestHelper helper) {
        BlockPos log = new BlockPos(11, 2, 12);
        helper.m_177245_(log.m_7495_(), Blocks.f_50002_);
        helper.m_177245_(log, Blocks.f_50002_);
        BlockPos logAt = helper.m_177449_(log);
        // This goes through the level, so the pod is placed at the absolute position next to the
        // log with flag 3.
        helper.m_177100_().m_7731_(logAt.m_122012_(), (BlockState) ((BlockState) Blocks.f_50262_.m_49966_()
                .m_61124_(CocoaBlock.f_51736_, 2)).m_61124_(CocoaBlock.f_54117_, Direction.SOUTH), 3);
        farmerPlaysScene(helper, logAt.m_122012_(), FarmerJob.Scene.COCOA, 2, Items.f_42533_);
    }

    @GameTest(template = "platform", timeoutTicks = 2400, batch = "farm_scene_cocoa_sides")
    public static void farmerPicksCocoaOnEverySide(GameTestHelper helper) {
        // Every pod uses finish 0, so the check only covers whether each pod gets a scene.
        FarmerJob.sceneFinishForTests = 0;
        setDay(helper);
        keepAreaRunning(helper);
        // A log with four pods, one on each side: the scan has to see all of them.
        BlockPos log = new BlockPos(11, 2, 11);
        helper.m_177245_(log.m_7495_(), Blocks.f_50002_);
        helper.m_177245_(log, Blocks.f_50002_);
        BlockPos logAt = helper.m_177449_(log);
        List<BlockPos> pods = new ArrayList<>();
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos pod = logAt.m_121945_(side);
            // Each pod goes on one horizontal side of the log, with its facing derived from that
            // side.
            helper.m_177100_().m_7731_(pod, (BlockState) ((BlockState) Blocks.f_50262_.m_49966_().m_61124_(CocoaBlock.f_51736_, 2)).m_61124_(CocoaBlock.f_54117_, side.m_122424_()), 3);
            pods.add(pod);
        }
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42387_));
        placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        Set<BlockPos> scenes = new HashSet<>();
        FarmScenes.sentForTests = payload -> {
            // Only this allay's COCOA line-ups are recorded. The set ignores repeats at the same
            // pod.
            if (payload.allay() == allay.m_19879_() && payload.anim().equals(FarmerJob.Scene.COCOA.lineUp)) {
                scenes.add(payload.pos());
            }
        };
        helper.m_177361_(() -> {
            for (BlockPos pod : pods) {
                helper.m_246336_(scenes.contains(pod), "no cocoa scene at the pod " + pod.m_121996_(logAt)
                        + " from the log (scenes: " + scenes.size() + ", allay at " + allay.m_20182_().m_82546_(Vec3.m_82539_(logAt)) + ")");
                helper.m_246336_(helper.m_177100_().m_8055_(pod).m_61143_(CocoaBlock.f_51736_) < 2, "pod not picked");
            }
            // The hooks are static and outlive the test, so they are put back to a no-op listener
            // and -1 before other tests run.
            FarmScenes.sentForTests = payload -> {};
            FarmerJob.sceneFinishForTests = -1;
        });
    }

    @GameTest(template = "platform", timeoutTicks = 1400, batch = "farm_scene_mega0")
    public static void farmerSceneMegaHeave(GameTestHelper helper) {
        farmerPlaysMega(helper, 0);
    }

    @GameTest(template = "platform", timeoutTicks = 1400, batch = "farm_scene_mega1")
    public static void farmerSceneMegaTopple(GameTestHelper helper) {
        farmerPlaysMega(helper, 1);
    }

    @GameTest(template = "platform", timeoutTicks = 1400, batch = "farm_scene_mega2")
    public static void farmerSceneMegaRocket(GameTestHelper helper) {
        farmerPlaysMega(helper, 2);
    }

    private static BlockPos megaCarrot(GameTestHelper helper) {
        return megaCarrot(helper, 1);
    }

    private static BlockPos megaCarrot(GameTestHelper helper, int y) {
        // Registers the block as a mega crop for the tests.
        CropDetection.megaForTests.put(Blocks.f_50288_, Blocks.f_50249_);
        BlockPos crop = new BlockPos(11, y, 11);
        // ON the farmland: the multiblock check finds the floor under the BOTTOM tile.
        helper.m_177252_(crop.m_7495_(), (BlockState) Blocks.f_50093_.m_49966_().m_61124_(FarmBlock.f_53243_, 7));
        helper.m_177245_(crop, Blocks.f_50288_);
        // The default call at y 1 puts this block at y 4, three above the crop.
        helper.m_177245_(crop.m_6630_(3), Blocks.f_152480_);
        return helper.m_177449_(crop);
    }

    /** One mega scene with the given finish; afterwards the crop has to be replanted. */
    private static void farmerPlaysMega(GameTestHelper helper, int finish) {
        BlockPos at = megaCarrot(helper);
        farmerPlaysScene(helper, at, FarmerJob.Scene.MEGA, finish, Items.f_42164_,
                () -> helper.m_177100_().m_8055_(at).m_60713_(Blocks.f_50249_) ? null
                : "its carrots weren't replanted: " + helper.m_177100_().m_8055_(at) + " on " + helper.m_177100_().m_8055_(at.m_7495_()));
    }

    /** A mega crop with no room above it starts no scene: it's hacked at instead. */
    @GameTest(template = "platform", timeoutTicks = 1400, batch = "farm_scene_mega_roof")
    public static void farmerMegaWithNoRoomIsHacked(GameTestHelper helper) {
        // The crop sits one higher here, and the block placed right above it takes away the room.
        BlockPos at = megaCarrot(helper, 2);
        // A block right above the crop leaves no room for the scene.
        helper.m_177100_().m_46597_(at.m_7494_(), Blocks.f_50069_.m_49966_());
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42387_));
        placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        List<String> wrong = new ArrayList<>();
        FarmScenes.sentForTests = payload -> {
            // Harvest swings carry the "hv_" prefix and are allowed. Any other animation counts as
            // a scene.
            if (payload.allay() == allay.m_19879_() && !payload.anim().startsWith("hv_")) {
                wrong.add("played its scene " + payload.anim() + " with no room");
            }
        };
        boolean[] hacked = {false};
        // This latches to true the first time HACK is seen and never resets.
        helper.m_177423_(() -> hacked[0] |= allay.getFarmWork() == FarmerJob.Work.HACK);
        helper.m_177361_(() -> {
            helper.m_246336_(wrong.isEmpty(), String.join("; ", wrong));
            helper.m_246336_(!helper.m_177100_().m_8055_(at).m_60713_(Blocks.f_50288_), "never harvested");
            helper.m_246336_(hacked[0], "never hacked at it");
            helper.m_246336_(inventoryHas(allay, Items.f_42164_), "no harvest in its inventory");
            FarmScenes.sentForTests = payload -> {};
        });
    }

    /**
     * The crop is broken in the middle of its scene: the farmer lets it go, takes nothing and
     * isn't left without physics.
     */
    @GameTest(template = "platform", timeoutTicks = 1400, batch = "farm_scene_mega_taken")
    public static void farmerMegaTakenMidSceneLetsItGo(GameTestHelper helper) {
        BlockPos at = megaCarrot(helper);
        // Finish 1 is forced, so the end check below uses harvestTicks[1].
        FarmerJob.sceneFinishForTests = 1;
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42387_));
        placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        FarmerJob.Scene scene = FarmerJob.Scene.MEGA;
        long[] lineUp = {-1};
        FarmScenes.sentForTests = payload -> {
            if (payload.allay() == allay.m_19879_() && payload.anim().equals(scene.lineUp)) {
                lineUp[0] = helper.m_177436_();
            }
        };
        helper.m_177423_(() -> {
            // The crop goes 20 ticks after the line-up started.
            if (lineUp[0] >= 0 && helper.m_177436_() == lineUp[0] + 20) {
                helper.m_177100_().m_46961_(at, false);
            }
        });
        helper.m_177361_(() -> {
            helper.m_246336_(lineUp[0] >= 0, "its scene never started");
            // The check waits until the whole scene, line-up plus finish-1 harvest time plus 2
            // ticks, would have run out.
            helper.m_246336_(helper.m_177436_() > lineUp[0] + scene.lineUpTicks + scene.harvestTicks[1] + 2, "its scene not over yet");
            helper.m_246336_(allay.getFarmWork() != scene.work, "still in its scene with the crop gone");
            helper.m_246336_(!allay.f_19794_, "left with no physics");
            helper.m_246336_(!inventoryHas(allay, Items.f_42164_), "harvested a crop that was gone");
            FarmScenes.sentForTests = payload -> {};
            FarmerJob.sceneFinishForTests = -1;
        });
    }

    /**
     * 'at' is an absolute position and is compared with each payload's pos, so callers pass the
     * result of m_177449_ or a level position.
     */
    private static void farmerPlaysScene(GameTestHelper helper, BlockPos at, FarmerJob.Scene scene, int finish, Item fruit, Supplier<String> after) {
        FarmerJob.sceneFinishForTests = finish;
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42387_));
        placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        // This is captured before the allay acts. Any later change to the block at 'at' counts as
        // the harvest.
        BlockState ripe = helper.m_177100_().m_8055_(at);
        long[] lineUp = {-1};
        long[] finished = {-1};
        long[] harvested = {-1};
        List<String> wrong = new ArrayList<>();
        FarmScenes.sentForTests = payload -> {
            if (payload.allay() != allay.m_19879_()) {
                return;
            }
            // Harvest swings after the finish share the channel; they aren't part of the scene.
            if (finished[0] >= 0 && payload.anim().startsWith("hv_")) {
                return;
            }
            long now = helper.m_177436_();
            if (!payload.pos().equals(at)) {
                wrong.add("the scene's at " + payload.pos() + ", not the plant " + at);
            }
            if (payload.anim().equals(scene.lineUp)) {
                lineUp[0] = now;
            } else if (payload.anim().equals(scene.finishes[finish])) {
                finished[0] = now;
                // The finish must come exactly lineUpTicks after the line-up. A finish with no
                // line-up seen is also reported.
                if (lineUp[0] < 0 || now - lineUp[0] != scene.lineUpTicks) {
                    wrong.add("its finish came " + (now - lineUp[0]) + " ticks after the line-up, not " + scene.lineUpTicks);
                }
                // At the finish the allay must be within 0.05 blocks of the spot the payload
                // names.
                if (allay.m_20182_().m_82554_(new Vec3(payload.x(), payload.y(), payload.z())) > 0.05) {
                    wrong.add("not on its spot for the finish: " + allay.m_20182_() + " vs " + payload);
                }
                // At the finish the block must still equal the state captured before the test.
                if (!helper.m_177100_().m_8055_(at).equals(ripe)) {
                    wrong.add("harvested before its finish");
                }
            } else {
                wrong.add("played " + payload.anim() + ", not " + scene.finishes[finish]);
            }
        };
        boolean[] hadFruit = {false};
        helper.m_177423_(() -> {
            hadFruit[0] |= inventoryHas(allay, fruit);
            if (harvested[0] < 0 && !helper.m_177100_().m_8055_(at).equals(ripe)) {
                harvested[0] = helper.m_177436_();
                // The harvest must land harvestTicks[finish] or one tick more after the finish.
                // With 10, only ticks 10 and 11 pass. A harvest with no finish seen is reported.
                if (finished[0] < 0 || harvested[0] - finished[0] < scene.harvestTicks[finish]
                        || harvested[0] - finished[0] > scene.harvestTicks[finish] + 1) {
                    wrong.add("harvested " + (harvested[0] - finished[0]) + " ticks into the finish");
                }
            }
            // During the line-up its work has to stay the scene's.
            if (lineUp[0] >= 0 && helper.m_177436_() > lineUp[0] + 1 && finished[0] < 0
                    && allay.getFarmWork() != scene.work) {
                wrong.add("its work during the line-up was " + allay.getFarmWork());
            }
        });
        helper.m_177361_(() -> {
            helper.m_246336_(wrong.isEmpty(), String.join("; ", wrong));
            helper.m_246336_(harvested[0] >= 0, "never harvested");
            helper.m_246336_(hadFruit[0], "no " + fruit + " in its inventory");
            // The test passes only after finishTicks[finish] have run past the finish, so the end
            // of the finish is covered too.
            helper.m_246336_(helper.m_177436_() > finished[0] + scene.finishTicks[finish], "its finish isn't over yet");
            helper.m_246336_(allay.getFarmWork() != scene.work, "still in its scene after its finish");
            String afterwards = after.get();
            helper.m_246336_(afterwards == null, afterwards);
            FarmScenes.sentForTests = payload -> {};
            FarmerJob.sceneFinishForTests = -1;
        });
    }
}
