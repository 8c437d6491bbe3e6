package com.renronix.allayfolks.gametest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renronix.allayfolks.Config;
import com.renronix.allayfolks.block.AllayHomeBlockEntity;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayBoons;
import com.renronix.allayfolks.entity.variant.BeeAllay;
import com.renronix.allayfolks.entity.variant.GolemAllay;
import com.renronix.allayfolks.event.AncientCityAllayHomes;
import com.renronix.allayfolks.event.SkillToggle;
import com.renronix.allayfolks.event.VillageAllayHomes;
import com.renronix.allayfolks.registry.ModBlocks;
import com.renronix.allayfolks.registry.ModEntityTypes;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {
    private static final BlockPos ALLAY = new BlockPos(8, 2, 6);

    // The golem allay's double-tap blast: it needs a full gauge and skills on.
    @GameTest(template = "platform", timeoutTicks = 100)
    public static void golemAllayShockwave(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        var golem = variantPet(helper, ModEntityTypes.ALLAY_GOLEM.get(), player);
        var husk = helper.m_177176_(EntityType.f_20458_, new BlockPos(10, 2, 9));

        // A double-tap before any charge, then half a charge
        helper.m_177306_(15, () -> {
            SkillToggle.doubleTap(player);
            GolemAllay.charge(player, 10f);
        });
        // The hit charges the gauge too
        helper.m_177306_(20, () -> {
            // Full health here means the double-tap with an empty gauge did nothing.
            helper.m_246336_(husk.m_21223_() == husk.m_21233_(),
                    "it went off half charged");
            // After half a charge plus the hit, the gauge must be past 0.4.
            helper.m_246336_(golem.getSkillGauge() > 0.4f, "the hit didn't charge it");
            GolemAllay.charge(player, 10f);
        });
        helper.m_177306_(25, () -> {
            // Two halves make a full gauge. It must still wait for the double-tap while the player
            // is unhurt.
            helper.m_246336_(husk.m_21223_() == husk.m_21233_(),
                    "it went off by itself at full health");
            // Skills off: the same double-tap does nothing, and the player is reminded
            // of the on/off key.
            SkillToggle.set(player, false);
            SkillToggle.doubleTap(player);
            helper.m_246336_(husk.m_21223_() == husk.m_21233_(),
                    "it went off with skills off");
            helper.m_246336_(SkillToggle.wasReminded(player), "no reminder of the on/off key");
            // And back on
            SkillToggle.set(player, true);
            // Back on, the blast goes off in this same step, with no wait.
            SkillToggle.doubleTap(player);
            helper.m_246336_(husk.m_21223_() < husk.m_21233_(), "the blast missed the husk");
        });
        helper.m_177306_(27, () -> {
            // The blast empties the gauge to exactly 0.
            helper.m_246336_(golem.getSkillGauge() == 0f, "the blast left charge");
            helper.m_177412_();
        });
    }

    // Hurt enough, and the guard slams the ground by itself.
    @GameTest(template = "platform", timeoutTicks = 100)
    public static void golemAllayShockwaveAtLowHealth(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        variantPet(helper, ModEntityTypes.ALLAY_GOLEM.get(), player);
        var husk = helper.m_177176_(EntityType.f_20458_, new BlockPos(10, 2, 9));

        helper.m_177306_(15, () -> {
            // A full charge of 20, then 5 health: the husk can only be hurt by a blast set off by
            // itself.
            GolemAllay.charge(player, 20f);
            player.m_21153_(5f);
        });
        helper.m_177306_(25, () -> {
            helper.m_246336_(husk.m_21223_() < husk.m_21233_(),
                    "no shockwave by itself at low health");
            player.m_21153_(player.m_21233_());
            helper.m_177412_();
        });
    }

    // Same, for the mushrooms: hurt, and they ring the player in.
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void mushroomAllayRingAtLowHealth(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        variantPet(helper, ModEntityTypes.ALLAY_MUSHROOM.get(), player);

        // Kept on the ground every tick.
        helper.m_177423_(() -> player.m_6853_(true));
        helper.m_177306_(15, () -> player.m_21153_(5f));
        helper.m_177306_(90, () -> {
            // 11 by 3 by 11 blocks around the player, from one below to one above their feet; at
            // least 8 of them must be mushrooms.
            long mushrooms = BlockPos.m_121990_(
                            player.m_20183_().m_7918_(-5, -1, -5),
                            player.m_20183_().m_7918_(5, 1, 5)).filter(p ->
                            helper.m_177100_().m_8055_(p).m_60713_(ModBlocks.FAIRY_MUSHROOM.get())).
                    count();
            helper.m_246336_(mushrooms >= 8,
                    "no ring by itself at low health: " + mushrooms + " mushrooms");
            player.m_21153_(player.m_21233_());
            helper.m_177412_();
        });
    }

    // Hurt in water with an axolotl allay, the player plays dead: the husk loses
    // them and they heal.
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void axolotlAllayPlaysDead(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        var axolotl = variantPet(helper, ModEntityTypes.ALLAY_AXOLOTL.get(), player);

        // Water where the player stands.
        helper.m_177245_(new BlockPos(8, 1, 9), Blocks.f_49990_);
        helper.m_177245_(new BlockPos(8, 2, 9), Blocks.f_49990_);
        var husk = (Husk) helper.m_177176_(EntityType.f_20458_, new BlockPos(3, 2, 3));
        helper.m_177423_(player::m_9240_);
        helper.m_177306_(65, () -> {
            helper.m_246336_(player.m_20069_(), "the test's player isn't in the water");
            husk.m_6710_(player);
            player.f_19802_ = 0;
            // From 8 health, the 4-point hit is what must set off playing dead.
            player.m_21153_(8f);
            player.m_6469_(player.m_269291_().m_269333_(husk), 4f);
            helper.m_246336_(AllayBoons.Boon.PLAY_DEAD.isActive(player), "it didn't play dead");
            helper.m_246336_(husk.m_5448_() == null, "the husk kept after them");
            helper.m_246336_(player.m_21023_(MobEffects.f_19605_), "no healing");
            // A second attempt to target them must fail too, so losing the husk is not just a
            // single reset.
            husk.m_6710_(player);
            helper.m_246336_(husk.m_5448_() == null, "the husk found them again");
        });
        // The belly-up pose is checked 7 ticks after the hit, not in the same step.
        helper.m_177306_(72, () -> {
            helper.m_246336_(axolotl.isPlayingDead(), "it isn't belly up");
            player.m_21153_(player.m_21233_());
            helper.m_177412_();
        });
    }

    // Pollen from a flower grows a crop, but only with skills on.
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void beeAllayGrowsCropsWithPollen(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        var bee = variantPet(helper, ModEntityTypes.ALLAY_BEE.get(), player);
        // Skills go off before the bee can gather, so the first check tests gathering without
        // growing.
        SkillToggle.set(player, false);

        // The flower and the crop are two blocks apart on the same row.
        helper.m_177245_(new BlockPos(8, 1, 9), Blocks.f_50112_);
        var crop = new BlockPos(10, 1, 9);
        helper.m_177245_(crop.m_7495_(), Blocks.f_50093_);
        helper.m_177245_(crop, Blocks.f_50092_);

        // Gathering alone is not enough: skills are off, so the crop stays put.
        helper.m_177306_(20, () -> {
            helper.m_246336_(bee.getPollen() > 0, "no pollen from a flower");
            helper.m_246336_(helper.m_177232_(crop).m_61143_(CropBlock.f_52244_) == 0,
                    "the crop grew with skills off");
            SkillToggle.set(player, true);
        });
        // With skills back on, the pollen grows the crop.
        helper.m_177306_(40, () -> {
            helper.m_246336_(helper.m_177232_(crop).m_61143_(CropBlock.f_52244_) > 0,
                    "the crop didn't grow");
            helper.m_177412_();
        });
    }

    // A killing blow leaves the player at one health, and the undead allay goes
    // into a long rest.
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void undeadAllayHoldsThemBack(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        var undead = variantPet(helper, ModEntityTypes.ALLAY_UNDEAD.get(), player);

        helper.m_177306_(65, () -> {
            player.f_19802_ = 0;
            // 1000 damage is a killing blow at any health; they must be left alive at exactly 1.
            player.m_6469_(player.m_269291_().m_269264_(), 1000f);
            helper.m_246336_(player.m_6084_() && player.m_21223_() == 1f,
                    "they're at " + player.m_21223_());
        });
        helper.m_177306_(70, () -> {
            helper.m_246336_(undead.isSkillResting(), "it isn't resting");
            // The rest must run past 1000 seconds.
            helper.m_246336_(undead.getSkillRestSeconds() > 1000, "its rest is " +
                    undead.getSkillRestSeconds());
            player.m_21153_(player.m_21233_());
            helper.m_177412_();
        });
    }

    // The golem allay: its id, its favorite food and its model's bones.
    @GameTest(template = "platform")
    public static void golemAllayExists(GameTestHelper helper) {
        AbstractModAllay golem = (AbstractModAllay) helper.m_177176_(
                ModEntityTypes.ALLAY_GOLEM.get(), new BlockPos(4, 2, 4));
        helper.m_246336_(golem.getVariantId().equals("golem"), "wrong variant id");
        helper.m_246336_(golem.isFavoriteFood(new ItemStack(Items.f_42616_)),
                "emerald isn't its favorite food");

        try (InputStream in = AbstractModAllay.class.getResourceAsStream(
                "/assets/allayfolks/geo/allay/golem.geo.json")) {
            String geo = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The quotes make each name match only as a whole JSON string, not as part of a longer
            // bone name.
            helper.m_246336_(geo.contains("\"h_nose\"") && geo.contains("\"poppy\""),
                    "nose or poppy bone missing");
        } catch (IOException e) {
            helper.m_177284_("can't read the golem geo: " + e);
        }
        helper.m_177412_();
    }

    // About one village in the configured chance gets a home, and the same answer
    // every time it's asked.
    @GameTest(template = "platform")
    public static void villageHomesAreOneInThree(GameTestHelper helper) {
        int withHome = 0;
        for (int x = 0; x < 30; x++) {
            for (int z = 0; z < 30; z++) {
                // 900 distinct chunk positions, 34 apart, all under the one seed 12345.
                var village = new ChunkPos(x * 34 + 3, z * 34 + 7);
                boolean home = VillageAllayHomes.getsHome(12345, village);
                // The same seed and chunk must always give the same answer, so asking twice may
                // never differ.
                helper.m_246336_(home == VillageAllayHomes.getsHome(12345, village),
                        "it changed its mind");
                if (home) {
                    withHome++;
                }
            }
        }
        int chance = Config.villageHomeChance();
        // 900 sampled villages at 1 in chance: with chance 3 about 300 get a home, and anything
        // from 215 to 385 passes (a quarter of the expected count, plus 10).
        helper.m_246336_(Math.abs(withHome - 900.0 / chance) < 900.0 / chance * 0.25 + 10,
                withHome + " of 900 villages got a home, 1 in " + chance + " expected");
        helper.m_177412_();
    }

    // A little house with a door: the chest must come out inside, backed up against
    // a wall, away from the door - and built with its allay living in it.
    @GameTest(template = "platform")
    public static void villageChestGoesIndoors(GameTestHelper helper) {
        var origin = new BlockPos(2, 2, 2);
        int n = 8;
        for (int dx = 0; dx <= n; dx++) {
            for (int dz = 0; dz <= n; dz++) {
                for (int dy = -1; dy <= 3; dy++) {
                    boolean wall = dx == 0 || dz == 0 || dx == n || dz == n;
                    // y runs from -1 to 3. -1 is the floor, the rim of the 9 by 9 square is wall
                    // from 0 to 3, and the 7 by 7 inside is air.
                    if (dy == -1 || wall) { // a floor under it, or the shell: walls
                        helper.m_177245_(origin.m_7918_(dx, dy, dz), Blocks.f_50069_);
                    } else if (dy >= 0) { // air inside
                        helper.m_177245_(origin.m_7918_(dx, dy, dz), Blocks.f_50016_);
                    }
                }
            }
        }
        // The door sits in the middle of the z 0 wall.
        var doorBase = origin.m_7918_(4, 0, 0);
        helper.m_177252_(doorBase, Blocks.f_50154_.m_49966_()
                .m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));

        // Outdoors, there's nowhere to put it.
        var min = helper.m_177449_(origin);
        var max = helper.m_177449_(origin.m_7918_(n, 3, n));
        // The box spans the shell from the floor level up to y 3. The floor at -1 and the roof at
        // 4 stay outside it.
        var house = BoundingBox.m_162375_(min, max);
        var level = helper.m_177100_();
        var random = RandomSource.m_216335_(7);
        // Same walls and floor but no roof yet: it must find nothing.
        helper.m_246336_(VillageAllayHomes.findSpot(level, house, random) == null,
                "it picked a spot outdoors");

        // A roof over it: now it's a room.
        for (int dx = 0; dx <= n; dx++) {
            for (int dz = 0; dz <= n; dz++) {
                helper.m_177245_(origin.m_7918_(dx, 4, dz), Blocks.f_50069_);
            }
        }
        var doorAt = helper.m_177449_(doorBase);
        // Forty draws from the same seeded random, so the rules must hold for many picks, not just
        // one.
        for (int i = 0; i < 40; i++) {
            var spot = VillageAllayHomes.findSpot(level, house, random);
            helper.m_246336_(spot != null, "no spot in the house");
            helper.m_246336_(level.m_8055_(spot.pos().m_121945_(spot.facing().m_122424_()))
                    .m_60713_(Blocks.f_50069_), "no wall behind it");
            // Near means within 2 blocks on both x and z. With the door at x 4, z 0 of the house,
            // a spot at x 6, z 2 is too near; x 7, z 2 is not.
            helper.m_246336_(Math.abs(spot.pos().m_123341_() - doorAt.m_123341_()) > 2 ||
                    Math.abs(spot.pos().m_123343_() - doorAt.m_123343_()) > 2, "too near the door");
        }

        // The spot that gets built is a fresh draw after the forty checked ones.
        var spot = VillageAllayHomes.findSpot(level, house, random);
        VillageAllayHomes.build(level, spot);
        helper.m_246336_(level.m_8055_(spot.pos()).m_60713_(ModBlocks.ALLAY_CHEST.get()),
                "no chest");
        var home = (AllayHomeBlockEntity) level.m_7702_(spot.pos());
        helper.m_246336_(home.getOccupantCount() == 1, "nobody's living in it");
        // The home must take the look of its resident, here the golem.
        helper.m_246336_("golem".equals(home.getTheme()), "not its look: " + home.getTheme());
        helper.m_246336_(home.getResident() != null, "it doesn't know its allay");
        helper.m_177412_();
    }

    // The blaze allay: its id, its food, fire immunity, its assets and its model.
    @GameTest(template = "platform")
    public static void blazeAllayExists(GameTestHelper helper) {
        AbstractModAllay blaze = (AbstractModAllay) helper.m_177176_(
                ModEntityTypes.ALLAY_BLAZE.get(), new BlockPos(4, 2, 4));
        helper.m_246336_(blaze.getVariantId().equals("blaze"), "wrong variant id");
        helper.m_246336_(blaze.isFavoriteFood(new ItemStack(Items.f_42593_)),
                "blaze powder isn't its favorite food");
        helper.m_246336_(blaze.m_5825_(), "a blaze allay should be fire immune");
        // Fire and lava don't hurt it.
        float hp = blaze.m_21223_();
        // Both hits are 4 points; health must stay exactly where it was.
        blaze.m_6469_(blaze.m_269291_().m_269233_(), 4f);
        blaze.m_6469_(blaze.m_269291_().m_269387_(), 4f);
        helper.m_246336_(blaze.m_21223_() == hp, "fire or lava hurt the blaze allay");

        for (String geo : new String[]{ "geo/allay/blaze.geo.json",
                "textures/entity/allay/blaze.png", "textures/entity/allay/blaze_e.png",
                "textures/item/allay_in_a_jar_blaze.png" }) {
            // Each path is taken from /assets/allayfolks/.
            helper.m_246336_(AbstractModAllay.class.getResource("/assets/allayfolks/" + geo)
                    != null, geo + " is missing");
        }

        // The rod's two rings are both there, and there are no wings.
        try (InputStream in = AbstractModAllay.class.getResourceAsStream(
                "/assets/allayfolks/geo/allay/blaze.geo.json")) {
            JsonArray bones = JsonParser.parseReader(new InputStreamReader(in))
                    .getAsJsonObject().getAsJsonArray("minecraft:geometry")
                    .get(0).getAsJsonObject().getAsJsonArray("bones");
            Map<String, Integer> cubes = new HashMap<>();
            for (JsonElement e : bones) {
                JsonObject bone = e.getAsJsonObject();
                cubes.put(bone.get("name").getAsString(),
                        bone.has("cubes") ? bone.getAsJsonArray("cubes").size() : 0);
            }
            // A missing bone counts as 0 cubes, so the check fails with its message instead of
            // throwing.
            helper.m_246336_(cubes.getOrDefault("orbit", 0) == 4 &&
                    cubes.getOrDefault("orbit_upper", 0) == 4, "rod rings missing: "
                    + cubes);
            helper.m_246336_(cubes.get("left_wing") == 0 && cubes.get("right_wing") == 0,
                    "the blaze allay shouldn't have wings");
        } catch (IOException e) {
            helper.m_177284_("can't read the blaze geo: " + e);
        }
        helper.m_177412_();
    }

    // /function allayfolks:showcase puts up 13 still allays, one of each look, and
    // showcase_clear takes them down. Run from a level 4 source placed on the platform.
    @GameTest(template = "platform")
    public static void showcaseFunctionSpawnsEveryLook(GameTestHelper helper) {
        var server = helper.m_177100_().m_7654_();
        // The source stands at the platform's 4, 2, 1, the same point the search below is centred
        // on.
        var source = server.m_129893_().m_81327_(helper.m_177100_())
                .m_81348_(Vec3.m_82539_(helper.m_177449_(new BlockPos(4, 2, 1))))
                .m_81325_(4).m_81324_();
        server.m_129892_().m_230957_(source, "function allayfolks:showcase");

        // Only entities tagged allay_showcase within 10 blocks of the source count, so other
        // allays in the test area are left out.
        var shown = helper.m_177100_().m_6443_(AbstractModAllay.class,
                new AABB(helper.m_177449_(new BlockPos(4, 2, 1))).m_82400_(10),
                a -> a.m_19880_().contains("allay_showcase"));
        Set<String> looks = new HashSet<>();
        shown.forEach(a -> looks.add(a.getSkinId()));

        // The showcase is cleared before any check runs. The allays were already collected into
        // shown, so the checks still see them.
        server.m_129892_().m_230957_(source, "function allayfolks:showcase_clear");
        // 13 allays and 13 distinct looks: no look may be repeated or left out.
        helper.m_246336_(shown.size() == 13 && looks.size() == 13,
                "showcase should put up 13 different looks, got " + looks);
        helper.m_246336_(looks.containsAll(List.of("blaze", "undead_wither1",
                "undead_wither2", "undead_wither3")), "missing looks: " + looks);
        helper.m_246336_(shown.stream().allMatch(Mob::m_21525_),
                "showcase allays should stand still");
        helper.m_177412_();
    }

    // Ender pearls tame the Ender Allay; an apple doesn't.
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void enderPearlsTameEnderAllay(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        AbstractModAllay ender = (AbstractModAllay) helper.m_177176_(
                ModEntityTypes.ALLAY_ENDER.get(), ALLAY);
        // The Ender Allay is spawned directly and trusts the player from the start, so only the
        // food decides taming.
        ender.skipSpawnAnimation();
        ender.trustPlayer(player);

        // Apple first, then up to three pearls 40 ticks apart, each one skipped once it is tame,
        // then a last check: 5 + 3 * 40 + 5 = 130 ticks, inside the 200 tick timeout.
        helper.m_177425_().m_177562_(() -> {
                    hold(player, new ItemStack(Items.f_42410_));
                    click(player, ender, false);
                }).m_177546_(5, () -> helper.m_246336_(!ender.isTame(),
                        "an apple tamed the Ender Allay"))
                .m_177546_(40, () -> {
                    if (!ender.isTame()) {
                        hold(player, new ItemStack(Items.f_42584_));
                        click(player, ender, false);
                    }
                })
                .m_177546_(40, () -> {
                    if (!ender.isTame()) {
                        hold(player, new ItemStack(Items.f_42584_));
                        click(player, ender, false);
                    }
                })
                .m_177546_(40, () -> {
                    if (!ender.isTame()) {
                        hold(player, new ItemStack(Items.f_42584_));
                        click(player, ender, false);
                    }
                })
                .m_177546_(5, () -> helper.m_246336_(
                        ender.isTame() && ender.isOwnedBy(player),
                        "three ender pearls didn't tame it"))
                .m_177543_();
    }

    // About one ancient city in spacing * spacing gets a home.
    @GameTest(template = "platform")
    public static void sculkHomesAreSpreadOut(GameTestHelper helper) {
        int withHome = 0;
        for (int x = 0; x < 8; x++) {
            for (int z = 0; z < 8; z++) {
                if (AncientCityAllayHomes.getsHome(12345,
                        new ChunkPos(x * 24 + 3, z * 24 + 7))) {
                    withHome++;
                }
            }
        }
        int spacing = Config.ancientCityHomeSpacing();
        // With 64 cities the exact count is 64 / (spacing * spacing) in whole numbers: 64 for
        // spacing 1, 16 for spacing 2. From spacing 3 on, near is enough: spacing 3 expects 7.1,
        // so 4 to 11 pass.
        helper.m_246336_(withHome == 64 / (spacing * spacing) ||
                spacing > 2 && Math.abs(withHome - 64.0 / (spacing * spacing)) < 4,
                withHome + " of 64 cities got a home, spacing " + spacing);
        helper.m_177412_();
    }

    // A calm enderman isn't scary; a zombie is.
    @GameTest(template = "platform")
    public static void calmEndermanIsntScary(GameTestHelper helper) {
        EnderMan enderman = (EnderMan) helper.m_177176_(EntityType.f_20566_, new BlockPos(2, 2, 2));
        Zombie zombie = (Zombie) helper.m_177176_(EntityType.f_20501_, new BlockPos(8, 2, 8));

        helper.m_246336_(!AbstractModAllay.isScary(enderman), "a calm enderman is scary");
        helper.m_246336_(AbstractModAllay.isScary(zombie), "a zombie isn't scary");

        // An angry one is.
        enderman.m_6825_();
        helper.m_246336_(AbstractModAllay.isScary(enderman), "an angry enderman isn't scary");
        helper.m_177412_();
    }

}
