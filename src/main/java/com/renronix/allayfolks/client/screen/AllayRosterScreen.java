/*
 * Shows a window listing the player's allays from a roster tag sent by the server, with a detail
 * pane for the picked allay and a second tab for friends and friend offers. The constructor and
 * refresh pass each tag to read, which sorts the Allays list with sorter and then filters it with
 * passesAll and matches into shown. pickedTag looks the pick up only within shown. The filters,
 * sort and search text are static, so they carry over from one opening of the screen to the next,
 * and saveFilter and loadFilter store the filters and sort through ButtonSpots. init builds the
 * widgets for the current tab and pick, and buttonsFor gives a key that refresh and tick compare
 * so widgets are rebuilt only when the buttons would differ. Each frame collects Hover boxes and
 * shows the first one under the mouse, while an open PopupList or HelpPanel takes every click
 * first.
 */
package com.renronix.allayfolks.client.screen;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.client.AllayFinder;
import com.renronix.allayfolks.client.ButtonSpots;
import com.renronix.allayfolks.client.PaperTooltips;
import com.renronix.allayfolks.client.RosterClient;
import com.renronix.allayfolks.colony.ComponentJson;
import com.renronix.allayfolks.colony.RosterPayloads;
import com.renronix.allayfolks.dev.ScreenPreview;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.EntityNbt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.IntConsumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.UUIDUtil;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** The roster book. A list of your allays on the left, and detail for the one picked on
 *  the right; a second tab manages friends. The data comes from the server. */
public class AllayRosterScreen extends Screen implements PaperTooltips.Window {
    /**
     * Size of the window in GUI pixels. left and top centre a box of this size on the screen, and
     * every other position in the screen is an offset from those two.
     */
    private static final int WIDTH = 276;

    private static final int HEIGHT = 196;
    /**
     * LIST_X and LIST_W place the list inset, which shows either allays or friends. INFO_X is
     * where the detail pane starts, and PANEL_Y is the top edge of both insets.
     */
    private static final int LIST_X = 8;
    private static final int LIST_W = 102;
    private static final int PANEL_Y = 24;
    /**
     * Height of one list row. Rows start 4 pixels below the inset top, so the seven rows from
     * visibleRows take 154 of the inset's 164 pixels.
     */
    private static final int ROW = 22;
    private static final int INFO_X = 114;
    /**
     * Height of one detail line. line() moves y down by this amount, or by twice this less one
     * when the text wraps onto a second line.
     */
    private static final int LINE = 10;
    /**
     * tick() calls RosterClient.open() once every this many ticks.
     */
    private static final int REFRESH_TICKS = 40;

    private int left;

    private int top;
    /**
     * When the preview page is "friends", the screen opens directly on the friends tab.
     */
    private boolean friendsTab = "friends".equals(ScreenPreview.page());
    private List<CompoundTag> friends = new ArrayList<>();
    private List<CompoundTag> offers = new ArrayList<>();
    /**
     * First visible row of the friends list and of the offers list. read() and mouseScrolled clamp
     * each one so the last page stays full. For example, 10 friends with 7 rows cap friendScroll
     * at 3.
     */
    private int friendScroll;
    private int offerScroll;
    /**
     * init sets this to null before building, so keyPressed and addFriend see a box only while the
     * friends tab is built.
     */
    @Nullable
    private EditBox friendBox;
    /**
     * Text typed into the friend box. It is kept here so a rebuild can restore it into the new box
     * with setValue.
     */
    private String friendName = "";

    /**
     * A name the roster reported under UnknownFriend. It is shown as a warning while
     * unknownFriendTicks counts down.
     */
    private String unknownFriend = "";
    private int unknownFriendTicks;
    /**
     * allays holds every roster entry in sorted order. shown is the sorted subset that passes the
     * filters and the search, and it is the list that rows, clicks and pickedTag index into.
     */
    private List<CompoundTag> allays = new ArrayList<>();
    private List<CompoundTag> shown = new ArrayList<>();
    /**
     * The Find and Open buttons from the latest build. renderInfo checks whether both are null to
     * decide how far down the message area may reach.
     */
    @Nullable
    private AllayGui.AllayButton find;
    @Nullable
    private AllayGui.AllayButton open;
    /**
     * These are static, so the filters, their labels, the sort and the search survive the screen
     * being closed. loadFilter and saveFilter read and write all of them except the search through
     * ButtonSpots.
     */
    private static String showFilter = "";
    private static String jobFilter = "";
    private static String kindFilter = "";
    /**
     * Labels of the active filters, shown on the filter button. Each is set to empty whenever its
     * filter key is picked as empty.
     */
    private static Component showName = Component.empty();
    private static Component jobFilterName = Component.empty();
    private static Component kindName = Component.empty();
    /**
     * The current sort key. loadFilter accepts only values listed in SORTS and falls back to
     * "status" for anything else.
     */
    private static String sort = "status";
    private static final List<String> SORTS = List.of("status", "name", "distance", "kind", "job");
    /**
     * Fixed keys of the show group. Each key in passes() tests one field or Place value of an
     * allay tag.
     */
    private static final String FILTER_FAVOURITES = "favourites";
    private static final String FILTER_WITH_YOU = "with_you";
    private static final String FILTER_TROUBLE = "trouble";
    private static final String FILTER_INSIDE = "inside";
    private static final String FILTER_JAR = "jar";
    private static final String FILTER_NO_JOB = "no_job";

    /**
     * Prefixes for job and kind filter keys. The text after the prefix is the job's display text
     * or the Variant string, for example "kind:slime".
     */
    private static final String FILTER_JOB = "job:";
    private static final String FILTER_KIND = "kind:";

    /**
     * Decides whether the allay counts as right beside the player. For an allay inside, it
     * measures from the player's feet to the centre of the Home block, allows up to 22 blocks, and
     * requires HomeDimension to match. For an allay in the world, it measures from the player's
     * eyes to the allay's block centre and allows up to the interaction range plus one. Any other
     * place, or no player, gives false. Example: an interaction range of 3 makes reach 4, so a
     * squared distance below 16 passes.
     */
    private static boolean isRightHere(CompoundTag tag) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && "inside".equals(tag.getStringOr("Place", ""))) {
            int[] house = tag.getIntArray("Home").orElse(new int[0]);
            double reach = 22.0;
            return house.length == 3
                    && mc.player.level().dimension().identifier().toString()
                            .equals(tag.getStringOr("HomeDimension", ""))
                    && mc.player.distanceToSqr(house[0] + 0.5, house[1] + 0.5, house[2] + 0.5) < reach * reach;
        }
        if (mc.player == null || !"world".equals(tag.getStringOr("Place", ""))) {
            return false;
        }
        if (!mc.player.level().dimension().identifier().toString().equals(tag.getStringOr("Dimension", ""))) {
            return false;
        }
        double reach = mc.player.entityInteractionRange() + 1.0;
        return mc.player.getEyePosition().distanceToSqr(
                tag.getIntOr("X", 0) + 0.5, tag.getIntOr("Y", 0) + 0.5, tag.getIntOr("Z", 0) + 0.5) < reach * reach;
    }

    /**
     * Decides whether the allay is near enough to open its own screen. The allay must be in the
     * world and in the player's dimension, and then it must either be following the player or be
     * within 22 blocks of the player's feet. Y is used as given here, not centred as it is in
     * isRightHere.
     */
    private static boolean isNear(CompoundTag tag) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !"world".equals(tag.getStringOr("Place", ""))) {
            return false;
        }
        if (!mc.player.level().dimension().identifier().toString().equals(tag.getStringOr("Dimension", ""))) {
            return false;
        }
        if (tag.getBooleanOr("Following", false)) {
            return true;
        }
        double reach = 22.0;
        return mc.player.distanceToSqr(
                tag.getIntOr("X", 0) + 0.5, tag.getIntOr("Y", 0), tag.getIntOr("Z", 0) + 0.5) < reach * reach;
    }

    /**
     * UUID of the allay shown in the detail pane. read and refilter replace it with the first
     * shown allay once it drops out of shown.
     */
    @Nullable
    private UUID picked;
    /**
     * listScroll is the first visible row of shown. messageScroll counts wrapped message lines,
     * and it gets its upper bound only inside renderInfo.
     */
    private int listScroll;
    private int messageScroll;
    /**
     * Ticks since the screen opened. The preview branches use it, and ticks == 0 marks reads that
     * arrive before the first tick.
     */
    private int ticks;
    @Nullable
    private PopupList popup;

    /**
     * Tooltip boxes gathered during the current frame. The list is cleared just before renderPage
     * fills it.
     */
    private final List<Hover> hovers = new ArrayList<>();
    /**
     * The help overlay. Like the popup, it takes every click, and a click outside it closes it.
     */
    @Nullable
    private HelpPanel help;
    /**
     * Group indexes used by filterOf, countWith and filterLabel. filterLabel loops from 0 to
     * GROUP_KIND, so the groups must keep the values 0, 1 and 2 in this order.
     */
    private static final int GROUP_SHOW = 0;
    private static final int GROUP_JOB = 1;
    private static final int GROUP_KIND = 2;
    /**
     * Widest the filter popup can be. openFilter narrows it to the screen width less 4.
     */
    private static final int FILTER_WIDTH = 312;
    /**
     * Tab geometry. Tabs are TAB_W wide and TAB_STEP apart above the window, and the selected tab
     * is drawn TAB_SELECTED_H tall so it reaches 2 pixels further down.
     */
    private static final int TAB_W = 28;
    private static final int TAB_H = 24;
    private static final int TAB_SELECTED_H = 26;
    private static final int TAB_STEP = 30;
    /**
     * Index of the friends tab. Index 0 is the roster tab.
     */
    private static final int FRIENDS_TAB = 1;
    private static final Identifier FRIENDS_ICON = AllayFolks.id("icon/team");
    /**
     * Offsets from top for the friend box row and the offers heading. Offer rows start 10 pixels
     * below OFFERS_Y and are OFFER_ROW apart, with OFFER_ROWS of them visible.
     */
    private static final int FRIEND_BOX_Y = 41;
    private static final int OFFERS_Y = 60;
    private static final int OFFER_ROW = 14;
    private static final int OFFER_ROWS = 5;
    /**
     * Number of ticks the unknown-friend warning stays on screen after read sets it.
     */
    private static final int UNKNOWN_FRIEND_TICKS = 100;
    /**
     * The value of buttonsFor() when init last ran. tick compares against it to catch button
     * changes that no other path rebuilt for.
     */
    private String buildedFor = "";
    /**
     * Collects the hint texts attached to widgets. It is cleared at the start of each init and
     * ticked once per frame.
     */
    private final AllayGui.ShiftHints shiftHints = new AllayGui.ShiftHints();
    private static final Identifier STAR = AllayFolks.id("icon/star");
    /**
     * Side length of the star sprite in pixels. It is also how much room a favourite's name gives
     * up in its row.
     */
    private static final int STAR_W = 11;

    /**
     * RosterClient.managing is read and then cleared. It is set by the Open button just before the
     * allay's screen is requested, so it carries the pick back only to the roster opened right
     * after an AllayScreen.
     */
    public AllayRosterScreen(CompoundTag tag) {
        super(Component.translatable("screen.allayfolks.roster.title"));
        // Coming back from an allay's own screen: keep that allay picked, once only.
        this.picked = Minecraft.getInstance().gui.screen() instanceof AllayScreen
                ? RosterClient.managing
                : null;
        RosterClient.managing = null;
        // read() runs after picked is set, so a pick that is not in shown is replaced by the first
        // shown allay.
        read(tag);
    }

    /** The server refreshed the roster. Re-read, and rebuild only when the action
     *  buttons changed. */
    public void refresh(CompoundTag tag) {
        // The key is taken before read(), so a change in pick, place, distance, staleness or find
        // state triggers rebuildWidgets. Otherwise the existing widgets, including a focused
        // search box, are left alone.
        String before = buttonsFor();
        read(tag);
        if (!buttonsFor().equals(before)) {
            rebuildWidgets();
        }
    }

    /** A key for what the action buttons depend on; when it changes, the widgets are
     *  rebuilt. */
    private String buttonsFor() {
        // The friends tab has no per-allay buttons, so its key never changes. On the roster tab
        // the key joins id, place, isNear, isRightHere, isStale and the finding state, for example
        // "id/world/true/false/false/false". It is empty when no allay is picked.
        if (friendsTab)
            return "friends";
        CompoundTag tag = pickedTag();
        return tag == null ? ""
                : tag.read("Id", UUIDUtil.CODEC).orElse(null) + "/" + tag.getStringOr("Place", "")
                        + "/" + isNear(tag) + "/" + isRightHere(tag) + "/" + isStale(tag)
                        + "/" + AllayFinder.isFinding(tag.read("Id", UUIDUtil.CODEC).orElse(null));
    }

    private void read(CompoundTag tag) {
        // Now and Clock are times taken from the roster tag. clockAt records the local game time
        // at this read, so clockNow can run Clock forward until the next refresh.
        now = tag.getLongOr("Now", 0L);
        clock = tag.getLongOr("Clock", 0L);
        clockAt = Minecraft.getInstance().level == null ? 0L : Minecraft.getInstance().level.getGameTime();
        friends = tags(tag, "Friends");
        offers = tags(tag, "Offers");
        // Scrolls are clamped because a refresh may shorten the lists. For example, 9 friends with
        // 7 visible rows cap friendScroll at 2.
        friendScroll = Math.min(friendScroll, Math.max(0, friends.size() - visibleRows()));
        offerScroll = Math.min(offerScroll, Math.max(0, offers.size() - OFFER_ROWS));
        // The warning restarts only when the tag carries the UnknownFriend key. A refresh without
        // the key lets the countdown run out.
        if (tag.contains("UnknownFriend")) {
            unknownFriend = tag.getStringOr("UnknownFriend", "");
            unknownFriendTicks = UNKNOWN_FRIEND_TICKS;
        }
        // Each entry of the Allays list is cast straight to CompoundTag.
        List<CompoundTag> loaded = new ArrayList<>();
        for (Tag t : tag.getListOrEmpty("Allays")) {
            loaded.add((CompoundTag) t);
        }
        // Sorting happens before filtering, so shown keeps the sorted order.
        loaded.sort(sorter());
        allays = loaded;
        shown = loaded.stream().filter(a -> passesAll(a) && matches(a)).toList();
        // The pick is kept while it is still shown. Otherwise the first shown allay is picked, or
        // none when shown is empty, and its messages start from the top.
        if (picked == null || pickedTag() == null) {
            picked = shown.isEmpty() ? null : shown.get(0).read("Id", UUIDUtil.CODEC).orElse(null);
            messageScroll = 0;
        }

        // Preview pages pick the allay wearing a costume.
        if (picked != null && Set.of("roster", "find").contains(String.valueOf(ScreenPreview.page())) && ticks == 0) {
            for (CompoundTag a : loaded) {
                if (a.getCompoundOrEmpty("Look").getBooleanOr("Costume", false)) {
                    picked = a.read("Id", UUIDUtil.CODEC).orElse(null);
                }
            }
        }
        // The lost preview picks an allay that was never seen.
        if (picked != null && "lost".equals(ScreenPreview.page()) && ticks == 0) {
            for (CompoundTag a : loaded) {
                if (a.getLongOr("Seen", 0L) == 0L) {
                    picked = a.read("Id", UUIDUtil.CODEC).orElse(null);
                }
            }
        }
    }

    /** The compound entries of one list in the roster. */
    private static List<CompoundTag> tags(CompoundTag roster, String key) {
        List<CompoundTag> list = new ArrayList<>();
        for (Tag t : roster.getListOrEmpty(key)) {
            list.add((CompoundTag) t);
        }
        return list;
    }

    /** Status sort key: allays following you first, then those in trouble, then the rest. */
    private static int order(CompoundTag a) {
        String place = a.getStringOr("Place", "");
        if (a.getBooleanOr("Following", false) && "world".equals(place)) {
            return 0;
        }
        return a.getBooleanOr("Trouble", false) ? 1 : 2;
    }

    /** Favourites float above the rest, within whatever the sort puts them in. */
    private static Comparator<CompoundTag> sorter() {
        return Comparator.<CompoundTag>comparingInt(a -> a.getBooleanOr("Favourite", false) ? 0 : 1)
                .thenComparing(sortedBy());
    }

    private static Comparator<CompoundTag> sortedBy() {
        // Names are compared lower-cased in Locale.ROOT, and every sort other than "name" falls
        // back to this comparison to break ties.
        Comparator<CompoundTag> name = Comparator.comparing(a -> nameOf(a).getString().toLowerCase(Locale.ROOT));
        return switch (sort) {
            case "name" -> name;
            case "distance" -> Comparator.comparingDouble(AllayRosterScreen::distanceTo).thenComparing(name);
            case "kind" -> Comparator
                    .<CompoundTag, String>comparing(a -> variantName(a).getString().toLowerCase(Locale.ROOT))
                    .thenComparing(name);
            case "job" -> Comparator
                    .<CompoundTag, String>comparing(a -> a.contains("Job")
                            ? text(a, "Job").getString().toLowerCase(Locale.ROOT)
                            : "\uffff")
                    .thenComparing(name);
            // The default branch covers "status" and any other value of sort.
            default -> Comparator.comparingInt(AllayRosterScreen::order).thenComparing(name);
        };
    }

    /** Squared distance from you, for the "nearest first" sort. An allay in another
     *  dimension sorts last. */
    private static double distanceTo(CompoundTag tag) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null
                || !mc.player.level().dimension().identifier().toString().equals(tag.getStringOr("Dimension", ""))) {
            return Double.MAX_VALUE;
        }
        return mc.player.distanceToSqr(
                tag.getIntOr("X", 0) + 0.5, tag.getIntOr("Y", 0), tag.getIntOr("Z", 0) + 0.5);
    }

    /** Whether an allay belongs in the list at all. Every filter group has to pass. */
    private static boolean passesAll(CompoundTag a) {
        // An empty filter string passes everything, through the default case in passes.
        return passes(a, showFilter) && passes(a, jobFilter) && passes(a, kindFilter);
    }

    /**
     * True when any group has a filter set. extractBackground uses this, together with the search
     * text, to choose between the plain count and the filtered count.
     */
    private static boolean filtered() {
        return !showFilter.isEmpty() || !jobFilter.isEmpty() || !kindFilter.isEmpty();
    }

    /**
     * A job filter compares the job's display text exactly, letter case included, because
     * openFilter keys it by that text. A kind filter compares the Variant id. Any other key that
     * is not listed, including "", lets the allay pass.
     */
    private static boolean passes(CompoundTag a, String f) {
        String place = a.getStringOr("Place", "");
        if (f.startsWith(FILTER_JOB)) {
            return a.contains("Job") && text(a, "Job").getString().equals(f.substring(FILTER_JOB.length()));
        }
        if (f.startsWith(FILTER_KIND)) {
            return a.getStringOr("Variant", "").equals(f.substring(FILTER_KIND.length()));
        }
        return switch (f) {
            case FILTER_FAVOURITES -> a.getBooleanOr("Favourite", false);
            case FILTER_WITH_YOU -> a.getBooleanOr("Following", false) && "world".equals(place);
            case FILTER_TROUBLE -> a.getBooleanOr("Trouble", false);
            case FILTER_INSIDE -> "inside".equals(place);
            case FILTER_JAR -> "jar".equals(place);
            case FILTER_NO_JOB -> !a.contains("Job");
            default -> true;
        };
    }

    /** The search box. Every word has to appear in the name, the kind, or the job. */
    private static boolean matches(CompoundTag a) {
        // Example: the query "  Blue Miner" becomes "blue miner", and both "blue" and "miner" must
        // appear as substrings of the lower-cased name, kind and job joined by spaces.
        String q = search.strip().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) {
            return true;
        }
        String about = (nameOf(a).getString() + " " + variantName(a).getString() + " "
                + (a.contains("Job") ? text(a, "Job").getString() : "")).toLowerCase(Locale.ROOT);
        for (String word : q.split("\\s+")) {
            if (!about.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The search is static like the filters, so it survives reopening the screen, but saveFilter
     * does not store it.
     */
    private static String search = "";
    @Nullable
    private EditBox searchBox;
    /**
     * rebuildWidgets sets this only for the length of super.rebuildWidgets(). It tells init to
     * focus the new search box.
     */
    private boolean searching;

    /** Re-sorts and re-filters the list; if the picked allay is now hidden, the first
     *  shown one is picked instead. */
    private void refilter() {
        // Scroll returns to the top because the rows may move. toggleFavourite restores its own
        // scroll position afterwards.
        listScroll = 0;
        // The list is re-sorted into a fresh copy because the static sort may have changed since
        // the last read.
        List<CompoundTag> ordered = new ArrayList<>(allays);
        ordered.sort(sorter());
        allays = ordered;
        shown = ordered.stream().filter(a -> passesAll(a) && matches(a)).toList();
        if (pickedTag() == null) {
            picked = shown.isEmpty() ? null : shown.get(0).read("Id", UUIDUtil.CODEC).orElse(null);
            messageScroll = 0;
        }
    }

    /**
     * The tag is changed in place, so the star and the list order update immediately. The server
     * is told through SetFavourite, and the next refresh replaces the tag anyway.
     */
    private void toggleFavourite(CompoundTag tag) {
        boolean now = !tag.getBooleanOr("Favourite", false);
        tag.putBoolean("Favourite", now);
        ClientPacketDistributor.sendToServer(
                new RosterPayloads.SetFavourite(tag.read("Id", UUIDUtil.CODEC).orElse(null), now));
        int keep = listScroll;
        refilter();
        // Keep the scroll position instead of jumping back to the top.
        listScroll = Mth.clamp(keep, 0, Math.max(0, shown.size() - visibleRows()));
        playClick();
    }

    /** Where the favourite star sits on a list row. */
    private int starX() {
        boolean scrolls = shown.size() > visibleRows();
        return left + LIST_X + 3 + 21 + LIST_W - 26 - (scrolls ? 5 : 0) - STAR_W;
    }

    /** The hit box of the info pane's star. */
    private boolean overInfoStar(double mx, double my) {
        int x = left + WIDTH - 20 - STAR_W + 4;
        int y = top + PANEL_Y + 4;
        return mx >= x - 1 && mx < x + STAR_W && my >= y && my < y + STAR_W;
    }

    private void drawStar(GuiGraphicsExtractor g, boolean on, boolean hot, int x, int y) {
        // A set star is fully opaque, a hovered unset star is drawn at 0.7, and an unset one at
        // 0.3. The sprite is drawn one pixel above y.
        float alpha = on ? 1F : hot ? 0.7F : 0.3F;
        g.blitSprite(RenderPipelines.GUI_TEXTURED, STAR, x, y - 1, STAR_W, STAR_W, alpha);
    }

    /**
     * Any group other than 0 or 1 returns kindFilter.
     */
    private static String filterOf(int group) {
        return group == GROUP_SHOW ? showFilter : group == GROUP_JOB ? jobFilter : kindFilter;
    }

    /** How many allays sit behind an entry, with the other groups' filters applied. */
    private long countWith(int group, String f) {
        return allays.stream()
                .filter(a -> passes(a, f)
                        && (group == GROUP_SHOW || passes(a, showFilter))
                        && (group == GROUP_JOB || passes(a, jobFilter))
                        && (group == GROUP_KIND || passes(a, kindFilter)))
                .count();
    }

    /** Opens the whole filter as columns at once: show and sort first, then job, then
     *  kind. */
    private void openFilter() {
        List<List<PopupList.Entry>> columns = new ArrayList<>();
        List<Runnable> picks = new ArrayList<>();

        List<PopupList.Entry> show = new ArrayList<>();
        show.add(PopupList.Entry.heading(Component.translatable("screen.allayfolks.roster.filter.show")));
        // picks grows in step with the entries across all three columns, with a null for each
        // heading. The pick callback below uses the index it receives to look up the action in
        // this list.
        picks.add(null);
        List<String> showKeys = List.of("", FILTER_FAVOURITES, FILTER_WITH_YOU, FILTER_TROUBLE,
                FILTER_INSIDE, FILTER_JAR);
        List<Component> showNames = List.of(Component.translatable("screen.allayfolks.roster.filter.all"),
                Component.translatable("screen.allayfolks.roster.filter.favourites"),
                Component.translatable("screen.allayfolks.roster.filter.with_you"),
                Component.translatable("screen.allayfolks.roster.filter.trouble"),
                Component.translatable("screen.allayfolks.roster.filter.inside"),
                Component.translatable("screen.allayfolks.roster.in_jar"));
        for (int i = 0; i < showKeys.size(); i++) {
            String key = showKeys.get(i);
            long count = countWith(GROUP_SHOW, key);
            // Show choices with no allays behind them are dropped, except "all" and the one
            // currently active.
            if (count == 0 && !key.isEmpty() && !key.equals(showFilter)) {
                continue;
            }
            Component name = showNames.get(i);
            show.add(choice(name, count, key.equals(showFilter)));
            picks.add(() -> {
                showFilter = key;
                showName = key.isEmpty() ? Component.empty() : name;
            });
        }
        show.add(PopupList.Entry.heading(Component.translatable("screen.allayfolks.roster.sort")));
        picks.add(null);
        // Sort choices carry no count, and the current sort is marked selected.
        for (String by : SORTS) {
            show.add(new PopupList.Entry(Component.translatable("screen.allayfolks.roster.sort." + by), true,
                    by.equals(sort), List.of()));
            picks.add(() -> sort = by);
        }
        columns.add(show);

        // Jobs and kinds come from the roster itself, keyed by the underlying string and
        // labelled by the component, so a job found twice is one entry, not two.
        TreeMap<String, Component> jobs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        TreeMap<String, Component> kinds = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // Both maps order keys ignoring case, so jobs or kinds that differ only in letter case
        // fold into one entry. For equal keys, the later put replaces the label.
        for (CompoundTag a : allays) {
            if (a.contains("Job")) {
                Component job = text(a, "Job");
                jobs.put(job.getString(), job);
            }
            if (!a.getStringOr("Variant", "").isEmpty()) {
                kinds.put(a.getStringOr("Variant", ""), variantName(a));
            }
        }
        List<PopupList.Entry> work = new ArrayList<>();
        work.add(PopupList.Entry.heading(Component.translatable("screen.allayfolks.roster.filter.job")));
        picks.add(null);
        LinkedHashMap<String, Component> jobKeys = new LinkedHashMap<>();
        jobKeys.put("", Component.translatable("screen.allayfolks.roster.filter.any_job"));
        jobs.forEach((k, v) -> jobKeys.put(FILTER_JOB + k, v));
        // The active job filter stays listed even when no allay has that job any more, so it can
        // still be seen as selected and cleared.
        if (jobFilter.startsWith(FILTER_JOB)) {
            jobKeys.putIfAbsent(jobFilter, jobFilterName);
        }
        Component noJob = Component.translatable("screen.allayfolks.roster.no_job");
        // "No job" is added after the sorted jobs, so it sits last in its column.
        jobKeys.put(FILTER_NO_JOB, noJob);
        jobKeys.forEach((k, n) -> {
            work.add(choice(n, countWith(GROUP_JOB, k), k.equals(jobFilter)));
            picks.add(() -> {
                jobFilter = k;
                jobFilterName = k.isEmpty() ? Component.empty() : n;
            });
        });
        columns.add(work);

        List<PopupList.Entry> kind = new ArrayList<>();
        kind.add(PopupList.Entry.heading(Component.translatable("screen.allayfolks.roster.filter.kind")));
        picks.add(null);
        LinkedHashMap<String, Component> kindKeys = new LinkedHashMap<>();
        kindKeys.put("", Component.translatable("screen.allayfolks.roster.filter.any_kind"));
        kinds.forEach((k, n) -> kindKeys.put(FILTER_KIND + k, n));
        // Like the job column, the active kind filter stays listed even after its last allay is
        // gone.
        if (!kindFilter.isEmpty()) {
            kindKeys.putIfAbsent(kindFilter, kindName);
        }
        kindKeys.forEach((k, n) -> {
            kind.add(choice(n, countWith(GROUP_KIND, k), k.equals(kindFilter)));
            picks.add(() -> {
                kindFilter = k;
                kindName = k.isEmpty() ? Component.empty() : n;
            });
        });
        columns.add(kind);

        // Example: on a screen 300 wide, w is 296, and x is clamped into the range [2, 2], so the
        // popup starts 2 pixels from the left edge.
        int w = Math.min(FILTER_WIDTH, this.width - 4);
        int x = Mth.clamp(left + (WIDTH - w) / 2, 2, Math.max(2, this.width - w - 2));
        int y = Mth.clamp(top + 18, 2, Math.max(2, this.height - PopupList.heightOf(columns) - 2));
        popup = PopupList.columns(skin(), Component.translatable("screen.allayfolks.roster.filter_title"), columns,
                x, y, w, index -> {
                    Runnable run = picks.get(index);
                    if (run == null) {
                        return; // headings pick nothing
                    }
                    run.run();
                    // saveFilter runs straight after the choice is applied, before refiltering.
                    saveFilter();
                    messageScroll = 0;
                    refilter();
                    // The rebuild updates the filter button's label, and openFilter then reopens
                    // the popup with fresh counts and markers. Because the popup has been
                    // replaced, mouseClicked leaves the new one open.
                    rebuildWidgets();
                    openFilter();
                });
    }

    static {
        // The static block runs once, when the class is first loaded. Preview runs skip it and
        // keep the default filters.
        if (ScreenPreview.page() == null) {
            loadFilter();
        }
    }

    /** Restores the filters and the sort saved last time. */
    private static void loadFilter() {
        // Labels are restored as literal text of what was saved, so a label keeps its saved
        // wording until that filter is picked again.
        showFilter = ButtonSpots.getText("roster.show", "");
        jobFilter = ButtonSpots.getText("roster.job", "");
        kindFilter = ButtonSpots.getText("roster.kind", "");
        showName = savedName("roster.show_name", showFilter);
        jobFilterName = savedName("roster.job_name", jobFilter);
        kindName = savedName("roster.kind_name", kindFilter);
        String saved = ButtonSpots.getText("roster.sort", "status");
        sort = SORTS.contains(saved) ? saved : "status";
    }

    private static Component savedName(String key, String filter) {
        // With no filter the label is empty. Otherwise the saved text is used, falling back to the
        // filter key itself.
        return filter.isEmpty() ? Component.empty() : Component.literal(ButtonSpots.getText(key, filter));
    }

    /** Saves the filters and the sort; previews leave the saved ones alone. */
    private static void saveFilter() {
        // Previews return before anything is written.
        if (ScreenPreview.page() != null) {
            return;
        }
        Map<String, String> values = new LinkedHashMap<>();
        values.put("roster.show", showFilter);
        values.put("roster.job", jobFilter);
        values.put("roster.kind", kindFilter);
        // Labels are stored as their plain strings next to the filter keys.
        values.put("roster.show_name", showName.getString());
        values.put("roster.job_name", jobFilterName.getString());
        values.put("roster.kind_name", kindName.getString());
        values.put("roster.sort", sort);
        ButtonSpots.setTexts(values);
    }

    /** A filter choice, labelled with how many allays it would show. */
    private static PopupList.Entry choice(Component name, long count, boolean current) {
        // The entry is selectable, marked when it matches the current filter, and has no tooltip.
        return new PopupList.Entry(
                Component.translatable("screen.allayfolks.roster.filter_entry", name, count),
                true, current, List.of());
    }

    /** The filter button names the active filters. Filters from different groups stack,
     *  so each active one gets its own name. */
    private static Component filterLabel() {
        // Example: with the job filter "Miner" and the kind "Slime" both active, the label reads
        // "Miner, Slime", always in the order show, job, kind.
        List<Component> names = new ArrayList<>();
        for (int group = 0; group <= GROUP_KIND; group++) {
            if (!filterOf(group).isEmpty()) {
                names.add(group == GROUP_SHOW ? showName : group == GROUP_JOB ? jobFilterName : kindName);
            }
        }
        if (names.isEmpty()) {
            return Component.translatable("screen.allayfolks.roster.filter");
        }
        MutableComponent label = Component.empty();
        for (int i = 0; i < names.size(); i++) {
            label.append(i == 0 ? Component.empty() : Component.literal(", "))
                    .append(names.get(i));
        }
        return label;
    }

    /**
     * Only shown is searched, so an allay hidden by a filter or by the search counts as not picked
     * here.
     */
    @Nullable
    private CompoundTag pickedTag() {
        for (CompoundTag a : shown) {
            if (a.read("Id", UUIDUtil.CODEC).orElse(null).equals(picked)) {
                return a;
            }
        }
        return null;
    }

    private String skin() {
        // The skin follows the pick, so picking another allay changes the look of every widget at
        // the next rebuild.
        CompoundTag tag = pickedTag();
        return AllayGui.skinOf(tag == null ? "basic" : tag.getStringOr("Variant", ""));
    }

    /**
     * buildedFor is recorded before anything is built, and left and top are recomputed from the
     * current screen size, because every layout position depends on them.
     */
    @Override
    protected void init() {
        shiftHints.clear();
        buildedFor = buttonsFor();
        left = (this.width - WIDTH) / 2;
        top = (this.height - HEIGHT) / 2;
        // Every widget is built anew here; nothing is kept from the last pass.
        friendBox = null;
        searchBox = null;
        find = null;
        open = null;

        if (friendsTab) {
            initFriends();
            return;
        }

        CompoundTag tag = pickedTag();

        // The filter button and the search box are built only when the roster has allays. With no
        // allays, searchBox stays null, which also lifts the cap on the header ribbon in
        // extractBackground.
        if (!allays.isEmpty()) {
            Component filter = filterLabel();
            int button = 66;
            AllayGui.AllayButton filterButton = addRenderableWidget(new AllayGui.AllayButton(skin(),
                    helpX() - button - 4, top + 5, button, 14, Component.literal(fit(filter, button - 8)),
                    b -> openFilter()));
            shiftHints.add(filterButton, Component.translatable("screen.allayfolks.roster.filter_hint"));

            int fieldX = left + INFO_X;
            // The search box runs from the detail pane's left edge to 4 pixels short of the filter
            // button.
            int fieldW = helpX() - button - 8 - fieldX;
            searchBox = addRenderableWidget(new EditBox(this.font, fieldX, top + 5, fieldW, 14,
                    Component.translatable("screen.allayfolks.roster.search")));
            searchBox.setValue(search);
            searchBox.setHint(Component.translatable("screen.allayfolks.roster.search"));
            searchBox.setResponder(query -> {
                // The guard skips calls that bring no change, so only a real edit triggers a
                // refilter.
                if (!query.equals(search)) {
                    search = query;
                    String before = buttonsFor();
                    refilter();
                    if (!buttonsFor().equals(before)) {
                        rebuildWidgets(); // The refilter switched our pick
                    }
                }
            });
            shiftHints.add(searchBox, Component.translatable("screen.allayfolks.roster.search_hint"));
            if (searching) {
                setFocused(searchBox);
            }
        }

        find = null;
        // Allays in a jar get no Find button.
        if (tag != null && !"jar".equals(tag.getStringOr("Place", ""))) {
            boolean finding = AllayFinder.isFinding(tag.read("Id", UUIDUtil.CODEC).orElse(null));
            // Finding is pointless for an allay right beside you or away mapping.
            boolean here = !finding && isRightHere(tag);
            boolean away = !finding && "away".equals(tag.getStringOr("Place", ""));
            find = addRenderableWidget(new AllayGui.AllayButton(skin(),
                    left + INFO_X + 6, top + HEIGHT - 24, 60, 14,
                    Component.translatable(finding ? "screen.allayfolks.roster.stop_finding"
                            : "screen.allayfolks.roster.find"),
                    b -> {
                        // The rebuild after the toggle switches the label between find and stop
                        // finding.
                        AllayFinder.toggle(tag);
                        rebuildWidgets();
                    }));
            // here and away are both false while finding, so the stop button is always active.
            find.active = !here && !away;
            // The hint explains why the button is greyed out.
            if (here) {
                shiftHints.add(find, Component.translatable("screen.allayfolks.roster.find_here"));
            } else if (away) {
                shiftHints.add(find, Component.translatable("screen.allayfolks.roster.find_away"));
            }
        }

        open = null;
        if (tag != null) {
            UUID id = tag.read("Id", UUIDUtil.CODEC).orElse(null);
            // Opening needs an allay that is near and was seen recently.
            boolean near = isNear(tag) && !isStale(tag);
            // The "..." button is always active. The popup it opens enables or disables its own
            // entries.
            AllayGui.AllayButton more = addRenderableWidget(new AllayGui.AllayButton(skin(),
                    left + INFO_X + 130, top + HEIGHT - 24, 14, 14,
                    Component.literal("..."),
                    b -> openMore(tag)));
            more.setTooltip(Tooltip.create(Component.translatable("screen.allayfolks.roster.more_hint")));
            open = addRenderableWidget(new AllayGui.AllayButton(skin(),
                    left + INFO_X + 69, top + HEIGHT - 24, 58, 14,
                    Component.translatable("screen.allayfolks.roster.open_allay"),
                    b -> {
                        // managing is set before the request, so the roster built after the
                        // allay's screen picks this allay again, as the constructor shows.
                        RosterClient.managing = id;
                        ClientPacketDistributor.sendToServer(new RosterPayloads.OpenAllay(id));
                    }));
            open.active = near;
            if (!near) {
                shiftHints.add(open, Component.translatable("screen.allayfolks.roster.open_allay_far"));
            }
        }
    }

    /** Keeps the search box focused across a rebuild. */
    @Override
    protected void rebuildWidgets() {
        // Focus is read from the old box before super.rebuildWidgets() runs init, which refocuses
        // the new box when the flag is set. The flag is then cleared so ordinary init calls leave
        // focus alone.
        searching = searchBox != null && searchBox.isFocused();
        super.rebuildWidgets();
        searching = false;
    }

    /** Picks an allay. Public so the screen preview can show the detail side. */
    public void previewPick(UUID id) {
        // The rebuild is needed because the buttons depend on the pick.
        picked = id;
        rebuildWidgets();
    }

    /** The open popup, for the screen preview. */
    @Nullable
    public PopupList previewPopup() {
        return popup;
    }

    /** The "..." menu: respawn a lost allay from its save, or remove one that is in the
     *  world, each behind a confirmation. */
    private void openMore(CompoundTag tag) {
        // Respawn is enabled only for a stale allay, and remove only for one whose Place is
        // "world". The same hint texts are reused as tooltips on the confirmation step.
        boolean here = "world".equals(tag.getStringOr("Place", ""));
        boolean lost = isStale(tag);
        // The tooltips say why an action is or isn't available.
        Component respawn = Component.translatable(!lost ? "screen.allayfolks.roster.respawn_hint_off"
                : tag.getBooleanOr("HasSave", false) ? "screen.allayfolks.roster.respawn_hint"
                        : "screen.allayfolks.roster.respawn_hint_no_save");
        Component remove = Component.translatable(here ? "screen.allayfolks.roster.remove_hint"
                : "screen.allayfolks.roster.remove_hint_off");
        popup = lostPopup("more_title", List.of(
                new PopupList.Entry(Component.translatable("screen.allayfolks.roster.respawn"), lost, false,
                        List.of(respawn)),
                new PopupList.Entry(Component.translatable("screen.allayfolks.roster.remove"), here, false,
                        List.of(remove))), index -> {
            // The first menu's index chooses the action: 0 means respawn, and any other index
            // means remove.
            boolean doRespawn = index == 0;
            popup = lostPopup(doRespawn ? "respawn_title" : "remove_title", List.of(
                    new PopupList.Entry(Component.translatable(doRespawn
                            ? "screen.allayfolks.roster.respawn_yes" : "screen.allayfolks.roster.remove_yes"),
                            true, false, List.of(doRespawn ? respawn : remove)),
                    new PopupList.Entry(Component.translatable("gui.cancel"), true, false, List.of())),
                    answer -> {
                        // Only the first answer confirms. Cancel, or any other index, sends
                        // nothing.
                        if (answer != 0) {
                            return;
                        }
                        UUID id = tag.read("Id", UUIDUtil.CODEC).orElse(null);
                        ClientPacketDistributor.sendToServer(doRespawn ? new RosterPayloads.Respawn(id)
                                : new RosterPayloads.RemoveLost(id));
                    });
        });
    }

    private PopupList lostPopup(String titleKey, List<PopupList.Entry> entries, IntConsumer onPick) {
        // Every popup in this screen is 124 wide and sits 72 pixels above the window bottom over
        // the detail pane.
        int w = 124;
        return new PopupList(skin(), Component.translatable("screen.allayfolks.roster." + titleKey),
                entries, left + INFO_X + 19, top + HEIGHT - 72, w, onPick);
    }

    private void initFriends() {
        // The box is 142 - 36 - 4 = 102 wide, and the add button fills the last 36 pixels of the
        // same 142-pixel strip.
        int x = left + INFO_X + 6;
        int buttonW = 36;
        int boxW = 142;
        friendBox = addRenderableWidget(new EditBox(this.font, x, top + FRIEND_BOX_Y,
                boxW - buttonW - 4, 14, Component.translatable("screen.allayfolks.roster.friends.add_title")));
        // Names longer than 16 characters cannot be typed into the box.
        friendBox.setMaxLength(16);
        friendBox.setValue(friendName);
        friendBox.setResponder(name -> friendName = name);
        friendBox.setHint(Component.translatable("screen.allayfolks.roster.friends.name_hint"));
        addRenderableWidget(new AllayGui.AllayButton(skin(), x + boxW - buttonW, top + FRIEND_BOX_Y, buttonW, 14,
                Component.translatable("screen.allayfolks.roster.friends.add"), b -> addFriend()));
    }

    private void addFriend() {
        // A name that is blank after strip sends nothing. A sent name is cleared from the box.
        String name = friendName.strip();
        if (name.isEmpty() || friendBox == null) {
            return;
        }
        ClientPacketDistributor.sendToServer(new RosterPayloads.AddFriend(name));
        friendBox.setValue("");
    }

    @Override
    public void tick() {
        // Filter preview: at tick 10 a sort and a kind filter are forced and the filter popup is
        // opened over them.
        if ("roster_filter".equals(ScreenPreview.page()) && popup == null && !allays.isEmpty() && ticks == 10) {
            // Preview of the filter popup, with a sort and a kind filter set.
            sort = "distance";
            kindFilter = FILTER_KIND + "slime";
            kindName = Component.literal("Slime");
            refilter();
            rebuildWidgets();
            openFilter();
        }
        // Counts the unknown-friend warning down by one each tick until it reaches 0.
        if (unknownFriendTicks > 0) {
            unknownFriendTicks--;
        }
        // previewFound is static, so the find preview toggles once per class load and then closes
        // the screen.
        if (ticks == 5 && !previewFound && "find".equals(ScreenPreview.page()) && pickedTag() != null) {
            previewFound = true;
            AllayFinder.toggle(pickedTag());
            onClose();
            return;
        }
        // Preview of the "..." menu, opened a few ticks in.
        if (ticks == 5 && "lost".equals(ScreenPreview.page()) && pickedTag() != null) {
            openMore(pickedTag());
        }
        // ticks is incremented before the modulus, so the first call comes at tick 40.
        if (++ticks % REFRESH_TICKS == 0) {
            RosterClient.open();
        }
        // Some action may have changed a button without reopening us (stopping a find, for
        // one), so check on the way through instead of hoping every path remembered to.
        if (!buttonsFor().equals(buildedFor)) {
            rebuildWidgets();
        }
    }

    /**
     * Static flag that keeps the find preview from toggling a second time.
     */
    private static boolean previewFound;

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind the screen, so game time advances and clockNow keeps
        // moving.
        return false;
    }

    /** Escape closes help or the popup first; the roster key closes the screen. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        // Key code 41 clears help first, then the popup, one per press, before any other handling
        // sees it.
        if (keyCode == 41 && help != null) {
            help = null;
            return true;
        }
        if (keyCode == 41 && popup != null) {
            popup = null;
            return true;
        }
        // While the friend box has focus, key code 40 or 88 adds the typed name and other keys go
        // to the box. The roster-key check below is never reached in this case, so typing a name
        // cannot close the screen.
        if (friendBox != null && friendBox.isFocused() && keyCode != 41) {
            if (keyCode == 40 || keyCode == 88) {
                addFriend();
                return true;
            }
            return super.keyPressed(event);
        }
        // Typing in the search box is typing, not closing the screen with the roster key.
        if (searchBox != null && searchBox.isFocused() && keyCode != 41) {
            if (keyCode == 40 || keyCode == 88) {
                searchBox.setFocused(false); // Enter lets go, keeps the filter
                setFocused(null);
                return true;
            }
            return super.keyPressed(event);
        }
        // With no text box focused, the roster key closes the screen.
        if (RosterClient.KEY.matches(event)) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    private int visibleRows() {
        // Seven rows, shared by the allay list and the friends list, for hit tests, scrolling and
        // drawing.
        return 7;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        // The popup takes every click while it is open.
        if (popup != null) {
            // click() can replace popup itself, as openFilter and openMore do, so the popup is
            // cleared only when it is still the one that was clicked.
            PopupList was = popup;
            if (was.click(mouseX, mouseY)) {
                if (popup == was) {
                    popup = null;
                }
                playClick();
            }
            // The click is consumed even when it picked nothing.
            return true;
        }
        if (help != null) {
            if (!help.contains(mouseX, mouseY)) {
                help = null;
                playClick();
            }
            return true;
        }
        // The help button opens a panel covering the window below the header, with its page chosen
        // by the tab.
        if (button == 1 && HelpPanel.overButton(helpX(), helpY(), mouseX, mouseY)) {
            help = new HelpPanel(this.font, skin(), friendsTab ? "friends" : "roster",
                    left + 4, top + 21, WIDTH - 8, HEIGHT - 25);
            playClick();
            return true;
        }
        int tab = tabAt(mouseX, mouseY);
        // Switching tab rebuilds the widgets because init builds a different set for each tab.
        if (button == 1 && tab >= 0) {
            friendsTab = tab == FRIENDS_TAB;
            playClick();
            rebuildWidgets();
            return true;
        }
        if (friendsTab) {
            // A click the friends tab does not handle falls through to the widgets.
            return clickFriends(mouseX, mouseY, button) || super.mouseClicked(event, doubleClick);
        }
        // The info pane's star toggles the favourite.
        if (button == 1 && pickedTag() != null && overInfoStar(mouseX, mouseY)) {
            toggleFavourite(pickedTag());
            return true;
        }
        // Picking an allay resets the message scroll and rebuilds, since the action buttons depend
        // on the pick.
        int row = rowAt(mouseX, mouseY);
        if (row >= 0) {
            picked = shown.get(row).read("Id", UUIDUtil.CODEC).orElse(null);
            messageScroll = 0;
            rebuildWidgets();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    private boolean clickFriends(double mouseX, double mouseY, int button) {
        // The remove zone runs from removeX to the list's right edge on a friend row. A click
        // anywhere on an offer row sends an add for that name.
        if (button != 1) {
            return false;
        }
        int friend = friendAt(mouseX, mouseY);
        if (friend >= 0 && mouseX >= removeX()) {
            ClientPacketDistributor
                    .sendToServer(new RosterPayloads.RemoveFriend(friends.get(friend).read("Id", UUIDUtil.CODEC).orElse(null)));
            playClick();
            return true;
        }
        int offer = offerAt(mouseX, mouseY);
        if (offer >= 0) {
            ClientPacketDistributor
                    .sendToServer(new RosterPayloads.AddFriend(offers.get(offer).getStringOr("Name", "")));
            playClick();
            return true;
        }
        return false;
    }

    /**
     * Example: a click 50 pixels below the first row's top gives row 2, then index 2 plus
     * friendScroll. Clicks past the seventh row or past the last friend give -1.
     */
    private int friendAt(double mouseX, double mouseY) {
        int x = left + LIST_X;
        int y = top + PANEL_Y + 4;
        if (mouseX < x || mouseX >= x + LIST_W || mouseY < y) {
            return -1;
        }
        int row = (int) ((mouseY - y) / ROW);
        int index = row + friendScroll;
        return row < visibleRows() && index < friends.size() ? index : -1;
    }

    private int offerAt(double mouseX, double mouseY) {
        // The hit area is 276 - 114 - 16 = 146 wide, starting 4 pixels into the detail pane.
        int x = left + INFO_X + 4;
        int y = top + OFFERS_Y + 10;
        if (mouseX < x || mouseX >= x + WIDTH - INFO_X - 16 || mouseY < y) {
            return -1;
        }
        int row = (int) ((mouseY - y) / OFFER_ROW);
        int index = row + offerScroll;
        return row < OFFER_ROWS && index < offers.size() ? index : -1;
    }

    private int removeX() {
        // Gives left + 96, or left + 91 when the list has a scrollbar.
        boolean scrolls = friends.size() > visibleRows();
        return left + LIST_X + LIST_W - 14 - (scrolls ? 5 : 0);
    }

    private int tabX(int index) {
        // Tab 0 sits at left + 6 and tab 1 at left + 36.
        return left + 6 + index * TAB_STEP;
    }

    private int tabY() {
        // Tabs start 21 pixels above the window. The hit test runs only to top, although the
        // 24-pixel sprite reaches 3 pixels into the window.
        return top - TAB_H + 3;
    }

    private int tabAt(double mouseX, double mouseY) {
        for (int i = 0; i <= FRIENDS_TAB; i++) {
            if (mouseX >= tabX(i) && mouseX < tabX(i) + TAB_W && mouseY >= tabY() && mouseY < top) {
                return i;
            }
        }
        return -1;
    }

    private void drawTab(GuiGraphicsExtractor g, int index) {
        int x = tabX(index);
        // on is true for the tab that matches the open tab.
        boolean on = friendsTab == (index == FRIENDS_TAB);
        g.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(skin(), on ? "tab_selected" : "tab"),
                x, tabY(), TAB_W, on ? TAB_SELECTED_H : TAB_H);
        // The roster tab shows the picked allay's head, or the first allay's when nothing is
        // picked.
        CompoundTag tag = index == FRIENDS_TAB ? null
                : pickedTag() != null ? pickedTag() : allays.isEmpty() ? null : allays.get(0);
        if (index == FRIENDS_TAB) {
            g.blitSprite(RenderPipelines.GUI_TEXTURED, FRIENDS_ICON, x + 6, tabY() + 5, 16, 16);
        } else if (tag != null) {
            head(g, tag, x + 5, tabY() + 4, 18);
        } else {
            // No allays: a spawn egg stands in for the head.
            g.item(new ItemStack(Items.ALLAY_SPAWN_EGG), x + 6, tabY() + 5);
        }
    }

    private void face(GuiGraphicsExtractor g, UUID id, int x, int y, int size) {
        // A player missing from the connection's player list, or the lack of a connection, gets
        // the default skin for their UUID.
        PlayerInfo info = minecraft.getConnection() == null ? null
                : minecraft.getConnection().getPlayerInfo(id);
        PlayerFaceExtractor.extractRenderState(g, info != null ? info.getSkin() : DefaultPlayerSkin.get(id),
                x, y, size);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (help != null) {
            help.scroll(scrollY);
            return true;
        }
        // Scrolling up moves 1 row toward the top, and scrolling down moves 1 row toward the end.
        // The mouse's side of INFO_X decides which list moves.
        int step = scrollY > 0 ? -1 : scrollY < 0 ? 1 : 0;
        if (friendsTab) {
            if (mouseX < left + INFO_X) {
                friendScroll = Mth.clamp(friendScroll + step, 0, Math.max(0, friends.size() - visibleRows()));
            } else {
                offerScroll = Mth.clamp(offerScroll + step, 0, Math.max(0, offers.size() - OFFER_ROWS));
            }
            return true;
        }
        if (mouseX < left + INFO_X) {
            listScroll = Mth.clamp(listScroll + step, 0, Math.max(0, shown.size() - visibleRows()));
        } else {
            // The message scroll has only a lower bound here. renderInfo clamps it against the
            // number of wrapped lines.
            messageScroll = Math.max(0, messageScroll + step);
        }
        return true;
    }

    private int rowAt(double mouseX, double mouseY) {
        int x = left + LIST_X;
        int y = top + PANEL_Y + 4;
        if (mouseX < x || mouseX >= x + LIST_W || mouseY < y) {
            return -1;
        }
        int row = (int) ((mouseY - y) / ROW);
        int index = row + listScroll;
        return row < visibleRows() && index < shown.size() ? index : -1;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        String skin = skin();

        // The unselected tab is drawn before the window so the window covers its foot, and the
        // selected tab after, so it sits on top.
        drawTab(g, friendsTab ? 0 : FRIENDS_TAB);
        g.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(skin, "window"), left, top, WIDTH, HEIGHT);
        drawTab(g, friendsTab ? FRIENDS_TAB : 0);
        // The count reads as filtered whenever a filter or a non-blank search is active.
        Component count = friendsTab
                ? Component.translatable("screen.allayfolks.roster.friends.count", friends.size())
                : !filtered() && search.isBlank()
                        ? Component.translatable("screen.allayfolks.roster.count", title, allays.size())
                        : Component.translatable("screen.allayfolks.roster.count_filtered",
                                title, shown.size(), allays.size());
        // With the search box shown, the ribbon is capped so it stays clear of it.
        int ribbonW = Math.max(90, font.width(count) + 20);
        if (searchBox != null) {
            ribbonW = Math.min(ribbonW, 106);
        }
        g.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(skin, "header"),
                left + LIST_X - 4, top + 5, ribbonW, 15);
        g.text(this.font, fit(count, ribbonW - 10),
                left + LIST_X + 2, top + 9, ARGB.opaque(0xFFFFFF), true);
        HelpPanel.drawButton(g, this.font, skin, helpX(), helpY(), mouseX, mouseY, help != null);
        g.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(skin, "inset"),
                left + LIST_X, top + PANEL_Y, LIST_W, 164);
        g.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(skin, "inset"),
                left + INFO_X, top + PANEL_Y, WIDTH - INFO_X - 8, 164);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        shiftHints.tick();
        PopupList popup = this.popup;
        int realMouseX = mouseX;
        int realMouseY = mouseY;
        // Moving the mouse to -1,-1 keeps widgets and page hovers from reacting under an overlay,
        // while the popup still gets the real position.
        if (help != null || popup != null) {
            mouseX = -1;
            mouseY = -1;
        }
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        hovers.clear();
        // With help open, the page is drawn under the panel and the popup is not drawn.
        if (help != null) {
            renderPage(g, mouseX, mouseY);
            help.render(g, this.font);
            return;
        }
        renderPage(g, mouseX, mouseY);
        if (popup != null) {
            popup.render(g, this.font, realMouseX, realMouseY);
            List<Component> tip = popup.tooltipAt(realMouseX, realMouseY);
            if (!tip.isEmpty()) {
                g.setComponentTooltipForNextFrame(this.font, wrap(tip), realMouseX, realMouseY);
            }
        }
    }

    private void renderPage(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // The tab hovers are added first, so they win over any later box that overlaps them.
        hover(tabX(0), tabY(), TAB_W, TAB_H - 3, title);
        hover(tabX(FRIENDS_TAB), tabY(), TAB_W, TAB_H - 3,
                Component.translatable("screen.allayfolks.roster.friends"));
        if (friendsTab) {
            renderFriends(g, mouseX, mouseY);
        } else if (allays.isEmpty()) {
            Component empty = Component.translatable("screen.allayfolks.roster.none");
            g.text(this.font, empty, left + (WIDTH - this.font.width(empty)) / 2, top + 98, ARGB.opaque(AllayGui.FAINT), false);
        } else {
            renderList(g, mouseX, mouseY);
            if (shown.isEmpty()) {
                Component none = Component.translatable("screen.allayfolks.roster.none_shown");
                g.textWithWordWrap(this.font, none, left + LIST_X + 6, top + PANEL_Y + 8, LIST_W - 12, ARGB.opaque(AllayGui.FAINT), false);
            }
            CompoundTag tag = pickedTag();
            if (tag != null) {
                renderInfo(g, tag, mouseX, mouseY);
            }
        }

        // Only the first box under the mouse shows its tooltip, and none shows while any widget is
        // under the mouse.
        for (Hover hover : hovers) {
            if (mouseX >= hover.x && mouseX < hover.x + hover.width
                    && mouseY >= hover.y && mouseY < hover.y + hover.height
                    && this.children().stream().noneMatch(child -> child.isMouseOver(mouseX, mouseY))) {
                g.setComponentTooltipForNextFrame(this.font, wrap(hover.tooltip), mouseX, mouseY);
                break;
            }
        }
    }

    private int helpX() {
        // The help button sits 7 pixels in from the window's right edge.
        return left + WIDTH - HelpPanel.BUTTON - 7;
    }

    private int helpY() {
        return top + 7;
    }

    private void playClick() {
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    private void hover(int x, int y, int width, int height, Component... tooltip) {
        // Empty parts are dropped, and nothing is added if none are left, so an allay without a
        // hint gets a shorter tooltip.
        List<Component> tip = Arrays.stream(tooltip).filter(c -> !c.getString().isEmpty()).toList();
        if (!tip.isEmpty()) {
            hovers.add(new Hover(x, y, width, height, tip));
        }
    }

    private List<Component> wrap(List<Component> tooltip) {
        List<Component> out = new ArrayList<>();
        // Each line is split to the paper tooltip width and each row rebuilt as a literal with the
        // whole line's style, so styles set only on parts of a line are not kept.
        for (Component line : AllayGui.shiftTooltip(tooltip)) {
            for (FormattedCharSequence row : font.split(line, PaperTooltips.wrapWidth())) {
                StringBuilder text = new StringBuilder();
                row.accept((i, style, codePoint) -> {
                    text.appendCodePoint(codePoint);
                    return true;
                });
                out.add(Component.literal(text.toString()).withStyle(line.getStyle()));
            }
        }
        return out;
    }

    private static Component statusHint(CompoundTag tag) {
        // Away, inside and jar use fixed hints. Any other place shows the roster's StatusHint
        // text.
        return switch (tag.getStringOr("Place", "")) {
            case "away" -> Component.translatable("screen.allayfolks.roster.away_hint");
            case "inside" -> Component.translatable("screen.allayfolks.roster.inside_hint");
            case "jar" -> Component.translatable("screen.allayfolks.roster.in_jar_hint");
            default -> text(tag, "StatusHint");
        };
    }

    private void renderFriends(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int x = left + LIST_X + 3;
        int y = top + PANEL_Y + 4;
        int hovered = friendAt(mouseX, mouseY);
        boolean scrolls = friends.size() > visibleRows();
        int strip = scrolls ? 5 : 0;
        // The empty message is drawn over the list area. The loop below then draws nothing.
        if (friends.isEmpty()) {
            g.textWithWordWrap(this.font, Component.translatable("screen.allayfolks.roster.friends.none"),
                    left + LIST_X + 6, top + PANEL_Y + 8, LIST_W - 12, ARGB.opaque(AllayGui.FAINT), false);
        }
        for (int row = 0; row < visibleRows(); row++) {
            int index = row + friendScroll;
            if (index >= friends.size()) {
                break;
            }
            CompoundTag friend = friends.get(index);
            int rowY = y + row * ROW;
            if (index == hovered) {
                g.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(skin(), "row_highlight"),
                        x - 1, rowY, LIST_W - 4 - strip, 21);
            }
            face(g, friend.read("Id", UUIDUtil.CODEC).orElse(null), x + 1, rowY + 2, 16);
            int textX = x + 21;
            // The name and status text stop 2 pixels short of the remove mark.
            int textW = removeX() - textX - 2;
            boolean online = friend.getBooleanOr("Online", false);
            g.text(this.font, fit(Component.literal(friend.getStringOr("Name", "")), textW),
                    textX, rowY + 2, ARGB.opaque(AllayGui.TEXT), false);
            g.text(this.font,
                    Component.translatable(online ? "screen.allayfolks.roster.friends.online"
                            : "screen.allayfolks.roster.friends.offline"),
                    textX, rowY + 11, ARGB.opaque(online ? AllayGui.GOOD : AllayGui.FAINT), false);
            // The remove mark appears only on the hovered row, and it turns to the warning colour
            // once the pointer is over its zone.
            if (index == hovered) {
                boolean hotX = mouseX >= removeX();
                g.text(this.font, "\u2715", removeX() + 2, rowY + 6,
                        ARGB.opaque(hotX ? AllayGui.WARN : AllayGui.FAINT), false);
                if (hotX) {
                    hover(removeX(), rowY, LIST_W, 21,
                            Component.translatable("screen.allayfolks.roster.friends.remove",
                                    friend.getStringOr("Name", "")));
                }
            }
        }
        AllayGui.scrollbar(g, left + LIST_X + LIST_W - 3 - 3, y, visibleRows() * ROW - 1,
                friendScroll, visibleRows(), friends.size());

        // Right pane: the add box (built in initFriends) and the friend offers.
        int infoX = left + INFO_X + 6;
        int infoW = WIDTH - INFO_X - 8 - 12;
        g.text(this.font, Component.translatable("screen.allayfolks.roster.friends.add_title"),
                infoX, top + PANEL_Y + 6, ARGB.opaque(AllayGui.TEXT), false);
        // The warning takes the place of the offers heading while its countdown runs.
        if (unknownFriendTicks > 0) {
            g.text(this.font,
                    fit(Component.translatable("screen.allayfolks.roster.friends.unknown",
                            unknownFriend), infoW),
                    infoX, top + OFFERS_Y, ARGB.opaque(AllayGui.WARN), false);
        } else {
            g.text(this.font, Component.translatable("screen.allayfolks.roster.friends.offers"),
                    infoX, top + OFFERS_Y, ARGB.opaque(AllayGui.FAINT), false);
        }
        int offerY = top + OFFERS_Y + 10;
        if (offers.isEmpty()) {
            g.text(this.font, Component.translatable("screen.allayfolks.roster.friends.no_offers"),
                    infoX, offerY + 2, ARGB.opaque(AllayGui.FAINT), false);
        }
        int hoveredOffer = offerAt(mouseX, mouseY);
        for (int row = 0; row < OFFER_ROWS; row++) {
            int index = row + offerScroll;
            if (index >= offers.size()) {
                break;
            }
            CompoundTag offer = offers.get(index);
            int rowY = offerY + row * OFFER_ROW;
            if (index == hoveredOffer) {
                g.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(skin(), "row_highlight"),
                        infoX - 2, rowY, infoW + 4, 13);
                hover(infoX - 2, rowY, infoW + 4, 13,
                        Component.translatable("screen.allayfolks.roster.friends.add_hint",
                                offer.getStringOr("Name", "")));
            }
            face(g, offer.read("Id", UUIDUtil.CODEC).orElse(null), infoX, rowY + 1, 11);
            g.text(this.font, fit(Component.literal(offer.getStringOr("Name", "")), infoW - 16),
                    infoX + 15, rowY + 3, ARGB.opaque(AllayGui.TEXT), false);
        }
        // The scrollbar spans five offer rows: 5 * 14 - 1 = 69 pixels.
        AllayGui.scrollbar(g, infoX + infoW + 2, offerY, 5 * OFFER_ROW - 1,
                offerScroll, OFFER_ROWS, offers.size());
        // The note is placed just below the fifth offer row, whether or not that many offers
        // exist.
        g.textWithWordWrap(this.font,
                Component.translatable("screen.allayfolks.roster.friends.can"),
                infoX, offerY + OFFER_ROWS * OFFER_ROW + 3, infoW,
                ARGB.opaque(AllayGui.FAINT), false);
    }

    private void renderList(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int x = left + LIST_X + 3;
        int y = top + PANEL_Y + 4;
        int hovered = rowAt(mouseX, mouseY);
        boolean scrolls = shown.size() > visibleRows();
        int strip = scrolls ? 5 : 0;

        for (int row = 0; row < visibleRows(); row++) {
            int index = row + listScroll;
            if (index >= shown.size()) {
                break;
            }
            CompoundTag tag = shown.get(index);
            int rowY = y + row * ROW;
            boolean sel = tag.read("Id", UUIDUtil.CODEC).orElse(null).equals(picked);
            // The picked row and the hovered row both get the highlight.
            if (sel || index == hovered) {
                g.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(skin(), "row_highlight"),
                        x - 1, rowY, LIST_W - 4 - strip, 21);
            }
            head(g, tag, x - 1, rowY + 1, 19);
            int textX = x + 21;
            int textW = LIST_W - 26 - strip;

            // A favourite's star takes the end of the name line, so the name makes room.
            boolean fave = tag.getBooleanOr("Favourite", false);
            // A favourite's name loses STAR_W pixels so it does not run under the star at starX.
            int nameW = fave ? textW - STAR_W : textW;
            if (fave) {
                drawStar(g, true, false, starX(), rowY + 2);
            }
            if (AllayFinder.isFinding(tag.read("Id", UUIDUtil.CODEC).orElse(null))) {
                // A small scaled note at the end of the name line for an allay being found.
                Component badge = Component.translatable("screen.allayfolks.roster.tracking");
                // The badge is drawn at 0.6 scale and right-aligned to the end of the name space.
                // The name then loses ceil(badge width) + 2 pixels. Example: a 40-pixel badge is
                // drawn 24 wide, and the name gives up 26.
                float badgeW = this.font.width(badge) * 0.6F;
                g.pose().pushMatrix();
                g.pose().translate(textX + nameW - badgeW, rowY + 3);
                g.pose().scale(0.6F, 0.6F);
                g.text(this.font, badge, 0, 0, ARGB.opaque(0xB07A00), false);
                g.pose().popMatrix();
                nameW -= Mth.ceil(badgeW) + 2;
            }
            g.text(this.font, fit(nameOf(tag), nameW), textX, rowY + 2, ARGB.opaque(AllayGui.TEXT), false);
            // The status line uses the full text width, since the star and the badge sit only on
            // the name line.
            g.text(this.font, fit(shortStatus(tag), textW), textX, rowY + 11, ARGB.opaque(statusColor(tag)), false);

            // The row tooltip has the name in yellow, the short status, and the hint in grey.
            hover(x - 1, rowY, LIST_W - 4 - strip, 21, nameOf(tag).copy().withStyle(ChatFormatting.YELLOW),
                    shortStatus(tag), statusHint(tag).copy().withStyle(ChatFormatting.GRAY));
        }
        AllayGui.scrollbar(g, left + LIST_X + LIST_W - 3 - 3, y, visibleRows() * ROW - 1,
                listScroll, visibleRows(), shown.size());
    }

    private void renderInfo(GuiGraphicsExtractor g, CompoundTag tag, int mouseX, int mouseY) {
        int x = left + INFO_X + 6;
        int width = WIDTH - INFO_X - 8 - 12;
        int y = top + PANEL_Y + 6;

        // The head is drawn at 21 pixels, and the name and kind text start 22 pixels to its right.
        head(g, tag, x - 2, y - 3, 21);

        Component name = nameOf(tag);
        Component kind = variantName(tag);
        // When the kind text equals the name, only one line is drawn, moved down 4 pixels to sit
        // centred by the head.
        boolean distinct = !name.getString().equals(kind.getString());
        g.text(this.font, fit(name, width - 22 - STAR_W), x + 22, distinct ? y : y + 4, ARGB.opaque(AllayGui.TEXT), false);
        if (distinct) {
            g.text(this.font, fit(kind, width - 22 - STAR_W), x + 22, y + 9, ARGB.opaque(AllayGui.FAINT), false);
        }

        boolean fave = tag.getBooleanOr("Favourite", false);
        boolean hot = overInfoStar(mouseX, mouseY);
        // The star is drawn at top + PANEL_Y + 6, and drawStar raises it by one, so it lines up
        // with the overInfoStar box.
        drawStar(g, fave, hot, left + WIDTH - 20 - STAR_W + 4, top + PANEL_Y + 6);
        hover(left + WIDTH - 20 - STAR_W + 3, top + PANEL_Y + 4, STAR_W + 1, STAR_W,
                Component.translatable(fave ? "screen.allayfolks.roster.favourite_remove"
                        : "screen.allayfolks.roster.favourite_add"));

        y += 22;
        // The no-job hint is only added when the allay has no Job.
        Component job = tag.contains("Job")
                ? Component.translatable("screen.allayfolks.allay.job_line", text(tag, "Job"))
                : Component.translatable("screen.allayfolks.roster.no_job");
        if (!tag.contains("Job")) {
            hover(x, y, width, LINE - 1, Component.translatable("screen.allayfolks.roster.no_job_hint"));
        }
        y = line(g, job, x, y, width, AllayGui.TEXT);

        // An away allay gets two lines and one tooltip box that spans both.
        if ("away".equals(tag.getStringOr("Place", ""))) {
            // Away mapping: progress and time left, each on its own line.
            Component done = Component.translatable("screen.allayfolks.roster.mapping_done", awayDone(tag));
            Component back = Component.translatable("screen.allayfolks.roster.mapping_back", awayLeft(tag));
            hover(x, y, width, LINE * 2 - 1, done.copy().withStyle(ChatFormatting.YELLOW), back,
                    statusHint(tag).copy().withStyle(ChatFormatting.GRAY));
            y = line(g, done, x, y, width, statusColor(tag));
            y = line(g, back, x, y, width, statusColor(tag));
        } else {
            hover(x, y, width, LINE - 1, statusHint(tag));
            y = line(g, shortStatus(tag), x, y, width, statusColor(tag));
        }

        Component where = where(tag);
        if (where != null) {
            y = line(g, where, x, y, width, AllayGui.TEXT);
        }

        String variant = tag.getStringOr("Variant", "");
        if (!variant.isEmpty()) {
            Component power = Component.translatable("power.allayfolks." + variant);
            hover(x, y, width, LINE - 1, power.copy().withStyle(ChatFormatting.YELLOW),
                    Component.translatable("power.allayfolks." + variant + ".desc"));
            y = line(g, Component.translatable("screen.allayfolks.allay.power", power), x, y, width, AllayGui.TEXT);
        }

        // Health values are rounded up, so 7.2 shows as 8.
        float hearts = tag.getFloatOr("Health", 0);
        float maxHearts = tag.getFloatOr("MaxHealth", 0);
        y = line(g, Component.translatable("screen.allayfolks.roster.health",
                Mth.ceil(hearts), Mth.ceil(maxHearts)), x, y, width, AllayGui.TEXT);

        // The last-seen line appears only for a stale allay.
        if (isStale(tag)) {
            y = line(g, Component.translatable("screen.allayfolks.roster.last_seen",
                    ago(tag.getLongOr("Seen", 0L))), x, y, width, AllayGui.FAINT);
        }

        y += 4;
        g.text(this.font, Component.translatable("screen.allayfolks.roster.messages"), x, y, ARGB.opaque(AllayGui.FAINT), false);
        y += LINE + 1;
        // Messages fill the room above the action buttons, or all of it when there are none.
        int bottom = top + HEIGHT - (find == null && open == null ? 14 : 28);

        // With no messages, a placeholder line is drawn and nothing else.
        ListTag messages = tag.getListOrEmpty("Messages");
        if (messages.isEmpty()) {
            g.text(this.font, Component.translatable("screen.allayfolks.roster.no_messages"),
                    x, y, ARGB.opaque(AllayGui.FAINT), false);
            return;
        }
        // Flattened before scrolling: a message can wrap onto several lines, and the
        // scroll counts lines.
        List<FormattedCharSequence> rows = new ArrayList<>();
        List<Boolean> fresh = new ArrayList<>();
        for (Tag t : messages) {
            CompoundTag message = (CompoundTag) t;
            Component text = Component.translatable("screen.allayfolks.roster.message",
                    ago(message.getLongOr("Time", 0L)), text(message, "Text"));
            boolean first = true;
            for (FormattedCharSequence row : font.split(text, width)) {
                rows.add(row);
                // fresh marks the first row of each message, which is drawn in the text colour.
                // Continuation rows use a darker colour.
                fresh.add(first);
                first = false;
            }
        }
        // Rows are 9 pixels apart. Example: 50 pixels of room give 5 visible rows, and 8 rows of
        // messages cap messageScroll at 3.
        int visible = Math.max(1, (bottom - y) / 9);
        messageScroll = Math.min(messageScroll, Math.max(0, rows.size() - visible));
        // The scrollbar and the loop both start at the current messageScroll, and the loop stops
        // before a row would pass bottom.
        AllayGui.scrollbar(g, x + width + 2, y, visible * 9, messageScroll, visible, rows.size());
        for (int i = messageScroll; i < rows.size() && y + 9 <= bottom; i++, y += 9) {
            g.text(this.font, rows.get(i), x, y,
                    ARGB.opaque(fresh.get(i) ? AllayGui.TEXT : 0x5A4632), false);
        }
    }

    /**
     * If the line fits, it is drawn once and y moves down by LINE. Otherwise the text is cut at
     * the last space inside width, when there is one, and the rest goes on a second line shortened
     * with "...". y then moves down by 2 * LINE - 1.
     */
    private int line(GuiGraphicsExtractor g, Component line, int x, int y, int width, int color) {
        if (this.font.width(line) <= width) {
            g.text(this.font, line.getString(), x, y, ARGB.opaque(color), false);
            return y + LINE;
        }
        String text = line.getString();
        String head = this.font.plainSubstrByWidth(text, width);
        int space = head.lastIndexOf(' ');
        // space > 0 leaves an unbreakable first word cut at the width instead.
        if (space > 0 && head.length() < text.length()) {
            head = head.substring(0, space);
        }
        g.text(this.font, head, x, y, ARGB.opaque(color), false);
        g.text(this.font, fit(Component.literal(text.substring(head.length()).stripLeading()), width),
                x, y + LINE - 1, ARGB.opaque(color), false);
        return y + LINE * 2 - 1;
    }

    /**
     * Text that fits is returned as it is. Otherwise it is cut to leave room for "...", trailing
     * spaces are removed, and "..." is appended.
     */
    private String fit(Component line, int width) {
        String text = line.getString();
        if (this.font.width(text) <= width) {
            return text;
        }
        return this.font.plainSubstrByWidth(text, width - this.font.width("...")).stripTrailing() + "...";
    }

    private static Component text(CompoundTag tag, String key) {
        // Values are component JSON. An empty value, or one that fails to parse, gives an empty
        // component.
        String json = tag.getStringOr(key, "");
        if (json.isEmpty()) {
            return Component.empty();
        }
        Component parsed = ComponentJson.fromJson(json, Minecraft.getInstance().level.registryAccess());
        return parsed == null ? Component.empty() : parsed;
    }

    /** Draws the allay's head with its saved look. */
    private static void head(GuiGraphicsExtractor g, CompoundTag tag, int x, int y, int size) {
        // A Type that EntityNbt cannot resolve draws no head.
        EntityNbt.typeOf(tag.getStringOr("Type", ""))
                .ifPresent(type -> AllayGui.renderHead(g, type,
                        tag.read("Id", UUIDUtil.CODEC).orElse(null), tag.getCompoundOrEmpty("Look"), x, y, size));
    }

    /** The kind's translated name, or the variant id capitalised when it has no
     *  translation. */
    private static Component variantName(CompoundTag tag) {
        String variant = tag.getStringOr("Variant", "");
        String key = "screen.allayfolks.roster.kind." + variant;
        // Capitalises only the first letter: "slime" becomes "Slime". An empty variant uses the
        // translation key.
        if (Language.getInstance().has(key) || variant.isEmpty()) {
            return Component.translatable(key);
        }
        return Component.literal(Character.toUpperCase(variant.charAt(0)) + variant.substring(1));
    }

    public static Component nameOf(CompoundTag tag) {
        // Example: an allay whose name text equals its entity type's description shows its kind
        // instead.
        Component name = text(tag, "Name");
        Component type = EntityNbt.typeOf(tag.getStringOr("Type", ""))
                .map(EntityType::getDescription)
                .orElse(Component.empty());
        // An allay whose name is just its type's name shows its kind instead.
        return name.getString().equals(type.getString()) ? variantName(tag) : name;
    }

    private Component shortStatus(CompoundTag tag) {
        // Jar, inside and away use fixed texts. The away text includes the progress and the time
        // left. Any other place shows the roster's Status text.
        return switch (tag.getStringOr("Place", "")) {
            case "jar" -> Component.translatable("screen.allayfolks.roster.in_jar");
            case "inside" -> Component.translatable("screen.allayfolks.roster.inside");
            case "away" -> Component.translatable("screen.allayfolks.roster.away_mapping",
                    awayDone(tag), awayLeft(tag));
            default -> text(tag, "Status");
        };
    }

    /** The server's clock at the last refresh, run forward locally by the game ticks
     *  since then, so the away countdown runs smoothly between refreshes. */
    private long clock;
    private long clockAt;
    /**
     * Adds the game ticks since the last read, never less than zero. Example: Clock 1000 read at
     * game time 500, viewed at 560, gives 1060.
     */
    private long clockNow() {
        Minecraft mc = Minecraft.getInstance();
        return clock + Math.max(0L, (mc.level == null ? 0L : mc.level.getGameTime()) - clockAt);
    }

    private String awayLeft(CompoundTag tag) {
        // Ticks are rounded up to whole seconds before formatting. Example: 21 ticks left give 2.
        long ticksLeft = Math.max(0L, tag.getLongOr("Back", 0L) - clockNow());
        return AbstractModAllay.clock((ticksLeft + 19) / 20);
    }

    private int awayDone(CompoundTag tag) {
        // Gives the progress from Start to Back as a percentage, clamped to 0–100, and 100 when
        // the span is zero or negative. Example: Start 1000, Back 3000 and clockNow 1500 give 25.
        long span = tag.getLongOr("Back", 0L) - tag.getLongOr("Start", 0L);
        return span <= 0 ? 100 : (int) Mth.clamp(
                (clockNow() - tag.getLongOr("Start", 0L)) * 100 / span, 0, 100);
    }

    private static int statusColor(CompoundTag tag) {
        // The trouble flag decides between the warning colour and the good colour for the status
        // lines.
        return tag.getBooleanOr("Trouble", false) ? AllayGui.WARN : AllayGui.GOOD;
    }

    /** Where the allay is: its mapping area, its jar, or its distance from you. */
    @Nullable
    private Component where(CompoundTag tag) {
        // Away with a 4-entry Area shows its size and a position derived from it. Example: {0, 0,
        // 1, 1} gives "2 x 2" and (0 + 1 + 1) * 8 = 16 on each axis. A jar shows its X, Y and Z.
        String place = tag.getStringOr("Place", "");
        int[] area = tag.getIntArray("Area").orElse(new int[0]);
        if ("away".equals(place) && area.length == 4) {
            return Component.translatable("screen.allayfolks.roster.mapping_area",
                    (area[2] - area[0] + 1) + " x " + (area[3] - area[1] + 1),
                    (area[0] + area[2] + 1) * 8, (area[1] + area[3] + 1) * 8);
        }
        if ("jar".equals(place)) {
            return Component.translatable("screen.allayfolks.roster.at",
                    tag.getIntOr("X", 0), tag.getIntOr("Y", 0), tag.getIntOr("Z", 0));
        }
        Minecraft mc = Minecraft.getInstance();
        // No player, or a different dimension, shows the allay's Dimension string.
        if (mc.player == null
                || !mc.player.level().dimension().identifier().toString().equals(tag.getStringOr("Dimension", ""))) {
            return Component.translatable("screen.allayfolks.roster.elsewhere", tag.getStringOr("Dimension", ""));
        }
        int distance = (int) Math.sqrt(mc.player.distanceToSqr(
                tag.getIntOr("X", 0) + 0.5, tag.getIntOr("Y", 0), tag.getIntOr("Z", 0) + 0.5));
        // A following allay close by needs no location line.
        if (tag.getBooleanOr("Following", false) && distance < 32) {
            return null;
        }
        // An allay within 8 blocks reads as nearby. Otherwise the distance is shown, worded as at
        // home when X and Z are both within 48 of the Home block.
        if (distance < 8) {
            return Component.translatable("screen.allayfolks.roster.nearby");
        }
        int[] house = tag.getIntArray("Home").orElse(new int[0]);
        boolean atHome = house.length == 3
                && Math.abs(house[0] - tag.getIntOr("X", 0)) < 48
                && Math.abs(house[2] - tag.getIntOr("Z", 0)) < 48;
        return Component.translatable(atHome ? "screen.allayfolks.roster.at_home_away"
                : "screen.allayfolks.roster.away", distance);
    }

    /**
     * The server time from the last roster tag. isStale and ago measure against it.
     */
    private long now;

    private boolean isStale(CompoundTag tag) {
        // Stale means the allay is in the world and its Seen time is more than 200 behind now.
        return "world".equals(tag.getStringOr("Place", "")) && (now - tag.getLongOr("Seen", 0L)) > 200L;
    }

    private Component ago(long game) {
        // Example: 90000 since gives 75 minutes, which is shown as 1 hour. Below 48 hours the text
        // counts hours, and from 48 hours on it counts days.
        long since = Math.max(0L, now - game);
        long minutes = since / 1200L;
        if (minutes < 1) {
            return Component.translatable("screen.allayfolks.roster.just_now");
        }
        if (minutes < 60) {
            return Component.translatable("screen.allayfolks.roster.minutes", minutes);
        }
        long hours = minutes / 60;
        return hours < 48 ? Component.translatable("screen.allayfolks.roster.hours", hours)
                : Component.translatable("screen.allayfolks.roster.days", hours / 24);
    }

    /**
     * One tooltip box registered during a frame. renderPage tests it against the mouse position.
     */
    private record Hover(int x, int y, int width, int height, List<Component> tooltip) {}

    /**
     * Window corners for PaperTooltips, matching the layout set in init.
     */
    @Override
    public int windowLeft() {
        return left;
    }

    @Override
    public int windowTop() {
        return top;
    }
}
