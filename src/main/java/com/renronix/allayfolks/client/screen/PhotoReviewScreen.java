package com.renronix.allayfolks.client.screen;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.client.PhotoPictures;
import com.renronix.allayfolks.client.PhotoSaving;
import com.renronix.allayfolks.photo.PhotoBook;
import com.renronix.allayfolks.photo.PhotoLook;
import com.renronix.allayfolks.photo.PhotoPayloads;
import com.renronix.allayfolks.photo.Photos;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The keep-or-retake screen after a photo is taken.
 *
 * The chosen effect is shown live on the picture; keep sends the picture to
 * the server, retake closes the screen, and the save button writes a
 * full-size copy with the effect to the PC.
 */
public class PhotoReviewScreen extends Screen {
    /** Each upload gets its own number, so an answer for an older one is ignored. */
    private static int uploads;

    /** The last effect the photographer picked, kept for the next photo too. */
    private static PhotoLook.Effect lastEffect = PhotoLook.Effect.NONE;

    /** The shown picture and its untouched pixels. */
    private final NativeImage image;
    private final int[] original;
    /** Full-resolution picture for saving to the PC, freed when the screen closes. */
    private @Nullable NativeImage big;
    private final DynamicTexture texture;
    private final Identifier textureId;

    /** Where the photo was taken from, sent along with it on keep. */
    private final BlockPos camera;
    private final float yaw;
    private final float pitch;

    private final float fov;

    /**
     * A new screen starts on the effect picked last.
     */
    private PhotoLook.Effect effect = lastEffect;
    /** Upload token while waiting for the keep answer, -1 when idle. */
    private int upload = -1;

    private Button keep;
    private Button retake;
    private Button save;
    private Button effectButton;
    private EditBox nameBox;

    /** The name typed for the photo, sent as a rename once it's kept. */
    private String name = "";
    private boolean saved;

    /** Saved to the PC and then kept, for the message. */
    private boolean savedToo;
    private boolean saving;
    private Component message = Component.empty();

    /** Set before anything is released on close — a late callback stays silent. */
    private boolean gone;

    /** An earlier picture drawn under the photo, with the same effect applied. */
    private @Nullable NativeImage before;

    private int[] beforeOriginal;
    private DynamicTexture beforeTexture;
    private Identifier beforeId;
    private int age;
    public static final int HAUNT_WAIT = 1, HAUNT_FADE = 0;

    /** The sprite set the screen's buttons and backdrop use. */
    static final String CAMERA = "camera";

    public PhotoReviewScreen(NativeImage image, @Nullable NativeImage big, BlockPos camera, float yaw, float pitch, float fov) {
        this(image, big, camera, yaw, pitch, fov, null);
    }

    public PhotoReviewScreen(NativeImage image, @Nullable NativeImage big, BlockPos camera, float yaw, float pitch, float fov,
                             @Nullable NativeImage before) {
        super(Component.translatable("screen.allayfolks.photo_review"));
        this.before = before;
        if (before != null) {
            // The before picture's untouched pixels, taken before any effect is put on it, like
            // original below.
            beforeOriginal = PhotoSaving.pixels(before);
            // Smooth, clamped sampling for the scaled print
            beforeTexture = new DynamicTexture(() -> "allayfolks photo review", before) {
                {
                    sampler = RenderSystem.getSamplerCache()
                        .getSampler(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE, FilterMode.LINEAR,
                            FilterMode.LINEAR, false);
                }
            };
            beforeId = AllayFolks.id("photo_review_before");
            Minecraft.getInstance().getTextureManager().register(beforeId, beforeTexture);
        }
        this.image = image;
        // Taken before showEffect(), so every look is shown from these untouched pixels.
        this.original = PhotoSaving.pixels(image);
        this.big = big;
        this.texture = new DynamicTexture(() -> "allayfolks photo review", image) {
            {
                sampler = RenderSystem.getSamplerCache()
                    .getSampler(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE, FilterMode.LINEAR,
                        FilterMode.LINEAR, false);
            }
        };
        this.textureId = AllayFolks.id("photo_review");
        Minecraft.getInstance().getTextureManager().register(textureId, texture);
        this.camera = camera;
        this.yaw = yaw;
        this.pitch = pitch;
        this.fov = fov;
        // Must come after both textures exist, since show() uploads to them; it puts the
        // remembered last effect on the new photo and on the before picture.
        showEffect();
    }

    // The print as {x, y, width, height} — beside the Effects list while it's shown.
    private int[] print() {
        // The list takes its 212 width plus 36 of margin from the room; the print is square and
        // leaves 40 across and 112 down for paper, buttons and title.
        int room = listShown ? width - LIST_W - 36 : width;
        int h = Math.min(height - 112, room - 40);
        int w = h;
        // With the list shown, the print with its paper, or the button row if wider, is centred in
        // the room left of it, at least 18 in.
        int block = Math.max(w + 2 * Math.max(4, w / 40), rowWidth());
        int x = listShown ? Math.max(18, (room - block) / 2) + (block - w) / 2 : (width - w) / 2;
        // With 854 by 480 and no list: h = min(368, 814) = 368, x = (854 - 368) / 2 = 243, y =
        // max(26, 23) = 26.
        return new int[] {x, Math.max(26, (height - h - 66) / 2), w, h};
    }

    // Widths of keep, retake and save; the save slot fits both of its labels
    private int[] rowWidths() {
        return new int[] {fit(Component.translatable("screen.allayfolks.photo_review.keep")),
            fit(Component.translatable("screen.allayfolks.photo_review.retake")),
            Math.max(fit(Component.translatable("screen.allayfolks.photo_review.save_pc")),
                fit(Component.translatable("screen.allayfolks.photo_review.open_folder")))};
    }

    // The whole button row, gaps included
    private int rowWidth() {
        int[] w = rowWidths();
        // The 8 is the two 4-pixel gaps between the three buttons.
        return w[0] + w[1] + w[2] + 8;
    }

    // Width of the paper border around the print
    private int edge(int[] p) {
        // A 368-wide print gets a 9-pixel border; anything under 160 wide gets 4.
        return Math.max(4, p[2] / 40);
    }

    @Override
    protected void init() {
        int[] p = print();
        // Below the paper, which runs three borders under the picture to hold the name, plus 6.
        int y = p[1] + p[3] + edge(p) * 3 + 6;

        // The buttons size to their own words, and the row is centred under the print
        Component keepLabel = Component.translatable("screen.allayfolks.photo_review.keep");
        Component retakeLabel = Component.translatable("screen.allayfolks.photo_review.retake");
        int[] widths = rowWidths();
        int kw = widths[0], rw = widths[1], sw = widths[2];
        int row = rowWidth();
        int left = p[0] + p[2] / 2 - row / 2;

        // The effect button spans the row and toggles the Effects list
        effectButton = addRenderableWidget(new AllayGui.AllayButton(CAMERA, left, y, row, 20, effectName(), b -> {
            if (list != null) closeList();
            else openList();
        }));
        y += 24;

        keep = addRenderableWidget(new AllayGui.AllayButton(CAMERA, left, y, kw, 20, keepLabel, b -> keep()));
        retake = addRenderableWidget(new AllayGui.AllayButton(CAMERA, left + kw + 4, y, rw, 20, retakeLabel,
            b -> onClose()));
        save = addRenderableWidget(new AllayGui.AllayButton(CAMERA, left + kw + rw + 8, y, sw, 20,
            saveLabel(), b -> saveToPc()));

        // The name box sits on the paper under the picture; drawName paints it
        int edge = edge(p);
        // Centres 8 pixels of text in the two-border strip under the picture: with a 9 border the
        // strip is 18 and the text starts 5 down.
        nameBox = new EditBox(font, p[0] + 2, p[1] + p[3] + edge + (edge * 2 - 8) / 2, p[2] - 4, 10,
            Component.translatable("screen.allayfolks.photo_review.name"));
        nameBox.setBordered(false);
        nameBox.setMaxLength(32);
        nameBox.setTextColor(0xFF3B2412);
        nameBox.setHint(Component.translatable("screen.allayfolks.photo_review.name_hint"));
        nameBox.setValue(name);
        // The typed name lives in name so it survives the rebuilds that recreate the box; setValue
        // above restores it.
        nameBox.setResponder(text -> name = text);
        // addWidget, not addRenderableWidget: the box takes focus and keys, but drawName paints
        // it.
        addWidget(nameBox);

        // The backdrop wraps the print and the buttons
        back = new int[] {Math.min(p[0] - edge(p), left) - 10, p[1] - edge(p) - 18,
            Math.max(p[0] + p[2] + edge(p), left + row) + 10, y + 20 + 10};

        // A list shown before a resize or rebuild is built again against the new layout.
        if (listShown) openList();
        refreshButtons();
    }

    /**
     * The backdrop as {left, top, right, bottom}, set in init; the message line is drawn just
     * under its bottom.
     */
    private int[] back = new int[4];

    private static final int LIST_W = 212;

    /** The Effects list sits beside the picture, never over it — see openList()/print(). */
    private boolean listShown;
    private @Nullable PopupList list;

    static int fit(Component label) {
        // Label width plus 16 of padding, never under 50.
        return Math.max(50, Minecraft.getInstance().font.width(label) + 16);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(gui, mouseX, mouseY, partialTick);
        gui.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(CAMERA, "camera_back"),
            back[0], back[1], back[2] - back[0], back[3] - back[1]);
    }

    private Component effectName() {
        return Component.translatable("screen.allayfolks.photo_review.effect",
            Component.translatable("photo_effect.allayfolks." + effect.id));
    }

    // Save to the PC, or open the folder once saved
    private Component saveLabel() {
        return Component.translatable(saved ? "screen.allayfolks.photo_review.open_folder" : "screen.allayfolks.photo_review.save_pc");
    }

    private void refreshButtons() {
        if (effectButton == null) return; // nothing is built before init
        // Keep and retake stay blocked from the first keep until the screen closes.
        boolean free = upload < 0;
        effectButton.setMessage(effectName());
        save.setMessage(saveLabel());
        keep.active = free;
        retake.active = free;
        // Nothing to save without the full-size picture, or while a save runs
        save.active = !saving && big != null;
        // Every other button is usable only while nothing is being kept
        children().forEach(c -> {
            if (c instanceof Button b && b != keep && b != retake && b != save) b.active = free;
        });
    }

    /** Step the shown effect and remember it for the next photo. */
    public void pickEffect(int step) {
        setEffect(effect.next(step));
    }

    /** Open the Effects popup, photo first then Minecraft, preselecting the applied one. */
    public void openList() {
        if (upload >= 0) return; // kept already; the pick would tint nothing the book shows
        // Two columns, each headed; the effect lists line up with the entries, null for the headings
        List<PopupList.Entry> photo = new ArrayList<>(), minecraft = new ArrayList<>();
        List<PhotoLook.Effect> photoEffects = new ArrayList<>(), minecraftEffects = new ArrayList<>();
        photo.add(PopupList.Entry.heading(Component.translatable("screen.allayfolks.photo_review.effects_photo")));
        minecraft.add(PopupList.Entry.heading(Component.translatable("screen.allayfolks.photo_review.effects_minecraft")));
        photoEffects.add(null);
        minecraftEffects.add(null);
        for (PhotoLook.Effect e : PhotoLook.Effect.values()) {
            PopupList.Entry entry = new PopupList.Entry(Component.translatable("photo_effect.allayfolks." + e.id), true, e == effect, List.of());
            (e.minecraft ? minecraft : photo).add(entry);
            (e.minecraft ? minecraftEffects : photoEffects).add(e);
        }
        List<PhotoLook.Effect> all = new ArrayList<>(photoEffects);
        all.addAll(minecraftEffects);
        listEffects = all;

        // The first open only makes room beside the print; the rebuild calls back in to build the list
        if (!listShown) { listShown = true; rebuildWidgets(); return; }

        // Beside the backdrop, kept on screen
        int[] p = print();
        // Kept at least 4 pixels inside the screen's right edge.
        int x = Math.min(width - LIST_W - 4, back[2] + 6);
        list = PopupList.columns(CAMERA, Component.translatable("screen.allayfolks.photo_review.effects"),
            List.of(photo, minecraft), x, Math.max(4, p[1] - edge(p)), LIST_W, index -> {
                // The list "all" lines up with the entries of both columns in order, photo column
                // and its heading first, so index picks the effect the popup shows; headings map
                // to null and do nothing.
                PhotoLook.Effect chosen = all.get(index);
                // Reopening rebuilds the list so the mark moves to the new pick.
                if (chosen != null) { setEffect(chosen); openList(); }
            });
    }

    /** Close the Effects list and give the print its room back. */
    public void closeList() { list = null; listShown = false; rebuildWidgets(); }

    /** Whether the Effects list is open. */
    public boolean listOpen() { return list != null; }

    /** Where an effect's entry sits in the open Effects list, or null. */
    public @Nullable int[] spotInList(PhotoLook.Effect wanted) {
        int index = listEffects.indexOf(wanted);
        // A known effect still gives null while the list is closed.
        return list != null && index >= 0 ? list.spotOf(index) : null;
    }

    /** The effect behind each list entry, null for headings: photo first, Minecraft second. */
    private List<PhotoLook.Effect> listEffects = List.of();

    /** Which effect is on the picture right now, so the hover tracker only reruns it when that actually moves. */
    private PhotoLook.Effect shown;

    /** When set, stands in for the mouse position while drawing. */
    public int[] tourMouse;

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x(), my = event.y();
        // With the list open, a click outside it closes it and still presses a button under the cursor
        if (list != null) {
            // Found before the list closes, since closing rebuilds the widgets
            boolean inside = list.contains(mx, my);
            list.click(mx, my);
            if (!inside) {
                Button under = null;
                for (Button b : new Button[] {keep, retake, save}) {
                    // Only an active, visible keep, retake or save is pressed through; if several
                    // match, the last one checked wins.
                    if (b != null && b.active && b.visible && b.isMouseOver(mx, my)) under = b;
                }
                closeList();
                // 40 is the Enter key
                if (under != null) { under.playDownSound(minecraft.getSoundManager()); under.onPress(new KeyEvent(40, 0, 0)); }
            }
            // The click is taken either way, so super never sees a click while the list is open.
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Apply an effect right away. No-op once the photo is being kept.
     */
    public void setEffect(PhotoLook.Effect picked) {
        if (upload >= 0) return;
        effect = picked;
        lastEffect = effect;
        saved = false; // the new look can be saved to the PC again
        showEffect();
        refreshButtons();
    }

    public PhotoLook.Effect effect() {
        return effect;
    }

    /** Show the applied effect on the picture. */
    private void showEffect() { show(effect); }

    /** Put a look on screen — the Effects list's stops flip through this so you choose by eye, not by name. */
    private void show(PhotoLook.Effect look) {
        shown = look;
        PhotoSaving.show(image, original, look);
        texture.upload();
        if (before != null) { PhotoSaving.show(before, beforeOriginal, look); beforeTexture.upload(); }
    }

    /**
     * How much of the photo shows over the before picture, 0..1; it always
     * shows fully.
     */
    public float haunting(float partialTick) {
        return 1F;
    }

    // With a before picture, a chime and a soul sound play on the first tick
    @Override
    public void tick() {
        super.tick();
        age++;
        Minecraft minecraft = Minecraft.getInstance();
        // Age 1 is the first tick after opening, so the sounds play once per screen.
        if (before != null && age == HAUNT_WAIT && minecraft.player != null) {
            minecraft.player.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.8F, 0.5F);
            minecraft.player.playSound(SoundEvents.SOUL_ESCAPE.value(), 1.0F, 0.7F);
        }
    }

    /** Which effect the picture shows right now. */
    public PhotoLook.Effect shownEffect() { return shown; }

    /**
     * The Effects preview: hovering a stop in the list shows that effect
     * on the picture live, and whatever else is under the cursor shows the
     * applied one — nothing to click, nothing committed.
     */
    private void previewHovered(int mouseX, int mouseY) {
        PhotoLook.Effect look = effect;
        if (list != null && upload < 0) {
            int i = list.entryAt(mouseX, mouseY);
            if (i >= 0 && i < listEffects.size() && listEffects.get(i) != null) look = listEffects.get(i);
        }
        // show() rewrites the picture and uploads the texture, so it only runs when the look under
        // the cursor changes.
        if (look != shown) show(look);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        if (nameBox != null && nameBox.isFocused()) {
            // The name box eats the typing; Enter (40) or keypad Enter (88) releases it, Escape (41) passes through
            if (key == 40 || key == 88) {
                nameBox.setFocused(false);
                setFocused(null);
                return true;
            }
            // Escape is left to the code below, so it closes the list or the screen even while
            // typing.
            if (key != 41 && nameBox.keyPressed(event)) return true;
        }
        // Left (80) and Right (79) step through the effects
        if (key == 80 || key == 79) {
            // 80 steps back and 79 forward; next() handles stepping past either end.
            pickEffect(key == 80 ? -1 : 1);
            // An open list is rebuilt to mark the new pick
            if (list != null) openList();
            return true;
        }
        if (key == 41 && list != null) {
            closeList();
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Save a full-size copy with the effect to the PC, or open the folder once
     * saved. A successful save keeps the photo too.
     */
    public void saveToPc() {
        if (saved) { PhotoSaving.openFolder(); return; }
        if (big == null || saving) return;
        // The effect goes on a copy, so big keeps its untouched pixels for a later save with
        // another effect.
        NativeImage copy = new NativeImage(big.getWidth(), big.getHeight(), false);
        copy.copyFrom(big);
        // With NONE the copy is saved as it is.
        if (effect != PhotoLook.Effect.NONE) PhotoSaving.show(copy, PhotoSaving.pixels(big), effect);
        saving = true;
        refreshButtons();
        PhotoSaving.save(copy, file -> {
            // Runs even after the screen has closed; gone then stops the buttons being touched and
            // the photo being kept.
            saving = false;
            // A failed save leaves saved false, so the button still reads save and can be pressed
            // again.
            saved = file != null;
            message = file != null
                ? Component.translatable("message.allayfolks.photo.saved_pc", file.getFileName().toString())
                : Component.translatable("message.allayfolks.photo.save_failed");
            Minecraft minecraft = Minecraft.getInstance();
            if (file != null && minecraft.player != null) minecraft.player.playSound(SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, 1F, 1F);
            AllayFolks.LOGGER.info("allayfolks camera: photo saved to the PC: {}", file);
            if (!gone) {
                refreshButtons();
                // A saved photo is kept too
                if (file != null && upload < 0) { savedToo = true; keep(); }
            }
        });
    }

    // The name box's text, or its hint, with a blinking cursor while focused
    static void drawName(GuiGraphicsExtractor gui, Font font, EditBox box) {
        String value = box.getValue();
        int x = box.getX(), y = box.getY();
        if (value.isEmpty() && !box.isFocused()) {
            gui.text(font, Component.translatable("screen.allayfolks.photo_review.name_hint"), x, y, 0xFF9A8670, false);
            return;
        }
        gui.text(font, value, x, y, 0xFF3B2412, false);
        // The cursor blinks 300 ms on, 300 ms off.
        if (box.isFocused() && System.currentTimeMillis() / 300 % 2 == 0) {
            // Clamped so a cursor past the end of the text can't overrun substring.
            int cx = x + font.width(value.substring(0, Math.min(value.length(), box.getCursorPosition())));
            gui.fill(cx, y - 1, cx + 1, y + 9, 0xFF3B2412);
        }
    }

    /** Stand in for the keyboard when the field wouldn't accept a type. */
    public void nameForTour(String name) {
        this.name = name;
        if (nameBox != null) nameBox.setValue(name);
    }

    /** Send the picture to the server as a PNG in pieces; the name follows once it's kept. */
    private void keep() {
        if (upload >= 0) return; // a double click is one keep
        byte[] png;
        try {
            Path temp = Files.createTempFile("allayfolks_photo", ".png");
            try {
                image.writeToFile(temp);
                png = Files.readAllBytes(temp);
            } finally {
                // The temp file goes whether the read worked or not; only the bytes in memory
                // remain.
                Files.deleteIfExists(temp);
            }
        } catch (IOException e) {
            AllayFolks.LOGGER.warn("allayfolks camera: couldn't make the photo's picture", e);
            // Without a PNG there's nothing to send, so the screen closes as a retake would.
            onClose();
            return;
        }
        // Tokens count up from 1 across every review screen, since the counter is static, so a
        // token never equals the idle -1 and never matches an answer meant for an earlier screen's
        // upload.
        upload = ++uploads;
        refreshButtons();
        // The PNG goes in pieces of at most 30000 bytes, rounded up: 65000 bytes make 3 parts of
        // 30000, 30000 and 5000. An empty file still makes one empty part.
        int parts = Math.max(1, (png.length + 30000 - 1) / 30000);
        for (int part = 0; part < parts; part++) {
            byte[] piece = Arrays.copyOfRange(png, part * 30000,
                Math.min(png.length, (part + 1) * 30000));
            ClientPacketDistributor.sendToServer(
                new PhotoPayloads.KeepPayload(upload, part, parts, camera, yaw, pitch, fov, piece));
        }
        // Set only after every part is sent; kept() hands these bytes to PhotoPictures under the
        // id the server returns.
        pending = png; // remembered for the book once the server answers with an id
    }

    private byte[] pending;

    /** The answer: put the photo in the book, or say why that didn't happen. */
    public static void kept(PhotoPayloads.KeptPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // Only a review screen still waiting on this exact upload takes the answer; any other
        // screen, or a newer upload, ignores it.
        if (!(minecraft.gui.screen() instanceof PhotoReviewScreen screen) || screen.upload != payload.upload()) return;
        minecraft.gui.setScreen(null);
        if (minecraft.player != null) {
            if (payload.error().isEmpty()) {
                minecraft.player.playSound(SoundEvents.BOOK_PAGE_TURN, 1F, 1F);
                minecraft.player.sendOverlayMessage(Component.translatable(!payload.unlocked().isEmpty()
                    ? "message.allayfolks.photo.kept_building"
                    : screen.savedToo ? "message.allayfolks.photo.saved_kept" : "message.allayfolks.photo.kept"));
                // The picture goes straight into the client's cache under the new id, then the typed name follows
                if (screen.pending != null) {
                    try {
                        // A photo id that isn't a UUID skips both the cache and the rename, after
                        // the kept message has already shown.
                        UUID id = UUID.fromString(payload.photo());
                        PhotoPictures.remember(id, screen.pending);
                        String named = Photos.cleanName(screen.name);
                        // The cleaned name can come out empty; then no rename is sent.
                        if (!named.isEmpty()) ClientPacketDistributor.sendToServer(new PhotoBook.RenamePayload(id, named, false));
                    } catch (IllegalArgumentException ignored) {}
                }
            } else {
                minecraft.player.sendOverlayMessage(Component.translatable("message.allayfolks.photo." + payload.error()));
            }
        }
        minecraft.gui.setScreen(null);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(gui, mouseX, mouseY, partialTick);
        // A set tour cursor replaces the real one
        if (tourMouse != null) { mouseX = tourMouse[0]; mouseY = tourMouse[1]; }
        previewHovered(mouseX, mouseY);
        int[] p = print();
        int edge = edge(p);
        // A dark outline and the print's paper, with room for the name under the picture
        gui.fill(p[0] - edge - 1, p[1] - edge - 1, p[0] + p[2] + edge + 1, p[1] + p[3] + edge * 3 + 1, 0x60000000);
        gui.fill(p[0] - edge, p[1] - edge, p[0] + p[2] + edge, p[1] + p[3] + edge * 3, 0xFFF6F1E6);
        float haunting = haunting(partialTick);
        // The before picture first, the photo on top by what the haunting grants it
        if (haunting < 1) gui.blit(RenderPipelines.GUI_TEXTURED, beforeId, p[0], p[1], 0, 0, p[2], p[3], 1024, 1024, 1024, 1024);
        // The texture coordinates span the whole texture, so the picture is stretched over the
        // print; the tint's alpha follows haunting, clamped to 0..1.
        if (haunting > 0) gui.blit(RenderPipelines.GUI_TEXTURED, textureId, p[0], p[1], 0, 0, p[2], p[3], 1024, 1024,
            1024, 1024, ARGB.colorFromFloat(Mth.clamp(haunting, 0, 1), 1, 1, 1));
        // The name sits on the print's paper and can't change while keeping
        if (nameBox != null) {
            // Set every frame, so the box stops taking edits from the moment a keep starts.
            nameBox.active = upload < 0;
            drawName(gui, font, nameBox);
        }

        gui.centeredText(font, title, (back[0] + back[2]) / 2, back[1] + 6, 0xFFF0D488);
        int lineY = back[3] + 4;
        // While waiting, the sending line takes the place of any save message.
        if (upload >= 0) gui.centeredText(font, Component.translatable("screen.allayfolks.photo_review.saving"), (back[0] + back[2]) / 2, lineY, 0xFFE0E0E0);
        else if (!message.getString().isEmpty()) gui.centeredText(font, message, (back[0] + back[2]) / 2, lineY, 0xFFE8DCC0);

        // The Effects list on top of everything
        if (list != null) list.render(gui, font, mouseX, mouseY);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void removed() {
        if (!gone) {
            // Set before anything is freed, so a save finishing later sees the screen as gone.
            gone = true;
            // Free the textures and the full-size picture once
            Minecraft.getInstance().getTextureManager().release(textureId);
            if (beforeId != null) { Minecraft.getInstance().getTextureManager().release(beforeId); before = null; }
            // The full-size picture is closed only here, once; saveToPc works on a copy and checks
            // for null.
            if (big != null) { big.close(); big = null; }
        }
        super.removed();
    }

}
