package com.renronix.allayfolks.gametest;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.OreDetection;
import com.renronix.allayfolks.entity.job.Ores;
import com.renronix.allayfolks.entity.job.PlacedBlocks;
import com.renronix.allayfolks.registry.ModBlocks;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Template names such as "platform" are used as they stand, not prefixed with this class's name,
 * so every test here shares one structure.
 */
@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {

    /** Where the allay's home door sits in the test structure. */
    private static final BlockPos DOOR = new BlockPos(3, 2, 3);

    // --- miners know ore from look-alikes ---
    // Each boolean below is one fact about a block, in the order OreDetection.reason takes them.

    @GameTest(template = "platform")
    public static void minerToldOresFromLookAlikes(GameTestHelper helper) {
        // Each case must have at least nine flags, in the order reason takes them. A null result
        // means the block counts as ore; any non-null result is the reason it does not.
        Function<boolean[], String> rule = f -> OreDetection.reason(
                f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8]);

        // Cases expected to be turned down (non-null) come first, then the accepted ones from 63
        // on.
        helper.m_246336_(rule.apply(new boolean[]{
                true, true, true, true, false, false, true, false, true}) != null,
                "dark_metal_deposit isn't an ore");
        helper.m_246336_(rule.apply(new boolean[]{
                true, false, false, false, false, false, true, true, false}) != null,
                "tangled invulnerite ore isn't an ore");
        helper.m_246336_(rule.apply(new boolean[]{
                true, true, true, false, true, false, true, false, false}) != null,
                "crystalline sulfur (a vein) isn't an ore");
        helper.m_246336_(rule.apply(new boolean[]{
                true, false, true, true, true, false, true, false, false}) != null,
                "ancient debris (a vein) isn't an ore");
        helper.m_246336_(rule.apply(new boolean[]{
                false, true, true, true, true, false, true, false, false}) != null,
                "seabrass (a vein, no tool tag) isn't an ore");

        helper.m_246336_(rule.apply(new boolean[]{
                true, true, true, false, false, false, false, false, false}) == null,
                "sulfur buds are ore");
        helper.m_246336_(rule.apply(new boolean[]{
                true, true, true, true, false, false, false, false, false}) == null,
                "a mussel is ore");
        helper.m_246336_(rule.apply(new boolean[]{
                true, true, true, false, false, false, true, false, false}) == null,
                "dimstone and candy canes are ore");
        helper.m_246336_(rule.apply(new boolean[]{
                true, false, false, false, true, false, true, false, false}) == null,
                "granite (a vein) is ore");
        helper.m_246336_(rule.apply(new boolean[]{
                false, false, false, false, true, false, true, false, false}) == null,
                "gravel (a vein) is ore");
        helper.m_246336_(rule.apply(new boolean[]{
                true, false, false, false, false, true, false, false, false}) == null,
                "Quark's iron rod (breaks_toretoise_ore) is ore");
        // Only the first and seventh flags are set, and the block is accepted. Case 87 adds the
        // third, fourth and sixth flags and is turned down, so extra true flags can flip a block
        // from ore to not ore.
        helper.m_246336_(rule.apply(new boolean[]{
                true, false, false, false, false, false, true, false, false}) == null,
                "any pickaxe block is ore");
        // The first flag is false here, but the case is still accepted, unlike 59. The first flag
        // alone does not decide the outcome.
        helper.m_246336_(rule.apply(new boolean[]{
                false, false, true, false, false, true, true, false, false}) == null,
                "a log in a jackhammer's tag is ore");
        helper.m_246336_(rule.apply(new boolean[]{
                true, false, true, true, false, true, true, false, false}) != null,
                "a pickaxe block in its mod's ore tag isn't an ore");

        // —— the material word from an ore's id ——
        Set<String> materials = Set.of("tin", "invulnerite", "iron");
        // The material may stand before or after "ore", with or without an underscore: "tinore"
        // and "ore_tin" both give "tin".
        Function<String, String> word = p -> OreDetection.materialInName(p, materials);
        helper.m_246336_("tin".equals(word.apply("tinore")),
                "tinore: " + word.apply("tinore"));
        helper.m_246336_("tin".equals(word.apply("ore_tin")),
                "ore_tin: " + word.apply("ore_tin"));
        helper.m_246336_("invulnerite".equals(word.apply("tangled_wrong_deepslate_ore_invulnerite")),
                "tangled: " + word.apply("tangled_wrong_deepslate_ore_invulnerite"));
        // Words that only contain "ore" or a material:
        for (String no : new String[]{
                "ore_crusher", "sycamore", "iron_ore_bricks", "core", "store", "shore", "spore"}) {
            // Each name must give null, even where it contains a listed material next to "ore", as
            // "iron_ore_bricks" does. "ore" that is only part of a longer word, as in "sycamore"
            // or "core", must not match either.
            helper.m_246336_(word.apply(no) == null, no + " counts as a material's ore");
        }
        helper.m_177412_();
    }

    @GameTest(template = "platform")
    public static void minerNeverTakesLogsForOre(GameTestHelper helper) {
        // No log or storage block may be taken for ore unless Forge's ore tag holds it.
        List<String> wrong = new ArrayList<>();
        // This walks every registered block, other mods' included, so the result depends on which
        // mods are loaded. Only each block's default state is checked.
        for (Block block : ForgeRegistries.BLOCKS) {
            BlockState state = block.m_49966_();
            if (!state.m_204336_(BlockTags.f_13106_)
                    && !state.m_204336_(Tags.Blocks.STORAGE_BLOCKS)) continue;
            // The tag filter runs before Ores.isOre, so isOre is only called for logs and storage
            // blocks.
            if (!Ores.isOre(state)) continue;
            // Forge's own ore tag is how a mod says "dig this."
            if (state.m_204336_(Tags.Blocks.ORES)) continue;
            // String.valueOf writes "null" rather than throwing if a block has no key.
            wrong.add(String.valueOf(ForgeRegistries.BLOCKS.getKey(block)));
        }
        // The count gives the total, but the message lists only the first ten ids.
        helper.m_246336_(wrong.isEmpty(), wrong.size() + " logs / storage blocks taken for ore: "
                + wrong.stream().limit(10).toList());
        helper.m_177412_();
    }

    @GameTest(template = "platform")
    public static void minerFindsOnlyOresAmongVanillaBlocks(GameTestHelper helper) {
        // These vanilla ores must count as ore.
        for (Block ore : new Block[]{Blocks.f_49996_, Blocks.f_152474_, Blocks.f_50331_,
                Blocks.f_49998_, Blocks.f_50722_}) {
            helper.m_246336_(Ores.isOre(ore.m_49966_()), ore + " isn't ore");
        }

        // No other vanilla block may count as ore unless Forge's ore tag holds it.
        List<String> extra = new ArrayList<>();
        for (Block block : ForgeRegistries.BLOCKS) {
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(block);
            // Only the "minecraft" namespace is checked here, so blocks from other mods cannot
            // fail this test.
            if (!id.m_135827_().equals("minecraft")) continue;
            if (!Ores.isOre(block.m_49966_())) continue;
            if (block.m_49966_().m_204336_(Tags.Blocks.ORES)) continue;
            // Only the path is kept, because the namespace is always "minecraft" at this point.
            extra.add(id.m_135815_());
        }
        helper.m_246336_(extra.isEmpty(), "not ores: " + extra);
        helper.m_277053_(Ores.isOre(Blocks.f_50706_.m_49966_()), "gilded blackstone is ore");
        helper.m_177412_();
    }

    @GameTest(template = "platform")
    public static void minerKnowsOresByTheirNames(GameTestHelper helper) {
        // A material found in this map takes the mapped tag, so "diamond" gives
        // "forge:ores/diamond". Any other material gets a tag built from the block's own
        // namespace: "deepslate_tin_ore" in "somemod" gives "somemod:ores/tin".
        Map<String, String> kinds = Map.of("diamond", "forge:ores/diamond");
        java.util.function.Function<String, String> kind = p ->
                Ores.namedKind(ResourceLocation.fromNamespaceAndPath("somemod", p), kinds);
        // The material word before or after "ore",
        helper.m_246336_("somemod:ores/tin".equals(kind.apply("deepslate_tin_ore")),
                "deepslate_tin_ore: " + kind.apply("deepslate_tin_ore"));
        // A word after "ore" does not by itself rule a name out. Compare 163, where
        // "iron_ore_bricks" must still give null.
        helper.m_246336_("somemod:ores/tin".equals(kind.apply("tin_ore_nether")),
                "tin_ore_nether: " + kind.apply("tin_ore_nether"));
        // a known forge:ores kind for that material,
        helper.m_246336_("forge:ores/diamond".equals(kind.apply("tangled_wrong_deepslate_ore_diamond")),
                "..._ore_diamond: " + kind.apply("tangled_wrong_deepslate_ore_diamond"));
        // and names that only contain "ore" give none.
        helper.m_246336_(kind.apply("ore_crusher") == null, "a machine counts as ore");
        helper.m_246336_(kind.apply("iron_ore_bricks") == null, "bricks count as ore");
        helper.m_177412_();
    }

    @GameTest(template = "platform", timeoutTicks = 1600)
    public static void lumberjackFellsTreesOnAnyGround(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42391_));
        placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        // The same tree as in the other lumberjack tests, but standing on sand instead of dirt.
        littleTree(helper, new BlockPos(11, 0, 11), Blocks.f_49992_);   // a tree on sand
        helper.m_177361_(() -> helper.m_246336_(inventoryHas(allay, Items.f_41837_),
                "it passed the tree on the sand by"));
    }

    @GameTest(template = "platform", timeoutTicks = 1600)
    public static void lumberjackFellsTreesUpTheHill(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42391_));
        placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        // The ground here is five blocks above the other trees' ground, so the tree stands up a
        // slope from the work chest.
        littleTree(helper, new BlockPos(11, 5, 11), Blocks.f_50493_);   // a tree up the hill
        helper.m_177361_(() -> helper.m_246336_(inventoryHas(allay, Items.f_41837_),
                "it never looked up the hill"));
    }

    @GameTest(template = "platform", timeoutTicks = 1600)
    public static void lumberjackFellsTreesWithModdedThingsOn(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42391_));
        placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        littleTree(helper, new BlockPos(11, 0, 11), Blocks.f_50493_);
        // One of the mod's own blocks sits on the tree, not marked as placed by a player.
        helper.m_177245_(new BlockPos(12, 2, 11), ModBlocks.ALLAY_JAR.get());
        helper.m_177361_(() -> helper.m_246336_(inventoryHas(allay, Items.f_41837_),
                "it passed by a tree with a mod's block on it"));
    }

    @GameTest(template = "platform", timeoutTicks = 500)
    public static void lumberjackLeavesModdedBlocksPlayersPutOnTrees(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42391_));
        placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        littleTree(helper, new BlockPos(11, 0, 11), Blocks.f_50493_);
        // The jar is marked as placed by a player, so the tree must stay.
        helper.m_177245_(new BlockPos(12, 2, 11), ModBlocks.ALLAY_JAR.get());
        // The mark is given through the helper's level and the helper-converted position, not the
        // test-relative position.
        PlacedBlocks.markPlaced(helper.m_177100_(),
                helper.m_177449_(new BlockPos(12, 2, 11)),
                ModBlocks.ALLAY_JAR.get().m_49966_());
        // Checked once at tick 400, inside the 500-tick timeout. The log at height 3 must still be
        // there.
        helper.m_177306_(400, () -> {
            helper.m_177208_(Blocks.f_49999_, new BlockPos(11, 3, 11));
            helper.m_177412_();
        });
    }

    @GameTest(template = "platform", timeoutTicks = 500)
    public static void lumberjackLeavesTreesWithBuildsOn(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42391_));
        placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        littleTree(helper, new BlockPos(11, 0, 11), Blocks.f_49992_);
        // Unlike the unmarked jar at 200, this unmarked block keeps the tree standing.
        helper.m_177245_(new BlockPos(12, 2, 11), Blocks.f_50705_); // a built block on the tree
        helper.m_177306_(400, () -> {
            helper.m_177208_(Blocks.f_49999_, new BlockPos(11, 3, 11));
            helper.m_177412_();
        });
    }

    /**
     * The tree runs in its own batch, apart from tests in other batches.
     */
    @GameTest(template = "platform", timeoutTicks = 800,
            batch = "lumberjack_alone")
    public static void lumberjackLooksPastBurntStumps(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42391_));
        littleTree(helper, new BlockPos(9, 0, 9), Blocks.f_50493_);
        // Single-log stumps on dirt all around the tree; no work chest here.
        for (int x = 1; x <= 7; x += 2) {
            for (int z = 1; z <= 7; z += 2) {
                helper.m_177245_(new BlockPos(x, 0, z), Blocks.f_50493_);
                helper.m_177245_(new BlockPos(x, 1, z), Blocks.f_49999_);
            }
        }
        // The test passes once the trunk at (9, 3, 9) is air, meaning the allay got past the
        // stumps to the real tree.
        helper.m_177361_(() -> helper.m_177208_(Blocks.f_50016_, new BlockPos(9, 3, 9)));
    }

    @GameTest(template = "platform", timeoutTicks = 800)
    public static void lumberjackFellsTreesPlantedByItsHome(GameTestHelper helper) {
        // A tree beside the home comes down like any other.
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42391_));
        // DOOR plus (2, -2, 0) puts the ground at (5, 0, 3), two blocks along x from the door. At
        // 344 the tree one block along must stay, so the line between felled and left lies between
        // these two spots.
        littleTree(helper, DOOR.m_7918_(2, -2, 0), Blocks.f_50493_);
        helper.m_177361_(() -> helper.m_246336_(inventoryHas(allay, Items.f_41837_),
                "it left the tree by its home alone"));
    }

    @GameTest(template = "platform", timeoutTicks = 1600,
            batch = "lumberjack_hanging")
    public static void lumberjackFellsATreeBurntThroughAtTheTrunk(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42391_));
        placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        littleTree(helper, new BlockPos(11, 0, 11), Blocks.f_50493_);
        // The lowest log is gone, so the rest of the trunk hangs in the air.
        helper.m_177245_(new BlockPos(11, 1, 11), Blocks.f_50016_);
        keepAreaRunning(helper);
        helper.m_177361_(() -> helper.m_177208_(Blocks.f_50016_, new BlockPos(11, 2, 11)));
    }

    @GameTest(template = "platform", timeoutTicks = 3200,
            batch = "lumberjack_floating")
    public static void lumberjackFellsATreeWithWebsAndANest(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42391_));
        placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        // The web sits at (4, 2, 11) and the nest at (2, 2, 11), on either side of the trunk at
        // log height 2.
        BlockPos ground = new BlockPos(3, 0, 11);
        littleTree(helper, ground, Blocks.f_50493_);
        BlockPos web = ground.m_7918_(1, 2, 0);
        BlockPos nest = ground.m_7918_(-1, 2, 0);
        helper.m_177245_(web, Blocks.f_50033_);
        helper.m_177245_(nest, Blocks.f_50717_);
        keepAreaRunning(helper);
        // The two lowest logs go; the web and the nest stay.
        helper.m_177361_(() -> {
            helper.m_177341_(Blocks.f_49999_, ground.m_7494_());
            helper.m_177341_(Blocks.f_49999_, ground.m_6630_(2));
            helper.m_177208_(Blocks.f_50033_, web);
            helper.m_177208_(Blocks.f_50717_, nest);
        });
    }

    @GameTest(template = "platform", timeoutTicks = 3200,
            batch = "lumberjack_floating")
    public static void lumberjackClearsLogsLeftFloating(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42391_));
        placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        // A stack of two logs floating off the ground: cleared.
        BlockPos leftover = new BlockPos(11, 5, 11);
        helper.m_177245_(leftover, Blocks.f_49999_);
        helper.m_177245_(leftover.m_7494_(), Blocks.f_49999_);
        // Marked as placed: stays.
        BlockPos placed = new BlockPos(5, 5, 11);
        helper.m_177245_(placed, Blocks.f_49999_);
        PlacedBlocks.markPlaced(helper.m_177100_(), helper.m_177449_(placed), Blocks.f_49999_.m_49966_());
        // Held by a stone block beside it: stays.
        BlockPos held = new BlockPos(5, 5, 6);
        helper.m_177245_(held, Blocks.f_49999_);
        // The stone is placed beside the log, not under it, and this alone keeps the log at 333 in
        // place.
        helper.m_177245_(held.m_122024_(), Blocks.f_50069_);
        keepAreaRunning(helper);
        helper.m_177361_(() -> {
            helper.m_177208_(Blocks.f_50016_, leftover);
            helper.m_177208_(Blocks.f_50016_, leftover.m_7494_());
            helper.m_177208_(Blocks.f_49999_, placed);
            helper.m_177208_(Blocks.f_49999_, held);
        });
    }

    @GameTest(template = "platform", timeoutTicks = 500)
    public static void lumberjackLeavesTheTreeItsHomeHangsOn(GameTestHelper helper) {
        // The tree right by the home's door stays standing.
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42391_));
        littleTree(helper, DOOR.m_7918_(1, -2, 0), Blocks.f_50493_);
        helper.m_177306_(400, () -> {
            // DOOR plus (1, 1, 0) is (4, 3, 3), the third log of the tree planted at 344.
            helper.m_177208_(Blocks.f_49999_, DOOR.m_7918_(1, 1, 0));
            helper.m_177412_();
        });
    }

    // --- the miner at its own door ---

    @GameTest(template = "platform", timeoutTicks = 1200)
    public static void minerWorksAtHome(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
        BlockPos chest = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        BlockPos ore = new BlockPos(12, 1, 11);
        helper.m_177245_(ore, Blocks.f_49996_);
        // These run in order: the ore must be gone before the chest check is tried.
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(
                        helper.m_177232_(ore).m_60795_(), "ore still there"))
                .m_177552_(() -> helper.m_246336_(
                        chestHas(helper, chest, Items.f_151050_), "no raw iron in its work chest yet"))
                .m_177543_();
    }

    @GameTest(template = "platform", batch = "home_miner_far",
            timeoutTicks = 2400)
    public static void homeMinerGoesFarForOre(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
        // With DOOR at (3, 2, 3), the ore lands at (43, 2, 6), 40 blocks along x from the door.
        BlockPos ore = DOOR.m_7918_(40, 0, 3);
        giveServerTime(helper);
        helper.m_177245_(ore, Blocks.f_49996_);
        // A hall of air leading up to the ore.
        for (BlockPos p : BlockPos.m_121940_(ore.m_7918_(-34, -1, -4), ore.m_7918_(-1, 4, 4))) {
            if (!helper.m_177232_(p).m_60795_()) helper.m_177245_(p, Blocks.f_50016_);
        }
        int[] inside = {0};
        // inside[0] ends up as the largest relative x seen, which marks where the structure ends
        // along x.
        helper.m_177292_(rel -> inside[0] = Math.max(inside[0], rel.m_123341_()));
        for (BlockPos p : BlockPos.m_121940_(ore.m_7918_(-35, -2, -5), ore.m_7918_(1, 5, 5))) {
            // The wall box runs from (8, 0, 1) to (44, 7, 11). Its floor, roof, both z sides and
            // the far x face are set, but x=8 is left open.
            boolean wall = p.m_123342_() == ore.m_123342_() - 2
                    || p.m_123342_() == ore.m_123342_() + 5
                    || p.m_123343_() == ore.m_123343_() - 5
                    || p.m_123343_() == ore.m_123343_() + 5
                    || p.m_123341_() == ore.m_123341_() + 1;
            if (!wall) continue;
            // Inside the structure, a solid block without fluid already serves as wall.
            if (p.m_123341_() < inside[0] && !helper.m_177232_(p).m_60795_()
                    && helper.m_177232_(p).m_60819_().m_76178_()) continue;
            helper.m_177245_(p, Blocks.f_50375_);
        }
        // Stone around the ore on every side but the hall's.
        for (Direction dir : new Direction[]{Direction.UP, Direction.DOWN,
                Direction.NORTH, Direction.SOUTH, Direction.EAST}) {
            // West is left out because the hall meets the ore from the lower-x side.
            helper.m_177245_(ore.m_121945_(dir), Blocks.f_50069_);
        }
        // A stone face across the hall's end, with the ore in it.
        for (BlockPos p : BlockPos.m_121940_(ore.m_7918_(0, -1, -4), ore.m_7918_(0, 4, 4))) {
            // The face at x=43 spans y 1 to 6 and z 2 to 10. It overwrites some of the stone from
            // 401 but leaves the ore in place.
            if (!p.equals(ore)) helper.m_177245_(p, Blocks.f_50069_);
        }
        helper.m_177361_(() -> {
            helper.m_177208_(Blocks.f_50016_, ore);
            helper.m_246336_(allay.getBackpack()
                            .m_18947_(Items.f_151050_) >= 1,
                    "no raw iron in its inventory");
        });
    }

    @GameTest(template = "platform", timeoutTicks = 200)
    public static void homeMinerLooksRoundWhereItIs(GameTestHelper helper) {
        // Moved far from its home, the miner looks round where it is instead of flying back.
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
        // The target point is 2 blocks above the home position and 24 blocks along z from it.
        Vec3 out = Vec3.m_82512_(allay.getHomePos()).m_82520_(0, 2, 24);
        allay.m_6027_(out.f_82479_, out.f_82480_, out.f_82481_);
        // Checked at tick 40. The allay must still be within 4 blocks of where it was moved.
        helper.m_177425_().m_177546_(40, () -> helper.m_246336_(
                allay.m_20182_().m_82554_(out) < 4,
                "flew back home while looking round: "
                        + allay.m_20182_().m_82554_(out) + " blocks off"))
                .m_177543_();
    }

}
