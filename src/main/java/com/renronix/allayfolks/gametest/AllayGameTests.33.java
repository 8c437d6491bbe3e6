package com.renronix.allayfolks.gametest;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.block.AllayDoorBlock;
import com.renronix.allayfolks.block.AllayHomeBlockEntity;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayCompanions;
import com.renronix.allayfolks.entity.job.AllayJob;
import com.renronix.allayfolks.entity.job.CarrierJob;
import com.renronix.allayfolks.entity.job.FarmerJob;
import com.renronix.allayfolks.entity.job.PorterJob;
import com.renronix.allayfolks.item.ItemNbt;
import com.renronix.allayfolks.registry.ModBlocks;
import com.renronix.allayfolks.registry.ModEntityTypes;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {

    // ----- allays that keep their home in another dimension ---------------------------------
    //
    // A farmer whose home and work chest are in the End: once it is set to stay, it has to keep
    // round its chest while its owner walks about nearby, rather than follow the owner.
    @GameTest(template = "platform", batch = "other_dimension_home", timeoutTicks = 1000)
    public static void farmerAtHomeInOtherDimensionStays(GameTestHelper helper) {
        ServerPlayer player = player(helper);

        // Load the chunks round the site before anything is placed there.
        ServerLevel end = helper.m_177100_().m_7654_().m_129880_(Level.f_46430_);
        BlockPos base = new BlockPos(3000, 80, 3000);
        for (int dx = -1; dx <= 2; dx++) {
            for (int dz = -1; dz <= 2; dz++) {
                // Block to chunk coordinates: 3000 >> 4 = 187, so dx and dz from -1 to 2 load
                // chunks 186 to 189, blocks 2976 to 3039, which covers the floor from 2998 to
                // 3020.
                end.m_6325_((base.m_123341_() >> 4) + dx, (base.m_123343_() >> 4) + dz);
            }
        }

        // A stone floor with clear air above it.
        for (int x = -2; x <= 20; x++) {
            for (int z = -2; z <= 20; z++) {
                end.m_46597_(base.m_7918_(x, -1, z), Blocks.f_50069_.m_49966_());
                for (int y = 0; y <= 4; y++) {
                    end.m_46597_(base.m_7918_(x, y, z), Blocks.f_50016_.m_49966_());
                }
            }
        }

        // Its home: a door with stone beside it, and a chest to work from.
        BlockPos door = base.m_7918_(3, 0, 3);
        end.m_46597_(door.m_122019_(), Blocks.f_50069_.m_49966_());
        end.m_46597_(door, ModBlocks.ALLAY_DOOR.get().m_49966_()
                .m_61124_(AllayDoorBlock.FACING, Direction.NORTH));
        BlockPos chest = base.m_7918_(3, 0, 8);
        end.m_46597_(chest, Blocks.f_50087_.m_49966_());

        // The player goes there too.
        player.m_8999_(end, base.m_123341_() + 15.5, base.m_123342_(), base.m_123343_() + 15.5, 0, 0);
        helper.m_177423_(player::m_9240_);
        giveServerTime(helper);

        AbstractModAllay allay = (AbstractModAllay) ModEntityTypes.ALLAY_SCULK.get().m_20615_(end);
        allay.m_7678_(base.m_123341_() + 4.5, base.m_123342_() + 1, base.m_123343_() + 6.5, 0, 0);
        allay.skipSpawnAnimation();
        end.m_7967_(allay);

        // OrderedToStay is written false here so that the single toggle below ends on stay; the
        // per-tick check fails whenever isOrderedToStay is false.
        edit(allay, tag -> {
            tag.m_128362_("Owner", player.m_20148_());
            tag.m_128379_("OrderedToStay", false);
            tag.m_128365_("HomePos", NbtUtils.m_129224_(door));
            tag.m_128359_("HomeDimension", "minecraft:the_end");
            tag.m_128365_("WorkChest", NbtUtils.m_129224_(chest));
        });
        AllayCompanions.claim(player, allay);

        allay.chooseJob("farmer", player);
        allay.setWorkTool(new ItemStack(Items.f_42387_));
        // Flip its follow order; from here on it is expected to stay at its home.
        allay.menuToggleFollow(player);

        Vec3 chestAt = Vec3.m_82512_(chest);

        // Ticks spent close to its player and away from its chest.
        int[] awayFrames = {0};

        helper.m_177423_(() -> {
            long tick = helper.m_177436_();
            // Every 30 ticks the player moves to x 13.5 to 15.5 and z 13.5 to 15.5 past base. At
            // tick 150 that is 150/60 % 3 = 2 and 150/90 % 3 = 1, so (15.5, 14.5). This always
            // keeps it more than 11 blocks from the chest's centre.
            if (tick % 30 == 0) {
                // The player drifts about a little, a short way from the chest.
                player.m_8999_(end,
                        base.m_123341_() + 13.5 + (tick / 60) % 3, base.m_123342_(),
                        base.m_123343_() + 15.5 - (tick / 90) % 3, 0, 0);
            }

            // Looked up by id on every tick rather than through the reference above, so whatever
            // entity holds that id in the End is the one checked.
            Entity found = end.m_8791_(allay.m_20148_());
            AbstractModAllay now = found instanceof AbstractModAllay a ? a : null;
            // Ticks where it is absent check nothing. If it never returns after tick 900, the test
            // runs out at its 1000-tick timeout.
            if (now == null) {
                return; // Not in this level right now.
            }

            String state = " (tick " + tick + ", stay " + now.isOrderedToStay()
                    + ", home " + now.getHomePos() + ", chest " + now.getWorkChest()
                    + ", dim " + now.m_9236_().m_46472_().m_135782_()
                    + ", " + String.format("%.1f", now.m_20270_(player))
                    + " from its player, " + String.format("%.1f", now.m_20182_().m_82554_(chestAt))
                    + " from its chest)";

            if (!now.isOrderedToStay() || now.getHomePos() == null
                    || !chest.equals(now.getWorkChest())) {
                helper.m_177284_("it lost its home or chest, or went back to following" + state);
            }
            // Short-circuiting means the counter only grows on ticks where it is both near the
            // player and far from the chest. The count is a running total, not a streak, and the
            // 41st such tick fails.
            if (now.m_20270_(player) < 4 && now.m_20182_().m_82554_(chestAt) > 8
                    && ++awayFrames[0] > 40) {
                helper.m_177284_("it follows its player" + state);
            }
            // This leaves 100 ticks before the timeout, and the test passes on the first tick past
            // 900 on which it is found near its chest.
            if (tick > 900) {
                helper.m_246336_(now.m_20182_().m_82554_(chestAt) < 12.0, "it isn't round its chest" + state);
                helper.m_177412_();
            }
        });
    }

    // ----- allays in a pocket dimension --------------------------------------------------------
    //
    // Pocket dimensions is reached by reflection, so this mod doesn't depend on it; without it
    // the test passes at once.

    // Keeps the pocket room's chunks loaded during the test.
    private static final net.minecraft.server.level.TicketType<net.minecraft.world.level.ChunkPos> TEST_AREA =
            net.minecraft.server.level.TicketType.m_9465_("allayfolks:test_area",
                    java.util.Comparator.comparingLong(net.minecraft.world.level.ChunkPos::m_45588_), 15000);

    @GameTest(template = "platform", batch = "pocket_dimension", timeoutTicks = 1600)
    public static void pocketFarmerStaysHome(GameTestHelper helper) {
        net.minecraft.resources.ResourceKey<Level> pocketKey =
                net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_,
                        net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("pocketdims", "pocket"));
        ServerLevel pocket = helper.m_177100_().m_7654_().m_129880_(pocketKey);
        // The dimension lookup gives null when no such level is registered.
        if (pocket == null) {
            helper.m_177412_(); // Pocket dimensions isn't installed.
            return;
        }
        ServerPlayer player = player(helper);
        helper.m_177423_(player::m_9240_);
        giveServerTime(helper);

        AbstractModAllay follower = variantPet(helper, ModEntityTypes.ALLAY_SCULK.get(), player);
        hold(player, new ItemStack(Items.f_42387_));
        // The click is made holding the same item the End test sets as the farmer's work tool. The
        // hand is then emptied so later clicks don't reuse it.
        click(player, follower, true);
        hold(player, ItemStack.f_41583_);
        // Looked up by id later, once it has changed dimension.
        UUID followerId = follower.m_20148_();

        // Take the player, and its allay with it, into the pocket.
        helper.m_177306_(30L, () -> {
            try {
                Class.forName("com.pocketdims.PocketTravel")
                        .getMethod("enter", ServerPlayer.class, UUID.class, boolean.class, boolean.class)
                        .invoke(null, player, player.m_20148_(), true, true);
            } catch (ReflectiveOperationException e) {
                // Any reflective failure, including the class being absent after the dimension was
                // found, fails the test.
                helper.m_177284_("couldn't enter the pocket: " + e);
            }
        });

        // Once both are in the pocket: a home, a chest, and a patch of grown wheat, then watched.
        int[] phase = {0};
        AbstractModAllay[] ally = new AbstractModAllay[1];
        BlockPos[] at = new BlockPos[2]; // door, chest
        Vec3[] pocketSpawn = new Vec3[1];
        int[] awayFrames = {0};
        long[] stocked = {-1};

        helper.m_177423_(() -> {
            long tick = helper.m_177436_();
            if (phase[0] == 0) {
                // Setup runs once, on the first tick on which both the player and the allay with
                // that id are in the pocket; phase 1 then skips it.
                if (player.m_9236_() == pocket && pocket.m_8791_(followerId) instanceof AbstractModAllay) {
                    // Keep the room's chunks loaded.
                    pocketSpawn[0] = player.m_20182_();
                    net.minecraft.world.level.ChunkPos room = new net.minecraft.world.level.ChunkPos(player.m_20183_());
                    pocket.m_7726_().m_8387_(TEST_AREA, room, 3, room);
                    BlockPos floor = player.m_20183_();
                    AllayFolks.LOGGER.info("pocket test: arrived at {} in {}", floor, pocket.m_46472_().m_135782_());
                    BlockPos door = floor.m_7918_(3, 0, 3);
                    pocket.m_46597_(door.m_122019_(), Blocks.f_50069_.m_49966_());
                    pocket.m_46597_(door, ModBlocks.ALLAY_DOOR.get().m_49966_()
                            .m_61124_(AllayDoorBlock.FACING, Direction.NORTH));
                    BlockPos chest = floor.m_7918_(-3, 0, 4);
                    pocket.m_46597_(chest, Blocks.f_50087_.m_49966_());
                    // The water sits one block past the farmland row at z 6, next to its middle
                    // block.
                    pocket.m_46597_(floor.m_7918_(-3, -1, 7), Blocks.f_49990_.m_49966_());
                    for (int dx = -4; dx <= -2; dx++) {
                        BlockPos soil = floor.m_7918_(dx, -1, 6);
                        // Moisture 7 and age 7 are the top values of these properties, so the
                        // wheat is ready to harvest as soon as it is placed.
                        pocket.m_46597_(soil, Blocks.f_50093_.m_49966_()
                                .m_61124_(net.minecraft.world.level.block.FarmBlock.f_53243_, 7));
                        pocket.m_46597_(soil.m_7494_(), Blocks.f_50092_.m_49966_()
                                .m_61124_(net.minecraft.world.level.block.CropBlock.f_52244_, 7));
                        // The block above each crop is cleared to air.
                        pocket.m_46597_(soil.m_6630_(2), Blocks.f_50016_.m_49966_());
                    }
                    at[0] = door;
                    at[1] = chest;

                    AbstractModAllay allay = (AbstractModAllay) pocket.m_8791_(followerId);
                    AllayFolks.LOGGER.info("pocket test: its allay came along: job {}, tool {}, companion {}",
                            allay.getChosenJob(), allay.getWorkTool(), AllayCompanions.isCompanion(player, allay));
                    helper.m_246336_(allay.assignHome((AllayHomeBlockEntity) pocket.m_7702_(door)),
                            "it wasn't given its home");
                    allay.setWorkChest(chest);
                    allay.menuToggleFollow(player);
                    ally[0] = allay;
                    phase[0] = 1;
                    return;
                }
                // Gives them 400 ticks to arrive out of the 1600-tick timeout before failing, and
                // reports where the allay was last found.
                if (tick > 400) {
                    String lost = "nowhere loaded";
                    for (ServerLevel level : pocket.m_7654_().m_129785_()) {
                        if (level.m_8791_(followerId) != null) {
                            lost = level.m_46472_().m_135782_().toString();
                        }
                    }
                    helper.m_177284_("the player and its allay never both got into the pocket (player in "
                            + player.m_9236_().m_46472_().m_135782_() + ", allay " + lost + ")");
                }
                return;
            }

            // The owner keeps close, moving about a little.
            if (tick % 30 == 0) {
                // (tick / 30) % 4 - 1.5 steps through -1.5, -0.5, 0.5, 1.5, so the owner stays
                // about 8 to 10 blocks from the chest at (-3, 4).
                double wander = (tick / 30) % 4 - 1.5;
                player.m_8999_(pocket, pocketSpawn[0].f_82479_ + 6 + wander, pocketSpawn[0].f_82480_,
                        pocketSpawn[0].f_82481_ - 4 + wander, 0, 0);
            }

            Entity found = pocket.m_8791_(ally[0].m_20148_());
            AbstractModAllay now = found instanceof AbstractModAllay a ? a : null;
            if (now == null) {
                if (tick % 100 == 0) {
                    // Where it is, when it isn't in the pocket.
                    String lost = "nowhere loaded";
                    for (ServerLevel level : pocket.m_7654_().m_129785_()) {
                        Entity f = level.m_8791_(ally[0].m_20148_());
                        if (f instanceof AbstractModAllay a) lost = level.m_46472_().m_135782_() + " at "
                                + a.m_20183_();
                    }
                    // This reports whether the door's block entity lists it as an occupant while
                    // it is missing from the pocket.
                    boolean freed = pocket.m_7702_(at[0]) instanceof AllayHomeBlockEntity h
                            ? h.hasOccupant(ally[0].m_20148_()) : false;
                    AllayFolks.LOGGER.info("pocket test: (tick {}) not in the pocket: inside its door {}, else {}",
                            tick, freed, lost);
                }
                return;
            }
            Vec3 chestAt = Vec3.m_82512_(at[1]);
            String state = " (tick " + tick + ", stay " + now.isOrderedToStay()
                    + ", home " + now.getHomePos() + ", chest " + now.getWorkChest()
                    + ", hand " + now.m_21205_()
                    + ", " + String.format("%.1f", now.m_20270_(player))
                    + " from its player, " + String.format("%.1f", now.m_20182_().m_82554_(chestAt))
                    + " from its chest)";

            if (tick % 100 == 0) {
                // Log what its farmer job is doing.
                String heart = "?";
                try {
                    Object farmer = now.getJob(FarmerJob.class);
                    // getDeclaredField only finds fields declared on the named class itself, not
                    // inherited ones, so the fields are looked up on AllayJob rather than on the
                    // farmer's own class. A failure here is only logged and never fails the test.
                    Class<?> base = AllayJob.class;
                    java.lang.reflect.Field stage = base.getDeclaredField("stage");
                    java.lang.reflect.Field idle = base.getDeclaredField("idleTicks");
                    stage.setAccessible(true);
                    idle.setAccessible(true);
                    heart = stage.get(farmer) + " idle " + idle.get(farmer)
                            + " gathered " + now.hasGathered() + " ticks " + now.f_19797_
                            + " heading home " + now.isHeadingHome()
                            + " entity-ticking " + pocket.m_143340_(now.m_20183_());
                } catch (ReflectiveOperationException e) {
                    heart = e.toString();
                }
                AllayFolks.LOGGER.info("pocket test:{} job {}", state, heart);
            }
            if (!now.isOrderedToStay() || now.getHomePos() == null
                    || !at[1].equals(now.getWorkChest())) {
                helper.m_177284_("it lost its home or chest, or went back to following" + state);
            }
            // This records the first tick any wheat reaches the chest. It is only logged at the
            // end and never asserted.
            if (stocked[0] < 0 && pocket.m_7702_(at[1]) instanceof net.minecraft.world.Container box
                    && box.m_216874_(s -> s.m_150930_(Items.f_42405_))) {
                stocked[0] = tick;
            }
            // The radii are one block tighter than in the End test, to suit the smaller pocket
            // layout.
            if (now.m_20270_(player) < 3 && now.m_20182_().m_82554_(chestAt) > 7
                    && ++awayFrames[0] > 40) {
                helper.m_177284_("it follows its player" + state);
            }
            // The check runs from tick 1400, which leaves 200 ticks before the timeout.
            if (tick > 1400) {
                AllayFolks.LOGGER.info("pocket test: wheat in its chest {}, in its backpack {}, wheat left growing {}",
                        stocked[0] >= 0, inventoryHas(now, Items.f_42405_),
                        pocket.m_8055_(at[1].m_7918_(0, 0, 2)).m_60734_());
                helper.m_246336_(now.m_20182_().m_82554_(chestAt) < 10.0,
                        "it isn't round its chest" + state);
                helper.m_177412_();
            }
        });
    }

    // ----- allays as porters, and the carrier's ways ------------------------------------------
    @GameTest(template = "platform")
    public static void porterTakesAnyChest(GameTestHelper helper) {
        // Every listed chest must count as a porter's tool and must not be something a carrier
        // carries.
        for (Item chest : new Item[] { Items.f_42009_, Items.f_42149_, Items.f_42768_, Items.f_42266_,
                ModBlocks.ALLAY_CHEST.get().m_5456_() }) {
            helper.m_246336_(PorterJob.isPorterTool(new ItemStack(chest)), "not a porter's tool: " + chest);
            helper.m_277053_(CarrierJob.carries(new ItemStack(chest)), "a carrier still carries " + chest);
        }
        // The ender chest is the exception: it stays a carrier's item.
        helper.m_246336_(CarrierJob.carries(new ItemStack(Items.f_42108_)), "a carrier doesn't carry the ender chest");
        helper.m_277053_(PorterJob.isPorterTool(new ItemStack(Items.f_42329_)), "dirt is a porter's tool");
        // None of these count as a porter's tool.
        for (Item its : new Item[] { Items.f_41855_, Items.f_42155_, Items.f_41962_, Items.f_244640_,
                Items.f_42543_ }) {
            helper.m_277053_(PorterJob.isPorterTool(new ItemStack(its)), "a porter's tool: " + its);
        }
        helper.m_177412_();
    }

    // A carrier handed a full chest turns porter: the chest becomes its empty work tool, and
    // what was in it goes into its pack and stays there through a save and load.
    @GameTest(template = "platform", timeoutTicks = 100)
    public static void carriedChestBecomesPorterPack(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.chooseJob("carrier", player);
        ItemStack chest = new ItemStack(Items.f_42009_);
        // 27 full stacks of 64 make 1728, the count the pack must hold afterwards.
        NonNullList<ItemStack> inside = NonNullList.m_122780_(27, ItemStack.f_41583_);
        for (int i = 0; i < 27; i++) {
            inside.set(i, new ItemStack(Items.f_42415_, 64));
        }
        SimpleContainer box = new SimpleContainer(27);
        for (int i = 0; i < 27; i++) {
            box.m_6836_(i, inside.get(i));
        }
        ItemNbt.saveContents(chest, box);
        // Putting the full chest in its hand is the only trigger; the checks below are retried
        // until all of them hold or the 100 ticks run out.
        allay.m_21008_(InteractionHand.MAIN_HAND, chest);
        helper.m_246336_(allay.isWithPlayer(player), "setup: carrying the chest, it isn't out with its owner");
        PorterJob porter = allay.getJob(PorterJob.class);
        helper.m_177361_(() -> {
            helper.m_246336_("porter".equals(allay.getChosenJob()), "not a porter: " + allay.getChosenJob());
            helper.m_246336_(allay.getWorkTool().m_150930_(Items.f_42009_)
                    && !ItemNbt.has(allay.getWorkTool(), "BlockEntityTag"),
                    "the chest isn't its (empty) work tool: " + allay.getWorkTool());
            helper.m_246336_(held(allay).m_41619_(), "still holding " + held(allay));
            helper.m_246336_(porter.pack().m_18947_(Items.f_42415_) == 1728,
                    "diamonds in its pack: " + porter.pack().m_18947_(Items.f_42415_));
            helper.m_246336_(allay.isWithPlayer(player) && !allay.isOrderedToStay(),
                    "it stopped going along with its owner");
            // A round trip through its saved data.
            edit(allay, tag -> {});
            helper.m_246336_(porter.pack().m_18947_(Items.f_42415_) == 1728,
                    "the pack lost things on save/load: " + porter.pack().m_18947_(Items.f_42415_));
        });
    }

    // A click opens a porter's pack as a three-row chest; without a chest as its tool it
    // doesn't open, and what is in the pack stays there.
    @GameTest(template = "platform")
    public static void porterPackOpensAndKeepsThings(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        allay.chooseJob("porter", player);
        allay.setWorkTool(new ItemStack(Items.f_42768_));
        PorterJob porter = allay.getJob(PorterJob.class);
        // Slot 26 below is the last of these 27 slots.
        helper.m_246336_(porter.size() == 27, "an allay's pack isn't a chest's 27 slots: " + porter.size());
        porter.pack().m_6836_(26, new ItemStack(Items.f_42616_, 5));
        hold(player, ItemStack.f_41583_);
        click(player, allay, false);
        helper.m_246336_(player.f_36096_ instanceof ChestMenu menu && menu.m_39265_() == 3,
                "a click didn't open its pack: " + player.f_36096_);
        player.m_6915_();
        allay.setWorkTool(ItemStack.f_41583_);
        click(player, allay, false);
        helper.m_246336_(!(player.f_36096_ instanceof ChestMenu), "the pack opened with no chest");
        helper.m_246336_(porter.pack().m_8020_(26).m_150930_(Items.f_42616_), "the emeralds went with the chest");
        helper.m_177412_();
    }

    // A porter by its player should neither wander about nor keep changing its pouch.
    @GameTest(template = "platform", timeoutTicks = 400)
    public static void packRatKeepsCalmByItsPlayer(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        player.m_6021_(player.m_20185_(), player.m_20186_() + 1, player.m_20189_());
        AbstractModAllay allay = pet(helper, player, false);
        allay.chooseJob("porter", player);
        allay.setWorkTool(new ItemStack(Items.f_42009_));
        // Distance moved and pouch changes, counted from tick 60 on.
        double[] away = {0};
        Vec3[] at = {allay.m_20182_()};
        int[] flips = {0};
        // -1 means not yet read. The baseline is taken during settling, and one pouch change is
        // allowed.
        int[] pouch = {-1};
        helper.m_177423_(() -> {
            // The first 60 ticks only set a baseline, so neither initial settling nor the first
            // pouch reading counts against it.
            if (helper.m_177436_() < 60L) {
                // Settling in: only note where it is and which pouch it has.
                at[0] = allay.m_20182_();
                pouch[0] = allay.getPouch();
                return;
            }
            // This sums each tick's step, a path length rather than a net displacement, so
            // drifting back and forth still adds up.
            away[0] += allay.m_20182_().m_82554_(at[0]);
            at[0] = allay.m_20182_();
            if (allay.getPouch() != pouch[0]) {
                flips[0]++;
                pouch[0] = allay.getPouch();
            }
        });
        // Tick 360 less the 60 settling ticks leaves 300 measured ticks, the 15 s at 20 ticks per
        // second in the message.
        helper.m_177306_(360L, () -> {
            helper.m_246336_(away[0] < 6 && flips[0] <= 1,
                    String.format("it didn't keep calm: moved %.1f blocks in 15 s, its pouch changed %d times",
                            away[0], flips[0]));
            helper.m_177412_();
        });
    }
}
