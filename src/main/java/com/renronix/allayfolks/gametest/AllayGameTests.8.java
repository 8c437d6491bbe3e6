package com.renronix.allayfolks.gametest;
import com.renronix.allayfolks.colony.AllayRoster;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.FarmerJob;
import com.renronix.allayfolks.entity.job.FarmerSettings;
import com.renronix.allayfolks.entity.job.JobSettings;
import com.renronix.allayfolks.entity.job.LumberjackJob;
import com.renronix.allayfolks.entity.job.LumberjackSettings;
import com.renronix.allayfolks.entity.job.MinerJob;
import com.renronix.allayfolks.entity.job.MinerSettings;
import com.renronix.allayfolks.entity.job.ShepherdJob;
import com.renronix.allayfolks.event.AllayInteractKey;
import com.renronix.allayfolks.registry.ModEntityTypes;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * With the prefix off, the template "platform" is looked up by that name alone, not under this
 * class's name.
 */
@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {

    @GameTest(template = "platform", timeoutTicks = 100)
    public static void minerSettingsCopiedFromAnotherAllay(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        String iron = MinerSettings.keyOf(Blocks.f_49996_.m_49966_());
        String diamond = MinerSettings.keyOf(Blocks.f_50089_.m_49966_());
        String coal = MinerSettings.keyOf(Blocks.f_49997_.m_49966_());

        AbstractModAllay target = pet(helper, player, false);
        target.chooseJob("miner", player);
        MinerSettings targetMiner = target.getJob(MinerJob.class).settings();
        targetMiner.set(coal, 1);

        AbstractModAllay source = pet(helper, player, false);
        source.chooseJob("miner", player);
        MinerSettings sourceMiner = source.getJob(MinerJob.class).settings();
        sourceMiner.set(iron, 1);
        sourceMiner.set(diamond, 2);

        // Once a miner, now without a job.
        AbstractModAllay former = pet(helper, player, false);
        former.chooseJob("miner", player);
        former.getJob(MinerJob.class).settings().set(diamond, 1);
        former.chooseJob(null, player);

        // Never had a job.
        AbstractModAllay jobless = pet(helper, player, false);

        // a miner of another player
        ServerPlayer stranger = player(helper);
        AbstractModAllay strangers = pet(helper, stranger, false);
        strangers.chooseJob("miner", stranger);
        strangers.getJob(MinerJob.class).settings().set(iron, 2);

        for (AbstractModAllay allay : List.of(target, source, former, jobless, strangers)) {
            listed(allay);
        }

        // Only the current miner of the same owner is offered.
        List<UUID> sources = copySources(target);
        // The target itself, the former miner, the jobless allay and the other player's miner are
        // all left out.
        helper.m_246336_(sources.size() == 1 && sources.get(0).equals(source.m_20148_()),
                "it lists " + sources + " (only the miner " + source.m_20148_()
                        + ", not the former miner " + former.m_20148_() + ")");
        // The former miner still has settings with diamond set, yet it can't be copied from
        // because it no longer has the job.
        helper.m_246336_(!JobSettings.copySettings(target, former.m_20148_()),
                "it copied a former miner");
        // Tag type 10 is the NBT compound, so the list is read as compound rows. The former
        // miner's row still appears in this tag even though the copy above was refused.
        CompoundTag formersRow = JobSettings.sourcesTag(target).m_128437_("Allays", 10).m_128728_(0);
        helper.m_246336_(formersRow.m_128451_("A") == 1 && formersRow.m_128451_("B") == 1
                && formersRow.m_128471_("Same") && !formersRow.m_128461_("Name").isEmpty(),
                "its row: " + formersRow);
        helper.m_246336_(!JobSettings.copySettings(target, strangers.m_20148_()),
                "it copied a stranger's allay");
        helper.m_246336_(!JobSettings.copySettings(target, target.m_20148_()),
                "it copied itself");

        helper.m_246336_(JobSettings.copySettings(target, source.m_20148_()),
                "the copy was refused");
        // A copy can be repeated; a second one from the same source is accepted too.
        helper.m_246336_(JobSettings.copySettings(target, source.m_20148_()),
                "copying again was refused");

        MinerSettings copied = target.getJob(MinerJob.class).settings();
        // Coal comes back as 0 although the target had set it to 1, so copying replaces the
        // target's settings rather than merging them.
        helper.m_246336_(copied.modeOf(iron) == 1 && copied.modeOf(diamond) == 2 && copied.modeOf(coal) == 0,
                "not a copy: iron " + copied.modeOf(iron) + " diamond " + copied.modeOf(diamond)
                        + " coal " + copied.modeOf(coal));

        // A copy of the settings, not a second pointer to them.
        copied.set(iron, 0);
        helper.m_246336_(source.getJob(MinerJob.class).settings().modeOf(iron) == 1,
                "the two share their settings");

        edit(target, tag -> {});
        MinerSettings saved = target.getJob(MinerJob.class).settings();
        helper.m_246336_(saved.modeOf(diamond) == 2, "the copy wasn't saved");

        helper.m_177412_();
    }

    @GameTest(template = "platform", timeoutTicks = 100)
    public static void lumberjackSettingsCopiedFromAnAllayAway(GameTestHelper helper) {
        ServerPlayer player = player(helper);

        AbstractModAllay target = pet(helper, player, false);
        target.chooseJob("lumberjack", player);

        // removed from the level, so the copy has to read its backup
        AbstractModAllay away = pet(helper, player, false);
        away.chooseJob("lumberjack", player);
        LumberjackSettings awaysSettings = away.getJob(LumberjackJob.class).settings();
        // The first toggle is flipped away from its default, so a copy that only reset to defaults
        // would fail the check further down.
        JobSettings.Toggle replant = (JobSettings.Toggle) awaysSettings.toggles().get(0);
        awaysSettings.setOn(replant, !replant.onByDefault());
        listed(target);

        listed(away);
        CompoundTag awaysSave = away.m_20240_(new CompoundTag());
        AllayRoster.get(helper.m_177100_().m_7654_()).setBackup(away.m_20148_(), awaysSave);
        // The id and the save are taken before removal; after removal only the backup speaks for
        // this allay.
        UUID awayId = away.m_20148_();
        away.m_146870_();

        // Once a lumberjack, now a farmer and away: not offered.
        AbstractModAllay farmer = pet(helper, player, false);
        farmer.chooseJob("lumberjack", player);
        farmer.getJob(LumberjackJob.class).settings()
                .setOn(replant, !replant.onByDefault());
        // This allay's save may still carry lumberjack settings, but its current job is farmer, so
        // it must not be offered.
        farmer.chooseJob("farmer", player);
        listed(farmer);
        CompoundTag farmersSave = farmer.m_20240_(new CompoundTag());
        AllayRoster.get(helper.m_177100_().m_7654_()).setBackup(farmer.m_20148_(), farmersSave);
        UUID farmerId = farmer.m_20148_();
        farmer.m_146870_();

        // Waiting two ticks lets the removals take effect before the sources are listed.
        helper.m_177306_(2L, () -> {
            helper.m_246336_(copySources(target).equals(List.of(awayId)),
                    "listed " + copySources(target) + ", not just the lumberjack away " + awayId
                            + " (the farmer " + farmerId + " was a lumberjack once)");
            helper.m_246336_(JobSettings.copySettings(target, awayId),
                    "the copy was refused");
            LumberjackSettings copied = target.getJob(LumberjackJob.class).settings();
            helper.m_246336_(copied.isOn(replant) != replant.onByDefault(),
                    "its switch wasn't copied from the save");
            helper.m_177412_();
        });
    }

    @GameTest(template = "platform", timeoutTicks = 100)
    public static void minerSettingsSentToAll(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        String iron = MinerSettings.keyOf(Blocks.f_49996_.m_49966_());
        String diamond = MinerSettings.keyOf(Blocks.f_50089_.m_49966_());
        String coal = MinerSettings.keyOf(Blocks.f_49997_.m_49966_());
        AllayRoster roster = AllayRoster.get(helper.m_177100_().m_7654_());

        // sends iron and diamond
        AbstractModAllay sender = pet(helper, player, false);
        sender.chooseJob("miner", player);
        sender.getJob(MinerJob.class).settings().set(iron, 1);
        sender.getJob(MinerJob.class).settings().set(diamond, 2);

        // here, on coal
        AbstractModAllay loaded = pet(helper, player, false);
        loaded.chooseJob("miner", player);
        loaded.getJob(MinerJob.class).settings().set(coal, 1);

        // away, with a backup to be written into
        AbstractModAllay away = pet(helper, player, false);
        away.chooseJob("miner", player);
        away.getJob(MinerJob.class).settings().set(coal, 1);

        // former miner, then jobless
        AbstractModAllay former = pet(helper, player, false);
        former.chooseJob("miner", player);
        former.chooseJob(null, player);

        AbstractModAllay jobless = pet(helper, player, false);

        // a miner of another player
        ServerPlayer stranger = player(helper);
        AbstractModAllay strangers = pet(helper, stranger, false);
        strangers.chooseJob("miner", stranger);

        for (AbstractModAllay allay : List.of(sender, loaded, away, former, jobless, strangers)) {
            listed(allay);
        }

        // Remove the one away, leaving only its backup.
        CompoundTag awaySave = away.m_20240_(new CompoundTag());
        // The roster gets its own copy of the save, so settings sent into the backup leave
        // awaySave as it was; the allay reloaded from awaySave below must get the sent settings
        // from the roster, not from this tag.
        roster.setBackup(away.m_20148_(), awaySave.m_6426_());
        UUID awayId = away.m_20148_();
        // The type is kept so the allay can be rebuilt as the same kind after removal.
        var awayType = away.m_6095_();
        away.m_146870_();

        helper.m_177306_(2L, () -> {
            int sent = JobSettings.sendToAll(sender);
            helper.m_246336_(sent == 2, "sent to " + sent + " (the loaded miner and the one away)");
            // Sending is repeatable: a second send reaches the same two allays.
            helper.m_246336_(JobSettings.sendToAll(sender) == 2, "sending again went to another number");

            // the loaded miner got what the sender has
            MinerSettings got = loaded.getJob(MinerJob.class).settings();
            // As with copying, sending replaces settings: the loaded miner's coal 1 is gone.
            helper.m_246336_(got.modeOf(iron) == 1 && got.modeOf(diamond) == 2 && got.modeOf(coal) == 0,
                    "the loaded miner: iron " + got.modeOf(iron) + " diamond " + got.modeOf(diamond)
                            + " coal " + got.modeOf(coal));

            // the sender keeps its own
            MinerSettings own = sender.getJob(MinerJob.class).settings();
            helper.m_246336_(own.modeOf(iron) == 1 && own.modeOf(diamond) == 2,
                    "the sender's own changed");

            // none of the rest
            for (AbstractModAllay other : List.of(former, strangers)) {
                MinerSettings theirs = other.getJob(MinerJob.class).settings();
                helper.m_246336_(theirs.modeOf(diamond) == 0 && theirs.modeOf(iron) == 0,
                        (other == former ? "the former miner" : "the stranger's miner") + " got them");
            }

            // the one away got them in its backup
            CompoundTag backup = roster.backupOf(awayId);
            // A failed check ends the test here, so the backup is not null below.
            helper.m_246336_(backup != null, "its save is gone");
            CompoundTag minerTag = backup.m_128469_("Miner");
            // In the backup the old coal entry is missing, not stored as 0, and diamond holds the
            // sent value.
            helper.m_246336_(minerTag.m_128469_("Ores").m_128451_(diamond) == 2
                            && !minerTag.m_128469_("Ores").m_128441_(coal),
                    "its save: " + minerTag.m_128469_("Ores"));

            // loaded back from its old save, it takes the sent settings
            AbstractModAllay back = (AbstractModAllay) awayType.m_20615_(helper.m_177100_());
            back.m_20258_(awaySave);
            helper.m_177100_().m_7967_(back);
            // The reloaded allay is given three ticks in the level to take up the sent settings.
            helper.m_177306_(3L, () -> {
                MinerSettings restored = back.getJob(MinerJob.class).settings();
                helper.m_246336_(restored.modeOf(iron) == 1 && restored.modeOf(diamond) == 2
                                && restored.modeOf(coal) == 0,
                        "back home: iron " + restored.modeOf(iron) + " diamond " + restored.modeOf(diamond)
                                + " coal " + restored.modeOf(coal));
                // Sent settings are handed over once; after being taken they are no longer held.
                helper.m_246336_(roster.takeSentSettings(awayId) == null,
                        "the sent settings were kept after it took them");

                // and keeps them through a save
                edit(back, tag -> {});
                helper.m_246336_(back.getJob(MinerJob.class).settings().modeOf(diamond) == 2,
                        "not kept through a save");
                helper.m_177412_();
            });
        });
    }

    @GameTest(template = "platform", batch = "duplicate", timeoutTicks = 100)
    public static void duplicatedAllayKeepsItsVariant(GameTestHelper helper) {
        ServerPlayer player = player(helper);

        // A jukebox so both dance; amethyst shards to duplicate them.
        BlockPos box = new BlockPos(4, 2, 4);
        helper.m_177245_(box, Blocks.f_50131_);
        AbstractModAllay blaze = (AbstractModAllay) helper.m_177176_(
                ModEntityTypes.ALLAY_BLAZE.get(), new BlockPos(1, 3, 1));
        AbstractModAllay undead = (AbstractModAllay) helper.m_177176_(
                ModEntityTypes.ALLAY_UNDEAD.get(), new BlockPos(7, 3, 7));
        edit(undead, tag -> tag.m_128362_("Owner", player.m_20148_()));

        for (AbstractModAllay parent : List.of(blaze, undead)) {
            // Each parent is marked as hearing the jukebox, which the check below needs before the
            // shards are used.
            parent.m_240101_(helper.m_177449_(box), true);
            helper.m_246336_(parent.m_239559_(), parent.m_6095_().m_20675_() + " isn't dancing");
        }

        hold(player, new ItemStack(Items.f_151049_, 4));
        click(player, blaze, false);
        // The owned allay is clicked with the interact key held; the key is released right after
        // so it doesn't carry over to later clicks.
        AllayInteractKey.setHeld(player, true);
        player.m_36157_(undead, InteractionHand.MAIN_HAND);
        AllayInteractKey.setHeld(player, false);

        helper.m_177306_(2L, () -> {
            for (AbstractModAllay parent : List.of(blaze, undead)) {
                List<Allay> allays = helper.m_177100_().m_45976_(Allay.class,
                        parent.m_20191_().m_82400_(2.0));
                helper.m_246336_(allays.size() == 2, "after the shard there are " + allays.size()
                        + " allays by the " + parent.m_6095_().m_20675_());
                for (Allay allay : allays) {
                    helper.m_246336_(allay.m_6095_() == parent.m_6095_(),
                            "a " + parent.m_6095_().m_20675_() + "'s copy is a "
                                    + allay.m_6095_().m_20675_());
                }
            }
            helper.m_177412_();
        });
    }

    /** A pet living at home, in daytime, holding the given tool, with a work chest. */
    static AbstractModAllay worker(GameTestHelper helper, Item tool) {
        setDay(helper);
        AbstractModAllay allay = pet(helper, player(helper), true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(tool));
        placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        keepAreaRunning(helper);
        return allay;
    }

    @GameTest(template = "platform", batch = "settings_wood_skip", timeoutTicks = 1800)
    public static void lumberjackLeavesASkippedWoodTillItsSetBack(GameTestHelper helper) {
        AbstractModAllay allay = worker(helper, Items.f_42391_);
        LumberjackSettings settings = allay.getJob(LumberjackJob.class).settings();
        // Mode 1 skips oak and mode 0 allows it again, as the later call shows.
        settings.set("minecraft:oak", 1);
        BlockPos ground = new BlockPos(11, 0, 11);
        littleTree(helper, ground, Blocks.f_50493_);
        // After 240 idle ticks the log and the leaves above it must still stand. Then oak is
        // allowed, and the test waits for that log to go.
        helper.m_177425_().m_177544_(240).m_177562_(() -> {
                    // the skipped tree still stands; then oak is allowed again
                    helper.m_177208_(Blocks.f_49999_, ground.m_6630_(3));
                    helper.m_177208_(Blocks.f_50050_, ground.m_6630_(4));
                    settings.set("minecraft:oak", 0);
                })
                .m_177552_(() -> helper.m_177208_(Blocks.f_50016_, ground.m_6630_(3)))
                .m_177543_();
    }

    @GameTest(template = "platform", batch = "settings_wood_midway", timeoutTicks = 1600)
    public static void lumberjackStopsAtAWoodSetToSkipMidway(GameTestHelper helper) {
        AbstractModAllay allay = worker(helper, Items.f_42391_);
        BlockPos ground = new BlockPos(11, 0, 11);
        littleTree(helper, ground, Blocks.f_50493_);
        // The test waits until the log 3 up is gone before skipping oak. After 200 more ticks the
        // lowest log must still be there.
        helper.m_177425_()
                // once it has cut into the tree, oak is skipped: the lowest log stays
                .m_177552_(() -> helper.m_177208_(Blocks.f_50016_, ground.m_6630_(3)))
                .m_177562_(() -> allay.getJob(LumberjackJob.class).settings().set("minecraft:oak", 1))
                .m_177544_(200)
                .m_177562_(() -> helper.m_177208_(Blocks.f_49999_, ground.m_6630_(1)))
                .m_177543_();
    }

    @GameTest(template = "platform", batch = "settings_saplings", timeoutTicks = 1800)
    public static void lumberjackPlantsNothingWithSaplingsOff(GameTestHelper helper) {
        AbstractModAllay allay = worker(helper, Items.f_42391_);
        LumberjackSettings settings = allay.getJob(LumberjackJob.class).settings();
        settings.setOn(LumberjackSettings.REPLANT, false);
        BlockPos trunk = new BlockPos(11, 0, 11);
        littleTree(helper, trunk, Blocks.f_50493_);
        // Once the lowest log is gone, the spot must still be empty 20 ticks later.
        helper.m_177425_()
                .m_177552_(() -> helper.m_177208_(Blocks.f_50016_, trunk.m_6630_(1)))
                // nothing gets planted where the trunk stood
                .m_177544_(20)
                .m_177562_(() -> helper.m_177208_(Blocks.f_50016_, trunk.m_6630_(1)))
                .m_177543_();
    }

    private static void ripeCrop(GameTestHelper helper, BlockPos soil, Block crop) {
        // A moisture of 7 is the highest farmland takes, so the soil doesn't dry back to dirt
        // during the test.
        helper.m_177252_(soil, Blocks.f_50093_.m_49966_()
                .m_61124_(FarmBlock.f_53243_, 7));
        helper.m_177252_(soil.m_7494_(), ((CropBlock) crop).m_52289_(((CropBlock) crop).m_7419_()));
    }

    @GameTest(template = "platform", batch = "settings_crop_skip", timeoutTicks = 1200)
    public static void farmerLeavesSkippedPlantsAlone(GameTestHelper helper) {
        AbstractModAllay allay = worker(helper, Items.f_42387_);
        allay.getJob(FarmerJob.class).settings().set("minecraft:wheat", 1);

        // water for the farmland
        helper.m_177245_(new BlockPos(11, 0, 9), Blocks.f_49990_);

        // two ripe crops: wheat, which is skipped, and carrots
        BlockPos wheat = new BlockPos(10, 0, 11);
        BlockPos carrots = new BlockPos(12, 0, 11);
        ripeCrop(helper, wheat, Blocks.f_50092_);
        ripeCrop(helper, carrots, Blocks.f_50249_);

        // Carrots in the inventory prove the farmer has worked. Only after that do the ripe wheat
        // and the lack of wheat items show it skipped the wheat.
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(inventoryHas(allay, Items.f_42619_),
                        "no carrots yet"))
                .m_177544_(100)
                .m_177562_(() -> {
                    // the wheat is still there, ripe
                    helper.m_246336_(helper.m_177232_(wheat.m_7494_()).m_60713_(Blocks.f_50092_)
                                    && ((CropBlock) Blocks.f_50092_)
                                    .m_52307_(helper.m_177232_(wheat.m_7494_())),
                            "it picked the wheat");
                    // and none was harvested
                    helper.m_246336_(!inventoryHas(allay, Items.f_42405_), "wheat in its inventory");
                })
                .m_177543_();
    }

    @GameTest(template = "platform", batch = "settings_crop_replant", timeoutTicks = 1200)
    public static void farmerLeavesTheGroundBareWithReplantOff(GameTestHelper helper) {
        AbstractModAllay allay = worker(helper, Items.f_42387_);
        allay.getJob(FarmerJob.class).settings().setOn(FarmerSettings.REPLANT, false);

        helper.m_177245_(new BlockPos(11, 0, 9), Blocks.f_49990_);
        BlockPos patch = new BlockPos(11, 0, 11);
        ripeCrop(helper, patch, Blocks.f_50249_);

        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(inventoryHas(allay, Items.f_42619_),
                        "no carrots yet"))
                .m_177544_(80)
                .m_177562_(() -> helper.m_177208_(Blocks.f_50016_, patch.m_7494_()))
                .m_177543_();
    }

    @GameTest(template = "platform", batch = "settings_crop_seeds", timeoutTicks = 2400)
    public static void farmerKeepsSpareSeedsWhenSetTo(GameTestHelper helper) {
        AbstractModAllay allay = worker(helper, Items.f_42387_);
        allay.getJob(FarmerJob.class).settings().setOn(FarmerSettings.KEEP_SEEDS, true);

        helper.m_177245_(new BlockPos(11, 0, 9), Blocks.f_49990_);
        BlockPos patch = new BlockPos(11, 0, 11);
        ripeCrop(helper, patch, Blocks.f_50092_);

        // Spare seeds may take several harvests, so this is retried until it holds.
        helper.m_177361_(() -> {
            BlockState top = helper.m_177232_(patch.m_7494_());
            helper.m_246336_(top.m_60713_(Blocks.f_50092_), "it didn't replant");
            // keep the patch ripe, so only the seeds can settle the wait
            if (top.m_61143_(CropBlock.f_52244_) == 0) {
                ripeCrop(helper, patch, Blocks.f_50092_);
            }
            helper.m_246336_(inventoryHas(allay, Items.f_42404_), "no spare seeds yet");
        });
    }

    @GameTest(template = "platform", batch = "settings_area", timeoutTicks = 200)
    public static void settingsFindWhatsInTheWorkArea(GameTestHelper helper) {
        AbstractModAllay allay = worker(helper, Items.f_42391_);
        BlockPos trunk = new BlockPos(11, 0, 11);
        BlockPos oreAbove = new BlockPos(4, 1, 4);
        littleTree(helper, trunk, Blocks.f_50493_);
        helper.m_177245_(oreAbove, Blocks.f_50089_);
        Sheep sheep = (Sheep) helper.m_177176_(EntityType.f_20520_, new BlockPos(10, 2, 9));
        // The sheep is kept still so it stays in the work area.
        sheep.m_21557_(true);
        sheep.m_29855_(DyeColor.RED);
        String diamond = MinerSettings.keyOf(Blocks.f_50089_.m_49966_());

        helper.m_177361_(() -> {
            ServerLevel level = helper.m_177100_();
            LumberjackJob lumberjack = allay.getJob(LumberjackJob.class);
            Set<String> woods = lumberjack.settings().keysIn(
                    level, lumberjack.settingsArea());
            helper.m_246336_(woods.contains("minecraft:oak"), "the oak wasn't found: " + woods);
            helper.m_277053_(woods.contains("minecraft:jungle"), "found jungle wood that isn't there");

            MinerJob miner = allay.getJob(MinerJob.class);
            // a small area...
            BlockPos word = helper.m_177449_(oreAbove);
            // According to the messages, a 3-block area is walked while a 64-block one is read by
            // whole sections; both paths must find the same diamond.
            helper.m_246336_(miner.settings().keysIn(level, new JobSettings.Area(word, 3, 3, 3))
                            .contains(diamond),
                    "the diamond wasn't found (walked)");
            // ...and a large one must both find the ore
            helper.m_246336_(miner.settings().keysIn(level, new JobSettings.Area(word, 64, 64, 64))
                            .contains(diamond),
                    "the diamond wasn't found (whole sections)");

            // Far from the placed ore the world may hold diamonds of its own: the answer has
            // to match a direct search within 30 blocks sideways and 3 up or down.
            BlockPos far = word.m_7918_(40, 0, 0);
            // The search area is a cylinder: x² + z² ≤ 900 (a radius of 30) and y within ±3 of
            // far. A corner such as (30, 30) gives 1800 and lies outside. The placed diamond is 40
            // blocks back, past that radius, so only diamonds already in the world can count.
            boolean inSphere = BlockPos.m_121990_(far.m_7918_(-30, -3, -30), far.m_7918_(30, 3, 30))
                    .anyMatch(p -> (p.m_123341_() - far.m_123341_()) * (p.m_123341_() - far.m_123341_())
                            + (p.m_123343_() - far.m_123343_()) * (p.m_123343_() - far.m_123343_()) <= 900
                            && diamond.equals(MinerSettings.keyOf(level.m_8055_(p))));
            helper.m_246336_(miner.settings().keysIn(level, new JobSettings.Area(far, 30, 3, 3))
                            .contains(diamond) == inSphere,
                    inSphere ? "missed the world's own diamond out there" : "found a diamond out of the area");

            ShepherdJob shepherd = allay.getJob(ShepherdJob.class);
            Set<String> wool = shepherd.settings().keysIn(
                    level, shepherd.settingsArea());
            // Only colours present are reported: a red sheep yields red, never the default white.
            helper.m_246336_(wool.contains("red") && !wool.contains("white"), "sheep colours: " + wool);
        });
    }
}
