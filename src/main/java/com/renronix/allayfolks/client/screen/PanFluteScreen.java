/*
 * Shows a five-pipe pan flute that the player plays with number keys or mouse button 1. Each note
 * sounds at once and is also sent to the server. A tray collects up to five notes in `played`.
 * With `allay` at zero or more, the tray is saved to that allay through the save button. Otherwise
 * five notes go out as a call, or free play just keeps the latest five. Server replies arrive
 * through the static `booked`, `asked` and `answered` hooks, which act only on an open instance.
 * While `waiting` is true, pipe input and sending are blocked until `answer` clears it. The `book`
 * tag drives the side page of booked allays, the link switch and the summons card's follow-up.
 */
package com.renronix.allayfolks.client.screen;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.colony.ComponentJson;
import com.renronix.allayfolks.item.PanFluteSongs;
import com.renronix.allayfolks.registry.ModItems;
import com.renronix.allayfolks.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public class PanFluteScreen extends Screen {
    /**
     * Every blit passes the full sheet size TEX_W x TEX_H, so the u and v arguments throughout are
     * pixel coordinates on a 256x304 sheet.
     */
    private static final Identifier TEXTURE = AllayFolks.id("textures/gui/pan_flute.png");
    private static final Identifier PAGE_TEXTURE = AllayFolks.id("textures/gui/pan_flute_page.png");
    private static final Identifier CARD_TEXTURE = AllayFolks.id("textures/gui/pan_flute_card.png");
    private static final int TEX_W = 256;
    private static final int TEX_H = 304;

    /**
     * The window occupies the sheet's top-left 196x200 pixels, and FRAME is the border width used
     * to inset the title, the songs button and the switch.
     */
    private static final int WIN_W = 196;
    private static final int WIN_H = 200;
    private static final int FRAME = 9;

    /**
     * Each pipe cell is 22x86 on the sheet, starting at v=202. The hovered versions sit LIT_X=110
     * pixels further right. PIPE_W and LENGTHS give each pipe's clickable width and height, the
     * first pipe the longest.
     */
    private static final int CELL_W = 22;
    private static final int CELL_H = 86;
    private static final int PIPE_W = 18;
    private static final int PIPE_Y = 202;
    private static final int LIT_X = 110;
    private static final int[] LENGTHS = {84, 74, 64, 55, 46};

    /**
     * The pipe row's offset from the window corner, shared by drawing, hit testing, note spawning
     * and the digit boxes.
     */
    private static final int PIPES_X = 43;
    private static final int PIPES_Y = 40;

    /**
     * Tray pegs are 12x12 in a sheet column at u=222. A note n uses v=(n+1)*12, so note 0 sits at
     * v=12 and v=0 is the empty peg.
     */
    private static final int DOT = 12;
    private static final int DOT_X = 222;
    private static final int DOTS_Y = 144;
    /**
     * The tray starts 54 px into the window, and each peg is drawn 6 px further in, 16 px apart.
     */
    private static final int TRAY_X = 54;

    /**
     * The switch sprite's off state is at v=76 and its on state directly below, at v=88.
     */
    private static final int SWITCH_X = 222;
    private static final int SWITCH_Y = 76;
    private static final int SWITCH_W = 22;
    private static final int SWITCH_H = 12;

    /**
     * INK marks bright text and a freshly lit pipe digit, SOFT_INK hints and idle digits.
     * LIT_TICKS is how many ticks a digit stays bright after its pipe plays.
     */
    private static final int INK = 0xFFF4E7C9;
    private static final int SOFT_INK = 0xFFA9C4A0;
    private static final int LIT_TICKS = 6;

    /**
     * The band strip comes from v=289 on the sheet. BAND_AT works out to 40-26=14, so the band is
     * drawn 14 px below the top of the pipes.
     */
    private static final int BAND_Y = 289;
    private static final int BAND_H = 8;
    private static final int BAND_AT = PIPES_Y - 26;

    /**
     * The note sprite is 11x13 at (222,104), tinted per note. A played note lives NOTE_TICKS=22
     * ticks, and NOTE_COLOURS is indexed by pipe number.
     */
    private static final int NOTE_X = 222;
    private static final int NOTE_Y = 104;
    private static final int NOTE_W = 11;
    private static final int NOTE_H = 13;
    private static final int NOTE_TICKS = 22;
    private static final int[] NOTE_COLOURS = PanFluteSongs.COLOURS;

    /**
     * How many ticks a pipe quivers after it is played; `shakeOf` fades the wobble to zero over
     * this span.
     */
    private static final int SHAKE_TICKS = 8;

    /**
     * Each twinkle is {x, y, kind} relative to the window. Kind 1 twinkles slower, in a warm
     * colour with a halo. Kind 0 twinkles faster, in a cool colour.
     */
    private static final int[][] TWINKLES = {
            {26, 31, 1}, {168, 31, 0}, {30, 104, 0}, {166, 96, 1}, {18, 78, 1},
            {176, 62, 0}, {64, 30, 0}, {138, 114, 1}, {40, 150, 0}, {152, 150, 1},
    };

    /** The idle notes drifting up behind the pipes. */
    private static final int DRIFT_TICKS = 90;
    /**
     * Cap on the idle flock; `tick` only spawns while fewer than six are drifting.
     */
    private static final int DRIFT_MAX = 6;

    /** The summons card. */
    private static final int ASK_W = 168;
    /**
     * The card is 168x100, drawn 38 px below the window top, with a 26 px allay head.
     */
    private static final int ASK_H = 100;
    private static final int ASK_Y = 38;
    private static final int ASK_HEAD = 26;

    /** Warning colour, for an allay that would leave its home. */
    private static final int ASK_WARN = 0xFFFFA48C;

    /** The side page: fixed size, right beside the window. */
    private static final int PAGE_W = 120;
    /**
     * Book row i starts at top + 24 + 29*i, so row 0 is at top+24 and row 2 at top+82.
     */
    private static final int ROW_TOP = 24;
    private static final int ROW_H = 29;

    /** Whether the song book is shown; static so the choice outlives the screen. */
    private static boolean bookShown = true;

    /** Negative plays freely; otherwise the allay being taught a song. */
    private final int allay;

    /** The notes being played right now - up to five. */
    private final List<Integer> played = new ArrayList<>();
    /**
     * Per-pipe state indexed 0..4: remaining lit ticks, remaining shake ticks, and whether the
     * pipe is held so a repeat press plays nothing.
     */
    private final int[] lit = new int[5];
    private final int[] shake = new int[5];
    private final boolean[] down = new boolean[5];
    /**
     * The pipe pressed by mouse, remembered so the mouse release frees that same pipe; -1 means
     * none.
     */
    private int mousePipe = -1;

    /**
     * Notes rising from pipes, each dropped by `tick` once its age reaches NOTE_TICKS.
     */
    private final List<FloatingNote> notes = new ArrayList<>();
    /** The idle flock: notes that just drift up past the rows. */
    private final List<FloatingNote> drifting = new ArrayList<>();
    private final Random random = new Random();
    /**
     * Tick counter that drives twinkle phases and the card head's bob.
     */
    private int ticks;

    /**
     * `free` is free play, toggled only outside teaching. `waiting` is true from a send or a card
     * until the server's answer, or a cancel, clears it.
     */
    private boolean free;
    private boolean waiting;
    @Nullable
    private Component status;
    /**
     * Ticks left before `status` is cleared; replies set it to 80.
     */
    private int statusTicks;

    /**
     * Window corner, recomputed by every `init` from the current screen size.
     */
    private int left;
    private int top;

    @Nullable
    private FluteButton save;

    /** The open summons card; its own buttons live only while it does. */
    @Nullable
    private PanFluteSongs.Ask asking;
    private final List<FluteButton> askButtons = new ArrayList<>();
    /** The allay whose removal is waiting on its yes/no. */
    @Nullable
    private UUID removing;
    /** Counts the card's pop-in. */
    private int askTicks;

    /**
     * The book tag from the server. Keys read here are Song, Entries, Slots, HasSong, Linked and
     * Used; a missing key falls back to each read's default.
     */
    private CompoundTag book;

    /** Whether to book the allay on saving, while it has no song on file yet. */
    private boolean bookWish;

    /** The allay's known song is on display, not in progress - playing replaces it. */
    private boolean showingKnown;

    /**
     * Picks the teaching or playing title by the sign of `allay`.
     */
    public PanFluteScreen(int allay, Component allayName, CompoundTag book) {
        super(Component.translatable(allay >= 0 ? "screen.allayfolks.pan_flute.teach_title"
                : "screen.allayfolks.pan_flute.title", allayName));
        this.allay = allay;
        this.book = book;
        int[] known = book.getIntArray("Song").orElse(new int[0]);
        // A known song prefills the tray only when teaching and only when it has exactly five
        // notes. A shorter or absent array leaves the tray empty.
        if (allay >= 0 && known.length == 5) {
            for (int note : known) {
                played.add(note);
            }
            showingKnown = true;
        }
    }

    /**
     * Opens a fresh screen from the server's open payload, discarding any previous tray.
     */
    public static void open(PanFluteSongs.Open payload) {
        Minecraft.getInstance().gui.setScreen(new PanFluteScreen(payload.allay(), payload.name(), payload.book()));
    }

    /** The server sent a changed book; rebuild the pages from it (the text rides along). */
    public static void booked(PanFluteSongs.Book payload) {
        // Ignored when a different screen is open. An empty text keeps the current status line.
        if (Minecraft.getInstance().gui.screen() instanceof PanFluteScreen screen) {
            screen.book = payload.book();
            if (!payload.text().getString().isEmpty()) {
                screen.status = payload.text();
                screen.statusTicks = 80;
            }
            // Rebuilds the widgets so the page's rows and crosses match the new entries.
            screen.rebuildWidgets();
        }
    }

    /** An allay asked to come; the card opens. */
    public static void asked(PanFluteSongs.Ask ask) {
        // The card only opens on an open flute screen; otherwise the request is dropped here.
        if (Minecraft.getInstance().gui.screen() instanceof PanFluteScreen screen) {
            screen.ask(ask);
        }
    }

    public static void answered(PanFluteSongs.Answer answer) {
        // Forwards the server's verdict to the open screen, which clears `waiting`.
        if (Minecraft.getInstance().gui.screen() instanceof PanFluteScreen screen) {
            screen.answer(answer);
        }
    }

    private boolean teaching() {
        return allay >= 0;
    }

    @Override
    protected void init() {
        left = (width - WIN_W) / 2;
        top = (height - WIN_H) / 2;
        // Cleared first so `updateSave` never touches a button from an earlier layout when not
        // teaching.
        save = null;
        if (teaching()) {
            // Save sits in the bottom-right corner: x = left+196-8-42 = left+146, y = top+200-8-14
            // = top+178.
            save = addRenderableWidget(new FluteButton(left + WIN_W - 8 - 42, top + WIN_H - 8 - 14, 42, 14,
                    Component.translatable("screen.allayfolks.pan_flute.save"), button -> send()));
        }

        /* The little cross beside the tray clears it. */
        FluteButton clear = addRenderableWidget(new FluteButton(left + TRAY_X + 5 * (DOT + 4) + 8 + 4, top + DOTS_Y - 1,
                14, 14, Component.literal("\u00d7"), button -> {
            // Ignored while waiting, so a sent song stays shown until the answer.
            if (!waiting) {
                played.clear();
                showingKnown = false;
                status = null;
                updateSave();
            }
        }));
        clear.setTooltip(Tooltip.create(
                Component.translatable("screen.allayfolks.pan_flute.clear")));

        if (!teaching()) {
            FluteButton songs = addRenderableWidget(new FluteButton(left + FRAME + 4, top + FRAME + 4, 14, 14,
                    Component.literal("\u266a"), button -> {
                // The static flag keeps the choice for the next screen; rebuilding adds or drops
                // the page's buttons.
                bookShown = !bookShown;
                rebuildWidgets();
            }));
            songs.setTooltip(Tooltip.create(
                    Component.translatable("screen.allayfolks.pan_flute.book_button")));

            if (bookShown) {
                ListTag entries = book.getListOrEmpty("Entries");
                boolean stillThere = false;
                // Rows stop at `slots()` even when there are more entries, matching what
                // `drawBook` draws.
                for (int i = 0; i < entries.size() && i < slots(); i++) {
                    UUID id = entries.getCompoundOrEmpty(i).read("Id", UUIDUtil.CODEC).orElse(null);
                    int ry = top + ROW_TOP + i * ROW_H;
                    // Only the row whose Id matches `removing` gets the yes/no pair; an entry
                    // without an Id always gets the cross.
                    if (id != null && id.equals(removing)) {
                        /* Yes/no in place of the row's cross. */
                        stillThere = true;
                        addRenderableWidget(new FluteButton(pageX() + 34, ry + 14, 30, 11,
                                Component.translatable("gui.yes"), button -> {
                            removing = null;
                            // No rebuild here, so the row's buttons stay until the next rebuild,
                            // such as the one `booked` triggers.
                            ClientPacketDistributor.sendToServer(new PanFluteSongs.Unlink(id));
                        }));
                        addRenderableWidget(new FluteButton(pageX() + 68, ry + 14, 30, 11,
                                Component.translatable("gui.no"), button -> {
                            removing = null;
                            rebuildWidgets();
                        }));
                    } else {
                        /* The cross in the row's corner. */
                        FluteButton remove = addRenderableWidget(new FluteButton(pageX() + PAGE_W - 25, ry + 1, 11, 11,
                                Component.literal("\u00d7"), button -> {
                            // Marking the row and rebuilding swaps its cross for yes/no on the
                            // next `init`.
                            removing = id;
                            rebuildWidgets();
                        }));
                        remove.setTooltip(Tooltip.create(
                                Component.translatable("screen.allayfolks.pan_flute.book_remove")));
                    }
                }
                // If the marked entry is no longer listed, the mark is dropped so it cannot match
                // a later row.
                if (!stillThere) {
                    removing = null;
                }
            }
        }

        // Rebuilding has already removed the old card buttons from the screen, so the list is
        // emptied and refilled only while a card is open.
        askButtons.clear();
        if (asking != null) {
            addAskButtons();
        }
        // Re-applied because the save button is new after every rebuild.
        updateSave();
    }

    private void ask(PanFluteSongs.Ask ask) {
        // Sets `waiting` so pipes, clear and save stay blocked while the card is up.
        waiting = true;
        asking = ask;
        askTicks = 0;
        status = null;
        addAskButtons();
        updateSave();
    }

    private void addAskButtons() {
        // Buttons sit 28 px above the card's bottom (top+110) and are centred on left+98: call at
        // left+42, cancel at left+102.
        int y = top + ASK_Y + ASK_H - 28;
        int mid = left + WIN_W / 2;
        FluteButton call = addRenderableWidget(new FluteButton(mid - 56, y, 52, 14,
                Component.translatable("screen.allayfolks.pan_flute.call"), button -> confirmCall()));
        FluteButton cancel = addRenderableWidget(new FluteButton(mid + 4, y, 52, 14,
                Component.translatable("screen.allayfolks.pan_flute.cancel"), button -> cancelCall()));
        askButtons.add(call);
        askButtons.add(cancel);
    }

    private void closeAsk() {
        // Removes only the card's buttons, leaving the other widgets in place.
        asking = null;
        askButtons.forEach(this::removeWidget);
        askButtons.clear();
    }

    private void confirmCall() {
        if (asking == null) {
            return;
        }
        // The song is read before `closeAsk` nulls `asking`. `waiting` stays true until the server
        // answers the call.
        List<Integer> song = asking.notes();
        closeAsk();
        ClientPacketDistributor.sendToServer(new PanFluteSongs.Call(song));
    }

    private void cancelCall() {
        // Cancelling sends nothing, so the screen clears `waiting` and the tray itself.
        closeAsk();
        waiting = false;
        played.clear();
        updateSave();
    }

    private int slots() {
        // At least one slot, so a missing Slots key still gives the page one row.
        return Math.max(1, book.getIntOr("Slots", 0));
    }

    /** The page stands on the left, or the right when the screen isn't wide enough. */
    private int pageX() {
        // With left=150 the page fits at x=26. With left=100, x would be -24, so it moves right to
        // left+200.
        int x = left - PAGE_W - 4;
        return x >= 2 ? x : left + WIN_W + 4;
    }

    /** The book's link once the allay has a song on file, otherwise the wish. */
    private boolean bookSwitchOn() {
        // Once the allay has a song on file, the switch shows the server's link. Before that, it
        // shows the local wish.
        return book.getBooleanOr("HasSong", false)
                ? book.getBooleanOr("Linked", false)
                : bookWish;
    }

    private void updateSave() {
        if (save != null) {
            // Save is enabled only for a full tray, not while waiting, and not while only the
            // stored song is shown.
            save.active = played.size() == 5 && !waiting && !showingKnown;
        }
    }

    /** Sound and animation are instant - the feel of the flute. The server answers after. */
    public boolean play(int pipe) {
        // Refused while waiting or for pipes outside 0..4. A refusal also keeps `press` from
        // marking the pipe held.
        if (waiting || pipe < 0 || pipe >= 5) {
            return false;
        }
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(
                ModSounds.PAN_FLUTE_NOTE.get(), PanFluteSongs.pitchOf(pipe), 1.0F));
        ClientPacketDistributor.sendToServer(new PanFluteSongs.Note(pipe));
        lit[pipe] = LIT_TICKS;
        shake[pipe] = SHAKE_TICKS;
        // The random drift of -1..1 sets how far this note veers as it rises.
        notes.add(new FloatingNote(pipe, (float) (Math.random() * 2.0 - 1.0)));

        // Free play keeps a rolling window of the last five notes and never sends a song. After
        // notes 0,1,2,3,4, playing 2 leaves 1,2,3,4,2.
        if (free && !teaching()) {
            played.add(pipe);
            if (played.size() > 5) {
                played.remove(0);
            }
            return true;
        }

        /* Playing over a shown song starts a new one. */
        if (showingKnown) {
            played.clear();
            showingKnown = false;
        }
        // A full tray while teaching ignores further notes, though the sound and the animation
        // above still happen.
        if (played.size() >= 5) {
            if (teaching()) {
                /* What's set is final until saved - a sixth note doesn't erase it. */
                return true;
            }
            /* Otherwise a full set starts over. */
            played.clear();
        }
        status = null;
        played.add(pipe);
        updateSave();
        // In call mode the fifth note sends the song at once, which sets `waiting`.
        if (!teaching() && played.size() == 5) {
            send();
        }
        return true;
    }

    /** Teaching saves the five notes; playing sends them as a call. A wish to book the
     *  allay rides along while it isn't linked yet. */
    private void send() {
        // Does nothing without exactly five notes or while a reply is pending, so a second click
        // on save cannot send twice.
        if (played.size() != 5 || waiting) {
            return;
        }
        waiting = true;
        updateSave();
        // The list is copied so later tray changes cannot alter the payload. The booking flag is
        // true only when teaching, wished, and not already linked.
        ClientPacketDistributor.sendToServer(new PanFluteSongs.Song(allay, List.copyOf(played),
                teaching() && bookWish && !book.getBooleanOr("Linked", false)));
    }

    /**
     * Clears `waiting` first, so input works again after every answer, and closes the screen when
     * the server asks.
     */
    private void answer(PanFluteSongs.Answer answer) {
        waiting = false;
        if (answer.close()) {
            onClose();
            return;
        }
        if (!answer.text().getString().isEmpty()) {
            status = answer.text();
            statusTicks = 80;
        }
        // A call's tray empties after the answer, while a teaching tray keeps its notes for
        // another save.
        if (!teaching()) {
            played.clear();
        }
        updateSave();
    }

    @Override
    public void tick() {
        // Counts down the lit and shake timers by one tick each, stopping at zero.
        for (int i = 0; i < lit.length; i++) {
            if (lit[i] > 0) {
                lit[i]--;
            }
            if (shake[i] > 0) {
                shake[i]--;
            }
        }
        // The pre-increment ages each note before the test, so a note is drawn for ages 0 to 21
        // and removed on the tick it reaches 22.
        notes.removeIf(note -> ++note.age >= NOTE_TICKS);

        /* The idle flock: now and then a new note drifts in. */
        ticks++;
        drifting.removeIf(note -> ++note.age >= DRIFT_TICKS);
        // With fewer than six in the flock, each tick has a 1-in-14 chance to add one. The pipe
        // slot picks a random colour.
        if (drifting.size() < DRIFT_MAX && random.nextInt(14) == 0) {
            FloatingNote note = new FloatingNote(random.nextInt(NOTE_COLOURS.length),
                    random.nextFloat() * 2.0F - 1.0F);
            // Starting x is 14..170 (nextInt(157)) and y is 40..169, both relative to the window.
            note.x = 14 + random.nextInt(WIN_W - 39);
            note.y = 40 + random.nextInt(130);
            drifting.add(note);
        }

        if (asking != null) {
            askTicks++;
        }

        // Clears the status on the tick the countdown reaches zero. A zero count never clears it,
        // which keeps a status that was set without a timer.
        if (statusTicks > 0 && --statusTicks == 0) {
            status = null;
        }
    }

    /** Holding a pipe, not stuttering: one press is one note, until it lets go. */
    private void press(int pipe) {
        // A held pipe ignores repeated presses until `release` clears its flag.
        if (down[pipe]) {
            return;
        }
        if (play(pipe)) {
            down[pipe] = true;
        }
    }

    private void release(int pipe) {
        // Accepts -1 so callers can pass an unset `mousePipe` without a check.
        if (pipe >= 0) {
            down[pipe] = false;
        }
    }

    /** The pipe a key plays, or -1. */
    private static int pipeOfKey(int key) {
        // Two runs of five codes map onto pipes 0..4: key 32 gives pipe 2, and key 91 also gives
        // pipe 2.
        if (key >= 30 && key <= 34) {
            return key - 30;
        }
        if (key >= 89 && key <= 93) {
            return key - 89;
        }
        return -1;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // While the card is open, 40 or 88 confirms and 41 cancels.
        if (asking != null) {
            /* Confirm and cancel keys for the card. */
            if (key == 40 || key == 88) {
                confirmCall();
                return true;
            }
            if (key == 41) {
                cancelCall();
                return true;
            }
            /* The world behind the card doesn't hear the flute. */
            if (pipeOfKey(key) >= 0) {
                return true;
            }
        }
        int pipe = pipeOfKey(key);
        if (pipe >= 0) {
            press(pipe);
            return true;
        }
        // Other keys go to the default handling.
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        int key = event.key();
        // Releasing a pipe key always frees its pipe, even if the press was refused.
        int pipe = pipeOfKey(key);
        if (pipe >= 0) {
            release(pipe);
            return true;
        }
        return super.keyReleased(event);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        int button = event.button();
        // Only button 1 releases the mouse-held pipe; other buttons fall through.
        if (button == 1 && mousePipe >= 0) {
            release(mousePipe);
            mousePipe = -1;
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public void removed() {
        // Frees every pipe so no held flag survives the screen.
        for (int i = 0; i < down.length; i++) {
            release(i);
        }
        /* Let go of the flute if the player is still using it. */
        Minecraft mc = Minecraft.getInstance();
        // Stops using the item only when the player is still using the pan flute.
        if (mc.player != null && mc.gameMode != null && mc.player.isUsingItem()
                && mc.player.getUseItem().is(ModItems.PAN_FLUTE.get())) {
            mc.gameMode.releaseUsingItem(mc.player);
        }
        super.removed();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        // With the card open, clicks go only to the widgets, so pipes and the switch can't be
        // touched behind it.
        if (asking != null) {
            return super.mouseClicked(event, doubleClick);
        }
        // Pipes and the switch answer only to button 1; other buttons go to the widgets.
        if (button == 1) {
            int pipe = pipeAt(mouseX, mouseY);
            if (pipe >= 0) {
                press(pipe);
                mousePipe = pipe;
                return true;
            }
            // Switching free play on or off empties the tray and the status, so no partial song
            // carries across modes.
            if (!teaching() && overSwitch(mouseX, mouseY)) {
                free = !free;
                played.clear();
                status = null;
                Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(
                        SoundEvents.UI_BUTTON_CLICK, 1.0F));
                return true;
            }
            /* With a song on file the server flips the link; otherwise the wish waits for saving. */
            if (teaching() && overSwitch(mouseX, mouseY) && !waiting) {
                if (book.getBooleanOr("HasSong", false)) {
                    ClientPacketDistributor.sendToServer(new PanFluteSongs.Link(allay,
                            !book.getBooleanOr("Linked", false)));
                } else {
                    bookWish = !bookWish;
                }
                Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(
                        SoundEvents.UI_BUTTON_CLICK, 1.0F));
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Hit boxes are centred in each cell: pipe 2 spans x from left+43+44+2 = left+89 for 18 px,
     * and y from top+41 for 64 px.
     */
    private int pipeAt(double mouseX, double mouseY) {
        for (int i = 0; i < LENGTHS.length; i++) {
            int x0 = left + PIPES_X + i * CELL_W + (CELL_W - PIPE_W) / 2;
            int y0 = top + PIPES_Y + 1;
            if (mouseX >= x0 && mouseX < x0 + PIPE_W
                    && mouseY >= y0 && mouseY < y0 + LENGTHS[i]) {
                return i;
            }
        }
        return -1;
    }

    private boolean overSwitch(double mouseX, double mouseY) {
        // The switch's bottom edge sits at the frame: y = top+200-9-12 = top+179.
        int x = left + FRAME + 1;
        int y = top + WIN_H - FRAME - SWITCH_H;
        /* The switch plus its words: the whole thing is the button. */
        return mouseX >= x && mouseX < x + SWITCH_W + 4 + font.width(switchLabel())
                && mouseY >= y && mouseY < y + SWITCH_H;
    }

    /**
     * The label's width counts in `overSwitch`, so a change here moves the clickable area too.
     */
    private Component switchLabel() {
        if (teaching()) {
            /* A wish counts as a page about to be used. */
            int used = book.getIntOr("Used", 0)
                    + (book.getBooleanOr("HasSong", false) || !bookWish ? 0 : 1);
            return Component.translatable("screen.allayfolks.pan_flute.book_switch",
                    Math.min(used, slots()), slots());
        }
        return Component.translatable("screen.allayfolks.pan_flute.free_play");
    }

    /**
     * Draws in layers: window, twinkles and flock, pipes with digits, band, tray, switch, book
     * page, then the card over everything.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        int x = left;
        int y = top;

        graphics.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, x, y, 0, 0, WIN_W, WIN_H, TEX_W, TEX_H);
        drawForest(graphics, partialTick);

        // No hover highlight while the card is open, matching the blocked clicks.
        int hover = asking != null ? -1 : pipeAt(mouseX, mouseY);
        for (int i = 0; i < LENGTHS.length; i++) {
            boolean on = i == hover && !waiting;
            // The pipe's x shifts by its shake offset, and the sprite's u moves by LIT_X for the
            // hovered pipe.
            graphics.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, x + PIPES_X + i * CELL_W + shakeOf(i, partialTick), y + PIPES_Y,
                    (on ? LIT_X : 0) + i * CELL_W, PIPE_Y, CELL_W, CELL_H, TEX_W, TEX_H);
            String key = String.valueOf(i + 1);
            graphics.text(font, key, x + PIPES_X + i * CELL_W + (CELL_W - font.width(key)) / 2,
                    y + PIPES_Y + LENGTHS[i] + 7, ARGB.opaque(lit[i] > 0 ? INK : SOFT_INK), false);
        }
        // One strip of five cells' width (110 px) drawn across all the pipes.
        graphics.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, x + PIPES_X, y + PIPES_Y + BAND_AT, 0, BAND_Y,
                LENGTHS.length * CELL_W, BAND_H, TEX_W, TEX_H);

        for (int k = 0; k < 5; k++) {
            // Peg k shows note n at v=(n+1)*12, so pipe 3 uses v=48. An unset peg uses v=0.
            int v = k < played.size() ? (played.get(k) + 1) * DOT : 0;
            graphics.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, x + TRAY_X + 6 + k * (DOT + 4), y + DOTS_Y, DOT_X, v,
                    DOT, DOT, TEX_W, TEX_H);
            if (k < played.size()) {
                /* Each set note shows its number. */
                dotNumber(graphics, x + TRAY_X + 6 + k * (DOT + 4), y + DOTS_Y,
                        played.get(k));
            }
        }

        // Teaching shows the book link or wish; playing shows free mode.
        boolean on = teaching() ? bookSwitchOn() : free;
        graphics.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, x + FRAME + 1, y + WIN_H - FRAME - SWITCH_H, SWITCH_X,
                SWITCH_Y + (on ? SWITCH_H : 0), SWITCH_W, SWITCH_H, TEX_W, TEX_H);

        if (!teaching() && bookShown) {
            drawBook(graphics);
        }

        if (asking != null) {
            drawAsk(graphics, partialTick);
        }
    }

    /** The summons card: the window dims, the card pops in, then the allay's head and its
        lines show (text wider than the card shrinks to fit). */
    private void drawAsk(GuiGraphicsExtractor graphics, float partialTick) {
        // The pop ramps from 0 to 1 over four ticks with an ease-out, scaling the card from 0.85
        // to 1. At askTicks 2 the pop is 0.5 and the scale 0.85+0.15*0.75 = 0.9625.
        PanFluteSongs.Ask ask = asking;
        float pop = Math.min(1.0F, (askTicks + partialTick) / 4.0F);
        float scale = 0.85F + 0.15F * (1.0F - (1.0F - pop) * (1.0F - pop));
        int x0 = left + FRAME + 5;
        int y0 = top + ASK_Y;
        // Dims the window under the card.
        graphics.fill(left + 4, top + 4, left + WIN_W - 4, top + WIN_H - 4, 0x88000000);

        // Scales about the card's centre: move to the centre, scale, then move back by half the
        // card.
        graphics.pose().pushMatrix();
        graphics.pose().translate(x0 + ASK_W / 2.0F, y0 + ASK_H / 2.0F);
        graphics.pose().scale(scale, scale);
        graphics.pose().translate(-ASK_W / 2.0F, -ASK_H / 2.0F);
        graphics.blit(RenderPipelines.GUI_TEXTURED, CARD_TEXTURE, 0, 0, 0, 0, ASK_W, ASK_H, ASK_W, ASK_H);
        graphics.pose().popMatrix();
        // The head and text appear only once the card has reached full size.
        if (pop < 1.0F) {
            return;
        }

        /* The head bobs gently. */
        int bob = Math.round((float) Math.sin((ticks + partialTick) * 0.15F) * 1.5F);
        // An unparsable or unregistered entity id simply draws no head.
        Optional.ofNullable(Identifier.tryParse(ask.entity()))
                .flatMap(BuiltInRegistries.ENTITY_TYPE::getOptional)
                .ifPresent(type -> AllayGui.renderHead(graphics, type, ask.id(), ask.look(),
                        x0 + (ASK_W - ASK_HEAD) / 2, y0 + 16 + bob, ASK_HEAD));
        cardLine(graphics, Component.translatable("screen.allayfolks.pan_flute.ask",
                ask.name()), y0 + 46, INK);
        // The warning line is drawn only when the leaving text is non-empty.
        if (!ask.leaving().getString().isEmpty()) {
            cardLine(graphics, Component.translatable("screen.allayfolks.pan_flute.goes_home",
                    ask.leaving()), y0 + 57, ASK_WARN);
        }
    }

    /** A card line centered on the card, shrunk to fit when the card can't hold it. */
    private void cardLine(GuiGraphicsExtractor graphics, Component text, int y, int rgb) {
        // Lines wider than 144 px (the card minus 24) shrink: a 180 px line draws at 0.8, and
        // shorter lines at 1.
        int w = font.width(text);
        float scale = Math.min(1.0F, (ASK_W - 24) / (float) w);
        graphics.pose().pushMatrix();
        graphics.pose().translate(left + FRAME + 5 + ASK_W / 2.0F - w * scale / 2.0F, y);
        graphics.pose().scale(scale, scale);
        graphics.text(font, text, 0, 0, ARGB.opaque(rgb), false);
        graphics.pose().popMatrix();
    }

    /** A button in the flute's own wood-and-ink colours. */
    private static final class FluteButton extends Button {
        FluteButton(int x, int y, int w, int h, Component text, OnPress press) {
            super(x, y, w, h, text, press, DEFAULT_NARRATION);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            final int x0 = getX();
            final int y0 = getY();
            final int x1 = x0 + width;
            final int y1 = y0 + height;
            final boolean lit = active && isHoveredOrFocused();
            graphics.fill(x0, y0, x1, y1, 0xFF2C1C0E);
            graphics.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1,
                    !active ? 0xFF5A4630 : lit ? 0xFFA8763F : 0xFF7C542E);
            /* Top highlight and bottom shadow. */
            graphics.fill(x0 + 1, y0 + 1, x1 - 1, y0 + 2, !active ? 0xFF6E5638 : lit ? 0xFFC8955A : 0xFF96683C);
            graphics.fill(x0 + 1, y1 - 2, x1 - 1, y1 - 1, 0xFF462E18);
            Font font = Minecraft.getInstance().font;
            int w = font.width(getMessage());
            int colour = !active ? 0xFF9C8A70 : lit ? 0xFFFFF6DC : 0xFFF4E7C9;
            // Buttons under 13 px tall draw text at 0.75 scale. Shifting left by w*0.375 is half
            // the scaled width, so the text stays centred.
            if (height < 13) {
                /* Small buttons get three-quarter size text. */
                graphics.pose().pushMatrix();
                graphics.pose().translate(x0 + width / 2.0F - w * 0.375F, y0 + height / 2.0F - 3.0F);
                graphics.pose().scale(0.75F, 0.75F);
                graphics.text(font, getMessage(), 0, 0, ARGB.opaque(colour), false);
                graphics.pose().popMatrix();
            } else {
                // Full-size text is centred by width, with an 8 px glyph height and a 1 px
                // downward nudge.
                graphics.text(font, getMessage(), x0 + (width - w + 1) / 2, y0 + (height - 8) / 2 + 1, ARGB.opaque(colour), false);
            }
        }
    }

    /** One note climbing off a lit pipe, dissolving as it goes. */
    private static final class FloatingNote {
        final int pipe;
        /** The horizontal turn it takes as it climbs, -1..1. */
        final float drift;
        /** How visible it is, 0..1; fades while it is over words. */
        float shown = 1.0F;
        int age;
        /** Only the drifting flock sets these; the playing notes rise from their pipe. */
        int x;
        int y;

        FloatingNote(int pipe, float drift) {
            this.pipe = pipe;
            this.drift = drift;
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int x = left;
        int y = top;

        drawNotes(graphics, partialTick);

        centered(graphics, title, y + FRAME + 4, INK);

        // A live status wins. Otherwise the hint follows the mode: known song, teaching, free
        // play, then call.
        Component line = status != null ? status
                : Component.translatable(showingKnown ? "screen.allayfolks.pan_flute.teach_known"
                : teaching() ? "screen.allayfolks.pan_flute.teach_hint"
                : free ? "screen.allayfolks.pan_flute.free_hint" : "screen.allayfolks.pan_flute.call_hint");
        centered(graphics, line, y + DOTS_Y + DOT + 10, status != null ? INK : SOFT_INK);

        graphics.text(font, switchLabel(), x + FRAME + 1 + SWITCH_W + 4, y + WIN_H - 19, ARGB.opaque(INK), false);
    }

    /** The side page: each booked allay with its song. */
    private void drawBook(GuiGraphicsExtractor graphics) {
        int px = pageX();
        int py = top;
        graphics.blit(RenderPipelines.GUI_TEXTURED, PAGE_TEXTURE, px, py, 0, 0, PAGE_W, WIN_H, PAGE_W, WIN_H);
        Component title = Component.translatable("screen.allayfolks.pan_flute.book");
        graphics.text(font, title, px + (PAGE_W - font.width(title)) / 2, py + 11, ARGB.opaque(INK), false);

        ListTag entries = book.getListOrEmpty("Entries");
        // Without a loaded level there are no registries, so names are skipped and the rows show
        // no names.
        RegistryAccess registries = Minecraft.getInstance().level != null
                ? Minecraft.getInstance().level.registryAccess() : null;
        for (int i = 0; i < slots(); i++) {
            int ry = py + ROW_TOP + i * ROW_H;
            if (i >= entries.size()) {
                /* An empty slot. */
                graphics.text(font, Component.translatable("screen.allayfolks.pan_flute.book_empty"),
                        px + 36, ry + 10, ARGB.opaque(SOFT_INK), false);
                continue;
            }
            CompoundTag entry = entries.getCompoundOrEmpty(i);
            // The head needs a registered entity type; the Id and Look tags are passed through as
            // read.
            Optional.ofNullable(Identifier.tryParse(entry.getStringOr("Type", "")))
                    .flatMap(BuiltInRegistries.ENTITY_TYPE::getOptional)
                    .ifPresent(type -> AllayGui.renderHead(graphics, type,
                            entry.read("Id", UUIDUtil.CODEC).orElse(null),
                            entry.getCompoundOrEmpty("Look"), px + 14, ry + 4, 18));
            Component name = registries != null ? ComponentJson.fromJson(entry.getStringOr("Name", ""), registries) : null;
            // The name is hidden on the row being confirmed for removal, because the warning takes
            // its place.
            if (name != null && !entry.read("Id", UUIDUtil.CODEC).map(id -> id.equals(removing)).orElse(false)) {
                /* Shrunk to fit before the row's cross. */
                int room = PAGE_W - 34 - 2 - 25;
                int w = font.width(name);
                float scale = Math.min(1.0F, room / (float) Math.max(1, w));
                graphics.pose().pushMatrix();
                graphics.pose().translate(px + 34, ry + 4);
                graphics.pose().scale(scale, scale);
                graphics.text(font, name, 0, 0, ARGB.opaque(INK), false);
                graphics.pose().popMatrix();
            }
            if (entry.read("Id", UUIDUtil.CODEC).map(id -> id.equals(removing)).orElse(false)) {
                /* The confirmation takes the place of the song. */
                graphics.text(font, Component.translatable("screen.allayfolks.pan_flute.book_confirm"),
                        px + 34, ry + 4, ARGB.opaque(ASK_WARN), false);
                continue;
            }
            // A missing Song array reads as empty and shows the no-song text. Otherwise every
            // stored note gets a peg, 13 px apart.
            int[] song = entry.getIntArray("Song").orElse(new int[0]);
            if (song.length == 0) {
                graphics.text(font, Component.translatable("screen.allayfolks.pan_flute.book_no_song"),
                        px + 34, ry + 15, ARGB.opaque(SOFT_INK), false);
            } else {
                for (int k = 0; k < song.length; k++) {
                    // Clamped to 0..4 so the peg's v stays within the five coloured pegs on the
                    // sheet.
                    int note = Math.max(0, Math.min(4, song[k]));
                    graphics.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, px + 34 + k * 13, ry + 13,
                            DOT_X, (note + 1) * DOT, DOT, DOT, TEX_W, TEX_H);
                    dotNumber(graphics, px + 34 + k * 13, ry + 13, note);
                }
            }
        }

        /* The hint at the foot of the page, at three-quarter size. */
        List<FormattedCharSequence> hint = font.split(
                Component.translatable("screen.allayfolks.pan_flute.book_hint"), 122);
        int hy = py + WIN_H - 5 - 8 - hint.size() * 7;
        for (FormattedCharSequence line : hint) {
            graphics.pose().pushMatrix();
            graphics.pose().translate(px + PAGE_W / 2.0F - font.width(line) * 0.375F, hy);
            graphics.pose().scale(0.75F, 0.75F);
            graphics.text(font, line, 0, 0, ARGB.opaque(SOFT_INK), false);
            graphics.pose().popMatrix();
            hy += 7;
        }
    }

    /** Dark numeral on a peg, at three-quarter size. */
    private void dotNumber(GuiGraphicsExtractor graphics, int x, int y, int note) {
        // Shows the note as 1..5 and centres it on the 12 px peg at 0.75 scale.
        String digit = String.valueOf(note + 1);
        graphics.pose().pushMatrix();
        graphics.pose().translate(x + DOT / 2.0F - font.width(digit) * 0.375F + 0.5F,
                y + DOT / 2.0F - 2.5F);
        graphics.pose().scale(0.75F, 0.75F);
        graphics.text(font, digit, 0, 0, 0xFF2A1A0E, false);
        graphics.pose().popMatrix();
    }

    /** A played note quivers on its pipe. */
    private int shakeOf(int pipe, float partialTick) {
        if (shake[pipe] <= 0) {
            return 0;
        }
        // t runs from 0 towards 8 as the shake count falls, and the amplitude 2*(1 - t/8) shrinks
        // to zero. At t=2 the offset is round(sin(4.8)*1.5), which is -1.
        float t = SHAKE_TICKS - shake[pipe] + partialTick;
        return Math.round((float) Math.sin(t * 2.4F) * 2.0F * (1.0F - t / SHAKE_TICKS));
    }

    private void drawNotes(GuiGraphicsExtractor graphics, float partialTick) {
        for (FloatingNote note : notes) {
            float t = (note.age + partialTick) / NOTE_TICKS;
            // Alpha rises over the first 15% of life, holds at 1 until halfway, then falls
            // linearly to 0 at the end.
            float alpha = t < 0.15F ? t / 0.15F : 1.0F - Math.max(0.0F, (t - 0.5F) / 0.5F);
            int colour = NOTE_COLOURS[note.pipe];
            // A side-to-side sine of 2 px plus a lean of up to 6 px from the note's drift, while
            // the note rises 22 px over its life.
            float sway = (float) Math.sin(t * Math.PI * 2.0) * 2.0F + note.drift * t * 6.0F;
            float nx = left + PIPES_X + note.pipe * CELL_W + (CELL_W - NOTE_W) / 2.0F + sway;
            float ny = top + PIPES_Y - NOTE_H + 2 - t * 22.0F;
            graphics.pose().pushMatrix();
            graphics.pose().translate(nx, ny);
            // Splits the pipe's colour into 0..1 channels and uses the life alpha as the tint's
            // alpha.
            float[] tint = {(colour >> 16 & 0xFF) / 255.0F, (colour >> 8 & 0xFF) / 255.0F,
                    (colour & 0xFF) / 255.0F, Math.max(0.0F, alpha)};
            graphics.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, 0, 0, NOTE_X, NOTE_Y, NOTE_W, NOTE_H, TEX_W, TEX_H,
                    ARGB.colorFromFloat(tint[3], tint[0], tint[1], tint[2]));
            graphics.pose().popMatrix();
        }
    }

    /** The words' boxes on screen - the flock steers around what it would hide. */
    private List<int[]> textBoxes() {
        List<int[]> boxes = new ArrayList<>();
        int x = left;
        int y = top;
        int title = Math.min(font.width(this.title), WIN_W - 28);
        boxes.add(new int[]{x + (WIN_W - title) / 2, y + FRAME + 4,
                x + (WIN_W + title) / 2, y + FRAME + 4 + 9});
        int line = WIN_W - 28;
        boxes.add(new int[]{x + (WIN_W - line) / 2, y + DOTS_Y + DOT + 10,
                x + (WIN_W + line) / 2, y + DOTS_Y + DOT + 10 + 9});
        /* The digits under the pipes. */
        for (int i = 0; i < LENGTHS.length; i++) {
            int kx = x + PIPES_X + i * CELL_W + (CELL_W - 6) / 2;
            int ky = y + PIPES_Y + LENGTHS[i] + 7;
            boxes.add(new int[]{kx, ky, kx + 6, ky + 9});
        }
        /* The switch label. */
        int sx = x + FRAME + 1 + SWITCH_W + 4;
        boxes.add(new int[]{sx, y + WIN_H - 19,
                sx + font.width(switchLabel()), y + WIN_H - 10});
        return boxes;
    }

    private static boolean overlaps(List<int[]> boxes, float x0, float y0, float x1, float y1) {
        for (int[] b : boxes) {
            // Boxes are grown by 2 px on every side before the rectangle test, so sprites keep a
            // small gap from the text.
            if (x1 > b[0] - 2 && x0 < b[2] + 2 && y1 > b[1] - 2 && y0 < b[3] + 2) {
                return true;
            }
        }
        return false;
    }

    /** Twinkles and drifting notes behind the pipes. */
    private void drawForest(GuiGraphicsExtractor graphics, float partialTick) {
        float time = ticks + partialTick;
        List<int[]> words = textBoxes();
        for (int i = 0; i < TWINKLES.length; i++) {
            int[] t = TWINKLES[i];
            /* The two kinds twinkle at different speeds. */
            float glow = (float) Math.max(0.0, Math.sin(time * (t[2] == 1 ? 0.11 : 0.17) + i * 1.7));
            int alpha = (int) (glow * (t[2] == 1 ? 150 : 200));
            // Faint twinkles (alpha under 8) are skipped.
            if (alpha < 8) {
                continue;
            }
            // The alpha goes in the top byte over a fixed RGB, warm for kind 1 and cool for kind
            // 0.
            int colour = (alpha << 24) | (t[2] == 1 ? 0xF4FF9A : 0xC8F4FF);
            int x = left + t[0];
            int y = top + t[1];
            // Twinkles that would touch text are skipped outright rather than faded.
            if (overlaps(words, x - 2, y - 2, x + 3, y + 3)) {
                continue;
            }
            /* A plus of light; the warm ones get a halo when bright. */
            graphics.fill(x - 1, y, x + 2, y + 1, colour);
            graphics.fill(x, y - 1, x + 1, y + 2, colour);
            // The halo is a 5x5 square at a quarter of the alpha, only on warm twinkles with glow
            // above 0.6.
            if (t[2] == 1 && glow > 0.6F) {
                graphics.fill(x - 2, y - 2, x + 3, y + 3, ((int) (alpha * 0.25F) << 24) | 0xF4FF9A);
            }
        }

        for (FloatingNote note : drifting) {
            float t = (note.age + partialTick) / DRIFT_TICKS;
            // Visibility follows a half sine over the life, peaking at 0.4 halfway through.
            float alpha = 0.40F * (float) Math.sin(t * Math.PI);
            int colour = NOTE_COLOURS[note.pipe];
            float nx = left + note.x + (float) Math.sin(t * Math.PI * 2.0 + note.drift * 3.0) * 3.0F
                    + note.drift * t * 10.0F;
            float ny = top + note.y - t * 18.0F;
            /* They fade out over words and back in past them. */
            note.shown = Math.max(0.0F, Math.min(1.0F,
                    note.shown + (overlaps(words, nx, ny, nx + NOTE_W, ny + NOTE_H) ? -0.08F : 0.08F)));
            alpha *= note.shown;
            if (alpha < 0.02F) {
                continue;
            }
            graphics.pose().pushMatrix();
            graphics.pose().translate(nx, ny);
            /* Tinted halfway to white, into pastels. */
            float[] tint = {0.5F + (colour >> 16 & 0xFF) / 510.0F, 0.5F + (colour >> 8 & 0xFF) / 510.0F,
                    0.5F + (colour & 0xFF) / 510.0F, alpha};
            graphics.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, 0, 0, NOTE_X, NOTE_Y, NOTE_W, NOTE_H, TEX_W, TEX_H,
                    ARGB.colorFromFloat(tint[3], tint[0], tint[1], tint[2]));
            graphics.pose().popMatrix();
        }
    }

    private void centered(GuiGraphicsExtractor graphics, Component text, int y, int rgb) {
        // Lines up to 168 px are centred at full size; wider ones scale down to exactly 168 px.
        int maxWidth = WIN_W - 28;
        int w = font.width(text);
        if (w > maxWidth) {
            /* Too wide: shrink the line rather than crop it. */
            float scale = maxWidth / (float) w;
            graphics.pose().pushMatrix();
            graphics.pose().translate(left + WIN_W / 2.0F - w * scale / 2.0F, y);
            graphics.pose().scale(scale, scale);
            graphics.text(font, text, 0, 0, ARGB.opaque(rgb), false);
            graphics.pose().popMatrix();
            return;
        }
        graphics.text(font, text, left + (WIN_W - w) / 2, y, ARGB.opaque(rgb), false);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
