package com.renronix.allayfolks.gametest;
import com.renronix.allayfolks.block.AllayDoorBlock;
import com.renronix.allayfolks.block.AllayHomeBlockEntity;
import com.renronix.allayfolks.block.AllayJarBlockEntity;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayCompanions;
import com.renronix.allayfolks.entity.variant.MushroomAllay;
import com.renronix.allayfolks.item.AllayJarItem;
import com.renronix.allayfolks.registry.ModBlocks;
import com.renronix.allayfolks.registry.ModEntityTypes;
import com.renronix.allayfolks.registry.ModItems;
import com.renronix.allayfolks.worldgen.AllayHomeSpacing;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * In-game checks for the mod's allays, run on the {@code platform} template.
 */
@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {

    /** Where a test's allay is spawned, relative to the template. */
    private static final BlockPos ALLAY = new BlockPos(8, 2, 6);

    // --- worldgen -------------------------------------------------------------------------------------------------

    private static Map<String, Integer> homeCounts(
            GameTestHelper helper,
            ResourceKey<NoiseGeneratorSettings> noise,
            ResourceKey<MultiNoiseBiomeSourceParameterList> biomeList) {
        RegistryAccess registries =
                helper.m_177100_().m_9598_();
        Holder.Reference<NoiseGeneratorSettings> settings = registries
                .m_175515_(Registries.f_256932_)
                .m_246971_(noise);
        MultiNoiseBiomeSource biomes =
                MultiNoiseBiomeSource.m_274591_(registries.m_175515_(Registries.f_273919_)
                        .m_246971_(biomeList));
        NoiseBasedChunkGenerator generator = new NoiseBasedChunkGenerator(biomes, settings);

        // A TreeMap keeps the variants in name order, so a failure message lists them the same way
        // on every run.
        Map<String, Integer> counts = new TreeMap<>();
        // Homes are summed over several seeds, keyed by variant name.
        for (long seed : new long[] {1L, 20241031L, -7300483716L}) {
            RandomState randomState = RandomState.m_255302_(
                    settings.m_203334_(), registries.m_255025_(Registries.f_256865_), seed);
            // Each key loses its namespace and suffix before merging, e.g.
            // "allayfolks:mushroom_allay_home" becomes "mushroom", and merge with Integer::sum
            // adds each seed's count to the running total.
            AllayHomeSpacing.homesByVariant(
                            helper.m_177100_(),
                            generator,
                            randomState,
                            seed,
                            BlockPos.f_121853_,
                            3000)
                    .forEach((set, found) -> counts.merge(
                            set.replace("allayfolks:", "").replace("_allay_home", ""), found.size(), Integer::sum));
        }
        return counts;
    }

    /**
     * Passes when the largest count is at most one and a half times the smallest among the named
     * variants, e.g. 12 against 8 passes (12 <= 12.0) and 13 against 8 fails.
     */
    private static void assertEven(GameTestHelper helper, Map<String, Integer> counts, String... variants) {
        // Starting at 0 and Integer.MAX_VALUE lets the first variant set both bounds; with no
        // variants named the check compares 0 with a huge value and passes.
        int most = 0;
        int least = Integer.MAX_VALUE;
        for (String variant : variants) {
            // A variant with no homes counts as 0, which makes least 0, so the check then fails
            // unless every named variant is at 0.
            most = Math.max(most, counts.getOrDefault(variant, 0));
            least = Math.min(least, counts.getOrDefault(variant, 0));
        }
        // least * 1.5 is computed as a double, so a large count can't overflow here.
        helper.m_246336_(most <= least * 1.5, "homes uneven: " + counts);
    }

    /** Unless it's tame already, has the allay trust the player and offers it an apple. */
    private static void feedApple(ServerPlayer player, AbstractModAllay allay) {
        // Trust has to come before the click, because the wildAllayWontEatFromAStranger test
        // requires food from an untrusted player to be refused.
        if (!allay.isTame()) {
            hold(player, new ItemStack(Items.f_42410_));
            allay.trustPlayer(player);
            click(player, allay, false);
        }
    }

    // --- taming ---------------------------------------------------------------------------------------------------

    /**
     * A wild allay that doesn't trust the player neither gets tamed by nor eats the food it's offered.
     */
    @GameTest(template = "platform")
    public static void wildAllayWontEatFromAStranger(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = allay(helper);
        // A fresh stack goes into the hand before each of the ten offers, and none of them may
        // tame the allay or be eaten.
        for (int i = 0; i < 10; i++) {
            hold(player, new ItemStack(Items.f_42410_));
            click(player, allay, false);
        }
        helper.m_246336_(!allay.isTame(), "clicking it with food tamed it without its trust");
        helper.m_246336_(allay.getEatingItem().m_41619_(), "it ate from a hand it doesn't trust");
        helper.m_246336_(player.m_21205_().m_150930_(Items.f_42410_), "the food was used up");
        helper.m_177412_();
    }

    // --- mushroom_allay -------------------------------------------------------------------------------------------

    /** Crimson Fungus recolours the cap; the colour is unset (the base red) until a fungus is used, and it saves. */
    @GameTest(template = "platform")
    public static void mushroomCapColor(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        MushroomAllay allay = (MushroomAllay)
                helper.m_177176_((EntityType<?>) ModEntityTypes.ALLAY_MUSHROOM.get(), ALLAY);
        allay.skipSpawnAnimation();

        // Null stands for the unset base cap, not for a colour.
        helper.m_246336_(allay.getCapColor() == null, "a new mushroom allay should have its own red cap");

        hold(player, new ItemStack(Items.f_41954_)); // Crimson Fungus
        // Without this trust the fungus would be refused like any food from a stranger, and the
        // colour would never change.
        allay.trustPlayer(player);
        click(player, allay, false);
        helper.m_246336_(allay.getCapColor() == DyeColor.MAGENTA, "crimson fungus didn't turn the cap magenta");

        edit(allay, tag -> {}); // save and load it again unchanged
        // The colour is checked again after the reload, so it has to survive being saved.
        helper.m_246336_(allay.getCapColor() == DyeColor.MAGENTA, "the cap colour wasn't saved");
        helper.m_177412_();
    }

    // --- jars and homes ---------------------------------------------------------------------------------------

    /** Using a filled jar on a block sets it down, and opening it lets the allay out and hands back an empty jar. */
    @GameTest(template = "platform")
    public static void jarCanBePlacedAndOpened(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        // The allay's data is taken before it is removed, so the allay found near the jar later
        // can only be the one let out.
        CompoundTag data = allay.saveForStorage(true);
        allay.m_146870_();

        hold(player, AllayJarItem.filledWith(data));
        // Place it on top of the floor, crouching while clicking.
        BlockPos ground = helper.m_177449_(new BlockPos(8, 1, 8));
        // Crouching is switched on only for this use and off again right after, so the
        // empty-handed click below opens the jar instead of acting as a crouch-click.
        player.m_20260_(true);
        player.f_8941_.m_7179_(
                player,
                helper.m_177100_(),
                player.m_21205_(),
                InteractionHand.MAIN_HAND,
                new BlockHitResult(
                        Vec3.m_82512_(ground).m_82520_(0, 0.5, 0), Direction.UP, ground, false));
        player.m_20260_(false);
        BlockPos jar = ground.m_7494_();
        helper.m_246336_(helper.m_177100_().m_8055_(jar).m_60713_(ModBlocks.ALLAY_JAR.get()), "the jar wasn't set down");

        // An empty-handed click opens the placed jar.
        hold(player, ItemStack.f_41583_);
        player.f_8941_.m_7179_(
                player,
                helper.m_177100_(),
                ItemStack.f_41583_,
                InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(jar), Direction.UP, jar, false));
        helper.m_246336_(helper.m_177100_().m_8055_(jar).m_60795_(), "the jar is still there");
        helper.m_246336_(has(player, ModItems.ALLAY_JAR.get()), "no empty jar given back");
        // The released allay is searched for within 3 blocks around the jar.
        helper.m_177361_(() -> helper.m_246336_(
                !helper.m_177100_()
                        .m_45976_(AbstractModAllay.class, new AABB(jar).m_82400_(3.0))
                        .isEmpty(),
                "the allay didn't come out"));
    }

    /**
     * A copy of a housed allay let out of a jar, whose home has another resident, comes out homeless and free
     * to move, and the resident keeps the home.
     */
    @GameTest(template = "platform")
    public static void jarCopyOfHousedAllayTurnsHomeless(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        // The original stays in the world, so the search below has to skip it.
        AbstractModAllay original = pet(helper, player, true);
        CompoundTag data = original.saveForStorage(true);

        // Give the home another resident, so the copy can't have it.
        BlockPos door = helper.m_177449_(DOOR);
        // A random UUID stands in for a second allay that already owns the home.
        UUID resident = UUID.randomUUID();
        helper.m_246336_(
                helper.m_177100_().m_7702_(door) instanceof AllayHomeBlockEntity home && home.claim(resident),
                "couldn't claim the home for another allay");

        BlockPos spot = helper.m_177449_(new BlockPos(8, 1, 8));
        helper.m_246336_(AllayJarItem.letOut(helper.m_177100_(), data, spot, player), "the copy didn't come out");
        // The box reaches 2 blocks around the release spot; get(0) throws if no other allay turned
        // up there.
        AbstractModAllay copy = helper.m_177100_()
                .m_6443_(
                        AbstractModAllay.class,
                        new AABB(spot).m_82400_(2.0),
                        entity -> entity != original)
                .get(0);
        helper.m_246336_(copy.getHomePos() == null, "the copy kept a home that isn't its own");
        helper.m_246336_(!copy.isOrderedToStay(), "the homeless copy is stuck ordered to stay");
        helper.m_246336_(
                resident.equals(((AllayHomeBlockEntity) helper.m_177100_().m_7702_(door)).getResident()),
                "the real resident lost its home");
        helper.m_177412_();
    }

    // --- following and dismissing ---------------------------------------------------------------------------------

    /** The first crouch-click makes an owned allay follow as the companion; the second orders it to stay. */
    @GameTest(template = "platform")
    public static void crouchClickTogglesFollow(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = allay(helper);
        // The allay starts owned by the player and ordered to stay, so the first crouch-click has
        // to switch it to following.
        edit(allay, tag -> {
            tag.m_128362_("Owner", player.m_20148_());
            tag.m_128379_("OrderedToStay", true);
        });

        hold(player, ItemStack.f_41583_);
        click(player, allay, true);
        helper.m_246336_(!allay.isOrderedToStay(), "it didn't start following");
        helper.m_246336_(AllayCompanions.isCompanion(player, allay), "it didn't become the companion");

        // A second crouch-click with the same empty hand must undo the first.
        click(player, allay, true);
        helper.m_246336_(allay.isOrderedToStay(), "it didn't stay when dismissed");
        helper.m_177412_();
    }

    // --- dismiss leads home ---------------------------------------------------------------------------------------

    private static final BlockPos DOOR = new BlockPos(3, 2, 3);

    /**
     * A pet with a home at a placed door, lifted the given height without gravity, with its player floating
     * beside it.
     */
    private static AbstractModAllay petOutAbove(GameTestHelper helper, ServerPlayer player, double height) {
        AbstractModAllay allay = pet(helper, player, false);
        BlockPos door = placeDoor(helper);
        edit(allay, tag -> tag.m_128365_("HomePos", NbtUtils.m_129224_(door)));
        // Gravity is switched off before lifting, so the pet stays at the chosen height until a
        // test turns gravity back on.
        allay.m_20242_(true);
        allay.m_6021_(allay.m_20185_(), allay.m_20186_() + height, allay.m_20189_());
        // The player is moved after the allay is lifted, so it ends up one block to the side at
        // the allay's new height, and it floats too.
        player.m_6021_(allay.m_20185_() + 1, allay.m_20186_(), allay.m_20189_());
        player.m_20242_(true);
        return allay;
    }

    private static double fromDoor(GameTestHelper helper, AbstractModAllay allay) {
        // The distance is measured to the centre of the door's block in world coordinates.
        return Math.sqrt(allay.m_20238_(Vec3.m_82512_(helper.m_177449_(DOOR))));
    }

    /** A pet dismissed in the air above its home flies towards the door. */
    @GameTest(template = "platform", batch = "home_trip", timeoutTicks = 400)
    public static void dismissedPetFliesHome(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = petOutAbove(helper, player, 15.0);
        hold(player, ItemStack.f_41583_);
        helper.m_177306_(5L, () -> {
            click(player, allay, true);
            helper.m_246336_(allay.isOrderedToStay(), "it wasn't dismissed");
            // Gravity comes back only after the dismissal, so the pet hasn't fallen before the
            // distance below is taken.
            allay.m_20242_(false);
            double start = fromDoor(helper, allay);
            helper.m_177361_(() -> helper.m_246336_(
                    fromDoor(helper, allay) < start - 5, "it didn't fly home: " + start + " -> " + fromDoor(helper, allay)));
        });
    }

    /**
     * Dismissed far from home with its player right beside it, a pet doesn't pop home but flies there.
     */
    @GameTest(template = "platform", batch = "home_trip", timeoutTicks = 200)
    public static void dismissedPetFarFromHomeFliesWhileWatched(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = petOutAbove(helper, player, 60.0);
        hold(player, ItemStack.f_41583_);
        // A one-element array lets the step lambdas record the starting distance, which a plain
        // local couldn't do because it would have to be effectively final.
        double[] start = new double[1];
        helper.m_177425_()
                .m_177546_(
                        5,
                        () -> {
                            // The distance is taken before the click, so any jump caused by the
                            // dismissal itself counts against the check.
                            start[0] = fromDoor(helper, allay);
                            click(player, allay, true);
                            allay.m_20242_(false);
                        })
                .m_177546_(10, () -> helper.m_246336_(
                        fromDoor(helper, allay) > 40.0,
                        "it popped home with its player right there: " + fromDoor(helper, allay)))
                .m_177546_(80, () -> helper.m_246336_(
                        fromDoor(helper, allay) < start[0] - 3.0,
                        "it isn't flying home: " + start[0] + " -> " + fromDoor(helper, allay)))
                .m_177543_();
    }

    /**
     * The home's chunk unloads while the pet is away; once dismissed and far from everyone, it still ends up
     * at that door.
     */
    @GameTest(template = "platform", batch = "home_trip_unloaded", timeoutTicks = 800)
    public static void dismissedPetPopsIntoUnloadedHome(GameTestHelper helper) {
        setDay(helper);
        giveServerTime(helper);
        helper.m_177423_(() -> {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt(); // restore the flag instead of swallowing it
            }
        });
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        ServerLevel level = helper.m_177100_();

        // The home stands far off, in a chunk of its own.
        BlockPos door = helper.m_177449_(DOOR).m_7918_(3000, 0, 0);
        level.m_46597_(door.m_122019_(), Blocks.f_50069_.m_49966_());
        level.m_46597_(
                door, ModBlocks.ALLAY_DOOR.get().m_49966_().m_61124_(AllayDoorBlock.FACING, Direction.NORTH));
        edit(allay, tag -> tag.m_128365_("HomePos", NbtUtils.m_129224_(door)));

        // Once the home's chunk has unloaded, dismiss the pet and move both it and its player far away.
        hold(player, ItemStack.f_41583_);
        helper.m_177425_()
                .m_177546_(40, () -> {
                    // The dismissal only makes sense once the home's chunk has stopped ticking, so
                    // that is checked first.
                    helper.m_246336_(!level.m_143340_(door), "the far home's chunk didn't unload");
                    click(player, allay, true);
                    // The player goes 400 blocks off and the pet 200 up, so nobody is near either
                    // the pet or its home.
                    player.m_6021_(player.m_20185_() + 400, player.m_20186_(), player.m_20189_());
                    allay.m_20242_(true);
                    allay.m_6021_(allay.m_20185_(), allay.m_20186_() + 200, allay.m_20189_());
                })
                .m_177552_(() -> helper.m_246336_(
                        allay.m_20238_(Vec3.m_82512_(door)) < 36,
                        "it isn't at its far home: " + Math.sqrt(allay.m_20238_(Vec3.m_82512_(door)))
                                + " removed=" + allay.m_146911_()
                                + " stay=" + allay.isOrderedToStay()
                                + " home=" + allay.getHomePos()
                                + " heading=" + allay.isHeadingHome()
                                + " homeTicking=" + level.m_143340_(door)
                                + " full=" + (level.m_7726_().m_7131_(door.m_123341_() >> 4, door.m_123343_() >> 4) != null)
                                + " blockTick=" + level.m_220393_(door)
                                + " entitiesLoaded=" + level.m_143319_(new ChunkPos(door).m_45588_())
                                + " allayTicking=" + level.m_143340_(allay.m_20183_())
                                + " allayTicks=" + allay.f_19797_
                                + " nearest=" + level.m_45930_(allay, 48.0)
                                + " allayChunk=[" + level.m_7726_().m_8448_(allay.m_146902_()) + "]"
                                + " homeChunk=[" + level.m_7726_().m_8448_(new ChunkPos(door)) + "]"))
                .m_177543_();
    }

    /**
     * A pet whose home is in the Nether leaves this dimension and arrives at its door there.
     */
    @GameTest(template = "platform", batch = "home_dimension", timeoutTicks = 3000)
    public static void petPopsHomeFromAnotherDimension(GameTestHelper helper) {
        giveServerTime(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        ServerLevel nether = helper.m_177100_().m_7654_().m_129880_(Level.f_46429_);

        // At x 8 and z 8 the door lies in chunk (0, 0) (8 >> 4 = 0), which is the chunk loaded in
        // the next step.
        BlockPos door = new BlockPos(8, 70, 8);
        // Load the door's chunk in the Nether.
        nether.m_6325_(0, 0);

        UUID id = allay.m_20148_();
        edit(allay, tag -> {
            tag.m_128365_("HomePos", NbtUtils.m_129224_(door));
            // The dimension is written as a registry id string next to the position.
            tag.m_128359_("HomeDimension", "minecraft:the_nether");
        });
        helper.m_177361_(() -> {
            // Its removal has to be for a change of dimension, not for some other reason.
            helper.m_246336_(
                    allay.m_146911_() == Entity.RemovalReason.CHANGED_DIMENSION,
                    "it didn't leave for its home's dimension: removed=" + allay.m_146911_()
                            + " ticks=" + allay.f_19797_
                            + " stay=" + allay.isOrderedToStay()
                            + " home=" + allay.getHomePos()
                            + " netherTicking=" + nether.m_143340_(door)
                            + " full=" + (nether.m_7726_().m_7131_(0, 0) != null)
                            + " blockTick=" + nether.m_220393_(door)
                            + " entitiesLoaded=" + nether.m_143319_(new ChunkPos(door).m_45588_()));
            Entity here = helper.m_177100_().m_8791_(id); // it left this level
            // A copy left behind in this level, unless it has been removed, means the pet was
            // duplicated.
            helper.m_246336_(here == null || here.m_213877_(), "it's in both dimensions");
            Entity there = nether.m_8791_(id); // and arrived at the door
            // A squared distance under 16 means within 4 blocks of the door.
            helper.m_246336_(
                    there != null && there.m_20238_(Vec3.m_82512_(door)) < 16,
                    "it isn't at its door in the Nether: "
                            + (there == null ? "not there" : there.m_20182_()));
        });
    }

    /**
     * Once its player has gone far off, a dismissed pet pops straight home.
     */
    @GameTest(template = "platform", batch = "home_trip_unseen", timeoutTicks = 200)
    public static void dismissedPetPopsHomeOnceUnseen(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = petOutAbove(helper, player, 60.0);
        hold(player, ItemStack.f_41583_);
        helper.m_177425_()
                .m_177546_(
                        5,
                        () -> {
                            click(player, allay, true);
                            allay.m_20242_(false);
                        })
                .m_177546_(10, () -> {
                    // Moving the player 400 blocks off is what lets the pet pop home instead of
                    // flying.
                    player.m_6021_(player.m_20185_() + 400, player.m_20186_(), player.m_20189_());
                })
                .m_177546_(
                        5,
                        () -> {
                            helper.m_246336_(
                                    fromDoor(helper, allay) < 6,
                                    "it didn't pop home once its player was far off: " + fromDoor(helper, allay)
                                            + " stay=" + allay.isOrderedToStay()
                                            + " home=" + allay.getHomePos()
                                            + " door=" + helper.m_177449_(DOOR)
                                            + " heading=" + allay.isHeadingHome()
                                            + " nearest=" + helper.m_177100_().m_45930_(allay, 48.0)
                                            + " owner=" + allay.getOwner());
                        })
                .m_177543_();
    }

    /** A placed jar's update tag tells the client about the allay inside. */
    @GameTest(template = "platform")
    public static void placedJarSendsWhatsInsideToTheClient(GameTestHelper helper) {
        helper.m_177245_(DOOR, ModBlocks.ALLAY_JAR.get());
        AllayJarBlockEntity jar = (AllayJarBlockEntity) helper.m_177347_(DOOR);
        CompoundTag data = new CompoundTag();
        // Only the id and a count of 2 are set, so the update tag can only show the count if it
        // passes on the stored allay data.
        data.m_128359_("id", "allayfolks:allay_undead");
        data.m_128405_("WitherHeads", 2);
        jar.setAllayData(data);
        CompoundTag sent = jar.m_5995_();
        // The data has to come back under the "Allay" key of the update tag.
        helper.m_246336_(sent.m_128469_("Allay").m_128451_("WitherHeads") == 2,
                "the client isn't told the allay's skulls: " + sent);
        helper.m_177412_();
    }

    // --- looks out for what you care about ------------------------------------------------------------------------

    /** A wild allay keeps its distance from a player. */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void wildAllayIsShy(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = allay(helper);
        helper.m_177425_()
                .m_177546_(80, () -> helper.m_246336_(
                        allay.m_20270_(player) > 6.0F, "it stayed " + allay.m_20270_(player) + " blocks from a player"))
                .m_177543_();
    }

    /** An idle allay notices a nearby cow; an owned one ordered to stay with its hands full doesn't. */
    @GameTest(template = "platform", timeoutTicks = 1200)
    public static void idleAllayIsCuriousAboutAnimals(GameTestHelper helper) {
        keepAreaRunning(helper);
        setDay(helper);
        AbstractModAllay allay = allay(helper);
        Cow cow = (Cow) helper.m_177176_(EntityType.f_20557_, new BlockPos(8, 2, 8));
        cow.m_21557_(true); // the cow stays put

        // The second allay has an item in hand, an owner that isn't any player here, and an order
        // to stay; with all three it must not get curious.
        AbstractModAllay busy = (AbstractModAllay)
                helper.m_177176_((EntityType<?>) ModEntityTypes.ALLAY_BASIC.get(), new BlockPos(5, 2, 6));
        busy.skipSpawnAnimation();
        busy.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42415_));

        edit(busy, tag -> {
            tag.m_128362_("Owner", UUID.randomUUID());
            tag.m_128379_("OrderedToStay", true);
        });
        helper.m_177361_(() -> {
            helper.m_246336_(allay.isCurious(), "it never noticed the cow");
            helper.m_246336_(!busy.isCurious(), "one with its hands full got distracted by the cow");
        });
    }

    // --- jukebox ----------------------------------------------------------------------------------------------

    /** A playing jukebox has an idle allay and a busy one start dancing, pair up, and stop when the music stops. */
    @GameTest(template = "platform", timeoutTicks = 1500)
    public static void jukeboxDrawsAllaysToDance(GameTestHelper helper) {
        setDay(helper);
        BlockPos jukeboxAt = new BlockPos(12, 2, 3);
        helper.m_177245_(jukeboxAt, Blocks.f_50131_);
        AbstractModAllay idle = allay(helper);
        AbstractModAllay busy = (AbstractModAllay)
                helper.m_177176_((EntityType<?>) ModEntityTypes.ALLAY_BASIC.get(), new BlockPos(5, 2, 6));
        busy.skipSpawnAnimation();
        busy.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42415_));

        JukeboxBlockEntity jukebox = (JukeboxBlockEntity) helper.m_177347_(jukeboxAt);
        // Putting a record in slot 0 starts the music that both allays have to react to.
        jukebox.m_6836_(0, new ItemStack(Items.f_42701_));
        // The steps run in order: both dance, both pair up, the music stops, and then neither may
        // still be partying.
        helper.m_177425_()
                .m_177552_(() ->
                        helper.m_246336_(idle.m_239559_() && busy.m_239559_(), "they didn't both start dancing"))
                .m_177552_(() -> helper.m_246336_(
                        idle.isDancingWithPartner() && busy.isDancingWithPartner(), "they never paired up"))
                .m_177562_(() -> jukebox.m_272252_())
                .m_177552_(() ->
                        helper.m_246336_(!idle.isPartying() && !busy.isPartying(), "they kept dancing after the music stopped"))
                .m_177543_();
    }
}
