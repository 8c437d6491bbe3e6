package com.renronix.allayfolks.gametest;

import com.renronix.allayfolks.Config;
import com.renronix.allayfolks.colony.AllayMaps;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.CartographerDestinations;
import com.renronix.allayfolks.entity.job.CartographerMap;
import com.renronix.allayfolks.item.ExplorerCompassItem;
import com.renronix.allayfolks.registry.ModDataComponents;
import com.renronix.allayfolks.registry.ModItems;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Config values are shared by the whole server, so a test that changes one puts it back before any
 * check that can fail. A failed check can then never leave the setting changed for later tests.
 */
@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {

    // --- the cartographer ----------------------------------------------------

    @GameTest(template = "platform", timeoutTicks = 20 * 70)
    public static void cartographerGivesACompassAndRests(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        player.m_9174_(3);
        AbstractModAllay allay = pet(helper, player, false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_151059_));
        // Kinds passed to startExpedition in these tests are 0 for a biome, 1 for a structure, 2
        // for a spot and 3 for an area. A found place records its kind under "K".
        int biome = 0;
        int cost = Config.CARTOGRAPHER_COST_BIOME.get();
        int freeWithin = Config.CARTOGRAPHER_FREE_WITHIN.get();
        // Waits until it shows the job, asks once, then waits for the study to finish before
        // checking the result.
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_("cartographer".equals(allay.getShownJob()), "not a cartographer yet"))
                .m_177562_(() -> helper.m_246336_(allay.startExpedition(player, biome, biomeAt(player)),
                        "it didn't take out its map"))
                .m_177552_(() -> helper.m_277053_(allay.isExploring(), "still studying its map"))
                .m_177562_(() -> {
                    ItemStack compass = explorerCompass(player);
                    helper.m_277053_(compass.m_41619_(), "it gave no compass");
                    // The compass points at the player's own biome, in the player's dimension.
                    ExplorerCompassItem.Target target = ModDataComponents.EXPLORER_COMPASS_TARGET.get(compass);
                    // The null check comes first, so a missing target fails the assertion instead
                    // of throwing.
                    helper.m_246336_(target != null && target.id().equals(biomeAt(player))
                                    && target.pos().m_122640_() == player.m_9236_().m_46472_(),
                            "its compass doesn't point at the biome");
                    helper.m_246336_(unlockCount(helper, allay, "compasses_given") == 1,
                            "a compass given, counted: " + unlockCount(helper, allay, "compasses_given"));
                    // The level count set at the start is unchanged, so a biome where the player
                    // stands falls within free range.
                    helper.m_246336_(player.f_36078_ == 3, "a biome right here wasn't free");
                    // A free compass starts no rest.
                    helper.m_246336_(allay.getExploreRestLeft() == 0, "it rests after a free one");
                    // The biome it found is pinned on its map.
                    ListTag found = allay.getFoundPlaces();
                    helper.m_246336_(found.size() == 1
                            && found.m_128728_(0).m_128461_("Id").equals(biomeAt(player).toString()),
                            "the place it found isn't a pin on its map");
                    // Take the compass away so the next one can be told apart.
                    player.m_150109_().m_36057_(compass);
                    // With no free range, the same ask again costs levels.
                    Config.CARTOGRAPHER_FREE_WITHIN.set(0);
                    helper.m_246336_(allay.startExpedition(player, biome, biomeAt(player)),
                            "it didn't take out its map again");
                })
                .m_177562_(() -> helper.m_246336_(player.f_36078_ == 3,
                        "its levels were taken before it found anything"))
                .m_177552_(() -> helper.m_277053_(allay.isExploring(), "still studying its map"))
                .m_177562_(() -> {
                    // Restored first, before the checks in this step, so a failed check can't
                    // leave free range at zero for other tests.
                    Config.CARTOGRAPHER_FREE_WITHIN.set(freeWithin);
                    helper.m_277053_(explorerCompass(player).m_41619_(), "it gave no compass the second time");
                    // Levels taken for a compass; and a fresh rest now, for the next one.
                    helper.m_246336_(player.f_36078_ == 3 - cost,
                            "the compass cost " + (3 - player.f_36078_) + " levels, not " + cost);
                    // A paid compass starts a rest, unlike the free one, so the next ask is
                    // refused.
                    helper.m_246336_(allay.getExploreRestLeft() > 0, "it doesn't rest after making one");
                    // Its map is put away.
                    helper.m_277053_(allay.m_21120_(InteractionHand.MAIN_HAND)
                                    .m_150930_(ModItems.POCKET_MAP.get()),
                            "its map is still out");
                    // Asking again while it rests makes nothing, and the place isn't pinned twice.
                    helper.m_277053_(allay.startExpedition(player, biome, biomeAt(player)),
                            "it made another while resting");
                    // Still one pin: finding the same biome again adds no second one.
                    helper.m_246336_(allay.getFoundPlaces().size() == 1,
                            "the same place found again is pinned twice");
                })
                .m_177543_();
    }

    @GameTest(template = "platform", timeoutTicks = 20 * 45)
    public static void cartographerGivesACompassToAMarkedSpot(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        player.m_9174_(30);
        AbstractModAllay allay = pet(helper, player, false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_151059_));
        // A mark twelve hundred blocks away.
        int x = player.m_146903_() + 1200;
        int z = player.m_146907_();
        // Cost is quoted from the distance alone, before the ask, so it can be compared with what
        // is taken.
        int cost = CartographerDestinations.spotCost(1200);
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_("cartographer".equals(allay.getShownJob()), "not a cartographer yet"))
                // Asked for the spot by its id.
                .m_177562_(() -> helper.m_246336_(
                        allay.startExpedition(player, 2, CartographerDestinations.spotId(x, z)),
                        "it didn't take out its map for a spot"))
                .m_177552_(() -> helper.m_277053_(allay.isExploring(), "still studying its map"))
                .m_177562_(() -> {
                    ExplorerCompassItem.Target target =
                            ModDataComponents.EXPLORER_COMPASS_TARGET.get(explorerCompass(player));
                    helper.m_246336_(target != null && target.pos().m_122646_().m_123341_() == x
                                    && target.pos().m_122646_().m_123343_() == z,
                            "its compass points at " + target + ", not " + x + " " + z);
                    // At 1200 blocks the spot costs two levels more than a biome.
                    helper.m_246336_(cost == Config.CARTOGRAPHER_COST_BIOME.get() + 2,
                            "1200 blocks away cost " + cost);
                    helper.m_246336_(player.f_36078_ == 30 - cost,
                            "the spot cost " + (30 - player.f_36078_) + " levels, not " + cost);
                    // Index 0 is the first and only pin. Its kind is 2, the spot kind asked for.
                    helper.m_246336_(allay.getFoundPlaces().m_128728_(0).m_128451_("K") == 2,
                            "the spot isn't pinned on its map");
                })
                .m_177543_();
    }

    @GameTest(template = "platform", timeoutTicks = 20 * 70)
    public static void cartographerMapsAnAreaOnATrip(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        player.m_9174_(10);
        // Forced off so the 512 x 512 quote below hits the size limit whatever the saved config
        // holds.
        Config.CARTOGRAPHER_TRIP_UNLIMITED.set(false);
        AbstractModAllay allay = pet(helper, player, false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_151059_));
        // The id is kept because the allay leaves the level on its trip. Afterwards it is found
        // again through the level by this id.
        UUID id = allay.m_20148_();
        String dimension = player.m_9236_().m_46472_().m_135782_().toString();
        AllayMaps maps = AllayMaps.get(player.f_8924_);
        // 300 chunks is 4800 blocks from the player, far from anywhere the player has been.
        int cx = player.m_146902_().f_45578_ + 300, cz = player.m_146902_().f_45579_;
        // A 2 x 2 chunk area.
        int[] area = {cx, cz, cx + 1, cz + 1};
        // The time part: so many minutes owe one more level, on top of the base cost.
        int cost = AbstractModAllay.quoteTrip(player, area)[1];
        // quoteTrip gives the cost at index 1 and the trip length in seconds at index 2, and the
        // time part rounds down. For example, with a base of 2 levels and 5 minutes a level, a
        // 620-second trip costs 2 + 620 / 300 = 4.
        helper.m_246336_(cost == Config.CARTOGRAPHER_TRIP_LEVELS.get()
                        + AbstractModAllay.quoteTrip(player, area)[2]
                        / (60 * Config.CARTOGRAPHER_TRIP_MINUTES_PER_LEVEL.get()),
                "a trip doesn't cost its base levels and one more per so many minutes");
        // Mapping 128 x 128 chunks takes more than twenty minutes.
        int[] big = {cx, cz, cx + 127, cz + 127};
        int[] bigQuote = AbstractModAllay.quoteTrip(player, big);
        // 1200 seconds is twenty minutes. This null check also guards the later read of bigQuote,
        // since a null fails here first.
        helper.m_246336_(bigQuote != null && bigQuote[2] > 1200,
                "mapping 128 x 128 chunks is a trip of under 20 minutes");
        // 512 x 512 chunks is past the size limit unless trips are unlimited.
        int[] huge = {cx, cz, cx + 511, cz + 511};
        helper.m_246336_(AbstractModAllay.quoteTrip(player, huge) == null,
                "a trip goes past the size limit");
        // Unlimited is switched on only around this one quote and off again straight after, before
        // any check runs.
        Config.CARTOGRAPHER_TRIP_UNLIMITED.set(true);
        int[] hugeQuote = AbstractModAllay.quoteTrip(player, huge);
        Config.CARTOGRAPHER_TRIP_UNLIMITED.set(false);
        // The huge area holds 16 times the chunks of the big one (512² against 128²), yet only
        // more than four times the time is required.
        helper.m_246336_(hugeQuote != null && hugeQuote[2] > bigQuote[2] * 4,
                "unlimited, a 512 x 512 trip isn't allowed or isn't far longer: "
                        + Arrays.toString(hugeQuote) + " vs " + Arrays.toString(bigQuote));
        // The holder has been nowhere near here: the area is nowhere on their map.
        helper.m_277053_(CartographerMap.discovered(maps, player.m_20148_(), dimension,
                        cx * 4, cz * 4, 4),
                "a place you've never been is on your map");
        // A one-slot array, so the lambdas, which need an effectively final local, can store the
        // count in one step and read it in later ones.
        int[] itemsBefore = {0};
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_("cartographer".equals(allay.getShownJob()), "not a cartographer yet"))
                .m_177562_(() -> helper.m_246336_(
                        allay.startExpedition(player, 3,
                                CartographerDestinations.areaId(area[0], area[1], area[2], area[3])),
                        "it didn't take out its map for the area"))
                .m_177552_(() -> helper.m_246336_(allay.m_213877_() && maps.tripOf(id) != null,
                        "it hasn't left on its trip"))
                .m_177562_(() -> {
                    helper.m_246336_(player.f_36078_ == 10 - cost,
                            "the trip cost " + (10 - player.f_36078_) + " levels, not " + cost);
                    // While away it is no entity in the level, only a trip held in the maps.
                    helper.m_246336_(player.m_284548_().m_8791_(id) == null,
                            "it's still in the world while away");
                    // A plains village noted on the trip, then the trip is ended early.
                    CompoundTag note = new CompoundTag();
                    note.m_128359_("Dim", dimension);
                    // Block coordinates of the chunk's centre, at 16 blocks a chunk plus 8. Chunk
                    // 310 gives 4968.
                    note.m_128405_("X", cx * 16 + 8);
                    note.m_128405_("Z", cz * 16 + 8);
                    note.m_128405_("K", 1);
                    note.m_128359_("Id", "minecraft:village_plains");
                    maps.noteOnTrip(id, note);
                    // Counted just before the trip ends, so any gift afterwards shows as a larger
                    // total.
                    itemsBefore[0] = player.m_150109_().f_35974_.stream().mapToInt(ItemStack::m_41613_).sum();
                    maps.endSoon(id, player.f_8924_);
                })
                // It comes back into the world.
                .m_177552_(() -> helper.m_246336_(
                        player.m_284548_().m_8791_(id) instanceof AbstractModAllay,
                        "it isn't back"))
                // It holds a keepsake out before handing it over.
                .m_177562_(() -> helper.m_246336_(
                        "back_gift".equals(((AbstractModAllay) player.m_284548_().m_8791_(id)).getCartoStory()),
                        "it doesn't come back with a keepsake to show"))
                .m_177562_(() -> helper.m_246336_(
                        player.m_150109_().f_35974_.stream().mapToInt(ItemStack::m_41613_).sum() == itemsBefore[0],
                        "its keepsake came before it held it out"))
                // Then the gift reaches the player's inventory.
                .m_177552_(() -> helper.m_246336_(
                        player.m_150109_().f_35974_.stream().mapToInt(ItemStack::m_41613_).sum() > itemsBefore[0],
                        "it brought no gift back"))
                .m_177562_(() -> {
                    // The keepsake is moved, not copied: once the player has it, the backpack must
                    // be empty.
                    helper.m_246336_(((AbstractModAllay) player.m_284548_().m_8791_(id)).getBackpack().m_7983_(),
                            "its keepsake is in your hands and its backpack");
                    // The area is mapped, and its note is on the owner's map.
                    helper.m_246336_(maps.undiscovered(player.m_20148_(), dimension,
                            area[0], area[1], area[2], area[3]) == 0, "the area isn't on your map");
                    // Notes come back as plain tags. A non-empty "Variant" shows the note was
                    // signed by the allay.
                    helper.m_246336_(maps.notesOf(player.m_20148_()).stream().anyMatch(t ->
                                    ((CompoundTag) t).m_128461_("Id").equals("minecraft:village_plains")
                                            && !((CompoundTag) t).m_128461_("Variant").isEmpty()),
                            "its note isn't on your map, signed by its kind");
                    helper.m_246336_(CartographerMap.discovered(maps, player.m_20148_(), dimension,
                            cx * 4, cz * 4, 4), "the map doesn't show the area mapped");
                    // An area already mapped can't be asked for again.
                    helper.m_277053_(((AbstractModAllay) player.m_284548_().m_8791_(id)).startExpedition(
                                    player, 3, CartographerDestinations.areaId(area[0], area[1], area[2], area[3])),
                            "it went to map an area already mapped");
                    player.m_284548_().m_8791_(id).m_146870_();
                })
                .m_177543_();
    }

    @GameTest(template = "platform")
    public static void cartographerMapsTheSurface(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        String dimension = player.m_9236_().m_46472_().m_135782_().toString();
        // A small map of its own allay is drawn,
        long[] all = {-1L};
        // Zoom 32 with an 8 x 8 view is accepted. The next two calls change only the size or only
        // the zoom, so each refusal comes from that one field.
        CartographerMap.view(player, new CartographerMap.View(allay.m_19879_(), dimension, 32, 0, 0, 8, 8, all));
        helper.m_246336_(CartographerMap.isSampling(player), "its own allay's map isn't drawn");
        // but a huge one, or one at an unknown zoom, is refused.
        CartographerMap.view(player,
                new CartographerMap.View(allay.m_19879_(), dimension, 32, 0, 0, 1000, 1000, all));
        helper.m_277053_(CartographerMap.isSampling(player), "a huge map is drawn");
        CartographerMap.view(player,
                new CartographerMap.View(allay.m_19879_(), dimension, 33, 0, 0, 8, 8, all));
        helper.m_277053_(CartographerMap.isSampling(player), "a map at a made-up zoom is drawn");
        // Sampling is stopped so nothing stays running for this player after the checks.
        CartographerMap.stop(player);
        // Sampled over a wide grid, heights stay inside the world and no cave biome shows up.
        ServerLevel level = player.m_284548_();
        BiomeSource source = level.m_7726_().m_8481_().m_62218_();
        Climate.Sampler sampler = level.m_7726_().m_214994_().m_224579_();
        // 33 x 33 = 1089 samples, every 256 blocks from -4096 to 4096 on both axes.
        for (int x = -4096; x <= 4096; x += 256) {
            for (int z = -4096; z <= 4096; z += 256) {
                Holder<Biome> biome = CartographerMap.surfaceBiome(level, source, sampler, x, z);
                int height = CartographerMap.surfaceHeight(level, x, z);
                // Both bounds are inclusive.
                helper.m_246336_(height >= level.m_141937_() && height <= level.m_151558_(),
                        "a height off the world at " + x + ", " + z + ": " + height);
                helper.m_277053_(biome.m_203565_(Biomes.f_220594_)
                                || biome.m_203565_(Biomes.f_151785_)
                                || biome.m_203565_(Biomes.f_151784_),
                        "the map shows a cave biome at " + x + ", " + z);
            }
        }
        helper.m_177412_();
    }

    @GameTest(template = "platform")
    public static void cartographerHidesWhatTheConfigSays(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        ForgeConfigSpec.ConfigValue<List<? extends String>> hidden = Config.CARTOGRAPHER_HIDDEN;
        List<? extends String> before = hidden.get();
        // Any listed place other than the player's own biome, and the End.
        ResourceLocation cherry = CartographerDestinations.list(player.m_284548_()).stream()
                .map(CartographerDestinations.Destination::id)
                .filter(id -> !id.equals(biomeAt(player)))
                .findFirst().orElseThrow();
        // Suppliers, so each call lists again and sees the config as it is at that moment.
        Supplier<Boolean> listed =
                () -> CartographerDestinations.list(player.m_284548_()).stream().anyMatch(d -> d.id().equals(cherry));
        Supplier<Boolean> endListed =
                () -> CartographerDestinations.dimensions(player.f_8924_).stream()
                        .anyMatch(l -> l.m_46472_() == Level.f_46430_);
        helper.m_246336_(listed.get() && endListed.get(), "not listed to start with");
        // Hidden in the config, both drop off the lists; the old setting is put back before asserting.
        hidden.set(List.of(cherry.toString(), "minecraft:the_end"));
        boolean cherryGone = !listed.get();
        boolean endGone = !endListed.get();
        hidden.set(before);
        helper.m_246336_(cherryGone, "a hidden place is still on the list");
        helper.m_246336_(endGone, "a hidden dimension is still on the list");
        // Checked after the restore, so the list is shown to follow the config both ways.
        helper.m_246336_(listed.get(), "it's not back once it's not hidden");
        helper.m_177412_();
    }

    @GameTest(template = "platform", timeoutTicks = 20 * 45)
    public static void cartographerFindsInAnotherDimension(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        player.m_9174_(10);
        AbstractModAllay allay = pet(helper, player, false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_151059_));
        ResourceLocation wastes = ResourceLocation.withDefaultNamespace("nether_wastes");
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_("cartographer".equals(allay.getShownJob()), "not a cartographer yet"))
                // Asked for a biome in the Nether.
                .m_177562_(() -> helper.m_246336_(
                        allay.startExpedition(player, Level.f_46429_, 0, wastes),
                        "it didn't take out its map"))
                .m_177552_(() -> helper.m_277053_(allay.isExploring(), "still studying its map"))
                .m_177562_(() -> {
                    ExplorerCompassItem.Target target =
                            ModDataComponents.EXPLORER_COMPASS_TARGET.get(explorerCompass(player));
                    // It points into the Nether, with the Nether's look.
                    helper.m_246336_(target != null && target.pos().m_122640_() == Level.f_46429_
                                    && target.id().equals(wastes),
                            "its compass doesn't point into the Nether");
                    // Realm 1 is the value the Nether target carries here.
                    helper.m_246336_(target.realm() == 1, "it hasn't the Nether's look");
                    // A biome in another dimension is never free.
                    helper.m_246336_(player.f_36078_ == 10 - Config.CARTOGRAPHER_COST_BIOME.get(),
                            "a biome in another dimension was free");
                })
                .m_177543_();
    }

    /** While its screen is open it holds still; once the screen closes it follows again. */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void cartographerHoldsStillWhileItsScreenIsOpen(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_151059_));
        // A one-slot array so the lambdas can record the start position in one step and compare
        // against it in later ones.
        Vec3[] start = new Vec3[1];
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_("cartographer".equals(allay.getShownJob()), "not a cartographer yet"))
                .m_177562_(() -> {
                    allay.holdForScreen(player);
                    start[0] = allay.m_20182_();
                    // The player walks off; held for the screen, it is not followed.
                    player.m_6021_(player.m_20185_() + 10, player.m_20186_(), player.m_20189_());
                })
                .m_177544_(40)
                .m_177562_(() -> helper.m_246336_(allay.m_20182_().m_82554_(start[0]) < 1.0,
                        "it moved with its screen open: " + allay.m_20182_().m_82554_(start[0])))
                // Closed, and it follows again.
                .m_177562_(() -> allay.screenClosed(player))
                .m_177552_(() -> helper.m_246336_(allay.m_20182_().m_82554_(start[0]) > 2.0,
                        "it didn't follow once the screen closed"))
                .m_177543_();
    }

    /** A compass brought to the place it points at crumbles away, not at once; one
     *  pointing far off stays whole. */
    @GameTest(template = "platform", timeoutTicks = 100)
    public static void explorerCompassCrumblesThere(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        ResourceLocation village = ResourceLocation.withDefaultNamespace("village_plains");
        int structure = 1;
        // close and far differ only in the offset, 5 against 500, with the same kind 1 and id.
        // Only distance decides whether a compass crumbles.
        GlobalPos close = GlobalPos.m_122643_(
                player.m_9236_().m_46472_(), player.m_20183_().m_122030_(5));
        GlobalPos far = GlobalPos.m_122643_(
                player.m_9236_().m_46472_(), player.m_20183_().m_122030_(500));
        ItemStack here = ExplorerCompassItem.pointingAt(new ExplorerCompassItem.Target(close, structure, village));
        ItemStack farAway = ExplorerCompassItem.pointingAt(new ExplorerCompassItem.Target(far, structure, village));
        player.m_150109_().m_6836_(0, here);
        player.m_150109_().m_6836_(1, farAway);
        helper.m_177423_(() -> player.m_150109_().m_36068_()); // tick the inventory every game tick
        // The crumbling mark must appear first, the stack must still be there one tick later, and
        // only then may it empty.
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(
                        ModDataComponents.EXPLORER_COMPASS_CRUMBLING.has(player.m_150109_().m_8020_(0)),
                        "the compass didn't start crumbling there"))
                .m_177562_(() -> helper.m_277053_(player.m_150109_().m_8020_(0).m_41619_(),
                        "it vanished at once, not crumbling first"))
                .m_177552_(() -> helper.m_246336_(player.m_150109_().m_8020_(0).m_41619_(),
                        "the compass didn't crumble away"))
                // The compass for a far place does not crumble.
                .m_177562_(() -> helper.m_277053_(player.m_150109_().m_8020_(1).m_41619_(),
                        "a compass for far away crumbled"))
                .m_177543_();
    }

    /** Reloading an allay mid-study ends the study without taking anything. */
    @GameTest(template = "platform", timeoutTicks = 20 * 10)
    public static void cartographerStudyEndsOnAReload(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        player.m_9174_(10);
        AbstractModAllay allay = pet(helper, player, false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_151059_));
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_("cartographer".equals(allay.getShownJob()), "not a cartographer yet"))
                .m_177562_(() -> helper.m_246336_(
                        allay.startExpedition(player, 0, biomeAt(player)), "it didn't take out its map"))
                .m_177546_(10, () -> {
                    // Reload it with nothing changed.
                    edit(allay, tag -> { });
                    helper.m_277053_(allay.isExploring(), "loaded again, it's still studying");
                    helper.m_277053_(allay.m_21120_(InteractionHand.MAIN_HAND)
                            .m_150930_(ModItems.POCKET_MAP.get()), "loaded again, its map is still out");
                    // Still 10 levels and no rest: a reload mid-study charges nothing and starts
                    // no rest.
                    helper.m_246336_(player.f_36078_ == 10 && allay.getExploreRestLeft() == 0,
                            "loaded again, something was taken");
                })
                .m_177543_();
    }

    /** Without a spyglass, a cartographer doesn't set off. */
    @GameTest(template = "platform")
    public static void cartographerNeedsItsSpyglass(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        player.m_9174_(10);
        AbstractModAllay allay = pet(helper, player, false);
        // Made a cartographer without ever being handed a spyglass.
        allay.chooseJob("cartographer", player);
        // The ask must be refused, and no trip may start anyway.
        helper.m_277053_(allay.startExpedition(player, 0, biomeAt(player)),
                "it set off without its spyglass");
        helper.m_277053_(allay.isExploring(), "it's on a trip without its spyglass");
        helper.m_177412_();
    }
}
