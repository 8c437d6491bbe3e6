package com.renronix.allayfolks.gametest;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayBoons;
import com.renronix.allayfolks.entity.AllayCompanions;
import com.renronix.allayfolks.entity.variant.AxolotlAllay;
import com.renronix.allayfolks.entity.variant.BasicAllay;
import com.renronix.allayfolks.event.AllayInteractKey;
import com.renronix.allayfolks.event.SkillToggle;
import com.renronix.allayfolks.registry.ModBlocks;
import com.renronix.allayfolks.registry.ModEffects;
import com.renronix.allayfolks.registry.ModEntityTypes;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Tests run under the "allayfolks" namespace. With the prefix turned off, the template name
 * "platform" is used as written.
 */
@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {

    // Where the test allays are spawned.
    private static final BlockPos ALLAY = new BlockPos(8, 2, 6);

    /**
     * A plain click sends the allay to lead its owner back to the remembered
     * death spot, holding a soul lantern and wearing its death robe; once
     * there it forgets the spot, gets its own item back and takes the robe off.
     */
    @GameTest(template = "platform", timeoutTicks = 300)
    public static void guidesBackToDeathSpot(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        // Its own item, which must come back after the trip.
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42415_));

        // The player stands on the spot when it is remembered, and is moved back onto the same
        // spot later to end the trip.
        Vec3 spot = helper.m_177227_(new Vec3(2.5, 1, 13.5));
        player.m_6021_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
        allay.rememberDeath(player);
        // The player moves away from the death spot before asking.
        Vec3 away = helper.m_177227_(new Vec3(13.5, 1, 2.5));
        // The player moves away so the trip has ground to cover. Otherwise it would be at the spot
        // from the start.
        player.m_6021_(away.f_82479_, away.f_82480_, away.f_82481_);

        // An empty hand makes the click a plain one rather than a hand-over.
        hold(player, ItemStack.f_41583_);
        click(player, allay, false);
        helper.m_246336_(allay.isGuiding(), "a plain click didn't have it lead the way");
        helper.m_246336_(held(allay).m_150930_(Items.f_42779_),
                "no soul lantern: it holds " + held(allay));
        // The waits add up step by step: about 30, 33, 123 and 163 ticks, inside the 300-tick
        // timeout. The 3-tick check catches an allay that stops at once instead of circling at the
        // spot.
        helper.m_177425_().m_177546_(30, () -> {
            helper.m_246336_(allay.wearsDeathRobe(), "no death robe while it leads the way");
            // Further clicks, with or without the key, must not stop it,
            // take its lantern or perch it.
            click(player, allay, false);
            // The last argument marks a click made with the key held. Neither kind of click may
            // end the trip.
            click(player, allay, true);
            helper.m_246336_(allay.isGuiding(), "a click stopped it");
            helper.m_246336_(held(allay).m_150930_(Items.f_42779_),
                    "its soul lantern was taken");
            helper.m_246336_(!has(player, Items.f_42779_),
                    "the player got its soul lantern");
            helper.m_246336_(!allay.isPerched(), "it perched while leading the way");
        })
                .m_177562_(() -> player.m_6021_(spot.f_82479_, spot.f_82480_, spot.f_82481_))
                .m_177546_(3, () -> helper.m_246336_(allay.isGuiding(), "the circling at the spot was skipped"))
                .m_177546_(90, () -> {
                    helper.m_246336_(!allay.hasDeathMemory(), "still remembers the spot after getting there");
                    helper.m_246336_(!allay.isGuiding(), "still leading after getting there");
                    helper.m_246336_(held(allay).m_150930_(Items.f_42415_),
                            "its own item didn't come back: it holds " + held(allay));
                })
                .m_177546_(40, () -> helper.m_246336_(!allay.wearsDeathRobe(), "still in its death robe"))
                .m_177543_();
    }

    /**
     * An allay saved and reloaded in the middle of a trip picks the trip up
     * again, and afterwards still has its axe and its work chest.
     */
    @GameTest(template = "platform", timeoutTicks = 300)
    public static void savedMidTripKeepsJob(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        helper.m_177245_(new BlockPos(12, 1, 3), Blocks.f_50087_);
        BlockPos chest = helper.m_177449_(new BlockPos(12, 1, 3));
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42386_));
        edit(allay, tag -> {
            tag.m_128365_("WorkChest", NbtUtils.m_129224_(chest));
            tag.m_128365_("HomePos", NbtUtils.m_129224_(placeDoor(helper)));
        });

        Vec3 spot = helper.m_177227_(new Vec3(2.5, 1, 13.5));
        player.m_6021_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
        allay.rememberDeath(player);
        Vec3 away = helper.m_177227_(new Vec3(13.5, 1, 2.5));
        player.m_6021_(away.f_82479_, away.f_82480_, away.f_82481_);
        hold(player, ItemStack.f_41583_);
        click(player, allay, false);
        helper.m_246336_(allay.isGuiding(), "setup: it isn't leading the way");
        // Lambdas may only capture effectively final locals. The one-slot array lets the first
        // step hand the reloaded allay to the later steps.
        AbstractModAllay[] reborn = new AbstractModAllay[1];
        // Save the allay, remove it and load the saved data into a fresh one.
        helper.m_177425_().m_177546_(10, () -> {
            CompoundTag saved = allay.m_20240_(new CompoundTag());
            // The saved allay is removed before the fresh one is spawned at the same spot, so only
            // the reloaded copy can carry on the trip.
            allay.m_146870_();
            AbstractModAllay reloaded = (AbstractModAllay) helper.m_177176_(
                    ModEntityTypes.ALLAY_BASIC.get(), ALLAY);
            reloaded.m_20258_(saved);
            reborn[0] = reloaded;
        })
                .m_177546_(20, () -> {
                    helper.m_246336_(reborn[0].isGuiding(), "the trip wasn't picked up again");
                    helper.m_246336_(held(reborn[0]).m_150930_(Items.f_42779_),
                            "no soul lantern: it holds " + held(reborn[0]));
                    // Standing on the spot lets the reloaded allay finish the trip within the next
                    // 130 ticks.
                    player.m_6021_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
                })
                .m_177546_(130, () -> {
                    helper.m_246336_(!reborn[0].isGuiding(), "still leading after getting there");
                    helper.m_246336_(hasTool(reborn[0], Items.f_42386_),
                            "its axe is gone: it holds " + held(reborn[0]));
                    // The work chest and home were written into the saved data before the trip, so
                    // they must survive both the save and the trip.
                    helper.m_246336_(chest.equals(reborn[0].getWorkChest()),
                            "it forgot its work chest");
                })
                .m_177543_();
    }

    /**
     * The remembered death spot fades after about 30 seconds; a click after
     * that no longer sends the allay off.
     */
    @GameTest(template = "platform", timeoutTicks = 700)
    public static void unansweredOfferFades(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        allay.rememberDeath(player);

        // 20 * 29 = 580 ticks is 29 seconds, and 40 more makes 620 ticks, or 31 seconds. The two
        // checks straddle the 30-second fade, and both fit inside the 700-tick timeout.
        helper.m_177425_()
                .m_177546_(20 * 29, () -> helper.m_246336_(allay.hasDeathMemory(),
                        "the memory faded before 30 seconds"))
                .m_177546_(40, () -> {
                    helper.m_246336_(!allay.hasDeathMemory(), "still remembers after 30 seconds");
                    hold(player, ItemStack.f_41583_);
                    click(player, allay, false);
                    helper.m_246336_(!allay.isGuiding(), "it set off after its offer had run out");
                })
                .m_177543_();
    }

    /** Spawns an axolotl allay owned by {@code owner}, following it unless told to stay. */
    private static AbstractModAllay axolotlPet(GameTestHelper helper, ServerPlayer owner, boolean staying) {
        AbstractModAllay allay = (AbstractModAllay) helper.m_177176_(
                ModEntityTypes.ALLAY_AXOLOTL.get(), ALLAY);
        allay.skipSpawnAnimation();
        edit(allay, tag -> {
            tag.m_128362_("Owner", owner.m_20148_());
            tag.m_128379_("OrderedToStay", staying);
        });
        // An allay told to stay is not claimed, so it never becomes the player's companion.
        if (!staying) {
            AllayCompanions.claim(owner, allay);
        }
        return allay;
    }

    /** Places a two-block column of water at (8, 1, 9) and (8, 2, 9). */
    private static void submerge(GameTestHelper helper) {
        helper.m_177245_(new BlockPos(8, 1, 9), Blocks.f_49990_);
        helper.m_177245_(new BlockPos(8, 2, 9), Blocks.f_49990_);
    }

    /**
     * A following axolotl allay gives its owner underwater an air bubble:
     * water breathing, faster swimming, refilled air, a boons entry and a
     * 30% lower swim speed.
     */
    @GameTest(template = "platform")
    public static void axolotlBubblesItsOwnerUnderwater(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = axolotlPet(helper, player, false);
        submerge(helper);
        // Air is lowered first so that a refill to the maximum can be seen.
        player.m_20301_(10); // low on air

        helper.m_177361_(() -> {
            helper.m_246336_(player.m_21023_(MobEffects.f_19608_), "no water breathing");
            helper.m_246336_(player.m_21023_(MobEffects.f_19593_), "no faster swimming");
            helper.m_246336_(player.m_21023_(ModEffects.ALLAY_BOONS.get())
                            && AllayBoons.Boon.AIR_BUBBLE.isActive(player),
                    "air bubble not listed among the allay boons");
            helper.m_246336_(player.m_20146_() == player.m_6062_(),
                    "air didn't refill: " + player.m_20146_());
            helper.m_246336_(((AxolotlAllay) allay).getBubblePlayer() == player,
                    "bubble not synced");
            // The base swim speed of 1.0 lowered by 30% gives 0.7. The small tolerance covers
            // floating-point rounding.
            helper.m_246336_(Math.abs(player.m_21133_(ForgeMod.SWIM_SPEED.get()) - 0.7)
                            < 1.0E-4,
                    "swim speed isn't 30% lower: " + player.m_21133_(ForgeMod.SWIM_SPEED.get()));
        });
    }

    /** The bubble's swim slowdown ends once the owner is back on land. */
    @GameTest(template = "platform")
    public static void axolotlBubbleSlowdownEndsOnLand(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        axolotlPet(helper, player, false);
        submerge(helper);
        helper.m_177306_(30L, () -> {
            helper.m_246336_(player.m_21133_(ForgeMod.SWIM_SPEED.get()) < 0.9,
                    "no bubble underwater");
            // Moving 4 blocks along x takes the player off the water column.
            player.m_6021_(player.m_20185_() + 4.0, player.m_20186_(), player.m_20189_());
            helper.m_177306_(10L, () -> {
                // An exact 1.0 holds only once the slowdown is fully removed.
                helper.m_246336_(player.m_21133_(ForgeMod.SWIM_SPEED.get()) == 1.0,
                        "still slowed on land");
                helper.m_177412_();
            });
        });
    }

    /**
     * The boons entry shows while the allay follows its owner, without the
     * air bubble on land, and not for an allay told to stay.
     */
    @GameTest(template = "platform")
    public static void companionBoonsListedWhileOut(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        axolotlPet(helper, player, false);
        helper.m_177306_(10L, () -> {
            helper.m_246336_(player.m_21023_(ModEffects.ALLAY_BOONS.get()),
                    "no boons entry while it's following");
            // This checks the opposite: on land the air bubble must not be active.
            helper.m_277053_(AllayBoons.Boon.AIR_BUBBLE.isActive(player), "air bubble up on land");

            // A second player whose allay is told to stay.
            ServerPlayer other = player(helper);
            axolotlPet(helper, other, true);
            helper.m_177306_(10L, () -> {
                helper.m_277053_(other.m_21023_(ModEffects.ALLAY_BOONS.get()),
                        "boons entry from an allay told to stay");
                helper.m_177412_();
            });
        });
    }

    /** An axolotl allay spawned in a pool stays in the water. */
    @GameTest(template = "platform")
    public static void axolotlAllayStaysDownInWater(GameTestHelper helper) {
        for (int x = 6; x <= 10; x++)
            for (int y = 1; y <= 5; y++)
                for (int z = 4; z <= 11; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    helper.m_177245_(pos, Blocks.f_49990_);
                }

        ServerPlayer player = player(helper);
        AbstractModAllay allay = axolotlPet(helper, player, false);
        double startY = allay.m_20186_();
        // This check runs every tick. The first 5 ticks are exempt so the allay can settle after
        // spawning.
        helper.m_177423_(() -> helper.m_246336_(allay.f_19797_ < 5 || allay.m_20069_(),
                "it left the water: " + startY + " -> " + allay.m_20186_()));
        // If it never left the water, the test passes after 100 ticks.
        helper.m_177306_(100, helper::m_177412_);
    }

    /** A following axolotl allay moved away underwater swims back to its owner. */
    @GameTest(template = "platform")
    public static void axolotlAllaySticksToOwnerUnderwater(GameTestHelper helper) {
        // The pool spans the area so the allay can swim from the far corner back to its owner.
        for (int x = 1; x <= 12; x++)
            for (int y = 1; y <= 5; y++)
                for (int z = 1; z <= 12; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    helper.m_177245_(pos, Blocks.f_49990_);
                }
        ServerPlayer player = player(helper);
        AbstractModAllay allay = axolotlPet(helper, player, false);

        // Moved across the pool; it should come back to its owner.
        Vec3 far = helper.m_177227_(new Vec3(2.5, 3, 2.5));
        allay.m_6021_(far.f_82479_, far.f_82480_, far.f_82481_);
        helper.m_177306_(80, () -> {
            // After 80 ticks it must be within 4 blocks of its owner.
            helper.m_246336_(allay.m_20270_(player) < 4f,
                    "it didn't come to its owner: " + allay.m_20270_(player) + " blocks away");
            helper.m_246336_(allay.m_20069_(), "it left the water");
            helper.m_177412_();
        });
    }

    /**
     * No bubble on dry land, and none from an allay that was told to stay.
     */
    @GameTest(template = "platform")
    public static void axolotlBubbleOnlyUnderwaterAndWhenOut(GameTestHelper helper) {
        ServerPlayer dry = player(helper);
        axolotlPet(helper, dry, false);
        helper.m_177306_(30L, () -> {
            helper.m_246336_(!dry.m_21023_(MobEffects.f_19608_), "bubble on dry land");

            ServerPlayer left = player(helper);
            axolotlPet(helper, left, true);
            submerge(helper);
            dry.m_6021_(dry.m_20185_() + 4, dry.m_20186_(), dry.m_20189_());
            helper.m_177306_(30L, () -> {
                helper.m_246336_(!left.m_21023_(MobEffects.f_19608_), "a waiting allay gave the bubble");
                helper.m_177412_();
            });
        });
    }

    /**
     * When a new companion is claimed, the allay carrying the lantern hands
     * it back to its owner and stops following.
     */
    @GameTest(template = "platform")
    public static void lanternCarrierStepsBackForNewCompanion(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay lighter = pet(helper, player, true);
        lighter.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42778_));
        AllayCompanions.claim(player, lighter);

        // The newcomer starts unowned. It is owned and claimed only 25 ticks later, after the
        // lighter has settled as companion.
        AbstractModAllay newcomer = allay(helper);
        helper.m_177306_(25L, () -> {
            edit(newcomer, tag -> {
                tag.m_128362_("Owner", player.m_20148_());
                tag.m_128379_("OrderedToStay", false);
            });
            AllayCompanions.claim(player, newcomer);

            helper.m_177306_(45L, () -> {
                helper.m_246336_(held(lighter).m_41619_(),
                        "it kept the lantern: " + held(lighter));
                helper.m_246336_(has(player, Items.f_42778_),
                        "the lantern wasn't handed back");
                helper.m_246336_(!lighter.isWithPlayer(player),
                        "the old allay still follows");
                helper.m_246336_(AllayCompanions.isCompanion(player, newcomer),
                        "the new allay lost the slot");
                helper.m_177412_();
            });
        });
    }

    /**
     * An allay given a lantern keeps it and takes the companion slot, even
     * when another companion is already recorded.
     */
    @GameTest(template = "platform")
    public static void givenLanternTakesTheCompanionSlot(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay pet = pet(helper, player, true);
        // Another companion already holds the slot.
        player.getPersistentData().m_128362_("allayfolks:companion", UUID.randomUUID());
        carry(player, pet, new ItemStack(Items.f_42778_));

        helper.m_177306_(45L, () -> {
            helper.m_246336_(held(pet).m_150930_(Items.f_42778_),
                    "it gave the lantern back: holds " + held(pet));
            helper.m_246336_(AllayCompanions.isCompanion(player, pet),
                    "it didn't take the companion slot");
            helper.m_246336_(pet.isWithPlayer(player), "it isn't out with its owner");
            helper.m_177412_();
        });
    }

    /** Spawns an allay of exactly {@code type}, owned by {@code owner} and following it. */
    private static <T extends AbstractModAllay> T variantPet(GameTestHelper helper, EntityType<T> type,
                                                             ServerPlayer owner) {
        // The cast holds because the allay is spawned from the same type it is cast to.
        T allay = (T) helper.m_177176_(type, ALLAY);
        allay.skipSpawnAnimation();
        edit(allay, tag -> {
            tag.m_128362_("Owner", owner.m_20148_());
            tag.m_128379_("OrderedToStay", false);
        });
        AllayCompanions.claim(owner, allay);
        return allay;
    }

    /** Clears the player's spawn invulnerability so that it can be hurt right away. */
    private static ServerPlayer hurtable(ServerPlayer player) {
        // The player is made hurtable right away, so the fall damage in the slime test is actually
        // applied. The field is set by its name through reflection, so it must keep matching the
        // field name in ServerPlayer.
        ObfuscationReflectionHelper.setPrivateValue(
                ServerPlayer.class, player, 0, "spawnInvulnerableTime");
        return player;
    }

    /** Spawns a husk at {@code at}. */
    private static Husk husk(GameTestHelper helper, BlockPos at) {
        return (Husk) helper.m_177176_(EntityType.f_20458_, at);
    }

    /**
     * A following slime allay gives its owner jelly boots: a 10-block fall
     * does no harm and a 30-block fall does 6 damage.
     */
    @GameTest(template = "platform")
    public static void slimeJellyBootsSoftenFalls(GameTestHelper helper) {
        ServerPlayer player = hurtable(player(helper));
        variantPet(helper, ModEntityTypes.ALLAY_SLIME.get(), player);
        helper.m_177306_(10L, () -> {
            helper.m_246336_(AllayBoons.Boon.JELLY_BOOTS.isActive(player), "no jelly boots while it follows");
            float full = player.m_21223_();
            // A 10-block fall with a damage multiplier of 1.0 must leave health unchanged while
            // the boots are active.
            player.m_142535_(10.0F, 1.0F, player.m_269291_().m_268989_());
            helper.m_246336_(player.m_21223_() == full, "a 10-block fall hurt: " + player.m_21223_());
            player.m_142535_(30.0F, 1.0F, player.m_269291_().m_268989_());
            // A 30-block fall must cost exactly 6 health, within 0.01.
            helper.m_246336_(Math.abs(full - player.m_21223_() - 6.0F) < 0.01F,
                    "a 30-block fall didn't hurt half of 14 blocks': " + (full - player.m_21223_()));
            helper.m_177412_();
        });
    }

    /**
     * A following sky allay lays clouds over a gap ahead of a player walking
     * at its edge, but not with skills off or while the player stands still;
     * the cloud costs puff and fades once the player has left.
     */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void skyAllayMakesACloudBridge(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        BasicAllay allay = variantPet(helper, ModEntityTypes.ALLAY_BASIC.get(), player);
        // Dig a two-block-long gap, three blocks deep.
        BlockPos gap = new BlockPos(8, 0, 10);
        // Clearing three levels at the gap and the next block along makes a two-block-long hole,
        // three deep.
        for (int down = 0; down < 3; down++) {
            helper.m_177245_(gap.m_6625_(down), Blocks.f_50016_);
            helper.m_177245_(gap.m_122019_().m_6625_(down), Blocks.f_50016_);
        }
        Vec3 at = helper.m_177227_(new Vec3(8.5, 1.0, 9.6));
        player.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
        // Yaw 0 faces +z. From z = 9.6 that is straight toward the gap at z = 10.
        player.m_146922_(0.0F);
        // This is a one-slot array so the per-tick lambda reads whatever the later phases set.
        boolean[] walking = {true};
        SkillToggle.set(player, false);
        // Ground contact and the moving flag are forced on every tick, so the allay sees a
        // grounded player whose walking follows the flag throughout.
        helper.m_177423_(() -> {
            player.m_6853_(true);
            AllayInteractKey.setMoving(player, walking[0]);
        });
        // All these delays count from the start of the test, so the phases run at 20, 25, 35, 80
        // and 135 ticks, within the 200-tick timeout.
        helper.m_177306_(20L, () -> {
            helper.m_246336_(allay.getPowerPlayer() == player, "the sky allay's power isn't on its player");
            helper.m_246336_(AllayBoons.Boon.CLOUD_STEP.isActive(player), "no Cloud Step while it follows");
            // Skills were switched off before the first tick, so no cloud may appear in the first
            // 20 ticks even though the player is walking.
            helper.m_246336_(helper.m_177232_(gap).m_60795_(), "a cloud with skills off");
            walking[0] = false;
            AllayInteractKey.setMoving(player, false);
            SkillToggle.set(player, true);
        });
        helper.m_177306_(25L, () -> {
            // The player is not walking now, so standing still at the edge must not raise a cloud.
            helper.m_246336_(helper.m_177232_(gap).m_60795_(), "a cloud for someone standing still at the edge");
            walking[0] = true;
        });
        helper.m_177306_(35L, () -> {
            helper.m_246336_(helper.m_177232_(gap).m_60713_(ModBlocks.CLOUD.get()),
                    "no cloud ahead of a player walking at the edge");
            helper.m_246336_(cloudsNear(player).size() >= 2,
                    "no 3x3 pad round the cloud (both dug-out blocks): " + cloudsNear(player));
            // A cloud must cost puff, so the puff has to be below 32 by now.
            helper.m_246336_(allay.getCloudPuff() < 32, "making a cloud cost no puff");
        });
        helper.m_177306_(80L, () -> {
            helper.m_246336_(helper.m_177232_(gap).m_60713_(ModBlocks.CLOUD.get()),
                    "the cloud faded with them standing at it");
            walking[0] = false;
            // The player is taken far from the gap so the cloud is left alone and must fade by
            // tick 135.
            Vec3 away = helper.m_177227_(new Vec3(3.5, 1.0, 3.5));
            player.m_6021_(away.f_82479_, away.f_82480_, away.f_82481_);
        });
        helper.m_177306_(135L, () -> {
            helper.m_246336_(helper.m_177232_(gap).m_60795_(), "the cloud didn't fade once left");
            helper.m_177412_();
        });
    }

    /**
     * Sets up a sky allay with its owner facing a dug-out gap, optionally
     * perched on the player with a lantern; the player starts walking after
     * 20 ticks.
     */
    private static BasicAllay cloudEdge(GameTestHelper helper, ServerPlayer player, boolean perched) {
        BasicAllay allay = variantPet(helper, ModEntityTypes.ALLAY_BASIC.get(), player);
        for (int down = 0; down < 3; down++) {
            // Unlike the cloud-bridge test, this clears only one column, three deep.
            helper.m_177245_(new BlockPos(8, -down, 10), Blocks.f_50016_);
        }
        Vec3 at = helper.m_177227_(new Vec3(8.5, 1.0, 9.6));
        player.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
        player.m_146922_(0.0F);
        if (perched) {
            allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42778_));
            // Writing a perched player into the saved data sets up the perched case without a
            // click.
            edit(allay, tag -> tag.m_128362_("PerchedPlayer", player.m_20148_()));
        }
        helper.m_177423_(() -> {
            player.m_6853_(true);
            // Walking starts 20 ticks into the test.
            AllayInteractKey.setMoving(player, helper.m_177436_() >= 20L);
        });
        return allay;
    }

    /** All cloud blocks in a box around the player's feet. */
    private static List<BlockPos> cloudsNear(ServerPlayer player) {
        BlockPos feet = player.m_20183_();
        // The box runs from 3 blocks out and 2 down to 3 out and 1 up, which is 7 x 4 x 7 = 196
        // positions. Each match is copied before collecting because the iterable hands out one
        // reused position.
        return BlockPos.m_121990_(feet.m_7918_(-3, -2, -3), feet.m_7918_(3, 1, 3))
                .filter(p -> player.m_284548_().m_8055_(p).m_60713_(ModBlocks.CLOUD.get()))
                .map(BlockPos::m_7949_).toList();
    }
}
