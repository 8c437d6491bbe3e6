package com.renronix.allayfolks.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.colony.AllayUnlocks;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayGear;
import com.renronix.allayfolks.entity.AllayOutfit;
import com.renronix.allayfolks.entity.AllayPetting;
import com.renronix.allayfolks.entity.PetScenes;
import com.renronix.allayfolks.entity.PetStories;
import com.renronix.allayfolks.entity.job.JobPace;
import com.renronix.allayfolks.entity.job.PorterJob;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Template names such as "platform" are used as written, with no class-name prefix added.
 */
@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {

    @GameTest(template = "platform", timeoutTicks = 1200)
    public static void farmerHarvestCountsForItsOwner(GameTestHelper helper) {
        // Both ripe crops below are set beside the allay's spot. The owner's counter must end at
        // exactly 2, so a crop counted twice fails just as one missed does.
        AbstractModAllay allay = worker(helper, Items.f_42387_);
        helper.m_177245_(new BlockPos(11, 0, 9), Blocks.f_49990_);
        ripeCrop(helper, new BlockPos(10, 0, 11), Blocks.f_50249_);
        ripeCrop(helper, new BlockPos(12, 0, 11), Blocks.f_50249_);
        // Counters are kept per owner id, not per allay, so the assertion reads them through
        // getOwnerId().
        AllayUnlocks unlocks = AllayUnlocks.get(helper.m_177100_().m_7654_());
        helper.m_177361_(() -> helper.m_246336_(
                unlocks.count(allay.getOwnerId(), "crops_farmed") == 2,
                "crops farmed: " + unlocks.count(allay.getOwnerId(), "crops_farmed") + " of 2"));
    }

    // ---------- unlock counters ----------

    private static int unlockCount(GameTestHelper helper, AbstractModAllay allay, String counter) {
        return AllayUnlocks.get(helper.m_177100_().m_7654_()).count(allay.getOwnerId(), counter);
    }

    // ---------- the unlocks, all there ----------

    @GameTest(template = "platform")
    public static void everyUnlockIsComplete(GameTestHelper helper) {
        JsonObject lang;
        try (InputStream in = AllayGameTests.class.getResourceAsStream("/assets/allayfolks/lang/en_us.json")) {
            lang = JsonParser.parseReader(new InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too. A missing file gives a null stream, so the reader
            // throws NullPointerException, and malformed JSON throws an unchecked parse error.
            // Both become a test failure instead of a crash.
            throw new GameTestAssertException("no lang file: " + e);
        }

        Set<Integer> outfits = new HashSet<>();
        for (AllayUnlocks.Goal goal : AllayUnlocks.GOALS) {
            // a look
            AllayOutfit.Look look = null;
            // If several looks name the same goal, the last one in LOOKS is the one checked.
            for (AllayOutfit.Look candidate : AllayOutfit.LOOKS)
                if (goal.equals(candidate.goal())) look = candidate;
            helper.m_246336_(look != null && look.nameKey().equals("look.allayfolks." + goal.id()),
                    goal.id() + ": no look for it");
            // add() returns false on a duplicate, so two goals sharing one outfit fail here. The
            // look's value must be 100 plus its outfit number; outfit 7 must have value 107.
            helper.m_246336_(outfits.add(look.outfit()) && look.value() == 100 + look.outfit(),
                    goal.id() + ": its outfit's another look's, or its number's off");

            // its outfit files
            String file = AllayOutfit.FINE_FILES.get(look.outfit());
            helper.m_246336_(file != null, goal.id() + ": no outfit file");
            // Each outfit needs both a geometry file and a texture under the same base name from
            // FINE_FILES.
            for (String path : List.of("/assets/allayfolks/geo/costume/" + file + ".geo.json",
                    "/assets/allayfolks/textures/entity/costume/" + file + ".png"))
                helper.m_246336_(AllayGameTests.class.getResource(path) != null, goal.id() + ": no " + path);

            // its words
            for (String key : List.of(look.nameKey(), look.nameKey() + ".hint",
                    "unlock.allayfolks.counter." + goal.counter(),
                    "advancements.allayfolks." + goal.milestone() + ".title",
                    "advancements.allayfolks." + goal.milestone() + ".description"))
                helper.m_246336_(lang.has(key), goal.id() + ": no lang line " + key);

            // its advancement is in the data — and is not, until the Cookbook opens
            boolean chef = goal == AllayUnlocks.CHEF_FINE;
            // Every goal except CHEF_FINE must have its milestone advancement loaded. CHEF_FINE
            // must not have one, which is why the check is a != against chef.
            boolean advancement = helper.m_177100_().m_7654_().m_129889_().m_136041_(
                    AllayFolks.id(goal.milestone())) != null;
            helper.m_246336_(advancement != chef,
                    goal.id() + (chef ? ": its advancement is there without the Cookbook" : ": no advancement"));

            // it is listed for you — and is not, until the Cookbook opens
            helper.m_246336_(AllayOutfit.shown().contains(look) != chef,
                    goal.id() + (chef ? ": listed without the Cookbook" : ": not listed"));
        }
        helper.m_177412_();
    }

    @GameTest(template = "platform")
    public static void porterPackCountsWhatsPutIn(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        allay.chooseJob("porter", player);
        allay.setWorkTool(new ItemStack(Items.f_42768_));
        PorterJob porter = allay.getJob(PorterJob.class);
        // These 4 items are in the pack before it is opened, so they must not show up in the count
        // of 10 below.
        porter.pack().m_6836_(0, new ItemStack(Items.f_42594_, 4));

        String ported = "items_ported";
        hold(player, ItemStack.f_41583_);
        click(player, allay, false);
        // An empty main hand is set just above, so the click opens the pack instead of handing the
        // allay something.
        helper.m_246336_(player.f_36096_ instanceof ChestMenu, "its pack didn't open");

        porter.pack().m_6836_(1, new ItemStack(Items.f_42616_, 10));
        // The count is read only after this call, so items put in must be tallied by the time the
        // menu closes.
        player.m_6915_();
        helper.m_246336_(unlockCount(helper, allay, ported) == 10,
                "10 put in, counted: " + unlockCount(helper, allay, ported));

        // Taking out doesn't count.
        click(player, allay, false);
        // Emptying slot 1 stands for taking the 10 items back out. The counter must stay at 10.
        porter.pack().m_6836_(1, ItemStack.f_41583_);
        player.m_6915_();
        helper.m_246336_(unlockCount(helper, allay, ported) == 10,
                "taking out counted: " + unlockCount(helper, allay, ported));
        helper.m_177412_();
    }

    /**
     * The carry minute is a static setting. Running this test in its own batch keeps the shortened
     * value away from tests in other batches.
     */
    @GameTest(template = "platform", batch = "carry_minutes", timeoutTicks = 400)
    public static void carrierCountsMinutesCarrying(GameTestHelper helper) {
        // A carry minute shortened to 20 ticks for the test.
        AllayGear.setCarryMinuteForTests(20);

        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        String minutes = "minutes_carrying";

        // 60 ticks with nothing held is three shortened minutes, and none of them may count. After
        // the item is given, at least 2 counted minutes means at least 40 ticks of carrying.
        helper.m_177425_()
                .m_177546_(60, () -> helper.m_246336_(unlockCount(helper, allay, minutes) == 0,
                        "counted with nothing carried"))
                .m_177562_(() -> {
                    allay.chooseJob("carrier", player);
                    allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42778_));
                })
                .m_177552_(() -> helper.m_246336_(unlockCount(helper, allay, minutes) >= 2,
                        "minutes carrying: " + unlockCount(helper, allay, minutes)))
                .m_177562_(() -> AllayGear.setCarryMinuteForTests(1200))
                .m_177543_();
    }

    // ---------- petting: an allay goes to an animal and pets it ----------

    /** A spawned animal that stands still, ready to be petted. */
    private static <T extends Animal> T pettable(GameTestHelper helper, EntityType<T> type, double x, double z) {
        T animal = helper.m_177173_(type, new Vec3(x, 2, z));
        animal.m_21557_(true);
        animal.m_146922_(0);
        animal.m_5618_(0);
        animal.m_6853_(true);
        return animal;
    }

    /** The animation names sent for this animal, collected. */
    private static List<String> petPackets(Entity animal) {
        // A thread-safe list, so the hook can append while a test step reads it.
        List<String> sent = new java.util.concurrent.CopyOnWriteArrayList<>();
        // The new collector is chained after whatever hook was already set. Collectors for other
        // animals in the same run keep receiving payloads.
        Consumer<PetScenes.Payload> before = PetScenes.sentForTests;
        // The entity id is read once, and only payloads for this animal are kept.
        int id = animal.m_19879_();
        PetScenes.sentForTests = before.andThen(payload -> {
            if (payload.animal() == id) sent.add(payload.anim());
        });
        return sent;
    }

    private static int petted(GameTestHelper helper, UUID owner, String kind) {
        return AllayUnlocks.get(helper.m_177100_().m_7654_()).count(owner, AllayUnlocks.petted(kind));
    }

    @GameTest(template = "platform", timeoutTicks = 600)
    public static void allayPetsASheepAndItCounts(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer owner = player(helper);
        AbstractModAllay allay = pet(helper, owner, false);
        Sheep sheep = pettable(helper, EntityType.f_20520_, 6.5, 9.5);
        List<String> sent = petPackets(sheep);
        allay.petFinishForTests(0); // pick the first finish

        // A one-element array lets the later step read a position stored by an earlier lambda,
        // since lambdas capture only effectively final locals.
        Vec3[] held = new Vec3[1];
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(sheep.m_20096_(), "the sheep never landed"))
                .m_177562_(() -> helper.m_246336_(allay.startPetting(sheep), "a grown sheep on the ground wasn't pettable"))
                .m_177552_(() -> helper.m_246336_(allay.isAtPetting(), "it never got to the sheep: "
                        + allay.petStoppedForTests() + " petting=" + allay.isPettingAnimal()
                        + " at " + allay.m_20182_() + " animal " + sheep.m_20182_()))
                .m_177562_(() -> {
                    helper.m_246336_(AllayPetting.isHeld(sheep), "the sheep isn't held");
                    // Only the line-up name may have been sent by now. The finish name comes after
                    // the petting ends.
                    helper.m_246336_(sent.equals(List.of("pet_sheep")), "its line-up wasn't sent: " + sent);
                    held[0] = sheep.m_20182_();
                    // Over the next 5 ticks the sheep may move less than 0.05 blocks despite this
                    // push.
                    sheep.m_20334_(0.6, 0, 0.6); // push it while being petted — it must not slide away
                })
                .m_177546_(5, () -> helper.m_246336_(sheep.m_20182_().m_82554_(held[0]) < 0.05,
                        "pushed, the sheep slid off mid-pet: " + sheep.m_20182_().m_82554_(held[0])))
                .m_177552_(() -> helper.m_246336_(!allay.isPettingAnimal(), "the petting never ended"))
                .m_177562_(() -> {
                    // Finish 0 was picked above, and for a sheep that finish is sent as
                    // "pet_sheep_fluff".
                    helper.m_246336_(sent.equals(List.of("pet_sheep", "pet_sheep_fluff")),
                            "the sheep wasn't told its finish: " + sent);
                    helper.m_246336_(!allay.f_19794_, "left flying through walls");
                    helper.m_246336_(!AllayPetting.isHeld(sheep), "the sheep is still held");
                    helper.m_246336_(petted(helper, owner.m_20148_(), "sheep") == 1,
                            "petted_sheep: " + petted(helper, owner.m_20148_(), "sheep"));
                })
                .m_177543_();
    }

    @GameTest(template = "platform", batch = "pet_watched", timeoutTicks = 900)
    public static void homeAllayPetsWhileAPlayerWatches(GameTestHelper helper) {
        setDay(helper);
        // The allay is a home allay here, so the test relies on it taking to the sheep by itself
        // while the owner is in range.
        keepAreaRunning(helper);
        ServerPlayer owner = player(helper);
        owner.m_6021_(owner.m_20185_(), helper.m_177227_(new Vec3(0, 2, 0)).f_82480_, owner.m_20189_());
        AbstractModAllay allay = pet(helper, owner, true);
        Sheep sheep = pettable(helper, EntityType.f_20520_, 6.5, 9.5);
        allay.petFinishForTests(0); // pick the first finish
        allay.petEagerForTests();

        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(allay.isPettingAnimal(),
                        "a watched idle home allay never took to the sheep: " + allay.petStoppedForTests()))
                .m_177552_(() -> helper.m_246336_(petted(helper, owner.m_20148_(), "sheep") == 1,
                        "its pet didn't count: " + petted(helper, owner.m_20148_(), "sheep")
                                + " (" + allay.petStoppedForTests() + ")"))
                .m_177543_();
    }

    @GameTest(template = "platform", batch = "pet_unwatched", timeoutTicks = 400)
    public static void noPettingWithNobodyWatching(GameTestHelper helper) {
        setDay(helper);
        keepAreaRunning(helper);
        ServerPlayer owner = player(helper);
        AbstractModAllay allay = pet(helper, owner, true);
        Sheep sheep = pettable(helper, EntityType.f_20520_, 6.5, 9.5);
        // Move the owner far away so nobody watches.
        owner.m_6021_(owner.m_20185_() + 60, owner.m_20186_() + 1, owner.m_20189_());
        allay.petEagerForTests();

        // Keep every other player out of watching range, every tick.
        helper.m_177423_(() -> {
            // The player list is copied, so moving a player can't disturb the loop over it.
            for (ServerPlayer other : List.copyOf(helper.m_177100_().m_6907_())) {
                // Squared distances are compared, so 48 * 48 means 48 blocks without taking a
                // square root.
                if (other != owner && other.m_20280_(allay) < 48 * 48)
                    other.m_6021_(other.m_20185_(), other.m_20186_() + 200, other.m_20189_());
            }
        });

        helper.m_177425_()
                .m_177559_(200, () -> helper.m_246336_(!allay.isPettingAnimal(),
                        "it took to the sheep with nobody watching"))
                .m_177562_(() -> helper.m_246336_(allay.startPetting(sheep), "the sheep wasn't pettable"))
                .m_177546_(3, () -> {
                    helper.m_246336_(!allay.isPettingAnimal(), "it went on petting with nobody watching; players: "
                            + helper.m_177100_().m_6907_().stream().map(
                                    pl -> String.format("%.0f", Math.sqrt(pl.m_20280_(allay)))).toList());
                    helper.m_246336_("nobody watching".equals(allay.petStoppedForTests()),
                            "stopped for: " + allay.petStoppedForTests());
                    helper.m_246336_(petted(helper, owner.m_20148_(), "sheep") == 0, "an unwatched pet counted");
                })
                .m_177543_();
    }

    /** Two allays' pets of the same kind add up for their owner. */
    @GameTest(template = "platform", timeoutTicks = 900)
    public static void twoAllaysPetsAddUp(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer owner = player(helper);
        AbstractModAllay first = pet(helper, owner, false);
        // The second allay is made only inside a later step, so it is held in a one-element array
        // the lambdas can share.
        AbstractModAllay[] second = new AbstractModAllay[1];
        Pig firstPig = pettable(helper, EntityType.f_20510_, 5.5, 6.5);
        Pig secondPig = pettable(helper, EntityType.f_20510_, 11.5, 12.5);
        // The two allays use different finishes, so the total of 2 also shows that the count does
        // not depend on which finish was played.
        first.petFinishForTests(1);

        helper.m_177425_()
                .m_177562_(() -> helper.m_246336_(first.startPetting(firstPig), "the first pig wasn't pettable"))
                .m_177552_(() -> helper.m_246336_(first.isAtPetting(),
                        "it never got to its pig: " + first.petStoppedForTests()))
                .m_177552_(() -> helper.m_246336_(!first.isPettingAnimal(), "the first petting never ended"))
                .m_177562_(() -> {
                    helper.m_246336_(petted(helper, owner.m_20148_(), "pig") == 1,
                            "one pet: " + petted(helper, owner.m_20148_(), "pig"));
                    // The second allay is spawned only once the first pet is confirmed at 1, so
                    // the 2 below needs both allays' pets.
                    second[0] = pet(helper, owner, false);
                    second[0].petFinishForTests(2);
                    helper.m_246336_(second[0].startPetting(secondPig), "the second pig wasn't pettable");
                })
                .m_177552_(() -> helper.m_246336_(second[0].isAtPetting(),
                        "the second never got to its pig: " + second[0].petStoppedForTests()))
                .m_177552_(() -> helper.m_246336_(!second[0].isPettingAnimal(), "the second petting never ended"))
                .m_177562_(() -> helper.m_246336_(petted(helper, owner.m_20148_(), "pig") == 2,
                        "two allays' pets don't add up: " + petted(helper, owner.m_20148_(), "pig")))
                .m_177543_();
    }

    @GameTest(template = "platform", timeoutTicks = 400)
    public static void pettingStopsWhenTheAnimalIsHurt(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer owner = player(helper);
        AbstractModAllay allay = pet(helper, owner, false);
        Wolf wolf = pettable(helper, EntityType.f_20499_, 6.5, 9.5);
        List<String> sent = petPackets(wolf);

        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(wolf.m_20096_(), "the wolf never landed"))
                .m_177562_(() -> helper.m_246336_(allay.startPetting(wolf), "the wolf wasn't pettable"))
                .m_177552_(() -> helper.m_246336_(allay.isAtPetting(), "it never got to the wolf: "
                        + allay.petStoppedForTests() + " petting=" + allay.isPettingAnimal()
                        + " at " + allay.m_20182_() + " animal " + wolf.m_20182_()))
                .m_177562_(() -> wolf.m_6469_(helper.m_177100_().m_269111_().m_269264_(), 1.0f))
                .m_177546_(2, () -> {
                    helper.m_246336_(!allay.isPettingAnimal(), "it went on petting a hurt wolf");
                    helper.m_246336_(!allay.f_19794_, "left flying through walls");
                    helper.m_246336_(!AllayPetting.isHeld(wolf), "the wolf is still held");
                    // At least one name must have been sent, and the last name sent must be empty.
                    helper.m_246336_(!sent.isEmpty() && sent.get(sent.size() - 1).isEmpty(),
                            "its clients weren't told it stopped: " + sent);
                    // A petting cut short by harm must leave the counter at 0.
                    helper.m_246336_(petted(helper, owner.m_20148_(), "wolf") == 0, "a cut-short pet counted");
                })
                .m_177543_();
    }

    @GameTest(template = "platform", timeoutTicks = 400)
    public static void pettedAnimalFreedWhenTheAllayGoes(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer owner = player(helper);
        AbstractModAllay allay = pet(helper, owner, false);
        Fox fox = pettable(helper, EntityType.f_20452_, 6.5, 9.5);

        // Once the allay is gone, the fox must be let go.
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(fox.m_20096_(), "the fox never landed"))
                .m_177562_(() -> helper.m_246336_(allay.startPetting(fox), "the fox wasn't pettable"))
                .m_177552_(() -> helper.m_246336_(allay.isAtPetting(), "it never got to the fox: "
                        + allay.petStoppedForTests() + " petting=" + allay.isPettingAnimal()
                        + " at " + allay.m_20182_() + " animal " + fox.m_20182_()))
                .m_177562_(allay::m_146870_)
                .m_177546_(2, () -> helper.m_246336_(!AllayPetting.isHeld(fox), "the fox is held by a gone allay"))
                .m_177543_();
    }

    @GameTest(template = "platform", timeoutTicks = 400)
    public static void pettingRefusesBusyAnimalsAndSurvivesARejoin(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer owner = player(helper);
        AbstractModAllay allay = pet(helper, owner, false);

        Pig baby = pettable(helper, EntityType.f_20510_, 3.5, 3.5);
        baby.m_146762_(-24000);

        Sheep leashed = pettable(helper, EntityType.f_20520_, 12.5, 3.5);
        leashed.m_21463_(owner, true);

        Cat cat = pettable(helper, EntityType.f_20553_, 3.5, 12.5);
        cat.m_21839_(true);
        cat.m_21837_(true);

        Rabbit rabbit = pettable(helper, EntityType.f_20517_, 6.5, 9.5);

        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(rabbit.m_20096_() && baby.m_20096_(), "never landed"))
                .m_177562_(() -> {
                    // Each refusal must return false at once, before the rabbit petting starts.
                    helper.m_246336_(!allay.startPetting(baby), "petted a baby");
                    helper.m_246336_(!allay.startPetting(leashed), "petted a leashed sheep");
                    helper.m_246336_(!allay.startPetting(cat), "petted a sitting cat");
                    helper.m_246336_(allay.startPetting(rabbit), "the rabbit wasn't pettable");
                })
                .m_177552_(() -> helper.m_246336_(allay.isAtPetting(), "it never got to the rabbit: "
                        + allay.petStoppedForTests() + " petting=" + allay.isPettingAnimal()
                        + " at " + allay.m_20182_() + " animal " + rabbit.m_20182_()))
                .m_177562_(() -> {
                    // Save it mid-pet and load it back: it must not still be petting.
                    CompoundTag saved = new CompoundTag();
                    allay.m_20240_(saved);
                    allay.m_146870_();

                    // The copy is a new entity of the same type. It is loaded from the saved tag,
                    // not from the discarded allay.
                    AbstractModAllay back = (AbstractModAllay) allay.m_6095_().m_20615_(helper.m_177100_());
                    helper.m_246336_(back != null, "no allay");
                    // Dropping the saved UUID lets the loaded copy keep its own new UUID rather
                    // than reuse the discarded allay's.
                    saved.m_128473_("UUID");
                    back.m_20258_(saved);
                    helper.m_177100_().m_7967_(back);
                    // Loading a tag saved mid-pet must leave neither petting nor the flag checked
                    // here set.
                    helper.m_246336_(!back.isPettingAnimal() && !back.f_19794_, "loaded mid-pet, it's stuck petting");
                })
                .m_177546_(2, () -> helper.m_246336_(!AllayPetting.isHeld(rabbit), "the rabbit stayed held"))
                .m_177543_();
    }

    /** Every pet story has three finishes and complete animations at the petting pace. */
    @GameTest(template = "platform")
    public static void everyPetStoryIsComplete(GameTestHelper helper) {
        List<PetStories.Story> all = PetStories.all();
        // There must be exactly one story read for each Kind.
        helper.m_246336_(all.size() == PetStories.Kind.values().length,
                "stories read: " + all.size());
        for (PetStories.Story story : all) {
            // Exactly three finishes are allowed: the third is rare, the first is not, and the
            // second may be either.
            helper.m_246336_(story.finishes.size() == 3 && story.rare.get(2) && !story.rare.get(0),
                    story.kind + ": not 3 finishes, the last rare");
            List<String> names = new ArrayList<>(story.finishes);
            // The line-up animation gets the same checks as the finishes.
            names.add(story.lineup);
            for (String name : names) {
                PetStories.Anim anim = PetStories.anim(name);
                // Each animation must last more than 20 ticks, have at least one part, and have
                // more than one root entry.
                helper.m_246336_(anim != null && anim.ticks() > 20 && !anim.parts.isEmpty() && anim.root.length > 1,
                        name + " incomplete");
                helper.m_246336_(JobPace.of(name) == JobPace.PETTING,
                        name + " isn't at the petting pace");
            }
        }
        helper.m_177412_();
    }

    private static void work(ServerPlayer player, AbstractModAllay allay, ItemStack tool) {
        // The job is chosen from the tool's job id before the tool is set, and the main hand is
        // emptied between the two.
        allay.chooseJob(allay.jobFor(tool).id(), player);
        allay.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        allay.setWorkTool(tool);
    }
}
