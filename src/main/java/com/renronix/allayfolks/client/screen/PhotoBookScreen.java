package com.renronix.allayfolks.client.screen;

import com.renronix.allayfolks.photo.PhotoBook;
import com.renronix.allayfolks.photo.Photos;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/// The photo album: an open book of two pages, six prints to a page, turned a spread
/// at a time. Clicking a print opens it large over the dimmed album, with its name box,
/// its date, the buildings in it, and buttons to rename, copy, save to the computer,
/// throw away or go back.
public class PhotoBookScreen extends Screen {

    private static final int PER_PAGE = 6;   // prints per page, three rows of two
    private static final int PER_SPREAD = PER_PAGE * 2;

    /// Album palette.
    private static final int ALBUM_PAPER = 0xFFEFE3C4;  // the page
    private static final int ALBUM_INK = 0xFF4A3522;    // captions and page numbers
    private static final int ALBUM_CUT = 0xFF534F44;    // the photo-corner slits
    private static final int ALBUM_LIP = 0xFFFFF5D3;    // the paper edge beside a slit
    private static final int ALBUM_CREASE = 0xFF6B6658; // the seam down the spine
    private static final int ALBUM_CURL = 0xFFFFFFF5;      // what you see of the turned corner
    private static final int ALBUM_CURL_EDGE = 0xFF99998F; // the edge of the curl
    /// Page edge rims, drawn stacked under each page.
    private static final int[] ALBUM_EDGES = {0xFFE3D8BA, 0xFFD7CCB0, 0xFFCBC1A7};

    /// The ribbon bookmark's base colour.
    private static final int RIBBON = 0x8E1F22;
    /// The paper border of a print.
    private static final int PRINT = 0xFFF6F1E6;

    /// Height of the caption line under a grid print.
    private static final int CAPTION = 10;

    private List<PhotoBook.Entry> photos;
    private int spread;                          // which two-page spread is open
    private int open = -1;
    private boolean sure;                        // throwing away asks for a second click

    /// Shown for a few seconds after an action or a save. Empty prints nothing.
    private Component message = Component.empty();
    private long messageAt;
    /// One invisible button per print, laid over the spread; rebuilt with the widgets.
    private final List<net.minecraft.client.gui.components.Button> spotButtons = new ArrayList<>();
    private net.minecraft.client.gui.components.Button copy;
    private net.minecraft.client.gui.components.Button savePc;
    private net.minecraft.client.gui.components.Button throwAway;
    private net.minecraft.client.gui.components.Button rename;
    /// Set by the rename button: focus the name box on the next tick.
    private boolean nameSoon;
    private net.minecraft.client.gui.components.Button back;
    /// Invisible buttons over the two corner curls.
    private net.minecraft.client.gui.components.Button turnBack;
    private net.minecraft.client.gui.components.Button turnOn;
    private net.minecraft.client.gui.components.EditBox nameBox;

    public PhotoBookScreen(final List<PhotoBook.Entry> photos) {
        super(Component.translatable("screen.allayfolks.photo_book"));
        this.photos = photos;
    }

    /// The server answered (or pushed): open the album, or refresh it if it is already
    /// open.
    public static void received(final PhotoBook.BookPayload payload) {
        final Minecraft mc = Minecraft.getInstance();

        if (mc.gui.screen() instanceof PhotoBookScreen open) {
            open.update(payload);

        } else if (mc.gui.screen() == null) {
            final PhotoBookScreen book = new PhotoBookScreen(payload.photos());
            mc.gui.setScreen(book);
            // setScreen has already built the widgets. update runs afterwards so the payload's
            // status message shows as well.
            book.update(payload);
        }
    }

    private void update(final PhotoBook.BookPayload payload) {
        // Remember the open photo and any name being typed across the rebuild.
        final UUID shown = this.open >= 0 && this.open < this.photos.size() ? this.photos.get(this.open).id() : null;
        // A name is carried over only while the box has focus.
        final String typing = this.nameBox != null && this.nameBox.isFocused() ? this.nameBox.getValue() : null;

        this.photos = payload.photos();
        this.open = -1;

        if (shown != null) {
            // Several entries can share an id, as the tour copies do. The loop doesn't stop at a
            // match, so the last matching entry is the one reopened.
            for (int i = 0; i < this.photos.size(); i++) {
                if (this.photos.get(i).id().equals(shown)) {
                    this.open = i;
                }
            }
        }

        // spreads() is at least 1, so the clamp never goes below spread 0, even for an empty
        // album.
        this.spread = Math.max(0, Math.min(this.spread, this.spreads() - 1));
        this.sure = false;

        // An empty message leaves the previous one showing.
        if (!payload.message().isEmpty()) {
            this.message = Component.translatable("message.allayfolks.photo_book." + payload.message());
            this.messageAt = System.currentTimeMillis();
        }

        // The rebuild makes a fresh name box filled with the entry's stored name, so the typed
        // text can only be put back after this call.
        this.rebuildWidgets();

        // Put the typed name back into the rebuilt box.
        if (typing != null && this.nameBox != null) {
            this.nameBox.setValue(typing);
            this.setFocused(this.nameBox);
            this.nameBox.setFocused(true);
        }
    }

    private int spreads() {
        // Ceiling division: 13 photos give (13 + 11) / 12 = 2 spreads. None give 1, so an empty
        // album still opens on one blank spread.
        return Math.max(1, (this.photos.size() + PER_SPREAD - 1) / PER_SPREAD);
    }

    /// The album, centered in the gap between title and footer.
    private int[] book() {
        final int w = Math.min(this.width - 16, 560);
        final int h = Math.min(this.height - 48, 300);
        // 16 pixels are kept above for the title and 32 below for the back button. On a 400 by 300
        // screen that gives w = 384 and h = 252, at x = 8, y = 16.
        return new int[] {(this.width - w) / 2, (this.height - 16 - 32 - h) / 2 + 16, w, h};
    }

    /// One page inside the album: side 0 is the left page, side 1 the right page.
    private int[] page(final int side) {
        final int[] b = this.book();
        final int half = (b[2] - 14) / 2;
        // Both pages are half - 5 wide, and the left one is shifted 3 to the right. For a book 384
        // wide, half = 185, giving pages 180 wide at b[0] + 10 and b[0] + 194 with 4 pixels for
        // the crease between.
        return new int[] {b[0] + 7 + side * (half + 2) + (side == 0 ? 3 : 0), b[1] + 7, half - 5, b[3] - 17};
    }

    /// Print size on a page: as wide as two columns allow, as tall as three rows fit,
    /// with room for the caption under each row.
    private int[] photoSize() {
        final int[] p = this.page(0);
        final int gapX = Math.max(8, p[2] / 10);
        // Prints are square. The CAPTION per row is the caption line. For a page 180 by 235: gapX = 18,
        // gapY = 5, w = min(73, 57) = 57.
        final int w = Math.min((p[2] - 16 - gapX) / 2, (p[3] - 24 - 2 * this.gapY()) / 3 - CAPTION);
        return new int[] {w, w};
    }

    private int gapY() {
        return Math.max(4, this.page(0)[3] / 40);
    }

    /// A print spot on the spread: a 2-column grid, centered on its page.
    private int[] spot(final int slot) {
        // Slots 0 to 5 fall on the left page and 6 to 11 on the right.
        final int[] p = this.page(slot / PER_PAGE);
        final int[] size = this.photoSize();
        final int gapX = Math.max(8, p[2] / 10);
        final int gapY = this.gapY();
        final int gw = 2 * size[0] + gapX;
        final int gh = 3 * (size[1] + CAPTION) + 2 * gapY;
        final int x0 = p[0] + (p[2] - gw) / 2;
        // 14 pixels at the page foot are left for the page number.
        final int y0 = p[1] + (p[3] - 14 - gh) / 2 + 2;
        final int i = slot % PER_PAGE;
        // Even slots take the left column and odd slots the right, two to a row. Slot 7 is the
        // right page, right column, top row.
        return new int[] {x0 + (i % 2) * (size[0] + gapX), y0 + (i / 2) * (size[1] + CAPTION + gapY), size[0], size[1]};
    }

    /// The page-corner curl's size: a little triangle, to show the page is turnable.
    private int curl() {
        return Math.max(10, this.page(0)[2] / 20);
    }

    /// The opened photo's print: as big as the room above the button row allows.
    private int[] bigPrint() {
        // The photo keeps to 30/34 of the room, leaving space below it for the frame's
        // bottom rim with the name and date.
        final int top = 18;
        // The 12 pixels kept above the button row are the line the status message and the building
        // names use. On a 400 by 300 screen, room = 276 - 4 - 12 - 18 = 242.
        final int room = this.bigFootY() - 4 - 12 - top; // where the photo's frame may reach
        // Also capped by the screen width less a margin, since w equals h.
        final int h = Math.min(room * 30 / 34, (this.width - 16) * 20 / 21);
        final int w = h;
        final int e = edge(w);
        // The frame is h tall plus e above and 3e below, so (room - h - 4e) / 2 centres it. With
        // room 242, h = 213 and e = 5, the photo's top is at y = 18 + 5 + 4 = 27.
        return new int[] {(this.width - w) / 2,
                top + e + Math.max(0, (room - h - e * 4) / 2), w, h};
    }

    /// Whether the status message is still on screen (four seconds).
    private boolean messageShown() {
        return !this.message.getString().isEmpty() && System.currentTimeMillis() - this.messageAt < 4000L;
    }

    /// Where the opened print's button row sits.
    private int bigFootY() {
        return this.height - 24;
    }

    /// The frame rim width for a print of width w.
    private static int edge(final int w) {
        // Never under 4 pixels. A print 213 wide gets a rim of 5.
        return Math.max(4, w / 40);
    }

    @Override
    protected void init() {
        // Each rebuild builds only the current mode's widgets. Code elsewhere takes a null name
        // box or rename button to mean no photo is open.
        this.spotButtons.clear();
        this.nameBox = null;
        this.rename = null;
        final int[] b = this.book();

        if (this.open < 0) {
            // The spread's prints are invisible buttons over the painted ones.
            for (int slot = 0; slot < PER_SPREAD; slot++) {
                final int index = this.spread * PER_SPREAD + slot;

                // Only filled slots get a button, since the last spread may be part empty.
                if (index >= this.photos.size()) {
                    break;
                }

                final int[] s = this.spot(slot);
                final net.minecraft.client.gui.components.Button spotButton = net.minecraft.client.gui.components.Button.builder(Component.empty(), button -> this.openPhoto(index)).bounds(s[0], s[1], s[2], s[3]).build();
                spotButton.setAlpha(0.0F); // the painted print shows through
                this.spotButtons.add(this.addRenderableWidget(spotButton));
            }

            // Invisible buttons over the painted corner curls.
            final int c = this.curl() + 4;
            final int[] left = this.page(0);
            final int[] right = this.page(1);
            // Each button is curl() + 4 square, to cover the curl as it is drawn bigger under the
            // mouse.
            this.turnBack = this.addRenderableWidget(net.minecraft.client.gui.components.Button.builder(Component.empty(), button -> this.turn(-1)).bounds(left[0], left[1] + left[3] - c, c, c).build());
            this.turnOn = this.addRenderableWidget(net.minecraft.client.gui.components.Button.builder(Component.empty(), button -> this.turn(1)).bounds(right[0] + right[2] - c, right[1] + right[3] - c, c, c).build());
            this.turnBack.setAlpha(0.0F);  // the painted curl shows through; the button only
            this.turnBack.setTooltip(net.minecraft.client.gui.components.Tooltip.create(Component.translatable("screen.allayfolks.photo_book.turn_back")));
            this.turnOn.setTooltip(net.minecraft.client.gui.components.Tooltip.create(Component.translatable("screen.allayfolks.photo_book.turn_on")));
            this.turnOn.setAlpha(0.0F);    // catches the click on the painted curl
            // The first spread has nothing to turn back to and the last nothing further on. With
            // one spread, neither curl shows.
            this.turnBack.visible = this.spread > 0;
            this.turnOn.visible = this.spread < this.spreads() - 1;

            final Component backLabel = Component.translatable("screen.allayfolks.photo_book.back");
            final int bw = PhotoReviewScreen.fit(backLabel);
            this.back = this.addRenderableWidget(new AllayGui.AllayButton("camera", (this.width - bw) / 2, b[1] + b[3] + 6, bw, 20, backLabel, button -> this.onClose()));
            return;
        }

        final PhotoBook.Entry entry = this.photos.get(this.open);
        final int[] p = this.bigPrint();
        final int edge = edge(p[2]);

        // The name box sits under the photo on the frame's bottom rim, with no border.
        this.nameBox = new net.minecraft.client.gui.components.EditBox(this.font,
                p[0] + 2, p[1] + p[3] + edge + (edge * 2 - 8) / 2, p[2] - 4, 10,
                Component.translatable("screen.allayfolks.photo_review.name"));
        // The box top is edge + (2 * edge - 8) / 2 below the photo, centring its text in the lower
        // two edges of the 3-edge rim. With edge 5 that is 6 pixels.
        this.nameBox.setBordered(false);
        this.nameBox.setMaxLength(32);
        this.nameBox.setTextColor(0xFF3B2412);
        this.nameBox.setHint(Component.translatable("screen.allayfolks.photo_review.name_hint"));
        this.nameBox.setValue(entry.name());
        this.addWidget(this.nameBox);

        // A row of buttons: each sizes to its label, and the row centres on the midline.
        final int footY = this.bigFootY();

        final Component copyLabel = Component.translatable("screen.allayfolks.photo_book.copy");
        final Component saveLabel = Component.translatable("screen.allayfolks.photo_review.save_pc");
        final Component throwLabel = Component.translatable(this.sure ? "screen.allayfolks.photo_book.sure" : "screen.allayfolks.photo_book.throw");
        final Component backLabel = Component.translatable("screen.allayfolks.photo_book.back");
        final Component renameLabel = Component.translatable("screen.allayfolks.photo_book.rename");
        // Sized for the wider of its two labels, because extractRenderState swaps them while
        // typing and the row isn't rebuilt then.
        final int rw = Math.max(PhotoReviewScreen.fit(renameLabel), PhotoReviewScreen.fit(Component.translatable("screen.allayfolks.photo_book.rename_done")));
        // Also sized for both labels, so the row keeps its place when the first click rebuilds it
        // with the other label.
        final int tw = Math.max(PhotoReviewScreen.fit(Component.translatable("screen.allayfolks.photo_book.sure")), PhotoReviewScreen.fit(Component.translatable("screen.allayfolks.photo_book.throw")));
        final int[] w = {PhotoReviewScreen.fit(copyLabel), PhotoReviewScreen.fit(saveLabel), tw, PhotoReviewScreen.fit(backLabel)};
        // Five buttons with four 4-pixel gaps make the 16.
        int x = this.width / 2 - (rw + w[0] + w[1] + w[2] + w[3] + 16) / 2;

        this.rename = this.addRenderableWidget(new AllayGui.AllayButton("camera", x, footY, rw, 20, renameLabel, button -> {
            if (this.nameBox.isFocused()) {
                this.commitName();

            } else {
                // Applied on the next tick, after the click is done with focus.
                this.nameSoon = true;
            }
        }));

        x += rw + 4;
        this.copy = this.addRenderableWidget(new AllayGui.AllayButton("camera", x, footY, w[0], 20, copyLabel, button -> this.act(true)));
        x += w[0] + 4;
        this.savePc = this.addRenderableWidget(new AllayGui.AllayButton("camera", x, footY, w[1], 20, saveLabel, button -> this.saveToPc()));
        x += w[1] + 4;
        this.throwAway = this.addRenderableWidget(new AllayGui.AllayButton("camera", x, footY, w[2], 20, throwLabel, button -> {
            // Throwing away takes two clicks. The first only relabels the button through a
            // rebuild. Opening, closing or any server update clears sure again.
            if (this.sure) {
                this.act(false);

            } else {
                this.sure = true;
                this.rebuildWidgets();
            }
        }));

        x += w[2] + 4;
        this.back = this.addRenderableWidget(new AllayGui.AllayButton("camera", x, footY, w[3], 20, backLabel, button -> this.closePhoto()));
    }

    private void openPhoto(final int index) {
        // Callers keep spread on the page holding index, so closing returns there.
        this.open = index;
        this.sure = false;
        this.rebuildWidgets();
    }

    private void closePhoto() {
        // The typed name is sent before the rebuild drops the box.
        this.commitName();
        this.open = -1;
        this.sure = false;
        this.rebuildWidgets();
    }

    private void turn(final int by) {
        // Clamped to the spreads that exist. At either end nothing happens: no sound, no rebuild.
        final int to = Math.max(0, Math.min(this.spreads() - 1, this.spread + by));

        if (to != this.spread) {
            this.spread = to;

            if (this.minecraft != null && this.minecraft.player != null) {
                this.minecraft.player.playSound(net.minecraft.sounds.SoundEvents.BOOK_PAGE_TURN, 1.0F, 1.0F);
            }

            this.rebuildWidgets();
        }
    }

    /// Sends the typed name to the server if it changed, then leaves the name box.
    private void commitName() {
        if (this.nameBox == null || this.open < 0 || this.open >= this.photos.size()) {
            return;
        }

        final PhotoBook.Entry entry = this.photos.get(this.open);
        // The cleaned name is compared, so text that cleans back to the stored name sends nothing.
        final String name = Photos.cleanName(this.nameBox.getValue());

        if (!name.equals(entry.name())) {
            ClientPacketDistributor.sendToServer(new PhotoBook.RenamePayload(entry.id(), name, true));
        }

        // Focus is dropped whether or not anything was sent, which turns the rename label back.
        this.nameBox.setFocused(false);
        this.setFocused(null);
    }

    @Override
    public void tick() {
        super.tick();

        if (this.nameSoon) {
            this.nameSoon = false;
            this.startNaming();
        }
    }

    /// Focuses the name box with the cursor at the end.
    private void startNaming() {
        if (this.nameBox == null) {
            return;
        }

        this.setFocused(this.nameBox);
        this.nameBox.setFocused(true);
        this.nameBox.moveCursorToEnd(false);
    }

    /// Whether the name box is being typed in.
    public boolean isNamingForTour() {
        return this.nameBox != null && this.nameBox.isFocused();
    }

    /// Types the given name into the name box and commits it.
    public void nameForTour(final String name) {
        if (this.nameBox != null) {
            this.nameBox.setValue(name);
            this.commitName();
        }
    }

    /// For the tour: pads the album to count entries with earlier-dated copies of the
    /// real photos under sample names.
    public void fillForTour(final int count) {
        // With no real photos, i % size would divide by zero.
        if (this.photos.isEmpty()) {
            return;
        }

        final List<PhotoBook.Entry> more = new ArrayList<>(this.photos);
        final String[] names = {"", "Sunny hill", "My allay's house", "", "Lake at dusk",
                "The old oak", "", "Village square", "", "A very long name for one photo"};

        for (int i = 0; more.size() < count; i++) {
            final PhotoBook.Entry real = this.photos.get(i % this.photos.size());
            // Each copy keeps the real photo's id, so it shows the same picture and any rename or
            // action reaches the real photo. The i-th copy is dated i + 1 days earlier, at
            // 86,400,000 ms a day.
            more.add(new PhotoBook.Entry(real.id(), real.time() - (long)(i + 1) * 86_400_000L,
                    real.buildings(), names[i % names.length]));
        }

        this.photos = more;
        this.rebuildWidgets();
    }

    /// A point on the corner curl's button, or null when that corner is hidden.
    public int[] cornerForTour(final boolean on) {
        final net.minecraft.client.gui.components.Button corner = on ? this.turnOn : this.turnBack;
        return corner != null && corner.visible
                ? new int[] {corner.getX() + corner.getWidth() * (on ? 3 : 1) / 4, corner.getY() + corner.getHeight() * 3 / 4} : null;
    }

    /// The spread in view.
    public int spreadForTour() {
        return this.spread;
    }

    /// Whether a photo is opened up large.
    public boolean isPhotoOpen() {
        return this.open >= 0;
    }

    public void saveToPc() {
        if (this.open < 0 || this.open >= this.photos.size()) {
            return;
        }

        final Identifier id = com.renronix.allayfolks.client.PhotoPictures.get(this.photos.get(this.open).id());
        final net.minecraft.client.renderer.texture.AbstractTexture texture =
                id == null ? null : Minecraft.getInstance().getTextureManager().getTexture(id);

        if (!(texture instanceof net.minecraft.client.renderer.texture.DynamicTexture dynamic) || dynamic.getPixels() == null) {
            return;
        }

        // Save a copy of the pixels, not the texture's own image.
        final com.mojang.blaze3d.platform.NativeImage copy = new com.mojang.blaze3d.platform.NativeImage(
                dynamic.getPixels().getWidth(), dynamic.getPixels().getHeight(), false);
        copy.copyFrom(dynamic.getPixels());
        // Re-enabled in the callback on whichever save button exists by then.
        this.savePc.active = false; // one save at a time

        com.renronix.allayfolks.client.PhotoSaving.save(copy, file -> {
            this.message = file != null
                    ? Component.translatable("message.allayfolks.photo.saved_pc", file.getFileName().toString())
                    : Component.translatable("message.allayfolks.photo.save_failed");
            this.messageAt = System.currentTimeMillis();

            if (this.savePc != null) {
                this.savePc.active = true;
            }
        });
    }

    private void act(final boolean copy) {
        if (this.open < 0 || this.open >= this.photos.size()) {
            return;
        }

        // true asks for a copy and false throws the photo away. The result comes back through
        // received.
        ClientPacketDistributor.sendToServer(new PhotoBook.ActPayload(this.photos.get(this.open).id(), copy));
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        final int key = event.key(); // pages flip with the left and right arrows

        // While typing, the box gets keys first, so the arrows move the cursor rather than turning
        // pages, and Escape only leaves the box.
        if (this.nameBox != null && this.nameBox.isFocused()) {
            if (key == 40 || key == 88) { // Return or keypad Enter
                this.commitName();
                return true;
            }

            if (key == 41) { // Escape: forget the typing, not the album
                // The name box exists only while a photo is open, so open is a valid index here.
                this.nameBox.setValue(this.photos.get(this.open).name());
                this.nameBox.setFocused(false);
                this.setFocused(null);
                return true;
            }

            if (this.nameBox.keyPressed(event)) {
                return true;
            }
        }

        // Escape closes the photo, not the album.
        if (key == 41 && this.open >= 0) {
            this.closePhoto();
            return true;
        }

        if (key == 80 || key == 79) { // left or right arrow
            final int by = key == 80 ? -1 : 1;

            if (this.open >= 0) {
                final int to = this.open + by;

                if (to >= 0 && to < this.photos.size()) {
                    this.commitName();
                    // The spread follows the opened photo, so setting it down shows the page it is
                    // on.
                    this.spread = to / PER_SPREAD;
                    this.openPhoto(to);
                }

            } else {
                this.turn(by);
            }

            return true;
        }

        return super.keyPressed(event);
    }

    @Override
    public boolean mouseScrolled(final double mouseX, final double mouseY, final double scrollX, final double scrollY) {
        // The wheel turns pages: down goes further in. Over an open photo it is left alone.
        if (this.open < 0 && scrollY != 0.0) {
            // Wheel up goes back a spread, wheel down goes on.
            this.turn(scrollY > 0.0 ? -1 : 1);
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        final double mouseX = event.x(); // click away from the print to set it down
        final double mouseY = event.y();

        // Buttons and the name box take the click first. Only a click they ignore can close the
        // photo or end naming.
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }

        if (this.open >= 0) {
            final int[] p = this.bigPrint();
            final int edge = edge(p[2]);

            // A click outside the print and its frame closes it.
            final boolean onPrint = mouseX >= p[0] - edge && mouseX < p[0] + p[2] + edge && mouseY >= p[1] - edge && mouseY < p[1] + p[3] + edge * 3;

            // The frame reaches one edge out on three sides and three edges below, for the name
            // and date rim.
            if (!onPrint) {
                this.closePhoto();
                return true;
            }

            // A click on the print itself ends any naming.
            this.commitName();
        }

        return false;
    }

    @Override
    public void onClose() {
        // A name still being typed is sent before the screen goes.
        this.commitName();
        super.onClose();
    }

    @Override
    public void extractBackground(final GuiGraphicsExtractor gui, final int mouseX, final int mouseY, final float partialTick) {
        super.extractBackground(gui, mouseX, mouseY, partialTick);

        final int[] b = this.book();

        // Offset shadow under the whole album.
        gui.fill(b[0] + 3, b[1] + 4, b[0] + b[2] + 3, b[1] + b[3] + 4, 0x78000000);

        // The cover behind the two pages, an edge rim under each page, and a seam where
        // they meet.
        gui.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite("camera", "album_cover"), b[0], b[1], b[2], b[3]);
        final int[] left = this.page(0);
        final int[] right = this.page(1);

        // Drawn outermost first, so each nearer rim covers the one behind. The left page's rims
        // step left and down, the right page's right and down.
        for (int k = 3; k > 0; k--) {
            gui.fill(left[0] - k, left[1] + k, left[0] - k + left[2], left[1] + k + left[3], ALBUM_EDGES[k - 1]);
            gui.fill(right[0] + k, right[1] + k, right[0] + k + right[2], right[1] + k + right[3], ALBUM_EDGES[k - 1]);
        }

        gui.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite("camera", "album_page"), left[0], left[1], left[2], left[3]);
        gui.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite("camera", "album_page"), right[0], right[1], right[2], right[3]);

        // The spine's shadow, fading out on both pages.
        for (int i = 0; i < 22; i++) {
            final float t = 1.0F - i / 22.0F;
            // Alpha falls with the square of the distance: 71 at the seam, 17 at column 11, near 0
            // by column 21.
            final int shade = (int)(0.28F * t * t * 255.0F) << 24;
            gui.fill(left[0] + left[2] - 1 - i, left[1], left[0] + left[2] - i, left[1] + left[3], shade);
            gui.fill(right[0] + i, right[1], right[0] + i + 1, right[1] + right[3], shade);
        }

        gui.fill(left[0] + left[2] - 1, left[1], right[0] + 1, left[1] + left[3], ALBUM_CREASE);

        // With a photo open the mouse is passed as -1, so no print lifts under the dimmed album.
        this.drawPages(gui, this.open < 0 ? mouseX : -1, this.open < 0 ? mouseY : -1);

        if (this.open >= 0 && this.open < this.photos.size()) {
            gui.fill(0, 0, this.width, this.height, 0xB0000000);
            this.drawBig(gui, this.photos.get(this.open), mouseX, mouseY, partialTick);
        }
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor gui, final int mouseX, final int mouseY, final float partialTick) {
        // The rename button reads "done" while the name is being typed.
        if (this.rename != null && this.nameBox != null) {
            // Set every frame before drawing, so the label follows focus without a rebuild.
            this.rename.setMessage(Component.translatable(this.nameBox.isFocused()
                    ? "screen.allayfolks.photo_book.rename_done" : "screen.allayfolks.photo_book.rename"));
        }

        super.extractRenderState(gui, mouseX, mouseY, partialTick);

        final int[] b = this.book();
        gui.centeredText(this.font, this.title, this.width / 2, b[1] - 12, 0xFFF0D488);

        // The latest status message, for a few seconds.
        if (this.messageShown()) {
            // With a photo open the message takes the line above the buttons. drawBig leaves the
            // building names out while it shows.
            gui.centeredText(this.font, this.message, this.width / 2, this.open >= 0 ? this.bigFootY() - 13 : this.height - 11, 0xFFFFFFFF);
        }
    }

    private void drawPages(final GuiGraphicsExtractor gui, final int mouseX, final int mouseY) {
        final int[] left = this.page(0);
        final int[] right = this.page(1);

        for (int slot = 0; slot < PER_SPREAD; slot++) {
            final int index = this.spread * PER_SPREAD + slot;
            final int[] s = this.spot(slot);

            if (index < this.photos.size()) {
                final boolean over = mouseX >= s[0] && mouseX < s[0] + s[2] && mouseY >= s[1] && mouseY < s[1] + s[3];
                this.drawPrint(gui, this.photos.get(index), s, over);

            } else {
                // An empty slot: a thin dent in the paper is all the page holds.
                final int dent = 0x2A3A2A1A;
                // An empty slot gets four 1-pixel lines. Its corner slits are still drawn.
                gui.fill(s[0], s[1], s[0] + s[2], s[1] + 1, dent);
                gui.fill(s[0], s[1] + s[3] - 1, s[0] + s[2], s[1] + s[3], dent);
                gui.fill(s[0], s[1] + 1, s[0] + 1, s[1] + s[3] - 1, dent);
                gui.fill(s[0] + s[2] - 1, s[1] + 1, s[0] + s[2], s[1] + s[3] - 1, dent);
            }

            this.slits(gui, s);
        }

        if (this.photos.isEmpty()) {
            final Component empty = Component.translatable("screen.allayfolks.photo_book.empty");

            // Only the first wrapped line is shown.
            for (final var line : this.font.split(empty, left[2] - 24)) {
                gui.text(this.font, line, left[0] + left[2] / 2 - this.font.width(line) / 2, left[1] + 14, ALBUM_INK, false);
                break;
            }
        }

        // Spread 0 holds pages 1 and 2, spread 1 pages 3 and 4.
        final String n1 = String.valueOf(this.spread * 2 + 1);
        final String n2 = String.valueOf(this.spread * 2 + 2);
        gui.text(this.font, n1, left[0] + left[2] / 2 - this.font.width(n1) / 2, left[1] + left[3] - 12, ALBUM_INK, false);
        gui.text(this.font, n2, right[0] + right[2] / 2 - this.font.width(n2) / 2, right[1] + right[3] - 12, ALBUM_INK, false);

        // The ribbon bookmark hanging down the spine, shaded across its width.
        final int sx = left[0] + left[2] + 1;
        final int len = left[3] / 2;

        for (int i = 0; i < 5; i++) {
            // The five columns go from 0.8 to 1.05 of the base colour, each channel capped at 255.
            final float v = 0.8F + 0.25F * i / 4.0F;
            final int c = 0xFF000000 | (int)Math.min(255, 0x8E * v) << 16 | (int)Math.min(255, 0x1F * v) << 8 | (int)Math.min(255, 0x22 * v);
            // Starts 4 pixels above the page and hangs half its height. The middle column stops 2
            // pixels short.
            gui.fill(sx - 2 + i, left[1] - 4, sx - 1 + i, left[1] + len - (i == 2 ? 2 : 0), c);
        }

        // The corner curls where a page can turn, bigger under the mouse.
        if (this.turnBack != null && this.turnBack.visible) {
            this.curl(gui, left[0], left[1] + left[3] - 1, true, this.turnBack.isHovered());
        }

        if (this.turnOn != null && this.turnOn.visible) {
            this.curl(gui, right[0] + right[2] - 1, right[1] + right[3] - 1, false, this.turnOn.isHovered());
        }
    }

    /// Photo-corner slits around one print: a dark diagonal cut with a light paper lip
    /// at each corner.
    private static void slits(final GuiGraphicsExtractor gui, final int[] s) {
        final int x = s[0];
        final int y = s[1];
        final int w = s[2];
        final int h = s[3];
        // Each corner is {x, y, step x, step y}. The cut runs 8 pixels diagonally across the
        // print's corner.
        final int[][] corners = {{x + 4, y - 2, -1, 1}, {x + w - 5, y - 2, 1, 1}, {x + 4, y + h + 1, -1, -1}, {x + w - 5, y + h + 1, 1, -1}};

        for (final int[] c : corners) {
            for (int k = -1; k < 7; k++) {
                final int px = c[0] + c[2] * k;
                final int py = c[1] + c[3] * k;
                gui.fill(px, py, px + 1, py + 1, ALBUM_CUT);
                // The lip sits one pixel below the cut at the top corners and one pixel above it
                // at the bottom ones.
                final int ly = py + (c[3] > 0 ? 1 : -1);
                gui.fill(px, ly, px + 1, ly + 1, ALBUM_LIP);
            }
        }
    }

    /// One turned page corner: a right triangle with a darker edge, drawn one fill
    /// per row.
    private void curl(final GuiGraphicsExtractor gui, final int x, final int y, final boolean left, final boolean big) {
        final int size = this.curl() + (big ? 4 : 0);

        for (int i = 0; i < size; i++) {
            // Each row is one shorter, so the right angle sits at (x, y). The left curl grows
            // rightward and the right curl leftward, with the edge pixel ending each row.
            final int len = size - i;
            final int x0 = left ? x : x - len + 1;
            gui.fill(x0, y - i, x0 + len, y - i + 1, ALBUM_CURL);
            final int ex = left ? x + len - 1 : x - len + 1;
            gui.fill(ex, y - i, ex + 1, y - i + 1, ALBUM_CURL_EDGE);
        }
    }

    /// One grid print: paper frame (brighter on hover), the photo, and the caption line
    /// below it — the photo's name, or its date while it has none.
    private void drawPrint(final GuiGraphicsExtractor gui, final PhotoBook.Entry entry, final int[] s, final boolean over) {
        int x = s[0];
        int y = s[1];
        final int w = s[2];
        final int h = s[3];
        final int lift = over ? 1 : 0; // the print lifts under the mouse

        // The shadow stays put while the print moves up and left, so a hovered print seems to
        // rise.
        gui.fill(x + 1, y + 2, x + w + 1, y + h + 2, over ? 0x70000000 : 0x5A000000);
        x -= lift;
        y -= lift;

        gui.fill(x, y, x + w, y + h, over ? 0xFFFFFCF4 : PRINT);

        final int edge = Math.max(2, w / 30);
        final Identifier picture = com.renronix.allayfolks.client.PhotoPictures.get(entry.id());

        if (picture == null) {
            gui.fill(x + edge, y + edge, x + w - edge, y + h - edge, 0xFF8A8A84);

        } else {
            // The whole 256-square texture is scaled into the print's inner area.
            gui.blit(RenderPipelines.GUI_TEXTURED, picture, x + edge, y + edge, 0.0F, 0.0F, w - 2 * edge, h - 2 * edge, 256, 256, 256, 256);
        }

        // The caption is fitted to the slot if it fits, shrunk (down to two thirds) if
        // it nearly does, and truncated only when it really can't.
        final int room = w + Math.max(8, this.page(0)[2] / 10) - 10;
        // A date gets room * 3 / 2, because it may be drawn at two thirds size. With room 65, the
        // medium form is kept up to 97 pixels.
        String caption = entry.name().isEmpty() ? this.day(entry.time(), room * 3 / 2) : entry.name();
        // Math.max(1, ...) keeps an empty caption from dividing by zero. Such a caption draws at
        // full size.
        final float scale = Math.max(0.6666667F, Math.min(1.0F, (float)room / Math.max(1, this.font.width(caption))));
        // Whatever still overflows is cut to room / scale unscaled pixels: 97 at two thirds.
        caption = this.font.plainSubstrByWidth(caption, (int)(room / scale));
        gui.pose().pushMatrix();
        // Placed from the unlifted slot, so the caption stays still on hover. The (1 - scale) * 4
        // term lowers shrunken text to keep it centred on its line.
        gui.pose().translate(s[0] + w / 2.0F, s[1] + h + 2.0F + (1.0F - scale) * 4.0F);
        gui.pose().scale(scale, scale);
        gui.text(this.font, caption, -this.font.width(caption) / 2, 0, ALBUM_INK, false);
        gui.pose().popMatrix();
    }

    /// A date for the caption: the medium form while it fits, the short form otherwise.
    private String day(final long time, final int room) {
        final String day = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(new java.util.Date(time));
        // Both forms follow the default locale.
        return this.font.width(day) <= room ? day : java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(new java.util.Date(time));
    }

    /// The opened print over the dimmed album: its frame, its name box below it, the
    /// date in the corner, and the buildings named above the buttons.
    private void drawBig(final GuiGraphicsExtractor gui, final PhotoBook.Entry entry, final int mouseX, final int mouseY, final float partialTick) {
        final int[] p = this.bigPrint();
        final int edge = edge(p[2]);
        // The shadow is one pixel larger than the frame all round.
        gui.fill(p[0] - edge - 1, p[1] - edge - 1, p[0] + p[2] + edge + 1, p[1] + p[3] + edge * 3 + 1, 0x60000000);
        gui.fill(p[0] - edge, p[1] - edge, p[0] + p[2] + edge, p[1] + p[3] + edge * 3, PRINT);
        final Identifier picture = com.renronix.allayfolks.client.PhotoPictures.get(entry.id());

        if (picture == null) {
            gui.fill(p[0], p[1], p[0] + p[2], p[1] + p[3], 0xFF8A8A84);

        } else {
            gui.blit(RenderPipelines.GUI_TEXTURED, picture, p[0], p[1], 0.0F, 0.0F, p[2], p[3], 256, 256, 256, 256);
        }

        if (this.nameBox != null) {
            PhotoReviewScreen.drawName(gui, this.font, this.nameBox);
        }

        // The date sits at the right of the rim; it stays hidden while the empty name
        // box shows its hint.
        final String date = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(new java.util.Date(entry.time()));
        final int dateX = p[0] + p[2] - this.font.width(date) - 2;

        if (!entry.name().isEmpty() || this.nameBox == null || this.nameBox.isFocused() || !this.nameBox.getValue().isEmpty()) {
            gui.text(this.font, date, dateX, p[1] + p[3] + edge + (edge * 2 - 8) / 2, 0xFF9A8670, false);
        }

        final java.util.List<String> names = new java.util.ArrayList<>();
        entry.buildings().forEach(id -> {
            final Identifier key = Identifier.tryParse(id);
            final String path = key == null ? id : key.getPath();
            // An id that doesn't parse is used as it stands. Only the part after the last slash is
            // named, or the whole path when there is no slash.
            names.add(com.renronix.allayfolks.build.Blueprints.prettyName(path.substring(path.lastIndexOf('/') + 1)));
        });

        if (!names.isEmpty() && !this.messageShown()) {
            gui.centeredText(this.font, Component.translatable("screen.allayfolks.photo_book.buildings", String.join(", ", names)), this.width / 2, this.bigFootY() - 13, 0xFFE8D8A0);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind the album.
        return false;
    }
}
