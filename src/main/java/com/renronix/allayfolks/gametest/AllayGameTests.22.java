package com.renronix.allayfolks.gametest;
import com.renronix.allayfolks.block.AllayHomeBlockEntity;
import com.renronix.allayfolks.colony.AllayRoster;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayCompanions;
import com.renronix.allayfolks.entity.job.PorterJob;
import com.renronix.allayfolks.event.CompanionRescue;
import com.renronix.allayfolks.registry.ModEffects;
import com.renronix.allayfolks.registry.ModEntityTypes;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Templates are looked up by their bare name, "platform", with no class-name prefix. Tests in one
 * batch run together.
 */
@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {

    /** Where the allays of these tests are spawned. */
    private static final BlockPos ALLAY = new BlockPos(8, 2, 6);

    // ---- Companion rescue ----

    private static final int RESPAWN_TICK = 3;

    @GameTest(template = "platform", batch = "companion_rescue", timeoutTicks = 300)
    public static void respawnRestoresFromTheSave(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        allay.m_6593_(Component.m_237113_("Lanterns"));
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42778_));
        allay.getJob(PorterJob.class).pack().m_6836_(5, new ItemStack(Items.f_42616_, 30));
        UUID id = allay.m_20148_();
        AllayRoster roster = AllayRoster.get(helper.m_177100_().m_7654_());

        AtomicReference<CompoundTag> old = new AtomicReference<>();
        AtomicReference<AbstractModAllay> found = new AtomicReference<>();

        keepAreaRunning(helper);
        giveServerTime(helper);
        helper.m_177423_(player::m_9240_);

        // The order is needed: the roster entry is written and the full save captured before the
        // allay is removed, so the lost one can be loaded back later. The respawn is asked for
        // only once it is gone from the world.
        helper.m_177425_().m_177546_(RESPAWN_TICK, () -> {
            // Saved to the roster first, then gone from the world.
            allay.updateRoster(helper.m_177100_(), "world");
            allay.saveToRoster();
            old.set(allay.saveForStorage(true));
            allay.m_146870_();
            CompanionRescue.respawn(player, id);
        })
        .m_177552_(() -> helper.m_246336_(roster.isReplaced(id),
            "nothing came in its place"))
        .m_177562_(() -> {
            // The companion slot now points at the replacement, not at the lost id.
            AbstractModAllay back = (AbstractModAllay) helper.m_177100_().m_8791_(AllayCompanions.get(player));

            // The replacement must get a new id. If it reused the lost one's id, the lost one
            // loading back later would clash with it, and whichever loaded first would turn the
            // other away.
            helper.m_246336_(!back.m_20148_().equals(id),
                "it took the lost one's id: whichever loaded first would turn the other away");
            helper.m_246336_(back.m_21205_().m_150930_(Items.f_42778_), "it came back without its lantern");
            helper.m_246336_(back.getJob(PorterJob.class).pack().m_18947_(Items.f_42616_) == 30,
                "it came back without what was in its pack");
            helper.m_246336_("Lanterns".equals(back.m_5446_().getString()), "it came back without its name");
            helper.m_246336_(back.isOwnedBy(player) && back.m_20280_(player) < 100.0, "it came back wrong");
            // The player must count exactly one allay, listed under the new id and not the old
            // one.
            helper.m_246336_(roster.count(player.m_20148_()) == 1 && roster.has(back.m_20148_()) && !roster.has(id),
                "it isn't listed once, as the new one");

            // The lost one loads back from its old save, beside the one that replaced it.
            AbstractModAllay real = (AbstractModAllay) EntityType.m_20645_(old.get(), helper.m_177100_(), e -> e);
            real.m_6027_(player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_());
            helper.m_177100_().m_7967_(real);
            found.set(real);
        })
        .m_177546_(RESPAWN_TICK, () -> {
            // Once its replacement exists, the lost one must leave the world. It must not drop its
            // lantern or pack items within 16 blocks, or they would exist twice.
            helper.m_246336_(found.get().m_213877_(), "the old one stayed");
            helper.m_277053_(roster.isReplaced(id), "the old one is still to go");
            helper.m_246336_(helper.m_177100_()
                    .m_6443_(ItemEntity.class, player.m_20191_().m_82400_(16.0),
                        item -> item.m_32055_().m_150930_(Items.f_42778_) || item.m_32055_().m_150930_(Items.f_42616_))
                    .isEmpty(), "the old one's lantern or pack was duplicated");
            // Even with both briefly in the world, the player must still count exactly one allay.
            helper.m_246336_(roster.count(player.m_20148_()) == 1, "both are listed");
        })
        .m_177543_();
    }

    @GameTest(template = "platform", batch = "companion_rescue", timeoutTicks = 300)
    public static void respawnWithNoSaveKeepsTheNameAndLook(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        allay.m_6593_(Component.m_237113_("Lanterns"));
        allay.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42476_));
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42778_));
        UUID id = allay.m_20148_();
        AllayRoster roster = AllayRoster.get(helper.m_177100_().m_7654_());
        AtomicReference<CompoundTag> old = new AtomicReference<>();

        keepAreaRunning(helper);
        giveServerTime(helper);
        helper.m_177423_(player::m_9240_);

        helper.m_177425_().m_177546_(RESPAWN_TICK, () -> {
            // Leave no backup to restore from.
            allay.updateRoster(helper.m_177100_(), "world");
            // Both backups are cleared, the roster's and the companion one. If either were left,
            // the respawn could restore from it and the no-save path would go untested.
            roster.clearBackup(id);
            AllayCompanions.clearBackup(player);
            old.set(allay.saveForStorage(true));
            allay.m_146870_();
            CompanionRescue.respawn(player, id);
        })
        .m_177552_(() -> helper.m_246336_(roster.isReplaced(id), "nothing came in its place"))
        .m_177562_(() -> {
            AbstractModAllay back = (AbstractModAllay) helper.m_177100_().m_8791_(AllayCompanions.get(player));

            // The replacement must have the same type and owner as the lost one, even with no save
            // to restore from.
            helper.m_246336_(back.m_6095_() == allay.m_6095_() && back.isOwnedBy(player), "the wrong allay came");
            helper.m_246336_("Lanterns".equals(back.m_5446_().getString()),
                "it came without its name: " + back.m_5446_().getString());
            helper.m_246336_(back.m_6844_(EquipmentSlot.HEAD).m_150930_(Items.f_42476_), "it came without its helmet");
            // What it was carrying is what got lost with it.
            helper.m_246336_(back.m_21205_().m_41619_(), "it came with what the lost one carried");

            // This save was taken after the backups were cleared. It is loaded here only to see
            // what happens to the lost one's held item when it reappears.
            AbstractModAllay real = (AbstractModAllay) EntityType.m_20645_(old.get(), helper.m_177100_(), e -> e);
            real.m_6027_(player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_());
            helper.m_177100_().m_7967_(real);
        })
        .m_177546_(RESPAWN_TICK, () -> helper.m_277053_(
            helper.m_177100_().m_6443_(ItemEntity.class, player.m_20191_().m_82400_(16.0),
                    item -> item.m_32055_().m_150930_(Items.f_42778_))
                .isEmpty(), "what the old one carried was lost with it"))
        .m_177543_();
    }

    @GameTest(template = "platform", batch = "companion_rescue", timeoutTicks = 300)
    public static void respawnKeepsItsHome(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        UUID id = allay.m_20148_();
        BlockPos home = allay.getHomePos();
        AllayRoster roster = AllayRoster.get(helper.m_177100_().m_7654_());
        AllayHomeBlockEntity door = (AllayHomeBlockEntity) helper.m_177100_().m_7702_(home);
        // The home is claimed by the lost allay's id first, so the check below can see the claim
        // pass to the replacement.
        door.claim(id);

        keepAreaRunning(helper);
        giveServerTime(helper);
        helper.m_177423_(player::m_9240_);

        helper.m_177425_().m_177546_(RESPAWN_TICK, () -> {
            allay.updateRoster(helper.m_177100_(), "world");
            allay.saveToRoster();
            allay.m_146870_();
            CompanionRescue.respawn(player, id);
        })
        .m_177552_(() -> helper.m_246336_(roster.isReplaced(id), "nothing came in its place"))
        .m_177562_(() -> {
            // The home passes to the one that replaced it.
            helper.m_246336_(door.getResident() != null && !id.equals(door.getResident()) && roster.has(door.getResident()),
                "its home is still the lost one's: " + door.getResident());
        })
        .m_177543_();
    }

    @GameTest(template = "platform", batch = "companion_rescue", timeoutTicks = 300)
    public static void aLostAllayCanBeRemovedFromTheList(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        UUID id = allay.m_20148_();
        AllayRoster roster = AllayRoster.get(helper.m_177100_().m_7654_());
        AtomicReference<CompoundTag> old = new AtomicReference<>();

        keepAreaRunning(helper);
        giveServerTime(helper);
        helper.m_177423_(player::m_9240_);

        helper.m_177425_().m_177546_(RESPAWN_TICK, () -> {
            allay.updateRoster(helper.m_177100_(), "world");
            old.set(allay.saveForStorage(true));
            allay.m_146870_();
            // This is removal, not respawn. The roster must drop the id and no replacement is
            // made.
            CompanionRescue.remove(player, id);
        })
        .m_177552_(() -> helper.m_277053_(roster.has(id), "it stayed on the list"))
        .m_177562_(() -> {
            helper.m_246336_(roster.count(player.m_20148_()) == 0, "it's still counted");
            // Removing the allay also frees the player's companion slot.
            helper.m_246336_(AllayCompanions.get(player) == null, "it kept the companion slot");

            // The removed one turning up again goes back on the list.
            AbstractModAllay real = (AbstractModAllay) EntityType.m_20645_(old.get(), helper.m_177100_(), e -> e);
            real.m_6027_(player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_());
            helper.m_177100_().m_7967_(real);
            // The roster is updated right after spawning, so re-listing can be checked in the same
            // step without waiting for a tick.
            real.updateRoster(helper.m_177100_(), "world");
            // The removed one turning up again must be listed again and must stay in the world,
            // not be taken away.
            helper.m_246336_(roster.has(id) && !real.m_213877_(), "it wasn't listed again on turning up");
        })
        .m_177543_();
    }

    @GameTest(template = "platform", batch = "companion_rescue", timeoutTicks = 300)
    public static void aLivingAllayCanBeRemoved(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        AllayCompanions.claim(player, allay);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42778_));
        allay.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42476_));
        UUID id = allay.m_20148_();
        AllayRoster roster = AllayRoster.get(helper.m_177100_().m_7654_());
        AllayHomeBlockEntity door = (AllayHomeBlockEntity) helper.m_177100_().m_7702_(allay.getHomePos());
        door.claim(id);

        keepAreaRunning(helper);
        giveServerTime(helper);
        helper.m_177423_(player::m_9240_);

        helper.m_177425_().m_177546_(RESPAWN_TICK, () -> {
            allay.updateRoster(helper.m_177100_(), "world");
            // Here the allay is removed while still alive in the world. It is never saved or
            // discarded first.
            CompanionRescue.remove(player, id);
        })
        .m_177552_(() -> helper.m_277053_(roster.has(id), "it stayed on the list"))
        .m_177562_(() -> {
            // Removing a living allay takes it out of the world, frees its home and its companion
            // slot. It also drops everything it carried and wore.
            helper.m_246336_(allay.m_213877_(), "it stayed in the world");
            helper.m_246336_(door.getResident() == null, "its home is still taken: " + door.getResident());
            helper.m_246336_(AllayCompanions.get(player) == null, "it kept the companion slot");
            // It drops what it carried and wore.
            for (Item item : List.of(Items.f_42778_, Items.f_42476_)) {
                helper.m_277053_(helper.m_177100_()
                        .m_6443_(ItemEntity.class, player.m_20191_().m_82400_(16.0),
                            drop -> drop.m_32055_().m_150930_(item)).isEmpty(),
                    "it didn't leave its " + item);
            }
        })
        .m_177543_();
    }

    @GameTest(template = "platform", batch = "companion_rescue", timeoutTicks = 100)
    public static void respawnLeavesAnAllayThatIsThereAlone(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);

        keepAreaRunning(helper);
        giveServerTime(helper);
        helper.m_177423_(player::m_9240_);

        helper.m_177425_().m_177546_(RESPAWN_TICK, () -> {
            allay.updateRoster(helper.m_177100_(), "world");
            allay.saveToRoster();
            // Asked for while the allay is still in the world.
            CompanionRescue.respawn(player, allay.m_20148_());
        })
        .m_177546_(20, () -> {
            helper.m_277053_(AllayRoster.get(helper.m_177100_().m_7654_()).isReplaced(allay.m_20148_()),
                "a new one came for an allay right there");
            // A respawn asked for a present allay leaves it in the companion slot.
            helper.m_246336_(AllayCompanions.isCompanion(player, allay), "it lost its place");
        })
        .m_177543_();
    }

    @GameTest(template = "platform", batch = "companion_rescue", timeoutTicks = 100)
    public static void companionStillThereIsNotCopied(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);

        keepAreaRunning(helper);
        giveServerTime(helper);
        helper.m_177423_(player::m_9240_);

        helper.m_177425_().m_177546_(RESPAWN_TICK, () -> {
            allay.updateRoster(helper.m_177100_(), "world");
            // A companion spot and a backup are set up while the allay is still present. This is
            // the case where start must not restore a copy.
            AllayCompanions.setSpot(player, allay);
            AllayCompanions.setBackup(player, allay.saveForStorage(true));
            CompanionRescue.start(player);
        })
        .m_177546_(20, () -> {
            // The same instance must still answer to the id, and exactly one entity of its type
            // may carry that id.
            helper.m_246336_(helper.m_177100_().m_8791_(allay.m_20148_()) == allay && !allay.m_213877_(),
                "the allay itself was replaced");
            helper.m_246336_(helper.m_177100_()
                .m_143280_(allay.m_6095_(), a -> a.m_20148_().equals(allay.m_20148_())).size() == 1,
                "there are two of it");
        })
        .m_177543_();
    }

    @GameTest(template = "platform", batch = "companion_rescue", timeoutTicks = 100)
    public static void companionInsideItsHomeIsNotCopied(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        AllayCompanions.claim(player, allay);
        UUID id = allay.m_20148_();

        keepAreaRunning(helper);
        giveServerTime(helper);
        helper.m_177423_(player::m_9240_);

        helper.m_177425_().m_177546_(RESPAWN_TICK, () -> {
            AllayCompanions.setSpot(player, allay);
            AllayCompanions.setBackup(player, allay.saveForStorage(true));
            // Send it into its home.
            BlockEntity atHome = helper.m_177100_().m_7702_(allay.getHomePos());
            // This is asserted here so the test fails at once if the allay never entered its home.
            // Otherwise the later check would pass for the wrong reason.
            helper.m_246336_(atHome instanceof AllayHomeBlockEntity door && door.tryAddOccupant(allay),
                "it didn't go in");
            // The roster is updated after it goes inside, so the roster sees it at home when start
            // runs.
            allay.updateRoster(helper.m_177100_(), "world");
            CompanionRescue.start(player);
        })
        .m_177546_(20, () -> helper.m_246336_(helper.m_177100_().m_8791_(id) == null,
            "a copy was let out with the allay inside its home"))
        .m_177543_();
    }

    @GameTest(template = "platform", timeoutTicks = 100)
    public static void onlyTheCompanionGivesBoons(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);

        AbstractModAllay staying = pet(helper, player, false);
        // Ordered to stay through its saved tag. It is still the player's pet, but it must give no
        // boons.
        edit(staying, tag -> tag.m_128379_("OrderedToStay", true));
        AbstractModAllay second = pet(helper, player, false);

        // The companion is spawned directly as a variant, not through pet(). Its owner is written
        // into its tag before it takes the companion slot.
        AbstractModAllay companion = (AbstractModAllay)
            helper.m_177176_(ModEntityTypes.ALLAY_AXOLOTL.get(), ALLAY);
        companion.skipSpawnAnimation();
        edit(companion, tag -> tag.m_128362_("Owner", player.m_20148_()));
        AllayCompanions.claim(player, companion);

        helper.m_177306_(5L, () -> {
            // Only the allay in the companion slot has the player as its power player. A staying
            // pet and a second pet both have none.
            helper.m_246336_(companion.getPowerPlayer() == player, "the companion's power isn't on its player");
            helper.m_246336_(staying.getPowerPlayer() == null, "a pet staying put gives boons");
            helper.m_246336_(second.getPowerPlayer() == null, "a pet outside the companion slot gives boons");
            helper.m_177412_();
        });
    }

    // ---- Water ----

    @GameTest(template = "platform", timeoutTicks = 200)
    public static void allayPushesTheBoat(GameTestHelper helper) {
        // Boat pushing is shared with the lantern variant. The flag chooses which allay.
        pushesTheBoat(helper, false);
    }

    @GameTest(template = "platform", timeoutTicks = 60)
    public static void allayCantSitInBoats(GameTestHelper helper) {
        setDay(helper);
        AbstractModAllay allay = allay(helper);
        Vec3 at = helper.m_177227_(new Vec3(8.5, 2.0, 6.5));
        Boat boat = new Boat(helper.m_177100_(), at.f_82479_, at.f_82480_, at.f_82481_);
        helper.m_177100_().m_7967_(boat);

        helper.m_177306_(20L, () -> {
            // The allay must refuse the boat and must not end up riding anything.
            helper.m_246336_(!allay.m_20329_(boat) && !allay.m_20159_(), "the allay sat in the boat");
            helper.m_177412_();
        });
    }

    @GameTest(template = "platform", timeoutTicks = 200)
    public static void lanternAllayPushesTheBoat(GameTestHelper helper) {
        pushesTheBoat(helper, true);
    }

    @GameTest(template = "platform", timeoutTicks = 100)
    public static void onlyTheAxolotlPushesTheBoat(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay basic = pet(helper, player, false);
        boatOnWater(helper, player);

        helper.m_177306_(40L, () -> {
            // A basic allay pet must never push the boat. Only the axolotl variant does.
            helper.m_246336_(!basic.isPushingBoat(), "a basic allay pushes the boat");
            helper.m_177412_();
        });
    }

    @GameTest(template = "platform", timeoutTicks = 100)
    public static void blazeAllayMeltsTheIceAheadOfTheBoat(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay blaze = (AbstractModAllay)
            helper.m_177176_(ModEntityTypes.ALLAY_BLAZE.get(), ALLAY);
        blaze.skipSpawnAnimation();
        edit(blaze, tag -> tag.m_128362_("Owner", player.m_20148_()));
        AllayCompanions.claim(player, blaze);
        Boat boat = boatOnWater(helper, player);

        // These positions are in test-area coordinates around the boat's water.
        BlockPos ice = new BlockPos(8, 3, 11);
        BlockPos beside = new BlockPos(9, 3, 12);
        BlockPos packed = new BlockPos(7, 3, 11);
        BlockPos blue = new BlockPos(8, 4, 11);
        BlockPos snow = new BlockPos(8, 5, 12);
        BlockPos stone = new BlockPos(9, 3, 11);
        // far must still be the block it was set to at the end, so the melting has a limited
        // reach. stone must not change either.
        BlockPos far = new BlockPos(8, 3, 15);

        helper.m_177245_(ice, net.minecraft.world.level.block.Blocks.f_50126_);
        helper.m_177245_(beside, net.minecraft.world.level.block.Blocks.f_50126_);
        helper.m_177245_(packed, net.minecraft.world.level.block.Blocks.f_50354_);
        helper.m_177245_(blue, net.minecraft.world.level.block.Blocks.f_50568_);
        helper.m_177245_(snow, net.minecraft.world.level.block.Blocks.f_50127_);
        helper.m_177245_(stone, net.minecraft.world.level.block.Blocks.f_50069_);
        helper.m_177245_(far, net.minecraft.world.level.block.Blocks.f_50126_);

        helper.m_177361_(() -> {
            helper.m_177208_(net.minecraft.world.level.block.Blocks.f_49990_, ice);
            helper.m_177208_(net.minecraft.world.level.block.Blocks.f_49990_, beside);
            helper.m_177208_(net.minecraft.world.level.block.Blocks.f_49990_, packed);
            helper.m_177208_(net.minecraft.world.level.block.Blocks.f_50016_, blue);
            helper.m_177208_(net.minecraft.world.level.block.Blocks.f_50016_, snow);
            helper.m_177208_(net.minecraft.world.level.block.Blocks.f_50069_, stone);
            helper.m_177208_(net.minecraft.world.level.block.Blocks.f_50126_, far);
            // The blaze allay must also be ahead of the boat on the z axis, the way it travels.
            helper.m_246336_(blaze.m_20189_() > boat.m_20189_(), "it isn't ahead of the boat");
        });
    }

    @GameTest(template = "platform")
    public static void blazeAllaySetsAttackersOnFire(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        Husk husk = helper.m_177176_(EntityType.f_20458_, new BlockPos(3, 2, 12));
        Pillager shooter = helper.m_177176_(EntityType.f_20513_, new BlockPos(13, 2, 12));

        helper.m_177306_(65L, () -> {
            player.m_6469_(player.m_269291_().m_269333_(husk), 1.0F);
            // This is the baseline: with no blaze allay out, a blow from the husk sets nothing on
            // fire.
            helper.m_246336_(husk.m_20094_() <= 0, "it burned with no blaze allay out");

            variantPet(helper, ModEntityTypes.ALLAY_BLAZE.get(), player);
            helper.m_177306_(10L, () -> {
                helper.m_246336_(player.m_21023_(ModEffects.FIRE_THORNS.get()), "its icon isn't up");
                // Clear the hurt cooldown so the next blow lands.
                player.f_19802_ = 0;

                // This blow comes through the shooter, which must not be set burning.
                player.m_6469_(player.m_269291_().m_269104_(husk, shooter), 1.0F);
                helper.m_246336_(shooter.m_20094_() <= 0, "a shooter burned");
                // Again, the hurt cooldown is cleared so the next blow lands.
                player.f_19802_ = 0;

                player.m_6469_(player.m_269291_().m_269333_(husk), 1.0F);
                // A melee attacker must burn for exactly 80 ticks.
                helper.m_246336_(husk.m_20094_() == 80, "it burns for " + husk.m_20094_() + " ticks");
                player.m_21153_(player.m_21233_());
                helper.m_177412_();
            });
        });
    }
}
