package com.renronix.allayfolks.gametest;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.variant.SculkAllay;
import com.renronix.allayfolks.event.SkillToggle;
import com.renronix.allayfolks.registry.ModBlocks;
import com.renronix.allayfolks.registry.ModEffects;
import com.renronix.allayfolks.registry.ModEntityTypes;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Template names are used as written, so every test here loads the "platform" structure, not a
 * name with the class prefixed.
 */
@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {

    /**
     * Walks the whole registry: every allay variant must have the right variant
     * id, its models, textures, animations, data files and lang entries, and
     * every animation the basic allay has.
     */
    @GameTest(template = "platform")
    public static void everyVariantIsComplete(GameTestHelper helper) {
        int checked = 0;
        for (ResourceLocation id : ForgeRegistries.ENTITY_TYPES.getKeys()) {
            // Only ids of the form allayfolks:allay_<variant> count as variants, so any other
            // entity type in the namespace is skipped.
            if (!id.m_135827_().equals("allayfolks") || !id.m_135815_().startsWith("allay_")) {
                continue;
            }
            // For example, allay_bee gives the variant bee, which every path and lang key below is
            // built from.
            String variant = id.m_135815_().substring("allay_".length());
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
            // The cast throws if a matching id is not an AbstractModAllay, which fails the test
            // before any asset is checked.
            AbstractModAllay allay = (AbstractModAllay) type.m_20615_(helper.m_177100_());
            helper.m_246336_(allay != null && allay.getVariantId().equals(variant),
                    id + " has the wrong variant id");
            for (String path : new String[] {
                    "assets/allayfolks/geo/allay/" + variant + ".geo.json",
                    "assets/allayfolks/textures/entity/allay/" + variant + ".png",
                    "assets/allayfolks/textures/entity/allay/" + variant + "_e.png",
                    "assets/allayfolks/textures/item/allay_in_a_jar_" + variant + ".png",
                    "assets/allayfolks/textures/gui/allay_face/" + variant + ".png",
                    "assets/allayfolks/models/item/allay_in_a_jar_" + variant + ".json",
                    "assets/allayfolks/models/item/allay_" + variant + "_spawn_egg.json",
                    "assets/xaerominimap/entity/icon/sprite/allayfolks_" + variant + ".png",
                    "assets/xaerominimap/entity/icon/sprite/allayfolks/allay_" + variant + ".png",
                    "assets/xaerominimap/entity/icon/definition/allayfolks/allay_" + variant + ".json",
                    "assets/allayfolks/animations/allay/" + variant + ".animation.json",
                    "data/allayfolks/tags/items/allay_foods/" + variant + ".json",
                    "data/allayfolks/worldgen/structure/" + variant + "_allay_home.json",
                    "data/allayfolks/worldgen/structure_set/" + variant + "_allay_home.json",
                    "assets/allayfolks/geo/costume/halloween_" + variant + ".geo.json",
                    "assets/allayfolks/textures/entity/costume/halloween_" + variant + ".png",
                    "assets/allayfolks/textures/gui/sprites/allay_screen/" + variant + "/window.png",
                    "assets/allayfolks/textures/gui/sprites/allay_screen/"
                            + variant + "/tab_selected.png",
                    "assets/allayfolks/textures/block/allay_lantern/" + variant + "_lit.png",
                    "assets/allayfolks/textures/block/allay_lantern/" + variant + "_sleepy.png",
                    "assets/allayfolks/textures/block/allay_lantern/" + variant + "_dark.png"}) {
                // the spirit is not checked for a home or a halloween costume
                if (variant.equals("spirit")
                        && (path.contains("_allay_home")
                            || path.contains("costume/halloween_"))) {
                    continue;
                }
                // The leading slash makes the lookup start at the classpath root, not at this
                // class's package.
                helper.m_246336_(AbstractModAllay.class.getResource("/" + path) != null,
                        variant + ": " + path + " is missing");
            }
            String lang;
            // The lang file is read again for every variant; it is the same file each time.
            try (InputStream in = AbstractModAllay.class
                    .getResourceAsStream("/assets/allayfolks/lang/en_us.json")) {
                lang = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                // With an empty string the power name check below also fails for this variant, on
                // top of the read error.
                lang = "";
                helper.m_177284_("can't read the lang file: " + e);
            }
            helper.m_246336_(
                    lang.contains("\"power.allayfolks." + variant + "\"")
                            && lang.contains("\"power.allayfolks." + variant + ".desc\""),
                    variant + ": its power has no name or text");
            // the golem and the spirit are not checked for home structure designs
            if (!variant.equals("golem") && !variant.equals("spirit")) {
                // The empty suffix stands for the first design, so the three files are
                // <variant>_allay_home.nbt, _2 and _3.
                for (String design : new String[] {"", "_2", "_3"}) {
                    String path = "data/allayfolks/structures/" + variant
                            + "_allay_home" + design + ".nbt";
                    helper.m_246336_(AbstractModAllay.class.getResource("/" + path) != null,
                            variant + ": " + path + " is missing");
                }
            }
            // Every variant, the basic one included, must have at least the basic allay's
            // animation names; extra animations are allowed.
            Set<String> basic = animationNames("basic");
            Set<String> own = animationNames(variant);
            helper.m_246336_(own.containsAll(basic),
                    variant + " lacks animations: " + basic.stream()
                            .filter(n -> !own.contains(n)).toList());
            checked++;
        }
        // Without this floor, a namespace or prefix filter that matched nothing would let the test
        // pass with no variant checked at all.
        helper.m_246336_(checked >= 8, "only " + checked + " variants found");
        helper.m_177412_();
    }

    /** Checks the bee allay's variant id, favorite food and assets. */
    @GameTest(template = "platform")
    public static void beeAllayExists(GameTestHelper helper) {
        AbstractModAllay bee = helper.m_177176_(
                com.renronix.allayfolks.registry.ModEntityTypes.ALLAY_BEE.get(),
                new BlockPos(4, 2, 4));
        helper.m_246336_(bee.getVariantId().equals("bee"), "wrong variant id");
        helper.m_246336_(bee.isFavoriteFood(new ItemStack(Items.f_42784_)),
                "honeycomb isn't its favorite food");
        for (String path : new String[] {
                "geo/allay/bee.geo.json", "animations/allay/bee.animation.json",
                "textures/entity/allay/bee.png", "textures/entity/allay/bee_e.png"}) {
            helper.m_246336_(
                    AbstractModAllay.class.getResource("/assets/allayfolks/" + path) != null,
                    path + " is missing");
        }
        helper.m_177412_();
    }

    /** Checks the ender allay's variant id, favorite foods and assets. */
    @GameTest(template = "platform")
    public static void enderAllayExists(GameTestHelper helper) {
        AbstractModAllay ender = helper.m_177176_(
                com.renronix.allayfolks.registry.ModEntityTypes.ALLAY_ENDER.get(),
                new BlockPos(4, 2, 4));
        helper.m_246336_(ender.getVariantId().equals("ender"), "wrong variant id");
        helper.m_246336_(
                ender.isFavoriteFood(new ItemStack(Items.f_42584_))
                        && ender.isFavoriteFood(new ItemStack(Items.f_42730_)),
                "ender pearl or chorus fruit isn't its favorite food");
        for (String path : new String[] {
                "geo/allay/ender.geo.json", "textures/entity/allay/ender.png",
                "textures/entity/allay/ender_e.png",
                "textures/item/allay_in_a_jar_ender.png"}) {
            helper.m_246336_(
                    AbstractModAllay.class.getResource("/assets/allayfolks/" + path) != null,
                    path + " is missing");
        }
        helper.m_177412_();
    }

    /**
     * A golem allay shows its village reputation icon and gets the player
     * discounts from a villager, without the hero effect.
     */
    @GameTest(template = "platform")
    public static void golemAllayGetsDiscounts(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        hold(player, ItemStack.f_41583_);
        Villager villager = helper.m_177176_(EntityType.f_20492_, new BlockPos(5, 2, 5));
        villager.m_34375_(villager.m_7141_().m_35565_(VillagerProfession.f_35590_).m_35561_(2));
        villager.m_35546_(1);
        villager.m_6616_();
        // without a golem allay, the shop is at full price
        player.m_36157_(villager, InteractionHand.MAIN_HAND);
        // Any offer with a negative value here counts as a discount, so all must be zero or above
        // before the golem allay arrives.
        helper.m_246336_(villager.m_6616_().stream().noneMatch(o -> o.m_45377_() < 0),
                "a discount with no golem allay");
        player.m_6915_();
        variantPet(helper, ModEntityTypes.ALLAY_GOLEM.get(), player);
        helper.m_177306_(10, () -> {
            helper.m_246336_(player.m_21023_(ModEffects.VILLAGE_REPUTATION.get()),
                    "its icon isn't up");
            // The discount must come from the golem allay itself; if the hero effect were already
            // on, the check below would not show that.
            helper.m_246336_(!player.m_21023_(MobEffects.f_19595_),
                    "the hero effect is on before any trade");
            player.m_36157_(villager, InteractionHand.MAIN_HAND);
            helper.m_246336_(villager.m_6616_().stream().anyMatch(o -> o.m_45377_() < 0),
                    "no discount");
            helper.m_177412_();
        });
    }

    /**
     * With a golem allay a mob's hit does 90% of its damage, while a fall
     * does as much as before.
     */
    @GameTest(template = "platform")
    public static void golemAllayTakesTheEdgeOffMobHits(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        Zombie zombie = helper.m_177176_(EntityType.f_20501_, new BlockPos(3, 2, 12));
        // Each call returns the damage of one 10-point hit as the drop from full health.
        java.util.function.Function<DamageSource, Float> hit = kind -> {
            // clear the invulnerability window and heal, so each hit lands on full health
            player.f_19802_ = 0;
            player.m_21153_(player.m_21233_());
            player.m_6469_(kind, 10.0f);
            return player.m_21233_() - player.m_21223_();
        };
        // The bare damage is taken first, before the golem allay exists, so it is the baseline for
        // the same zombie and fall.
        helper.m_177306_(65, () -> {
            float bare = hit.apply(player.m_269291_().m_269333_(zombie));
            float bareFall = hit.apply(player.m_269291_().m_268989_());
            // If the bare hits did nothing, the 90% check below would pass trivially with zero
            // against zero.
            helper.m_246336_(bare > 0 && bareFall > 0,
                    "the hits did nothing: " + bare + ", " + bareFall);
            variantPet(helper, ModEntityTypes.ALLAY_GOLEM.get(), player);
            helper.m_177306_(10, () -> {
                helper.m_246336_(player.m_21023_(ModEffects.IRON_HIDE.get()),
                        "its icon isn't up");
                float mob = hit.apply(player.m_269291_().m_269333_(zombie));
                float fall = hit.apply(player.m_269291_().m_268989_());
                // The hit must come out at 90% of the bare hit within 0.01, so a bare hit of 10
                // has to become 9.
                helper.m_246336_(Math.abs(mob - bare * 0.9f) < 0.01f,
                        "a mob's hit did " + mob + " of " + bare);
                // The fall damage is compared exactly, since the golem allay must leave it
                // unchanged.
                helper.m_246336_(fall == bareFall, "a fall was softened too");
                player.m_21153_(player.m_21233_());
                helper.m_177412_();
            });
        });
    }

    /**
     * The mushroom allay's skill grows a ring of brown and red fairy mushrooms
     * that heals the player and keeps a husk away, and then the allay rests.
     */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void mushroomAllayGrowsAFairyRing(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        com.renronix.allayfolks.entity.variant.MushroomAllay allay = variantPet(
                helper, ModEntityTypes.ALLAY_MUSHROOM.get(), player);
        helper.m_177423_(() -> player.m_6853_(true));
        // The skill is triggered at tick 15, once the allay has had time to reach the player.
        helper.m_177306_(15, () -> com.renronix.allayfolks.event.SkillToggle
                .doubleTap(player));
        helper.m_177306_(90, () -> {
            int mushrooms = 0;
            int brown = 0;
            // The scan covers a box 11 wide, 3 high and 11 deep around the player, 363 blocks, so
            // a ring within five blocks is found.
            for (BlockPos spot : BlockPos.m_121940_(player.m_20183_().m_7918_(-5, -1, -5),
                    player.m_20183_().m_7918_(5, 1, 5))) {
                net.minecraft.world.level.block.state.BlockState state =
                        helper.m_177100_().m_8055_(spot);
                if (state.m_60713_(ModBlocks.FAIRY_MUSHROOM.get())) {
                    mushrooms++;
                    brown += state.m_61143_(
                            com.renronix.allayfolks.block.FairyMushroomBlock.BROWN)
                            ? 1 : 0;
                }
            }
            helper.m_246336_(mushrooms >= 8, "only " + mushrooms + " mushrooms grew");
            // A count strictly between zero and the total means both brown and red mushrooms grew.
            helper.m_246336_(brown > 0 && brown < mushrooms,
                    "not a mix: " + brown + " brown of " + mushrooms);
            helper.m_246336_(player.m_21023_(net.minecraft.world.effect.MobEffects
                    .f_19605_), "no healing in the ring");
            helper.m_246336_(allay.isSkillResting(), "not resting while its ring is up");
            helper.m_246336_(allay.getSkillGauge() < 0.1f,
                    "its gauge isn't near empty: " + allay.getSkillGauge());
            // and not ready again for three minutes and more
            helper.m_246336_(allay.getSkillRestSeconds() > 180,
                    "ready again too soon: " + allay.getSkillRestSeconds() + " s");
            // The husk is placed after the ring has grown, so the 40 ticks below test whether it
            // keeps away, not whether it was spawned away.
            net.minecraft.world.entity.monster.Husk husk = helper.m_177176_(
                    EntityType.f_20458_, new BlockPos(9, 2, 10));
            helper.m_177306_(40, () -> {
                helper.m_246336_(husk.m_20270_(player) > 3.5F,
                        "a husk stayed in the ring, " + husk.m_20270_(player) + " off");
                helper.m_177412_();
            });
        });
    }

    /**
     * The sculk allay's pulse makes a nearby cow glow and fills its gauge
     * with a warning.
     */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void sculkAllayPulseShowsMobs(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        SculkAllay allay = variantPet(helper, ModEntityTypes.ALLAY_SCULK.get(), player);
        Cow cow = helper.m_177176_(EntityType.f_20557_, new BlockPos(2, 2, 3));
        helper.m_177423_(() -> player.m_6853_(true));
        helper.m_177306_(15, () -> com.renronix.allayfolks.event.SkillToggle.doubleTap(player));
        helper.m_177306_(60, () -> {
            helper.m_246336_(cow.m_21023_(MobEffects.f_19619_),
                    "the pulse didn't show the cow");
            // a pulse leaves a warning on its gauge
            helper.m_246336_(allay.getSkillGauge() > 0.2f,
                    "no warning from a pulse: " + allay.getSkillGauge());
            helper.m_177412_();
        });
    }

    /**
     * The ender allay's first blink uses its pearl to carry the player more
     * than four blocks; the second takes them back through the rift.
     */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void enderAllayBlinksThemAndBack(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        Vec3 start = helper.m_177227_(new Vec3(8.5, 2.0, 3.5));
        player.m_6021_(start.f_82479_, start.f_82480_, start.f_82481_);
        player.m_146922_(0.0f);
        player.m_146926_(0.0f);
        AbstractModAllay allay = variantPet(helper, ModEntityTypes.ALLAY_ENDER.get(), player);
        // The pearl in its hand is what the first blink uses, and an empty hand afterwards shows
        // it was used.
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42584_));
        // Each tap is scheduled at an absolute tick, so the second blink at 35 comes five ticks
        // after the first is checked.
        java.util.function.IntConsumer tap = at -> helper.m_177306_(at,
                () -> com.renronix.allayfolks.event.SkillToggle.doubleTap(player));
        tap.accept(20);
        helper.m_177306_(30, () -> {
            double went = player.m_20182_().m_82554_(start);
            helper.m_246336_(went > 4.0, "it only hopped them " + went);
            helper.m_246336_(allay.m_21120_(InteractionHand.MAIN_HAND).m_41619_(),
                    "its pearl wasn't used");
        });
        tap.accept(35);
        helper.m_177306_(45, () -> {
            helper.m_246336_(player.m_20182_().m_82554_(start) < 1.0,
                    "not back through the rift");
            helper.m_177412_();
        });
    }

    /**
     * Looking a little down, the ender allay's blink still carries the player
     * more than three blocks along the ground and lands them on it.
     */
    @GameTest(template = "platform", timeoutTicks = 100)
    public static void enderAllayBlinksLookingDown(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        Vec3 start = helper.m_177227_(new Vec3(8.5, 2.0, 3.5));
        player.m_6021_(start.f_82479_, start.f_82480_, start.f_82481_);
        player.m_146922_(0.0f);
        // Pitch 15 looks slightly down, so the blink has to stay along the ground and not go into
        // it.
        player.m_146926_(15.0f);
        AbstractModAllay allay = variantPet(helper, ModEntityTypes.ALLAY_ENDER.get(), player);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42584_));
        helper.m_177306_(20, () -> SkillToggle.doubleTap(player));
        helper.m_177306_(30, () -> {
            double went = player.m_20182_().m_82546_(start).m_165924_();
            helper.m_246336_(went > 3.0, "looking down it only hopped them " + went);
            // Within 0.6 of the start height means the player landed on the ground, neither under
            // it nor left in the air.
            helper.m_246336_(Math.abs(player.m_20186_() - start.f_82480_) < 0.6,
                    "landed at y " + (player.m_20186_() - start.f_82480_) + " from the ground");
            helper.m_177412_();
        });
    }

    /**
     * The slime allay keeps a fall for the next jump and takes its damage;
     * with skills off the fall hurts nothing, doesn't bounce and isn't kept.
     */
    @GameTest(template = "platform", timeoutTicks = 100)
    public static void slimeAllayKeepsTheFallForAJump(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = hurtable(player(helper));
        variantPet(helper, ModEntityTypes.ALLAY_SLIME.get(), player);
        helper.m_177306_(20, () -> {
            player.m_6135_();
            double plain = player.m_20184_().f_82480_;
            // A plain jump under 0.6 is the baseline that both the kept-fall jump above 1.0 and
            // the skills-off jump are compared against.
            helper.m_246336_(plain < 0.6, "a plain jump went off at " + plain);
            player.m_142535_(10.0f, 1.0f, player.m_269291_().m_268989_());
            player.m_6135_();
            helper.m_246336_(player.m_20184_().f_82480_ > 1.0,
                    "the kept fall gave " + player.m_20184_().f_82480_);
            // From here the same fall is repeated with skills off; it must do no damage, give no
            // bounce and not be kept for the next jump.
            SkillToggle.set(player, false);
            // Velocity is zeroed before the fall, so any upward speed afterwards can only be a
            // bounce.
            player.m_20256_(Vec3.f_82478_);
            float full = player.m_21223_();
            player.m_142535_(10.0f, 1.0f, player.m_269291_().m_268989_());
            helper.m_246336_(player.m_21223_() == full,
                    "with skills off a 10-block fall hurt: " + player.m_21223_());
            helper.m_246336_(player.m_20184_().f_82480_ <= 0.0,
                    "with skills off it bounced: " + player.m_20184_().f_82480_);
            player.m_6135_();
            helper.m_246336_(player.m_20184_().f_82480_ < 0.6,
                    "with skills off the fall was kept: " + player.m_20184_().f_82480_);
            helper.m_177412_();
        });
    }

    /**
     * The blaze allay hardens lava beside the player into crust only with
     * skills on, and the crust turns back into lava later.
     */
    @GameTest(template = "platform", timeoutTicks = 400)
    public static void blazeAllayHardensLava(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        Vec3 onTop = helper.m_177227_(new Vec3(8.5, 2.0, 9.5));
        player.m_6021_(onTop.f_82479_, onTop.f_82480_, onTop.f_82481_);
        variantPet(helper, ModEntityTypes.ALLAY_BLAZE.get(), player);
        BlockPos lava = new BlockPos(9, 1, 9);
        // The lava sits one block down, next to the spot where the player stands.
        helper.m_177245_(lava, Blocks.f_49991_);
        // Skills are off from the start, so the lava still being there at tick 15 shows the allay
        // did nothing without them.
        SkillToggle.set(player, false);
        helper.m_177423_(() -> player.m_6853_(true));
        helper.m_177306_(15, () -> {
            helper.m_246336_(helper.m_177232_(lava).m_60713_(Blocks.f_49991_),
                    "it hardened with skills off");
            SkillToggle.set(player, true);
        });
        helper.m_177306_(25, () -> {
            helper.m_246336_(helper.m_177232_(lava).m_60713_(ModBlocks.LAVA_CRUST.get()),
                    "no crust beside them with skills on");
            // Skills go off again right after the crust is seen, so the crust turning back to lava
            // by tick 240 is not undone by a new hardening.
            SkillToggle.set(player, false);
        });
        helper.m_177306_(240, () -> {
            helper.m_246336_(helper.m_177232_(lava).m_60713_(Blocks.f_49991_),
                    "the crust stayed");
            helper.m_177412_();
        });
    }

    /**
     * While the player walks across a field of lava, the blaze allay keeps
     * crust under them, and the crust is no wider than three blocks.
     */
    @GameTest(template = "platform", timeoutTicks = 300)
    public static void blazeAllayCrustBridgesLava(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        // a stone block to start on and lava from x 4 to 13
        helper.m_177245_(new BlockPos(2, 1, 9), Blocks.f_50069_);
        for (BlockPos spot : BlockPos.m_121940_(
                new BlockPos(4, 1, 7), new BlockPos(13, 1, 11))) {
            helper.m_177245_(spot, Blocks.f_49991_);
        }
        Vec3 start = helper.m_177227_(new Vec3(2.5, 2.0, 9.5));
        player.m_6021_(start.f_82479_, start.f_82480_, start.f_82481_);
        variantPet(helper, ModEntityTypes.ALLAY_BLAZE.get(), player);
        // from tick 20 the player walks across, 0.065 blocks a tick
        double[] x = {2.5};
        helper.m_177423_(() -> {
            player.m_6853_(true);
            // The first 20 ticks give the blaze allay time to arrive before the walk starts.
            if (helper.m_177436_() < 20) return;
            // At 0.065 a tick the player reaches the lava at x 4.0 after about 23 ticks of
            // walking, and x 14.5 after about 185, near tick 205, well inside the 300-tick
            // timeout.
            x[0] += 0.065;
            Vec3 at = helper.m_177227_(new Vec3(x[0], 2.0, 9.5));
            player.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
            // The block under the player is the floor of x, so x from 4.0 up to just below 14.0
            // covers the lava columns 4 to 13; 3.9 still stands on column 3, which is never lava,
            // and is not checked.
            BlockPos under = new BlockPos(net.minecraft.util.Mth.m_14107_(x[0]), 1, 9);
            if (x[0] >= 4.0 && x[0] < 14.0) {
                helper.m_246336_(helper.m_177232_(under)
                        .m_60713_(ModBlocks.LAVA_CRUST.get()),
                        "no crust under them at x " + String.format("%.2f", x[0])
                                + ": " + helper.m_177232_(under));
                // two blocks to either side must not be crust
                helper.m_277053_(
                        helper.m_177232_(under.m_122013_(2))
                                .m_60713_(ModBlocks.LAVA_CRUST.get())
                        || helper.m_177232_(under.m_122020_(2))
                                .m_60713_(ModBlocks.LAVA_CRUST.get()),
                        "the crust is wider than 3");
            }
            // Passing only at 14.5, half a block past the last lava column, makes every step over
            // lava pass through the crust check first.
            if (x[0] >= 14.5) helper.m_177412_();
        });
    }
}
