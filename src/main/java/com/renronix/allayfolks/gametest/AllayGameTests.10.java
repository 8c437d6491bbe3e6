package com.renronix.allayfolks.gametest;

import com.renronix.allayfolks.Config;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.BeekeeperJob;
import com.renronix.allayfolks.entity.job.CartographerDestinations;
import com.renronix.allayfolks.entity.job.CartographerGifts;
import com.renronix.allayfolks.entity.job.CollectorJob;
import com.renronix.allayfolks.entity.job.FarmerJob;
import com.renronix.allayfolks.entity.job.FarmerSettings;
import com.renronix.allayfolks.entity.job.FisherJob;
import com.renronix.allayfolks.entity.job.GardenerJob;
import com.renronix.allayfolks.entity.job.LumberjackJob;
import com.renronix.allayfolks.entity.job.LumberjackSettings;
import com.renronix.allayfolks.entity.job.PlacedBlocks;
import com.renronix.allayfolks.entity.job.RancherJob;
import com.renronix.allayfolks.entity.job.RancherSettings;
import com.renronix.allayfolks.entity.job.ShearDetection;
import com.renronix.allayfolks.entity.job.ShepherdJob;
import com.renronix.allayfolks.entity.job.ShepherdSettings;
import com.renronix.allayfolks.entity.job.SmelterJob;
import com.renronix.allayfolks.entity.job.SmelterSettings;
import com.renronix.allayfolks.registry.ModItems;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {
    /**
     * The 200 * 8 = 1600 tick timeout covers the 240-tick wait and the cull that follows.
     */
    @GameTest(template = "platform", batch = "settings_herd_no_cull", timeoutTicks = 200 * 8)
    public static void rancherNeverCullsWithCullingOff(GameTestHelper helper) {
        var allay = rancher(helper, player(helper));
        setDay(helper); keepAreaRunning(helper);
        var before = allay.getJob(RancherJob.class).settings();
        before.set("minecraft:cow", 4);
        before.setOn(RancherSettings.CULL, false);
        // A save and reload with nothing changed, so the settings must survive on their own.
        edit(allay, tag -> {});
        // This is read after the reload, so the check and the later switch act on the reloaded
        // settings.
        var settings = allay.getJob(RancherJob.class).settings();
        helper.m_246336_(!settings.isOn(RancherSettings.CULL), "culling came back on after a rejoin");

        var chest = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        fill(helper, chest, new ItemStack(Items.f_42383_));
        var cows = new ArrayList<Cow>();
        // Five cows against a herd size of 4; once culling is on, the test waits until only 2 are
        // left alive.
        for (int i = 0; i < 5; i++) cows.add(cow(helper, new BlockPos(9 + i, 2, 9)));

        // Waits 6 * 40 = 240 ticks, 12 seconds, with culling off before checking that all five
        // cows are alive.
        helper.m_177425_().m_177544_(6 * 40).m_177562_(() -> { // Give it time to not cull
            helper.m_246336_(cows.stream().allMatch(LivingEntity::m_6084_), "it culled with culling off");
            settings.setOn(RancherSettings.CULL, true);
        }).m_177552_(() -> helper.m_246336_(cows.stream().filter(LivingEntity::m_6084_).count() == 2, "still too many cows"))
                .m_177543_();
    }

    @GameTest(template = "platform", timeoutTicks = 100)
    public static void jobSettingsStayThroughARejoin(GameTestHelper helper) {
        var player = player(helper);
        var allay = pet(helper, player, false);
        var lumberjack = allay.getJob(LumberjackJob.class).settings();
        var farmer = allay.getJob(FarmerJob.class).settings();
        var shepherd = allay.getJob(ShepherdJob.class).settings();
        var rancher = allay.getJob(RancherJob.class).settings();
        lumberjack.set("minecraft:birch", 1);
        // Set, cleared and set again; only the last value, 1, should come back after the reload.
        lumberjack.set("minecraft:birch", 0);
        lumberjack.set("minecraft:birch", 1);
        lumberjack.setOn(LumberjackSettings.REPLANT, false);
        farmer.set("minecraft:wheat", 1);
        farmer.setOn(FarmerSettings.KEEP_SEEDS, true);
        shepherd.set("black", 1);
        rancher.set("minecraft:pig", 0);
        // The cow size of 16 is in range and kept, while 999 and 1 are out of range and are
        // expected back as 64 and 2 after the reload.
        rancher.set("minecraft:cow", 16);
        rancher.set("minecraft:sheep", 999);
        rancher.set("minecraft:goat", 1);
        allay.getJob(FisherJob.class).settings().set("treasure", 1);
        allay.getJob(SmelterJob.class).settings().set("minecraft:raw_iron", 1);
        allay.getJob(SmelterJob.class).settings().setOn(SmelterSettings.CHARCOAL, false);
        allay.getJob(CollectorJob.class).settings().set("minecraft:dirt", 1);
        allay.getJob(BeekeeperJob.class).settings().set("comb", 1);
        allay.getJob(GardenerJob.class).settings().set("mushrooms", 1);
        // The chosen job is cleared before the reload, yet every job's settings are still expected
        // back.
        allay.chooseJob(null, player);
        edit(allay, tag -> {});
        helper.m_246336_(allay.getJob(FisherJob.class).settings().modeOf("treasure") == 1, "the fisher's weren't kept");
        helper.m_246336_(allay.getJob(SmelterJob.class).settings().modeOf("minecraft:raw_iron") == 1
                && !allay.getJob(SmelterJob.class).settings().isOn(SmelterSettings.CHARCOAL), "the smelter's weren't kept");
        helper.m_246336_(allay.getJob(CollectorJob.class).settings().modeOf("minecraft:dirt") == 1, "the collector's weren't kept");
        helper.m_246336_(allay.getJob(BeekeeperJob.class).settings().modeOf("comb") == 1
                && allay.getJob(BeekeeperJob.class).settings().modeOf("honey") == 0, "the beekeeper's weren't kept");
        helper.m_246336_(allay.getJob(GardenerJob.class).settings().modeOf("mushrooms") == 1, "the gardener's weren't kept");
        // These are read again because the earlier references were taken before the save and
        // reload in edit.
        lumberjack = allay.getJob(LumberjackJob.class).settings();
        farmer = allay.getJob(FarmerJob.class).settings();
        shepherd = allay.getJob(ShepherdJob.class).settings();
        rancher = allay.getJob(RancherJob.class).settings();
        helper.m_246336_(lumberjack.modeOf("minecraft:birch") == 1
                && !lumberjack.isOn(LumberjackSettings.REPLANT), "the lumberjack's weren't kept");
        helper.m_246336_(farmer.modeOf("minecraft:wheat") == 1
                && farmer.isOn(FarmerSettings.KEEP_SEEDS) && farmer.isOn(FarmerSettings.REPLANT),
                "the farmer's weren't kept");
        helper.m_246336_(shepherd.modeOf("black") == 1 && shepherd.modeOf("white") == 0, "the shepherd's weren't kept");
        helper.m_246336_(rancher.modeOf("minecraft:pig") == 0 && rancher.modeOf("minecraft:cow") == 16, "the rancher's weren't kept");
        // Wild sizes are brought into 2 to 64, so sheep's 999 becomes 64 and goat's 1 becomes 2.
        helper.m_246336_(rancher.modeOf("minecraft:sheep") == 64
                && rancher.modeOf("minecraft:goat") == 2, "wild herd sizes weren't brought into range");
        // An untouched herd takes its size from the config.
        helper.m_246336_(rancher.modeOf("minecraft:chicken") == Config.rancherHerdSize(), "an untouched herd isn't the config's");

        var woods = lumberjack.entries();
        helper.m_246336_(woods.stream().filter(e -> e.key().equals("minecraft:oak")).map(e -> e.id().m_135815_()).toList()
                .equals(List.of("oak_log")), "oak's row: " + woods);
        helper.m_246336_(woods.stream().anyMatch(e -> e.key().equals("minecraft:crimson")), "no Nether wood");
        // The REPLANT switch must appear in the list exactly once.
        helper.m_246336_(woods.stream().filter(e -> e.key().equals(LumberjackSettings.REPLANT.key())).count() == 1,
                "no switch in the list");
        var plants = new HashSet<String>();
        farmer.entries().forEach(e -> plants.add(e.key()));
        // The set drops repeated keys, so equal sizes mean no plant is listed twice.
        helper.m_246336_(plants.size() == farmer.entries().size(), "a plant's listed twice");
        for (String plant : List.of("wheat", "carrots", "potatoes", "beetroots", "melon", "pumpkin", "sugar_cane", "cactus",
                "bamboo", "sweet_berry_bush", "cave_vines", "cocoa", "nether_wart", "torchflower", "pitcher_crop"))
            helper.m_246336_(plants.contains("minecraft:" + plant), plant + " isn't listed");
        for (String not : List.of("melon_stem", "attached_melon_stem", "torchflower_crop", "cave_vines_plant",
                "fire", "mangrove_propagule", "kelp"))
            helper.m_246336_(!plants.contains("minecraft:" + not), not + " is listed");

        // Sixteen colour rows plus one row for each kind ShearDetection finds.
        helper.m_246336_(shepherd.entries().size() == 16 + ShearDetection.kinds(helper.m_177100_()).size(),
                "rows: " + shepherd.entries().size());
        helper.m_246336_(rancher.entries().stream().anyMatch(e -> e.key().equals("minecraft:cow")
                && e.icon().m_135815_().equals("cow_spawn_egg") && e.mode() == 16), "the cow's row");
        // Undoing each change returns birch to 0 and REPLANT to on, which should match the
        // untouched settings.
        lumberjack.set("minecraft:birch", 0);
        lumberjack.setOn(LumberjackSettings.REPLANT, true);
        helper.m_246336_(lumberjack.isDefault(), "set back, it isn't as it came");
        helper.m_177412_();
    }

    @GameTest(template = "platform", timeoutTicks = 20 * 60)
    public static void minerReachesOreHighUp(GameTestHelper helper) {
        var allay = pet(helper, player(helper), false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_)); // iron pickaxe

        // Clears x and z 4 to 14 and y 5 to 15 so the ore hangs well above the platform.
        for (var pos : BlockPos.m_121940_(new BlockPos(4, 5, 4), new BlockPos(14, 15, 14)))
            helper.m_177245_(pos, Blocks.f_50016_);
        for (var pos : BlockPos.m_121940_(new BlockPos(3, 8, 3), new BlockPos(15, 17, 15))) {
            // Walls at x or z of 3 or 15 and a roof at y 17 box in the space from y 8 up, and only
            // empty spots are filled.
            boolean edge = pos.m_123341_() == 3 || pos.m_123341_() == 15 || pos.m_123343_() == 3 || pos.m_123343_() == 15 || pos.m_123342_() == 17;
            if (edge && helper.m_177232_(pos).m_60795_()) helper.m_177245_(pos, Blocks.f_50375_); // A boxed-in pit
        }
        // At y 16 the ore is above the cleared volume, in the layer just under the roof.
        var ore = new BlockPos(11, 16, 10);
        helper.m_177245_(ore.m_7494_(), Blocks.f_50069_);
        helper.m_177245_(ore, Blocks.f_49996_);

        helper.m_177361_(() -> helper.m_177208_(Blocks.f_50016_, ore));
    }

    @GameTest(template = "platform", timeoutTicks = 20 * 60)
    public static void minerLeavesPlacedOresAlone(GameTestHelper helper) {
        var allay = pet(helper, player(helper), false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));

        var placed = new BlockPos(11, 1, 10); // Marked as player placed
        helper.m_177245_(placed, Blocks.f_50089_);
        // PlacedBlocks is given the world position, so the test position is converted first.
        PlacedBlocks.markPlaced(helper.m_177100_(), helper.m_177449_(placed), Blocks.f_50089_.m_49966_());

        var natural = new BlockPos(13, 1, 12);
        helper.m_177245_(natural, Blocks.f_49997_);

        // Once the natural ore is gone, 3 * 20 = 60 more ticks pass and the marked one must still
        // be there.
        helper.m_177425_().m_177552_(() -> helper.m_177208_(Blocks.f_50016_, natural)).m_177544_(3 * 20)
                .m_177562_(() -> helper.m_177208_(Blocks.f_50089_, placed)).m_177543_();
    }

    @GameTest(template = "platform", timeoutTicks = 20 * 60)
    public static void minerMinesOreUnderGlowLichen(GameTestHelper helper) {
        var player = player(helper);
        var allay = pet(helper, player, false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));

        for (var pos : BlockPos.m_121940_(new BlockPos(10, 1, 9), new BlockPos(14, 2, 13)))
            helper.m_177245_(pos, Blocks.f_50069_);
        var ore = new BlockPos(12, 2, 11);
        helper.m_177245_(ore, Blocks.f_49996_);
        helper.m_177252_(ore.m_7494_(), Blocks.f_152475_.m_49966_().m_61124_(BlockStateProperties.f_61367_, true));

        // The player stands on top of the filled 5 x 5 block, whose top layer is y 2.
        var onTop = helper.m_177227_(new Vec3(10.5, 3, 9.5));
        player.m_6021_(onTop.f_82479_, onTop.f_82480_, onTop.f_82481_);

        helper.m_177361_(() -> helper.m_177208_(Blocks.f_50016_, ore)); // Gone
    }

    @GameTest(template = "platform", timeoutTicks = 20 * 60)
    public static void minerMinesOreUnderShallowWaterOnly(GameTestHelper helper) {
        var player = player(helper);
        var allay = pet(helper, player, false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));

        for (var pos : BlockPos.m_121940_(new BlockPos(10, 1, 9), new BlockPos(14, 2, 13)))
            helper.m_177245_(pos, Blocks.f_50069_);
        // This extra fill holds in the column of water over the deep ore.
        for (var pos : BlockPos.m_121940_(new BlockPos(13, 3, 12), new BlockPos(15, 4, 14)))
            helper.m_177245_(pos, Blocks.f_50069_);

        var shallow = new BlockPos(11, 1, 10); // Ore under one block of water
        helper.m_177245_(shallow, Blocks.f_152505_);
        helper.m_177245_(shallow.m_7494_(), Blocks.f_49990_);
        var deep = new BlockPos(14, 1, 13); // Ore under three blocks of water
        helper.m_177245_(deep, Blocks.f_152505_);
        helper.m_177245_(new BlockPos(14, 2, 13), Blocks.f_49990_);
        helper.m_177245_(new BlockPos(14, 3, 13), Blocks.f_49990_);
        helper.m_177245_(new BlockPos(14, 4, 13), Blocks.f_49990_);

        var onTop = helper.m_177227_(new Vec3(12.5, 3, 10.5));
        player.m_6021_(onTop.f_82479_, onTop.f_82480_, onTop.f_82481_);

        // Once the shallow ore is gone, 5 * 20 = 100 more ticks pass and the deep one must still
        // be there.
        helper.m_177425_().m_177552_(() -> helper.m_177208_(Blocks.f_50016_, shallow)).m_177544_(5 * 20)
                .m_177562_(() -> helper.m_177208_(Blocks.f_152505_, deep)).m_177543_();
    }

    @GameTest(template = "platform", timeoutTicks = 20 * 60)
    public static void minerMinesOreAmongMagma(GameTestHelper helper) {
        var allay = pet(helper, player(helper), false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));

        var ore = new BlockPos(12, 1, 10);
        // The ore is surrounded on all four sides.
        for (var side : Direction.Plane.HORIZONTAL) helper.m_177245_(ore.m_121945_(side), Blocks.f_50450_);
        // One more is placed diagonally, above and to the east.
        helper.m_177245_(ore.m_7494_().m_122029_(), Blocks.f_50450_);
        helper.m_177245_(ore, Blocks.f_152505_);

        helper.m_177361_(() -> helper.m_177208_(Blocks.f_50016_, ore));
    }

    @GameTest(template = "platform", timeoutTicks = 20 * 60)
    public static void minerFliesRoundRatherThanDigging(GameTestHelper helper) {
        var allay = pet(helper, player(helper), false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));

        var wall = new ArrayList<BlockPos>(); // Between it and the ore
        for (var pos : BlockPos.m_121940_(new BlockPos(10, 1, 4), new BlockPos(10, 3, 6))) {
            helper.m_177245_(pos, Blocks.f_50069_);
            // The box iterator hands out one reused mutable position, so each must be copied
            // before it is kept.
            wall.add(pos.m_7949_());
        }
        var ore = new BlockPos(12, 1, 6);
        helper.m_177245_(ore, Blocks.f_49997_);

        // It passes only when the ore is gone and every wall block is unchanged, so no way was dug
        // through.
        helper.m_177361_(() -> {
            helper.m_177208_(Blocks.f_50016_, ore);
            wall.forEach(pos -> helper.m_177208_(Blocks.f_50069_, pos));
        });
    }

    @GameTest(template = "platform", timeoutTicks = 20 * 10)
    public static void cartographerWearsItsExplorerClothes(GameTestHelper helper) {
        var player = player(helper);
        var allay = pet(helper, player, false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_151059_));
        helper.m_177425_().m_177552_(() -> {
            helper.m_246336_("cartographer".equals(allay.getShownJob()), "a spyglass doesn't make it a cartographer");
            helper.m_246336_(allay.getOutfit() == 10, "not in its explorer's clothes");
            // The inequality means the outfit is drawn except at Halloween, when it is expected
            // not to be.
            helper.m_246336_(allay.wearsCartographerOutfit() != AbstractModAllay.isHalloween(), "its explorer's clothes aren't drawn");
        }).m_177562_(() -> helper.m_277053_(allay.hasJob(), "a cartographer counts as working at home - it'd stay there")).m_177543_();
    }

    private static ResourceLocation biomeAt(ServerPlayer player) {
        // orElseThrow fails the test if the biome at the player's block has no registry key.
        return player.m_284548_().m_204166_(player.m_20183_()).m_203543_().orElseThrow().m_135782_();
    }

    @GameTest(template = "platform")
    public static void cartographerGiftsAreIconic(GameTestHelper helper) {
        // Kind 0 is a biome and kind 1 is a structure, the same numbering the destination list
        // uses.
        var biome = 0; var structure = 1;
        helper.m_246336_(CartographerGifts.forId(structure, "minecraft:village_plains") == Items.f_42406_, "a village's gift isn't bread");
        helper.m_246336_(CartographerGifts.forId(structure, "minecraft:ocean_ruin_cold") == Items.f_42695_, "an ocean ruin's gift isn't a prismarine shard");
        helper.m_246336_(CartographerGifts.forId(biome, "minecraft:desert") == Items.f_41982_, "a desert's gift isn't a cactus");
        helper.m_246336_(CartographerGifts.forId(biome, "minecraft:cherry_grove") == Items.f_271375_, "a cherry grove's gift isn't its sapling");
        var biomes = helper.m_177100_().m_9598_().m_175515_(Registries.f_256952_);
        Function<ResourceKey<Biome>, List<Item>> saplings =
                key -> CartographerGifts.saplingsOf(biomes.m_246971_(key), key.m_135782_());
        helper.m_246336_(saplings.apply(Biomes.f_48149_).contains(Items.f_42801_),
                "no birch sapling from a birch forest's trees: " + saplings.apply(Biomes.f_48149_));
        helper.m_246336_(saplings.apply(Biomes.f_220595_).contains(Items.f_220175_), "no propagule from a mangrove swamp's trees");
        helper.m_246336_(saplings.apply(Biomes.f_48203_).isEmpty(), "saplings from a desert");
        helper.m_177412_();
    }

    @GameTest(template = "platform")
    public static void cartographerListsWhatCanBeFound(GameTestHelper helper) {
        var player = player(helper);
        var list = CartographerDestinations.list(player.m_284548_());
        helper.m_246336_(list.stream().anyMatch(d -> d.kind() == 0 && d.id().equals(biomeAt(player))), "the biome you're in isn't on the list");
        // The biome kinds on the list must match this count exactly.
        var possible = player.m_284548_().m_7726_().m_8481_().m_62218_().m_207840_(); // The biome source's, not every registered biome's.
        helper.m_246336_(list.stream().filter(d -> d.kind() == 0).count() == possible.size(), "the list's biomes aren't the ones this dimension makes");
        helper.m_246336_(list.stream().noneMatch(d -> d.id().toString().equals("minecraft:stronghold")), "the stronghold is on the list");
        // Only the last path segment is used, split on underscores and capitalised:
        // "ruins/ocean_ruin_cold" gives "Ocean Ruin Cold".
        helper.m_246336_(CartographerDestinations.pretty("ruins/ocean_ruin_cold").equals("Ocean Ruin Cold"), "a modded structure's name isn't made from its id");
        helper.m_177412_();
    }

    /** The first explorer's compass in the player's main inventory, or an empty stack. */
    private static ItemStack explorerCompass(ServerPlayer player) {
        // Only the main inventory is searched, and the stack found is returned as it is, not
        // copied.
        for (var stack : player.m_150109_().f_35974_) if (stack.m_150930_(ModItems.EXPLORER_COMPASS.get())) return stack;
        return ItemStack.f_41583_;
    }

}
