package com.renronix.allayfolks.gametest;
import com.renronix.allayfolks.entity.AbstractModAllay;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {

    // Items whose ores drop exactly one each without fortune.
    private static final Set<Item> ONE_DROP = Set.of(
        Items.f_42413_, Items.f_151050_, Items.f_151053_, Items.f_42415_,
        Items.f_42616_, Items.f_42692_, Items.f_42792_);

    // ---------------------------------------------------------------------
    //  Ore ledger: follows every ore from the moment its block breaks and checks that
    //  its drop never lies on the ground near the ores, and that at the end what got
    //  mined is held somewhere (player, watched allays, chests).
    // ---------------------------------------------------------------------
    private static final class OreLedger {
        private final GameTestHelper helper;
        private final ServerPlayer player;
        private final boolean exact;
        private final List<AbstractModAllay> allays = new ArrayList<>();
        private final List<BlockPos> chests = new ArrayList<>();
        private final Map<BlockPos, Block> waiting = new LinkedHashMap<>();
        private final Map<BlockPos, Item> gives = new HashMap<>();
        private final Map<Item, Integer> broken = new LinkedHashMap<>();
        private final List<String> log = new ArrayList<>();

        OreLedger(GameTestHelper helper, ServerPlayer player, boolean exact) {
            this(helper, player, exact, false);
        }

        /**
         * @param walledIn first fills the air on the sides and the ceiling around the structure,
         *     so nothing gets out sideways or up.
         */
        OreLedger(GameTestHelper helper, ServerPlayer player, boolean exact, boolean walledIn) {
            this.helper = helper;
            this.player = player;
            this.exact = exact;
            // The walls go up before tick is registered, so the first tick already sees the closed
            // area.
            if (walledIn) walledIn(helper);
            helper.m_177423_(this::tick);
        }

        private static void walledIn(GameTestHelper helper) {
            // MAX and MIN start values let the first visited position set each bound. For a
            // structure spanning x 0 to 15, z 0 to 15 and up to y 3, the ring sits at x -1 and 16
            // and at z -1 and 16, with the ceiling at y 7.
            int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE,
                Integer.MIN_VALUE, Integer.MIN_VALUE}; // minX minZ maxX maxZ maxY
            helper.m_177292_(pos -> {
                box[0] = Math.min(box[0], pos.m_123341_()); box[1] = Math.min(box[1], pos.m_123343_());
                box[2] = Math.max(box[2], pos.m_123341_()); box[3] = Math.max(box[3], pos.m_123343_());
                box[4] = Math.max(box[4], pos.m_123342_());
            });
            // close every side of the area, plus the ceiling: nothing gets out sideways or up.
            int top = box[4] + 4;
            for (BlockPos p : BlockPos.m_121976_(box[0] - 1, 0, box[1] - 1, box[2] + 1, top, box[3] + 1)) {
                boolean wall = p.m_123341_() == box[0] - 1 || p.m_123341_() == box[2] + 1
                    || p.m_123343_() == box[1] - 1 || p.m_123343_() == box[3] + 1 || p.m_123342_() == top;
                // Only the outer ring and the top layer are touched, and existing blocks are left
                // in place.
                if (wall && helper.m_177232_(p).m_60795_()) helper.m_177245_(p, Blocks.f_50375_);
            }
        }

        OreLedger watch(AbstractModAllay allay) { allays.add(allay); return this; }
        OreLedger chest(BlockPos absolute) { chests.add(absolute); return this; }

        /** Places an ore block at {@code at} that should give {@code giveItem} when broken. */
        OreLedger ore(BlockPos at, Block block, Item giveItem) {
            helper.m_177245_(at, block);
            // The block is placed before it is recorded. That way tick never finds a waiting
            // position holding some other block and counts it as broken.
            waiting.put(at, block);
            gives.put(at, giveItem);
            return this;
        }

        // Every tick: records newly broken ores, and fails if an ore's drop lies on the
        // ground near the ores.
        private void tick() {
            // Removing through the iterator lets entries be dropped while the map is walked. Once
            // an entry is gone it is never counted again, even if the same position is refilled.
            var it = waiting.entrySet().iterator();
            while (it.hasNext()) {
                var e = it.next();
                // An ore counts as broken as soon as its position holds anything other than the
                // block placed there, whoever broke it.
                if (!helper.m_177232_(e.getKey()).m_60713_(e.getValue())) {
                    Item drop = gives.get(e.getKey());
                    broken.merge(drop, 1, Integer::sum);
                    log.add("t" + helper.m_177436_() + " broke " + e.getValue().m_7705_() + " at " + e.getKey()
                        + " -> " + drop + " now " + got(drop));
                    it.remove();
                }
            }
            // The area is rebuilt from every ore ever placed, broken or not, and any item on the
            // list of drops fails the test, whichever ore it came from. So an allay must pick up a
            // drop before the next tick sees it lying here.
            for (ItemEntity ie : helper.m_177100_().m_45976_(ItemEntity.class, area())) {
                ItemStack s = ie.m_32055_();
                Item item = s.m_41720_();
                if (gives.containsValue(item)) {
                    helper.m_177284_("ore's drop on the ground at tick " + helper.m_177436_()
                        + ": " + s + " (" + report() + ")");
                }
            }
        }

        private AABB area() {
            AABB box = null;
            for (BlockPos p : gives.keySet()) {
                AABB one = new AABB(helper.m_177449_(p));
                box = box == null ? one : box.m_82367_(one);
            }
            // Ores spanning block x 1 to 15 give a box from x -3 to 20: each block's own box,
            // joined, then grown by 4 on every side. With no ores yet placed, the box is the
            // single block at BlockPos.f_121853_.
            return box == null ? new AABB(helper.m_177449_(BlockPos.f_121853_)) : box.m_82400_(4.0);
        }

        // How many of this `item` are held: the player's inventory, the watched allays'
        // backpacks and carried stacks, and the chests.
        int got(Item item) {
            // This counts every held item of that kind, including any that were held before mining
            // began.
            int n = player.m_150109_().m_18947_(item);
            for (AbstractModAllay allay : allays) {
                n += allay.getBackpack().m_18947_(item);
                for (ItemStack s : allay.carriedAndOverflow()) {
                    if (s.m_150930_(item)) n += s.m_41613_();
                }
            }
            for (BlockPos cp : chests) {
                if (helper.m_177100_().m_7702_(cp) instanceof Container c) n += c.m_18947_(item);
            }
            return n;
        }

        /**
         * This is the total across all item kinds, used as the trigger for the mid-vein events.
         */
        int brokenCount() { return broken.values().stream().mapToInt(Integer::intValue).sum(); }
        /**
         * True once every placed ore has been seen broken.
         */
        boolean allBroken() { return waiting.isEmpty(); }

        // For every ore item broken, at least that many must be held somewhere; with
        // {@code exact}, one-drop items must be held exactly that many times.
        void check() {
            for (var e : broken.entrySet()) {
                int got = got(e.getKey());
                // Only a ledger built with exact and an item in ONE_DROP gets the equality check.
                // Every other item is checked for at least as many.
                boolean oneEach = exact && AllayGameTests.ONE_DROP.contains(e.getKey());
                // Suppose 3 ores were broken. Holding 3 passes either way. Holding 4 fails only
                // for a one-drop item under exact. Holding 2 always fails.
                boolean bad = oneEach ? got != e.getValue().intValue() : got < e.getValue().intValue();
                if (bad) {
                    helper.m_177284_(e.getValue() + " " + e.getKey() + " ore(s) broken, but " + got
                        + " of it is anywhere (" + report() + ")");
                }
            }
        }

        String report() {
            // Shows the broken counts, the number of ores still waiting, and what each watched
            // allay and the player hold, plus the break log.
            StringBuilder sb = new StringBuilder("broken ").append(broken).append(", left ").append(waiting.size()).append("; ");
            for (AbstractModAllay allay : allays) {
                sb.append("allay backpack ").append(contents(allay.getBackpack()))
                  .append(" carried ").append(allay.carriedAndOverflow()).append("; ");
            }
            sb.append("player ").append(contents(player.m_150109_())).append("; log ").append(log);
            return sb.toString();
        }

        private static String contents(Container c) {
            List<String> out = new ArrayList<>();
            for (int i = 0; i < c.m_6643_(); i++) {
                // Empty slots and stacks of Items.f_42594_ are left out of the report.
                if (!c.m_8020_(i).m_41619_() && !c.m_8020_(i).m_150930_(Items.f_42594_)) {
                    out.add(c.m_8020_(i).toString());
                }
            }
            return out.toString();
        }
    }

    private static AbstractModAllay ledgerMiner(GameTestHelper helper, ServerPlayer player, ItemStack pickaxe) {
        AbstractModAllay allay = pet(helper, player, false);
        allay.chooseJob("miner", player);
        allay.setWorkTool(pickaxe);
        return allay;
    }

    /** Places every overworld ore, normal and deepslate, in two rows; with silk touch each gives its own block. */
    private static void everyOverworldOre(OreLedger ledger, boolean silkTouch) {
        Object[][] ores = {
            {Blocks.f_49997_, Items.f_42413_},   {Blocks.f_49996_, Items.f_151050_},
            {Blocks.f_152505_, Items.f_151051_}, {Blocks.f_49995_, Items.f_151053_},
            {Blocks.f_50173_, Items.f_42451_},   {Blocks.f_50059_, Items.f_42534_},
            {Blocks.f_50089_, Items.f_42415_},   {Blocks.f_50264_, Items.f_42616_},
            {Blocks.f_152469_, Items.f_42413_},  {Blocks.f_152468_, Items.f_151050_},
            {Blocks.f_152506_, Items.f_151051_}, {Blocks.f_152467_, Items.f_151053_},
            {Blocks.f_152473_, Items.f_42451_},  {Blocks.f_152472_, Items.f_42534_},
            {Blocks.f_152474_, Items.f_42415_},  {Blocks.f_152479_, Items.f_42616_},
        };
        for (int i = 0; i < ores.length; i++) {
            var ore = (Block) ores[i][0];
            // Eight ores per row, two blocks apart. Entry i=9 lands at x 3, z 13, and the last one
            // at x 15, z 13.
            BlockPos at = new BlockPos(1 + (i % 8) * 2, 1, i < 8 ? 11 : 13);
            // With silk touch, the item expected is the ore block's own item rather than the
            // listed drop.
            ledger.ore(at, ore, silkTouch ? ore.m_5456_() : (Item) ores[i][1]);
        }
    }

    @GameTest(template = "platform", batch = "ledger_everyore", timeoutTicks = 6000)
    public static void minerLedgerEveryOre(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        OreLedger ledger = new OreLedger(helper, player, true)
            .watch(ledgerMiner(helper, player, new ItemStack(Items.f_42390_)));
        everyOverworldOre(ledger, false);
        helper.m_177361_(() -> {
            helper.m_246336_(ledger.allBroken(), "not every ore mined yet: " + ledger.report());
            ledger.check();
        });
    }

    @GameTest(template = "platform", batch = "ledger_fortune", timeoutTicks = 6000)
    public static void minerLedgerFortune(GameTestHelper helper) {
        // fortune can give more than one drop, so the ledger only asks for at least as many.
        ServerPlayer player = player(helper);
        OreLedger ledger = new OreLedger(helper, player, false)
            .watch(ledgerMiner(helper, player, enchantedPickaxe(helper, Items.f_42390_, 3, false)));
        everyOverworldOre(ledger, false);
        helper.m_177361_(() -> {
            helper.m_246336_(ledger.allBroken(), "not every ore mined yet: " + ledger.report());
            ledger.check();
        });
    }

    /**
     * This test gets a longer timeout than the other every-ore tests.
     */
    @GameTest(template = "platform", batch = "ledger_silktouch", timeoutTicks = 9000)
    public static void minerLedgerSilkTouch(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        OreLedger ledger = new OreLedger(helper, player, false)
            .watch(ledgerMiner(helper, player, enchantedPickaxe(helper, Items.f_42390_, 0, true)));
        everyOverworldOre(ledger, true);
        helper.m_177361_(() -> {
            helper.m_246336_(ledger.allBroken(), "not every ore mined yet: " + ledger.report());
            // the drops are the ore blocks themselves
            ledger.check();
        });
    }

    @GameTest(template = "platform", batch = "ledger_netherores", timeoutTicks = 3000)
    public static void minerLedgerNetherOres(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        OreLedger ledger = new OreLedger(helper, player, true)
            .watch(ledgerMiner(helper, player, new ItemStack(Items.f_42395_)));
        ledger.ore(new BlockPos(4, 1, 11), Blocks.f_49998_, Items.f_42587_);
        ledger.ore(new BlockPos(7, 1, 11), Blocks.f_50331_, Items.f_42692_);
        // The ore placed here has its drop listed in ONE_DROP, so with exact it must match
        // exactly.
        ledger.ore(new BlockPos(10, 1, 11), Blocks.f_50722_, Items.f_42792_);
        ledger.ore(new BlockPos(13, 1, 11), Blocks.f_50331_, Items.f_42692_);
        helper.m_177361_(() -> {
            helper.m_246336_(ledger.allBroken(), "not every ore mined yet: " + ledger.report());
            ledger.check();
        });
    }

    @GameTest(template = "platform", batch = "ledger_weakpickaxes", timeoutTicks = 3000)
    public static void minerLedgerWeakPickaxes(GameTestHelper helper) {
        // a stone pickaxe mines iron and coal but leaves diamond, gold and emerald; then a
        // wooden one mines coal but leaves iron.
        ServerPlayer player = player(helper);
        AbstractModAllay stone = ledgerMiner(helper, player, new ItemStack(Items.f_42427_)); // stone
        OreLedger ledger = new OreLedger(helper, player, true).watch(stone);
        BlockPos diamond = new BlockPos(4, 1, 11);
        BlockPos gold = new BlockPos(6, 1, 13); // gold isn't a target for a stone pick
        BlockPos emerald = new BlockPos(13, 1, 13); // nor is emerald
        ledger.ore(diamond, Blocks.f_50089_, Items.f_42415_);
        ledger.ore(gold, Blocks.f_49995_, Items.f_151053_);
        ledger.ore(emerald, Blocks.f_50264_, Items.f_42616_);
        ledger.ore(new BlockPos(9, 1, 11), Blocks.f_49996_, Items.f_151050_); // iron: takes
        ledger.ore(new BlockPos(12, 1, 11), Blocks.f_49997_, Items.f_42413_); // coal: takes
        // This is checked once, after 1500 ticks, since the ores that are left are never expected
        // to break. The nested 1200-tick wait ends at 2700, inside the 3000-tick timeout.
        helper.m_177306_(1500L, () -> {
            ledger.check();
            helper.m_246336_(ledger.got(Items.f_151050_) == 1 && ledger.got(Items.f_42413_) == 1,
                "the stone pickaxe's ores weren't mined: " + ledger.report());
            // The three ores that were never targeted must still be in place.
            helper.m_177208_(Blocks.f_50089_, diamond);
            helper.m_177208_(Blocks.f_49995_, gold);
            helper.m_177208_(Blocks.f_50264_, emerald);
            // same allay, same job, now a wooden pickaxe: coal but not iron.
            stone.setWorkTool(new ItemStack(Items.f_42422_));
            BlockPos ironNow = new BlockPos(9, 1, 14);
            ledger.ore(ironNow, Blocks.f_49996_, Items.f_151050_);
            ledger.ore(new BlockPos(11, 1, 14), Blocks.f_49997_, Items.f_42413_);
            helper.m_177306_(1200L, () -> {
                ledger.check();
                // The count of 2 includes the coal from the stone phase. Iron stays at 1, and the
                // exact check still requires that.
                helper.m_246336_(ledger.got(Items.f_42413_) == 2,
                    "the wooden pickaxe's coal wasn't mined: " + ledger.report());
                // The iron added for the wooden phase must still be standing.
                helper.m_177208_(Blocks.f_49996_, ironNow);
                helper.m_177412_();
            });
        });
    }

    @GameTest(template = "platform", batch = "ledger_tunnels", timeoutTicks = 3000)
    public static void minerLedgerTunnels(GameTestHelper helper) {
        // a vein buried in stone behind an open iron ore: something has to get mined, and
        // whatever is broken has to be held somewhere.
        ServerPlayer player = player(helper);
        OreLedger ledger = new OreLedger(helper, player, true)
            .watch(ledgerMiner(helper, player, new ItemStack(Items.f_42385_)));
        ledger.ore(new BlockPos(12, 1, 11), Blocks.f_49996_, Items.f_151050_); // iron, open
        for (int y = 2; y <= 4; y++) {
            for (int x = 11; x <= 14; x++) {
                // Solid stone fills x 11 to 14, y 2 to 4, z 12 and 13. The ores placed afterwards
                // replace some of it.
                helper.m_177245_(new BlockPos(x, y, 12), Blocks.f_50069_);
                helper.m_177245_(new BlockPos(x, y, 13), Blocks.f_50069_);
            }
        }
        // the vein inside the stone
        ledger.ore(new BlockPos(12, 2, 12), Blocks.f_49996_, Items.f_151050_);
        ledger.ore(new BlockPos(13, 3, 13), Blocks.f_49996_, Items.f_151050_);
        ledger.ore(new BlockPos(12, 3, 13), Blocks.f_152505_, Items.f_151051_);
        ledger.ore(new BlockPos(11, 2, 13), Blocks.f_49997_, Items.f_42413_);
        helper.m_177306_(2400L, () -> {
            // Requiring 2 or more broken means at least one ore beyond the open one.
            helper.m_246336_(ledger.brokenCount() >= 2, "it hardly mined: " + ledger.report());
            ledger.check();
            helper.m_177412_();
        });
    }

    @GameTest(template = "platform", batch = "ledger_rejoinsmidvein", timeoutTicks = 3000)
    public static void minerLedgerRejoinsMidVein(GameTestHelper helper) {
        // the allay is saved and loaded twice while mining through the vein.
        ServerPlayer player = player(helper);
        AbstractModAllay allay = ledgerMiner(helper, player, new ItemStack(Items.f_42385_));
        OreLedger ledger = new OreLedger(helper, player, true).watch(allay);
        for (int x = 10; x <= 14; x++) {
            ledger.ore(new BlockPos(x, 1, 11), Blocks.f_49996_, Items.f_151050_);
        }
        // Single-element arrays let the lambdas change state captured from this method.
        int[] rejoins = {0};
        helper.m_177423_(() -> {
            // at most twice, each after two more ores are broken, and only while ore is left
            if (ledger.brokenCount() > rejoins[0] * 2 && rejoins[0] < 2 && !ledger.allBroken()) {
                rejoins[0]++;
                // The empty lambda passed to edit leaves the tag unchanged.
                edit(allay, tag -> {});
            }
        });
        helper.m_177361_(() -> {
            helper.m_246336_(ledger.allBroken(), "not every ore mined yet: " + ledger.report());
            helper.m_246336_(rejoins[0] == 2,
                "it wasn't saved and loaded twice mid-vein");
            ledger.check();
        });
    }

    @GameTest(template = "platform", batch = "ledger_pickaxetakenmidvein", timeoutTicks = 3000)
    public static void minerLedgerPickaxeTakenMidVein(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = ledgerMiner(helper, player, new ItemStack(Items.f_42385_));
        OreLedger ledger = new OreLedger(helper, player, true).watch(allay);
        for (int x = 10; x <= 14; x++) {
            ledger.ore(new BlockPos(x, 1, 11), Blocks.f_49996_, Items.f_151050_);
        }
        boolean[] stole = {false};
        helper.m_177423_(() -> {
            if (!stole[0] && ledger.brokenCount() >= 2) {
                stole[0] = true;
                // Both the work tool and the main hand are emptied, so the allay holds no pickaxe
                // at all.
                allay.setWorkTool(ItemStack.f_41583_);
                allay.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
                helper.m_177306_(200L, () -> {
                    // During the 200 ticks without a pickaxe, nothing already broken may go
                    // missing. The pickaxe is then given back so the vein can be finished.
                    ledger.check();
                    allay.setWorkTool(new ItemStack(Items.f_42385_));
                });
            }
        });
        helper.m_177361_(() -> {
            // Requiring stole as well means the pickaxe was taken before the last ore broke.
            helper.m_246336_(stole[0] && ledger.allBroken(), "not every ore mined yet: " + ledger.report());
            ledger.check();
        });
    }

    @GameTest(template = "platform", batch = "ledger_jobchangedmidvein", timeoutTicks = 3000)
    public static void minerLedgerJobChangedMidVein(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = ledgerMiner(helper, player, new ItemStack(Items.f_42385_));
        // This puts a second tool in the backpack, for the job switched to below.
        allay.getBackpack().m_19173_(new ItemStack(Items.f_42386_)); // an axe for the lumberjack half
        OreLedger ledger = new OreLedger(helper, player, true).watch(allay);
        for (int x = 10; x <= 14; x++) {
            ledger.ore(new BlockPos(x, 1, 11), Blocks.f_49996_, Items.f_151050_);
        }
        boolean[] switched = {false};
        helper.m_177423_(() -> {
            if (!switched[0] && ledger.brokenCount() >= 2) {
                switched[0] = true;
                allay.chooseJob("lumberjack", player);
                // The miner job is restored after 200 ticks, once nothing broken has been found
                // missing.
                helper.m_177306_(200L, () -> {
                    ledger.check();
                    allay.chooseJob("miner", player);
                });
            }
        });
        helper.m_177361_(() -> {
            // Requiring switched means the job changed before the last ore broke.
            helper.m_246336_(switched[0] && ledger.allBroken(), "not every ore mined yet: " + ledger.report());
            ledger.check();
        });
    }

    @GameTest(template = "platform", batch = "ledger_staythenfollowmidvein", timeoutTicks = 3000)
    public static void minerLedgerStayThenFollowMidVein(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = ledgerMiner(helper, player, new ItemStack(Items.f_42385_));
        OreLedger ledger = new OreLedger(helper, player, true).watch(allay);
        for (int x = 10; x <= 14; x++) {
            ledger.ore(new BlockPos(x, 1, 11), Blocks.f_49996_, Items.f_151050_);
        }
        boolean[] told = {false};
        helper.m_177423_(() -> {
            if (!told[0] && ledger.brokenCount() >= 2) {
                told[0] = true;
                allay.menuToggleFollow(player);
                // The stay/follow toggle is applied once, then applied again after 100 ticks.
                helper.m_177306_(100L, () -> {
                    ledger.check();
                    allay.menuToggleFollow(player);
                });
            }
        });
        helper.m_177361_(() -> {
            helper.m_246336_(told[0] && ledger.allBroken(), "not every ore mined yet: " + ledger.report());
            ledger.check();
        });
    }

    @GameTest(template = "platform", batch = "ledger_playerwalksoffmidvein", timeoutTicks = 3000)
    public static void minerLedgerPlayerWalksOffMidVein(GameTestHelper helper) {
        // The trailing false means the area is not walled in.
        ServerPlayer player = player(helper);
        AbstractModAllay allay = ledgerMiner(helper, player, new ItemStack(Items.f_42385_));
        OreLedger ledger = new OreLedger(helper, player, true, false).watch(allay);
        for (int x = 10; x <= 14; x++) {
            ledger.ore(new BlockPos(x, 1, 11), Blocks.f_49996_, Items.f_151050_);
        }
        // the player is moved 40 blocks away for a while, then brought back
        Vec3 home = player.m_20182_();
        boolean[] left = {false};
        helper.m_177423_(() -> {
            if (!left[0] && ledger.brokenCount() >= 2) {
                left[0] = true;
                // The player is moved 40 blocks along -x and 6 up, then brought back after 160
                // ticks.
                player.m_6021_(home.f_82479_ - 40, home.f_82480_ + 6, home.f_82481_);
                helper.m_177306_(160L, () -> {
                    ledger.check();
                    player.m_6021_(home.f_82479_, home.f_82480_, home.f_82481_);
                });
            }
        });
        helper.m_177361_(() -> {
            // Requiring left means the player was away before the last ore broke.
            helper.m_246336_(left[0] && ledger.allBroken(), "not every ore mined yet: " + ledger.report());
            ledger.check();
        });
    }

    @GameTest(template = "platform", batch = "ledger_twominersonevein", timeoutTicks = 6000)
    public static void minerLedgerTwoMinersOneVein(GameTestHelper helper) {
        // two miners on one strip of iron and copper.
        ServerPlayer player = player(helper);
        AbstractModAllay first = ledgerMiner(helper, player, new ItemStack(Items.f_42385_));
        AbstractModAllay second = ledgerMiner(helper, player, new ItemStack(Items.f_42385_));
        OreLedger ledger = new OreLedger(helper, player, true).watch(first).watch(second);
        // This gives six iron ores and six copper ores, twelve in all, in two neighbouring rows.
        for (int x = 9; x <= 14; x++) {
            ledger.ore(new BlockPos(x, 1, 11), Blocks.f_49996_, Items.f_151050_);
            ledger.ore(new BlockPos(x, 1, 12), Blocks.f_152505_, Items.f_151051_);
        }
        helper.m_177361_(() -> {
            helper.m_246336_(ledger.allBroken(), "not every ore mined yet: " + ledger.report());
            ledger.check();
        });
    }

    @GameTest(template = "platform", batch = "ledger_sparepickaxe", timeoutTicks = 3000)
    public static void minerLedgerSparePickaxe(GameTestHelper helper) {
        // the pickaxe in use is nearly worn out; an intact spare waits in the backpack.
        ServerPlayer player = player(helper);
        ItemStack mine = new ItemStack(Items.f_42385_);
        // Damage set to the maximum minus 2 leaves two uses. The five ores below can only all
        // break if the spare is used.
        mine.m_41721_(mine.m_41776_() - 2); // two uses left
        AbstractModAllay allay = ledgerMiner(helper, player, mine);
        allay.getBackpack().m_19173_(new ItemStack(Items.f_42385_));
        OreLedger ledger = new OreLedger(helper, player, true).watch(allay);
        for (int x = 10; x <= 14; x++) {
            ledger.ore(new BlockPos(x, 1, 11), Blocks.f_49996_, Items.f_151050_);
        }
        helper.m_177361_(() -> {
            helper.m_246336_(ledger.allBroken(), "not every ore mined yet: " + ledger.report());
            ledger.check();
        });
    }
}
