package com.renronix.allayfolks.gametest;

import com.renronix.allayfolks.block.AllayHomeBlockEntity;
import com.renronix.allayfolks.colony.AllayRoster;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayCompanions;
import com.renronix.allayfolks.event.AllayCalls;
import com.renronix.allayfolks.item.PanFluteSongbook;
import com.renronix.allayfolks.item.PanFluteSongs;
import com.renronix.allayfolks.registry.ModItems;
import java.util.Arrays;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Tests run in the "panflute" batch on the "platform" template; with the prefix turned off, that
 * template name is used as written rather than prefixed with the class name.
 */
@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {

    /**
     * Position inside the template, turned into a world position in the home test. The block
     * entity there must be an AllayHomeBlockEntity or that test's cast fails.
     */
    private static final BlockPos DOOR = new BlockPos(3, 2, 3);

    /**
     * Both songs are five notes from 0 to 4, as are all songs taught here. They must differ so
     * that SONG_B stays a song no allay knows until one is taught it.
     */
    static final int[] SONG_A = {0, 3, 2, 4, 1};
    static final int[] SONG_B = {4, 4, 0, 1, 2};

    /** Puts the flute in the player's hand and teaches the allay the song; fails the test if it refuses. */
    static void teachSong(GameTestHelper helper, ServerPlayer player, AbstractModAllay allay, int[] song) {
        // The flute is in hand before teaching; without it, play is shown to call nothing, and
        // teach is not expected to work here either.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PAN_FLUTE.get()));
        var result = PanFluteSongs.teach(player, allay, song);
        helper.m_246336_(result.ok(), "it didn't learn its song: " + result.text().getString());
    }

    /**
     * A taught song, played with the allay 40 blocks off, calls it to the player as the
     * companion and puts the flute on cooldown.
     */
    @GameTest(template = "platform", batch = "panflute", timeoutTicks = 200)
    public static void panFluteSongCallsAFarAllay(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        var allay = pet(helper, player, true);
        teachSong(helper, player, allay, SONG_A);
        helper.m_246336_(Arrays.equals(allay.getSong(), SONG_A), "the allay doesn't keep its song");

        allay.m_6021_(allay.m_20185_() + 40.0D, allay.m_20186_(), allay.m_20189_());
        // The roster is refreshed after every move or song change, so song lookups, asks and the
        // songbook page see the allay's current place and song.
        allay.updateRoster(helper.m_177100_(), "world");

        var played = PanFluteSongs.play(player, SONG_A);
        // Both ok() and close() must hold.
        helper.m_246336_(played.ok() && played.close(), "its song didn't call it: " + played.text().getString());
        helper.m_246336_(player.m_36335_().m_41519_(ModItems.PAN_FLUTE.get()), "the flute doesn't rest");
        // While the flute rests, playing again calls nothing.
        helper.m_277053_(PanFluteSongs.play(player, SONG_A).ok(), "played again while resting, it called again");

        helper.m_177361_(() -> {
            // Looked up again by its id rather than reusing allay, so the checks follow whatever
            // entity now carries that id after the call.
            var now = (AbstractModAllay) helper.m_177100_().m_8791_(allay.m_20148_());
            helper.m_246336_(now != null && now.isWithPlayer(player), "it isn't following after the call");
            helper.m_246336_(now.m_20270_(player) < 8, "it didn't come over: " + now.m_20270_(player));
            // Half a block of slack: it may land a little low, but not below the player's floor.
            helper.m_246336_(now.m_20186_() >= player.m_20186_() - 0.5D,
                    "it came in under the floor: " + now.m_20186_() + " vs " + player.m_20186_());
            helper.m_246336_(AllayCompanions.isCompanion(player, now), "it isn't the companion");
        });
    }

    /**
     * A song no allay knows calls nobody and doesn't make the flute rest, so it can be
     * played again at once.
     */
    @GameTest(template = "platform", batch = "panflute", timeoutTicks = 100)
    public static void panFluteWrongSongCallsNobody(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        var allay = pet(helper, player, true);
        teachSong(helper, player, allay, SONG_A);
        allay.m_6021_(allay.m_20185_() + 30.0D, allay.m_20186_(), allay.m_20189_());
        allay.updateRoster(helper.m_177100_(), "world");

        // At 30 blocks SONG_A would reach it (see the swap test), so only the wrong song explains
        // a refusal.
        helper.m_277053_(PanFluteSongs.play(player, SONG_B).ok(), "a song it doesn't know called it");
        helper.m_277053_(AllayCalls.isCalling(player), "a call went out");
        helper.m_277053_(player.m_36335_().m_41519_(ModItems.PAN_FLUTE.get()), "a wrong song made it rest");

        // Songs are five notes; a three-note one is refused even though its notes are valid.
        helper.m_277053_(PanFluteSongs.play(player, new int[] {0, 1, 2}).ok(), "three notes called");

        // Without the flute in hand, even the right song calls nothing.
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        helper.m_277053_(PanFluteSongs.play(player, SONG_A).ok(), "called with no flute in hand");
        helper.m_277053_(allay.isWithPlayer(player), "it came anyway");
        helper.m_177412_();
    }

    /** A song belongs to one allay only: another can't be taught it until it's freed. */
    @GameTest(template = "platform", batch = "panflute", timeoutTicks = 100)
    public static void panFluteSongsAreOneAllaysOnly(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        var first = pet(helper, player, true);
        var second = pet(helper, player, true);
        teachSong(helper, player, first, SONG_A);

        // A refused teach leaves the second allay's song empty, with length 0, not partly set.
        helper.m_277053_(PanFluteSongs.teach(player, second, SONG_A).ok(), "two allays share a song");
        helper.m_246336_(second.getSong().length == 0, "the second got the taken song");

        // Teaching an allay its own song again is allowed, and a changed song frees the old one.
        helper.m_246336_(PanFluteSongs.teach(player, first, SONG_A).ok(), "taught its own song again, refused");
        helper.m_246336_(PanFluteSongs.teach(player, first, SONG_B).ok(), "a new song refused");
        // whoseSong gives null for a free song and the allay's UUID for a taken one.
        helper.m_246336_(PanFluteSongs.whoseSong(player, SONG_A) == null, "its old song still calls it");
        helper.m_246336_(first.m_20148_().equals(PanFluteSongs.whoseSong(player, SONG_B)), "its new song doesn't");
        helper.m_246336_(PanFluteSongs.teach(player, second, SONG_A).ok(), "a freed song refused");

        // Only the player's own allays can be taught.
        var theirs = pet(helper, player, true);
        // A fresh random UUID as owner can't match the player, so the allay counts as someone
        // else's.
        edit(theirs, owner -> owner.m_128362_("Owner", UUID.randomUUID()));
        helper.m_277053_(PanFluteSongs.teach(player, theirs, new int[] {1, 1, 1, 1, 1}).ok(),
                "taught someone else's allay");

        // Nor from 20 blocks off.
        second.m_6021_(second.m_20185_() + 20.0D, second.m_20186_(), second.m_20189_());
        helper.m_277053_(PanFluteSongs.teach(player, second, new int[] {2, 2, 2, 2, 2}).ok(),
                "taught from 20 blocks off");
        helper.m_177412_();
    }

    /**
     * Calling an allay makes it the companion in place of the one that was following.
     */
    @GameTest(template = "platform", batch = "panflute", timeoutTicks = 200)
    public static void panFluteSwapsTheCompanion(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        var was = pet(helper, player, false);
        var called = pet(helper, player, true);
        teachSong(helper, player, called, SONG_A);

        called.m_6021_(called.m_20185_() + 30.0D, called.m_20186_(), called.m_20189_());
        called.updateRoster(helper.m_177100_(), "world");
        helper.m_246336_(was.isWithPlayer(player), "the first one wasn't following to begin with");

        PanFluteSongs.play(player, SONG_A);
        helper.m_177361_(() -> {
            helper.m_246336_(called.isWithPlayer(player) && AllayCompanions.isCompanion(player, called),
                    "the called one isn't the companion");
            // The one before stops following.
            helper.m_277053_(was.isWithPlayer(player), "the one before still follows");
        });
    }

    /**
     * Asking with a song names the allay it would call and the one that would go home,
     * without calling anyone.
     */
    @GameTest(template = "platform", batch = "panflute", timeoutTicks = 200)
    public static void panFluteAsksBeforeCalling(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        var was = pet(helper, player, false);
        var called = pet(helper, player, true);
        teachSong(helper, player, called, SONG_A);
        called.m_6021_(called.m_20185_() + 30.0D, called.m_20186_(), called.m_20189_());
        called.updateRoster(helper.m_177100_(), "world");
        // The follower's roster entry is also refreshed, so ask can name it as the one leaving.
        was.updateRoster(helper.m_177100_(), "world");

        var asked = PanFluteSongs.ask(player, SONG_A);
        helper.m_246336_(asked.ask() != null, "its song asked nothing: " + asked.text().getString());
        helper.m_246336_(called.m_20148_().equals(asked.ask().id()), "it asked about another allay");
        helper.m_246336_(was.m_5446_().getString().equals(asked.ask().leaving().getString()),
                "it didn't say the one with them goes home");
        // Asking neither calls nor makes the flute rest.
        helper.m_277053_(AllayCalls.isCalling(player), "asking already called it");
        helper.m_277053_(player.m_36335_().m_41519_(ModItems.PAN_FLUTE.get()), "asking made the flute rest");

        helper.m_246336_(PanFluteSongs.ask(player, SONG_A).ask() != null, "asked a second time, nothing");
        helper.m_246336_(PanFluteSongs.ask(player, SONG_B).ask() == null, "a song nobody knows asked");

        // The song of the allay already along asks nothing.
        was.setSong(SONG_B);
        was.updateRoster(helper.m_177100_(), "world");
        // A song resolves to nobody when its allay is already the one along.
        helper.m_246336_(PanFluteSongs.ask(player, SONG_B).ask() == null, "asked to call the one already here");

        // With nobody along, nobody is named as going home.
        was.dismissAsCompanion(player);
        AllayCompanions.release(player, was);
        // With nobody along, leaving is an empty text, not null. ask() itself is non-null because
        // SONG_A still belongs to called.
        helper.m_246336_(PanFluteSongs.ask(player, SONG_A).ask().leaving().getString().isEmpty(),
                "with nobody along, someone still goes home");
        helper.m_177412_();
    }

    /**
     * Allays go into the flute's songbook only up close and with a song, and the basic
     * flute's book holds five.
     */
    @GameTest(template = "platform", batch = "panflute", timeoutTicks = 200)
    public static void panFluteSongbookAddsOnlyUpClose(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        var first = pet(helper, player, true);
        teachSong(helper, player, first, SONG_A);

        // The three-argument teach, used by teachSong, leaves the add switch off; the
        // four-argument form with true also adds the allay to the book.
        helper.m_277053_(PanFluteSongbook.isLinked(player, first.m_20148_()), "taught with the switch off, it went in");
        // link returns null on success and something non-null on refusal. Linking the same allay
        // twice succeeds but takes only one slot.
        helper.m_246336_(PanFluteSongbook.link(player, first) == null, "added up close, refused");
        helper.m_246336_(PanFluteSongbook.link(player, first) == null, "added again, refused");
        helper.m_246336_(PanFluteSongbook.linked(player).size() == 1, "added twice, two slots");

        // An allay with no song can't be added; taught with the add switch on, it goes in.
        var songless = pet(helper, player, true);
        helper.m_246336_(PanFluteSongbook.link(player, songless) != null, "added with no song");
        helper.m_246336_(PanFluteSongs.teach(player, songless, SONG_B, true).ok(), "taught, refused");
        helper.m_246336_(PanFluteSongbook.isLinked(player, songless.m_20148_()), "taught with the switch on, not in");

        var far = pet(helper, player, true);
        teachSong(helper, player, far, new int[] {3, 3, 3, 0, 0});
        far.m_6021_(far.m_20185_() + 20.0D, far.m_20186_(), far.m_20189_());
        helper.m_246336_(PanFluteSongbook.link(player, far) != null, "added from 20 blocks off");
        // Moved back so it can be added once a slot frees up.
        far.m_6021_(far.m_20185_() - 20.0D, far.m_20186_(), far.m_20189_());

        // Once the book is full, a slot has to be freed to add another.
        var more = new AbstractModAllay[3];
        for (var i = 0; i < more.length; i++) {
            more[i] = pet(helper, player, true);
            // {4,4,i,1,1} for i = 0..2 differ from each other and from every other song here, so
            // no teach is refused as taken. Counting first and songless, these fill slots 3, 4 and
            // 5.
            teachSong(helper, player, more[i], new int[] {4, 4, i, 1, 1});
            helper.m_246336_(PanFluteSongbook.link(player, more[i]) == null, "slot " + (i + 3) + " refused");
        }
        // The book now holds first, songless and more[0..2], which makes 5, so far is refused.
        helper.m_246336_(PanFluteSongbook.link(player, far) != null, "a 6th went in the basic flute's book");
        PanFluteSongbook.unlink(player, more[0].m_20148_());
        // Unlinking more[0] leaves 4, so far now fits as the 5th.
        helper.m_246336_(PanFluteSongbook.link(player, far) == null, "a freed slot refused");

        // The page shows each allay's current song from the roster, not the one it had when added.
        first.setSong(new int[] {2, 1, 0, 1, 2});
        first.updateRoster(helper.m_177100_(), "world");
        var page = PanFluteSongbook.page(player, null);
        // 10 is the NBT type id for compound tags, the type each entry is read as.
        var entries = page.m_128437_("Entries", 10);
        // The 5 entries are first, songless, more[1], more[2] and far.
        helper.m_246336_(page.m_128451_("Slots") == 5 && entries.size() == 5, "the page doesn't show 5: " + entries.size());
        // Entry 0 is expected to be first, the earliest added and still linked.
        helper.m_246336_(Arrays.equals(entries.m_128728_(0).m_128465_("Song"), new int[] {2, 1, 0, 1, 2}),
                "the page shows its old song");

        // An allay dropped from the roster leaves the book too.
        AllayRoster.get(helper.m_177100_().m_7654_()).forget(helper.m_177100_().m_7654_(), first.m_20148_());
        helper.m_277053_(PanFluteSongbook.isLinked(player, first.m_20148_()), "a lost allay stays in the book");
        helper.m_177412_();
    }

    /**
     * A song reaches an allay inside its home far away: it comes out to the player and keeps
     * its home and its song.
     */
    @GameTest(template = "platform", batch = "panflute", timeoutTicks = 200)
    public static void panFluteCallsAnAllayOutOfItsHome(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        var allay = pet(helper, player, true);
        var at = helper.m_177449_(DOOR);
        var door = (AllayHomeBlockEntity) helper.m_177100_().m_7702_(at);
        var id = allay.m_20148_();
        teachSong(helper, player, allay, SONG_A);
        helper.m_246336_(door.tryAddOccupant(allay), "it didn't move in");

        // Move the player 40 blocks away from the home.
        player.m_6021_(player.m_20185_() + 40.0D, player.m_20186_(), player.m_20189_());
        // The player is 40 blocks from the home, so the call has to reach an allay stored inside a
        // block, not a loaded entity.
        helper.m_246336_(PanFluteSongs.play(player, SONG_A).ok(), "its song didn't reach it in its home");

        helper.m_177361_(() -> {
            helper.m_246336_(door.getOccupantCount() == 0, "it's still inside");
            // Looked up by the id saved before it moved in, since leaving the home gives a
            // different entity object.
            var out = (AbstractModAllay) helper.m_177100_().m_8791_(id);
            helper.m_246336_(out != null && out.isWithPlayer(player) && out.m_20270_(player) < 8F,
                    "it didn't come to them");
            helper.m_246336_(out.m_20186_() >= player.m_20186_() - 0.5D,
                    "it came in under the floor: " + out.m_20186_() + " vs " + player.m_20186_());
            // at is the absolute position, so the home must be kept exactly.
            helper.m_246336_(at.equals(out.getHomePos()), "it lost its home");
            helper.m_246336_(Arrays.equals(out.getSong(), SONG_A), "it forgot its song in its home");
        });
    }

    /**
     * While the flute is being used on it, the allay holds still; once the flute is put
     * down, it follows again.
     */
    @GameTest(template = "platform", batch = "panflute", timeoutTicks = 500)
    public static void panFluteTeachingHoldsItStill(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        var allay = pet(helper, player, true);
        var flute = new ItemStack(ModItems.PAN_FLUTE.get());
        player.m_21008_(InteractionHand.MAIN_HAND, flute);
        player.m_6672_(InteractionHand.MAIN_HAND);

        allay.holdForFlute(player);
        var start = allay.m_20182_();

        // The player walks off; the held allay must not follow.
        player.m_6021_(player.m_20185_() + 7.0D, player.m_20186_(), player.m_20189_());
        helper.m_177423_(player::m_9240_);
        // One-element arrays give the lambdas state they can change, since locals they capture
        // must be effectively final.
        var down = new boolean[] {false};
        // After 60 ticks the allay must still be within 0.5 blocks of where it was held. Only then
        // is the flute put down and the flag set, so the final check can't pass before the hold
        // was checked.
        helper.m_177306_(60L, () -> {
            helper.m_246336_(allay.m_20182_().m_82554_(start) < 0.5D,
                    "it moved while being taught: " + allay.m_20182_().m_82554_(start));
            player.m_5810_();
            down[0] = true;
        });

        // With the flute put down, it follows again.
        helper.m_177361_(() -> helper.m_246336_(down[0] && allay.m_20182_().m_82554_(start) > 1.0D,
                "the flute down, it didn't follow again"));
    }

    /** The song is saved in the allay's data and still calls it; told to stay after a call, it stays. */
    @GameTest(template = "platform", batch = "panflute", timeoutTicks = 200)
    public static void panFluteSongSurvivesARejoin(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        var allay = pet(helper, player, true);
        teachSong(helper, player, allay, SONG_A);
        edit(allay, tag -> helper.m_246336_(Arrays.equals(tag.m_128465_("Song"), SONG_A), "not saved"));
        helper.m_246336_(Arrays.equals(allay.getSong(), SONG_A), "its song is gone after a reload");

        // Move it 30 blocks away before calling.
        allay.m_6021_(allay.m_20185_() + 30.0D, allay.m_20186_(), allay.m_20189_());
        allay.updateRoster(helper.m_177100_(), "world");

        PanFluteSongs.play(player, SONG_A);
        helper.m_177361_(() -> {
            helper.m_246336_(allay.isWithPlayer(player), "not called yet");
            allay.menuToggleFollow(player);
            // Toggling follow after a call makes it stay.
            helper.m_277053_(allay.isWithPlayer(player), "told to stay after a call, it still follows");
        });
    }

    /**
     * An allay starts an idle flute tune only with a free hand, and its own song only if it
     * has been taught one; the tune ends by itself.
     */
    @GameTest(template = "platform", batch = "panflute", timeoutTicks = 400)
    public static void panFluteIdleTuneOnlyWhenFree(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        var allay = pet(helper, player, true);

        // With no song taught, asking for its own song fails, and a held torch blocks any tune.
        helper.m_277053_(allay.startFluteTune(true), "it played its own song with none taught");
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42000_));
        helper.m_277053_(allay.startFluteTune(false), "it played with a torch in its hand");

        // Empty-handed, it should start a tune; remember the tick it did.
        allay.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // -1 marks "not started yet"; only the first successful start's tick is kept.
        var started = new int[] {-1};
        helper.m_177423_(() -> {
            if (started[0] < 0 && allay.startFluteTune(false))
                started[0] = (int) helper.m_177436_();
        });
        helper.m_177361_(() -> {
            helper.m_246336_(started[0] >= 0, "it never played its flute");
            // Wait past the tune's length before checking that it ended.
            helper.m_246336_(helper.m_177436_() > started[0] + 115, "still playing");
            helper.m_277053_(allay.isPlayingFlute(), "the tune never ended");
        });
    }


    /**
     * An allay with a song of its own plays it when idle, and stops once it holds something.
     */
    @GameTest(template = "platform", batch = "panflute", timeoutTicks = 400)
    public static void panFluteIdlePlaysItsOwnSong(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        var allay = pet(helper, player, true);
        teachSong(helper, player, allay, SONG_A);
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);

        var played = new boolean[] {false};
        var stopped = new boolean[] {false};
        helper.m_177423_(() -> {
            // The first 60 ticks are skipped before trying to start a tune.
            if (helper.m_177436_() < 60L)
                return;
            // Runs at most once: after the first success, played is set and this branch is never
            // taken again.
            if (!played[0] && allay.startFluteTune(true)) {
                played[0] = true;
                helper.m_246336_(PanFluteSongs.isEchoing(allay), "its own song isn't played");
                // An item is put in its hand right after it starts, so the next branch sees
                // whether holding something ends the tune.
                allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42572_));
            } else if (played[0] && !stopped[0] && !allay.isPlayingFlute()) {
                // Checked once, on the first tick the tune is over, that its song is no longer
                // echoing.
                stopped[0] = true;
                helper.m_277053_(PanFluteSongs.isEchoing(allay), "its song played on with the flute put away");
            }
        });
        helper.m_177361_(() -> {
            helper.m_246336_(played[0], "it never played its own song");
            helper.m_246336_(stopped[0], "it kept playing with something in its hand");
        });
    }

}
