/*
 * Drives the local player through the camera features in a singleplayer preview world as a state
 * machine that advances on client ticks. The static counter step picks the stage. The counter wait
 * skips ticks so the game can react between actions. The counters listStep, bookStep, effectTurns
 * and tries track stages that take several runs. Input is simulated through key mappings, direct
 * screen clicks and screen hooks, and every check is written to the log next to a numbered
 * screenshot. World changes and reads of saved photos are posted to the integrated server with
 * server.execute, and setUpVillage hands its result back through volatile fields that the tick
 * polls. A failed check jumps to step 40 or 99, and the default branch stops the game.
 */
package com.renronix.allayfolks.dev;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.block.CameraBlock;
import com.renronix.allayfolks.block.CameraBlockEntity;
import com.renronix.allayfolks.build.BuilderPayloads;
import com.renronix.allayfolks.build.StructureFinds;
import com.renronix.allayfolks.client.CameraView;
import com.renronix.allayfolks.client.PhotoPictures;
import com.renronix.allayfolks.client.PhotoSaving;
import com.renronix.allayfolks.client.screen.PhotoBookScreen;
import com.renronix.allayfolks.client.screen.PhotoReviewScreen;
import com.renronix.allayfolks.item.PhotoItem;
import com.renronix.allayfolks.photo.PhotoLook;
import com.renronix.allayfolks.photo.PhotoSubjects;
import com.renronix.allayfolks.photo.Photos;
import com.renronix.allayfolks.registry.ModBlocks;
import com.renronix.allayfolks.registry.ModItems;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.sdl.SDLMouse;

/**
 * A scripted walk through the camera features for development: set the camera down, look through it,
 * snap a picture, try the effects, save it, open the photo book, rename and copy a picture, hang the copy
 * in a frame, pack the camera up, and finally photograph a village house to check its unlock. Every step
 * is logged and numbered screenshots are left in the game directory; the game is stopped at the end.
 * Only runs when the preview page is {@code camera}.
 */
public final class CameraTour {
    /**
     * Current stage: 0 to 33 cover the placed camera and the photo book, 40 to 48 the village, and
     * any other value falls to the default branch, which stops the game and sets 100.
     */
    private static int step;
    /**
     * Number of pickEffect(1) calls made in the in-order pass of step 14. Once it is above the
     * number of effects, the picture has been saved and step 14 moves on.
     */
    private static int effectTurns;
    /**
     * Sub-stage of steps 19 and 20. Step 19 resets it to 0 when it finishes so that step 20 starts
     * from its own first sub-stage.
     */
    private static int bookStep;
    /**
     * Sub-stage of the effect-list checks in step 14. Values 0 to 4 each run one check; from 5 on,
     * the in-order pass over the effects runs.
     */
    private static int listStep;
    /**
     * Ticks still to skip before the switch runs again. A step that sets wait = N runs its
     * successor on the (N + 1)th tick after.
     */
    private static int wait;
    /**
     * Pre-incremented before each screenshot, so the first file is numbered 01.
     */
    private static int shots;
    /**
     * Block where the camera's lower half should stand. It is set in step 1 and read up to step
     * 33.
     */
    private static BlockPos placed;
    /**
     * The player's horizontal direction at the start. Every later offset around the placed camera
     * is taken relative to it, so the layout turns with the player.
     */
    private static Direction facing;
    /** set on the server thread by setUpVillage, read by the client tick; empty when no house was found */
    private static volatile String village;
    /**
     * Written by setUpVillage before village is set. Because both fields are volatile, a tick that
     * sees village set also sees this value.
     */
    private static volatile BlockPos villageCamera;
    /**
     * The point inside the house that step 44 aims the viewfinder at. It is written before village
     * for the same visibility reason as villageCamera.
     */
    private static volatile Vec3 villageTarget;

    /**
     * Retry counter shared by aimAndUse and the wait in step 3. Each resets it to 0 when it
     * finishes, so the two never count together.
     */
    private static int tries;

    /**
     * Never instantiated; all state lives in static fields.
     */
    private CameraTour() {}

    public static void register() {
        // Any other preview page leaves the tour unhooked, so none of the steps can run.
        if (!"camera".equals(ScreenPreview.page())) {
            return;
        }
        // Hooked on the Post phase, so each call of tick runs after the client's own tick work.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick(Minecraft.getInstance()));
    }

    private static void log(String what) {
        // One shared prefix lets the tour's lines be picked out of the game log.
        AllayFolks.LOGGER.info("allayfolks camera tour: {}", what);
    }

    /** names are numbered so the file listing reads in the order it happened */
    private static void shot(Minecraft minecraft, String name) {
        // The name comes out as camtour_03_review.png. The two-digit pad keeps the files in order
        // when sorted as text up to shot 99. The callback drops the result message.
        Screenshot.grab(minecraft.gameDirectory, String.format("camtour_%02d_%s.png", ++shots, name),
                minecraft.gameRenderer.mainRenderTarget(), 1, component -> {});
        // The log line marks where each screenshot falls among the other checks.
        log("shot " + name);
    }

    /** Turns the player to face the point at once, without turning from the previous rotation. */
    private static void look(LocalPlayer player, Vec3 at) {
        player.lookAt(EntityAnchorArgument.Anchor.EYES, at);
        // The previous-tick rotation is set equal to the new one, so the rendered frame does not
        // blend from the old angle and the next screenshot already shows the new view.
        player.yRotO = player.getYRot();
        player.xRotO = player.getXRot();
    }

    /** Keeps aiming at the point until the crosshair hits the wanted block (or 40 tries have passed),
     *  then uses the item. Returns true once it has been used. */
    private static boolean aimAndUse(Minecraft minecraft, LocalPlayer player, Vec3 at, BlockPos want) {
        // && binds tighter than ||, so tries only counts up while the crosshair is off the wanted
        // block. After 40 misses the item is used anyway, so a stuck aim cannot hold the tour
        // forever.
        if (minecraft.hitResult instanceof BlockHitResult hit && hit.getBlockPos().equals(want) || ++tries >= 40) {
            tries = 0;
            use(minecraft);
            return true;
        }
        // The aim is set again, and the new hitResult is read on the next tick's call.
        look(player, at);
        return false;
    }

    private static void use(Minecraft minecraft) {
        // The log records what the crosshair targets, which screen is open and whether the window
        // has focus. A use that does nothing can then be explained from the log.
        HitResult hit = minecraft.hitResult;
        log("use, aiming at " + (hit == null ? "nothing"
                : hit instanceof BlockHitResult block
                        ? minecraft.level.getBlockState(block.getBlockPos()).getBlock() + " " + block.getBlockPos().toShortString() + " " + block.getDirection()
                        : hit.getType().toString())
                + ", screen " + minecraft.gui.screen() + ", focused " + minecraft.isWindowActive());
        // Counts one press of the use key's mapping, as if the player had pressed it once. The
        // game handles that as a right-click.
        KeyMapping.click(minecraft.options.keyUse.getKey());
    }

    /** Clicks the middle of the first active widget on the open screen whose label contains the word;
     *  a missing button is logged instead. */
    private static boolean press(Minecraft minecraft, String word) {
        // With no screen open, nothing is clicked and nothing is logged.
        if (minecraft.gui.screen() == null) {
            return false;
        }
        // Only the first active widget whose label contains the word is clicked. Later matches and
        // inactive widgets are passed over.
        for (GuiEventListener child : minecraft.gui.screen().children()) {
            if (child instanceof AbstractWidget widget && widget.active
                    && widget.getMessage().getString().contains(word)) {
                // Clicking at the widget's centre point makes the click land inside its bounds.
                double x = widget.getX() + widget.getWidth() / 2.0;
                double y = widget.getY() + widget.getHeight() / 2.0;
                // A press followed by a release at the same point is sent straight to the screen,
                // without going through the real mouse.
                minecraft.gui.screen().mouseClicked(new MouseButtonEvent(x, y, new MouseButtonInfo(SDLMouse.SDL_BUTTON_LEFT, 0)), false);
                minecraft.gui.screen().mouseReleased(new MouseButtonEvent(x, y, new MouseButtonInfo(SDLMouse.SDL_BUTTON_LEFT, 0)));
                return true;
            }
        }
        // A missing button is only logged. Each caller then goes on after its own wait.
        log("no button '" + word + "' on " + minecraft.gui.screen().getClass().getSimpleName());
        return false;
    }

    private static PhotoBookScreen bookScreen(Minecraft minecraft) {
        // If the book is not the open screen, the call gets a new empty book that is never shown.
        // Calls on it then do nothing visible instead of failing on null.
        return minecraft.gui.screen() instanceof PhotoBookScreen book ? book : new PhotoBookScreen(List.of());
    }

    private static void serverSays(Minecraft minecraft, String what) {
        MinecraftServer server = minecraft.getSingleplayerServer();
        LocalPlayer player = minecraft.player;
        if (server == null || player == null) {
            return;
        }
        // The UUID is read on the client thread. The lambda then only touches server state.
        UUID id = player.getUUID();
        server.execute(() -> {
            // Runs on the server thread, so the saved photo list is read where it is kept. The log
            // line shows the count and the last photo's buildings and name.
            List<Photos.Photo> mine = Photos.get(server).of(id);
            log(what + ": " + mine.size() + " photo(s) in the book"
                    + (mine.isEmpty() ? "" : ", last holds " + mine.get(mine.size() - 1).buildings() + ", named \"" + mine.get(mine.size() - 1).name() + "\""));
        });
    }

    private static void tick(Minecraft minecraft) {
        LocalPlayer player = minecraft.player;
        // Before a world is loaded there is nothing to drive.
        if (player == null || minecraft.level == null) {
            return;
        }
        // While the countdown runs, no step runs. The countdown is the tour's only pause between
        // actions.
        if (wait > 0) {
            wait--;
            return;
        }
        switch (step) {
            // 0: wait until the preview world is open with the camera in hand
            case 0 -> {
                // Waits on every tick, with no limit, until the preview world is open and the
                // camera is in the main hand.
                if (!ScreenPreview.opened || !player.getMainHandItem().is(ModItems.CAMERA.get())) return;
                if (minecraft.gui.hud.isHidden()) {
                    // Turns the HUD back on if it is hidden, so the screenshots show the HUD.
                    minecraft.gui.hud.toggle();
                }
                facing = player.getDirection();
                wait = 40;
                step++;
            }
            // 1: clear a patch of floor ahead and to the side, and aim at it
            case 1 -> {
                shot(minecraft, "scene");
                // A player at 0,64,0 facing north gets 0,64,-2 two blocks ahead, then one step
                // west (north turned counter-clockwise): -1,64,-2.
                placed = player.blockPosition().relative(facing, 2).relative(facing.getCounterClockWise(), 1);
                // Radius 1 without plantsOnly clears a 3×3×3 box starting at the spot, and lays
                // grass under it if the floor is not solid.
                clearAround(minecraft, placed, 1, false);
                // The centre of the floor block raised by 0.5 is the middle of its top face, the
                // face the camera is set on.
                look(player, Vec3.atCenterOf(placed.below()).add(0, 0.5, 0));
                // Two ticks let the server's clearing and the new aim show up before the
                // right-click is tried.
                wait = 2;
                step++;
            }
            case 2 -> {
                // Returns and tries again on the next tick until aimAndUse reports the right-click
                // was made.
                if (!aimAndUse(minecraft, player, Vec3.atCenterOf(placed.below()).add(0, 0.5, 0), placed.below())) return;
                log("set down: right-click on the floor");
                wait = 1;
                step++;
            }
            // 3: wait for the camera block to stand, then screenshot it while it sets up
            case 3, 4, 5, 6, 7, 8 -> {
                if (step == 3) {
                    boolean there = minecraft.level.getBlockState(placed).getBlock() instanceof CameraBlock;
                    // Polls up to 30 ticks for the camera block. If it never shows up, the rest of
                    // the camera part is skipped.
                    if (!there && ++tries < 30) return;
                    tries = 0;
                    log("set down: " + (there ? "camera standing" : "NOTHING THERE") + ", hand now " + player.getMainHandItem());
                    if (!there) {
                        // Without a camera, steps 4 to 33 cannot work, so the tour goes on to the
                        // village part.
                        step = 40;
                        return;
                    }
                    // From here the camera stays in view for the setup screenshots.
                    look(player, Vec3.atCenterOf(placed).add(0, 0.4, 0));
                }
                shot(minecraft, "setup_" + ((step - 3) * 8));
                wait = 7;
                step++;
            }
            case 9 -> {
                // A longer pause before the standing shot and the right-click on the camera.
                wait = 30;
                step++;
            }
            case 10 -> {
                shot(minecraft, "standing");
                // Aims 0.4 above the centre of the lower half, then right-clicks straight away
                // without waiting for the crosshair as aimAndUse would.
                look(player, Vec3.atCenterOf(placed).add(0, 0.4, 0));
                use(minecraft);
                log("look through: right-click on the camera");
                wait = 20;
                step++;
            }
            // 11: in the viewfinder, point it at the wall ahead
            case 11 -> {
                log("viewfinder " + (CameraView.isActive() ? "open" : "NOT OPEN"));
                // Every later step up to 33 needs the viewfinder, so the tour jumps to the
                // village.
                if (!CameraView.isActive()) {
                    step = 40;
                    return;
                }
                // Four blocks ahead, two to the right and one up from where the player stands now.
                // The viewfinder is pointed there before the picture is taken.
                BlockPos frameWall = player.blockPosition().relative(facing, 4).relative(facing.getClockWise(), 2).above();
                look(player, Vec3.atCenterOf(frameWall));
                wait = 15;
                step++;
            }
            case 12 -> {
                shot(minecraft, "viewfinder");
                // left click takes the picture
                KeyMapping.click(minecraft.options.keyAttack.getKey());
                log("snap: left click");
                wait = 15;
                step++;
            }
            // 13: the review screen should be open
            case 13 -> {
                // Logs whether the picture led to the review screen, and screenshots the result
                // either way.
                log("review screen " + (minecraft.gui.screen() instanceof PhotoReviewScreen ? "open" : "NOT OPEN: " + minecraft.gui.screen()));
                shot(minecraft, "review");
                if (!(minecraft.gui.screen() instanceof PhotoReviewScreen)) {
                    step = 40;
                    return;
                }
                wait = 5;
                step++;
            }
            // 14: try the effect list, go through every effect, then name the picture and save it to the PC
            case 14 -> {
                int effectCount = PhotoLook.Effect.values().length;
                // Checked before the screen test: after Save Picture the review screen may have
                // closed, and the step must still move on.
                if (effectTurns > effectCount) {
                    log("after Save Picture: screen " + minecraft.gui.screen());
                    shot(minecraft, "saved_pc");
                    // File.listFiles gives null when the folder is missing or cannot be read,
                    // which is counted as 0.
                    File[] saved = PhotoSaving.folder().toFile().listFiles();
                    log("photos folder has " + (saved == null ? 0 : saved.length) + " files");
                    wait = 20;
                    step++;
                    return;
                }
                // Each run of this step checks the screen again, because the steps below work on
                // the review screen.
                if (!(minecraft.gui.screen() instanceof PhotoReviewScreen review)) {
                    step = 40;
                    return;
                }
                if (listStep == 0) {
                    // open the list
                    press(minecraft, "Effect:");
                    // Whether the list opened is read right after the click, in the same tick.
                    log("effect list " + (review.listOpen() ? "open" : "NOT OPEN"));
                    listStep++;
                    wait = 6;
                    return;
                }
                if (listStep == 1) {
                    // pick Spider View out of it and see whether the list closes
                    shot(minecraft, "effect_list");
                    // spotInList gives the screen position of that effect in the open list, or
                    // null, in which case no click is made.
                    int[] spot = review.spotInList(PhotoLook.Effect.SPIDER);
                    if (spot != null) {
                        review.mouseClicked(new MouseButtonEvent(spot[0], spot[1], new MouseButtonInfo(SDLMouse.SDL_BUTTON_LEFT, 0)), false);
                    }
                    // Logs whether clicking an entry both picks it and closes the list.
                    log("clicked Spider View in the list: now " + review.effect().id + ", list "
                            + (review.listOpen() ? "still open" : "CLOSED"));
                    listStep++;
                    wait = 6;
                    return;
                }
                if (listStep == 2) {
                    // hover over Comic: the photo should show the hovered effect
                    shot(minecraft, "effect_list_spider");
                    // Points the review screen's tourMouse at Comic's row. The next run then
                    // compares the shown effect with the picked one.
                    review.tourMouse = review.spotInList(PhotoLook.Effect.COMIC);
                    listStep++;
                    wait = 6;
                    return;
                }
                if (listStep == 3) {
                    shot(minecraft, "effect_list_hover");
                    log("hovering Comic: photo shows " + review.shownEffect().id + ", picked " + review.effect().id);
                    // move the mouse off the list
                    review.tourMouse = new int[]{2, 2};
                    listStep++;
                    wait = 4;
                    return;
                }
                if (listStep == 4) {
                    log("off the list: photo shows " + review.shownEffect().id);
                    // clicking beside the list should close it
                    review.tourMouse = null;
                    review.mouseClicked(new MouseButtonEvent(2, 2, new MouseButtonInfo(SDLMouse.SDL_BUTTON_LEFT, 0)), false);
                    log("clicked beside the list: list " + (review.listOpen() ? "STILL OPEN" : "closed")
                            + ", effect " + review.effect().id);
                    // back to no effect before going through them in order
                    while (review.effect() != PhotoLook.Effect.NONE) {
                        review.pickEffect(1);
                    }
                    listStep++;
                    wait = 4;
                    return;
                }
                int all = PhotoLook.Effect.values().length;
                // screenshot each effect after it has been picked
                if (effectTurns > 0 && effectTurns <= all) {
                    shot(minecraft, "effect_" + review.effect().id);
                }
                if (effectTurns < all) {
                    review.pickEffect(1);
                    effectTurns++;
                    wait = 4;
                    return;
                }
                // Reached once, right after the last effect's screenshot.
                if (effectTurns == all) {
                    // finish on sepia, name the picture and save it to the PC
                    while (review.effect() != PhotoLook.Effect.SEPIA) {
                        review.pickEffect(1);
                    }
                    // named directly, without typing
                    review.nameForTour("Sunny hill");
                    // The 30-tick wait below gives the save time before the folder is listed on
                    // the next run.
                    review.saveToPc();
                    log("named it, Save Picture pressed with " + review.effect().id);
                    // Pushing effectTurns past the count sends the next run into the branch at the
                    // top of this step.
                    effectTurns++;
                    wait = 30;
                    return;
                }
                shot(minecraft, "saved_pc");
                File[] saved = PhotoSaving.folder().toFile().listFiles();
                log("photos folder has " + (saved == null ? 0 : saved.length) + " files"
                        + (saved == null || saved.length == 0 ? "" : ", newest " + Arrays.stream(saved)
                        .max(Comparator.comparingLong(File::lastModified))
                        .map(f -> f.getName() + " " + f.length() + " bytes").orElse("")));
                wait = 20;
                step++;
            }
            case 15 -> {
                shot(minecraft, "kept");
                log("after Keep: screen " + minecraft.gui.screen() + ", viewfinder " + (CameraView.isActive() ? "open" : "closed"));
                // Logs how many photos the server now holds for the player.
                serverSays(minecraft, "after Keep");
                wait = 10;
                step++;
            }
            // 16: crouching should close the viewfinder
            case 16 -> {
                // Shift is held for 7 ticks, then released in step 17.
                minecraft.options.keyShift.setDown(true);
                wait = 6;
                step++;
            }
            case 17 -> {
                minecraft.options.keyShift.setDown(false);
                log("crouched: viewfinder " + (CameraView.isActive() ? "STILL OPEN" : "closed"));
                // The count of forgotten pictures is logged before the book is opened.
                log("pictures forgotten: " + PhotoPictures.forgetForTour() + " (the book asks the server for them again)");
                // look up, away from any block, before using the item
                look(player, player.getEyePosition().add(0.0, 10.0, 0.1));
                wait = 5;
                step++;
            }
            case 18 -> {
                // Uses the held item with nothing targeted. Step 19 expects the photo book to be
                // open after it.
                use(minecraft);
                wait = 20;
                step++;
            }
            // 19: the photo book: fill it, turn a page on and back, then click the first unlabelled widget
            case 19 -> {
                log("photo book " + (minecraft.gui.screen() instanceof PhotoBookScreen ? "open" : "NOT OPEN: " + minecraft.gui.screen()));
                shot(minecraft, "book");
                // Each sub-stage needs the open book, so the check runs again on every run of this
                // step.
                if (!(minecraft.gui.screen() instanceof PhotoBookScreen book)) {
                    step = 40;
                    return;
                }
                if (bookStep == 0) {
                    // fillForTour(14) fills the book before the page-turn test.
                    book.fillForTour(14);
                    shot(minecraft, "book_full");
                    // The corner that turns forward, or null when there is none. Without a corner
                    // the turn is only logged.
                    int[] at = book.cornerForTour(true);
                    log("book: spread " + book.spreadForTour() + ", clicking the curled corner " + (at == null ? "- NONE" : "to turn on"));
                    if (at != null) {
                        book.mouseClicked(new MouseButtonEvent(at[0], at[1], new MouseButtonInfo(SDLMouse.SDL_BUTTON_LEFT, 0)), false);
                    }
                    bookStep++;
                    wait = 10;
                    return;
                }
                if (bookStep == 1) {
                    log("book: turned to spread " + book.spreadForTour());
                    shot(minecraft, "book_turned");
                    // then back again
                    int[] at = book.cornerForTour(false);
                    if (at != null) {
                        book.mouseClicked(new MouseButtonEvent(at[0], at[1], new MouseButtonInfo(SDLMouse.SDL_BUTTON_LEFT, 0)), false);
                    }
                    bookStep++;
                    wait = 10;
                    return;
                }
                log("book: turned back to spread " + book.spreadForTour());
                // The first widget with an empty label is clicked. Step 20 then screenshots what
                // that click opened.
                for (GuiEventListener child : book.children()) {
                    if (child instanceof AbstractWidget widget && widget.getMessage().getString().isEmpty()) {
                        book.mouseClicked(new MouseButtonEvent(widget.getX() + widget.getWidth() / 2.0,
                                widget.getY() + widget.getHeight() / 2.0,
                                new MouseButtonInfo(SDLMouse.SDL_BUTTON_LEFT, 0)), false);
                        break;
                    }
                }
                // Reset so step 20 starts at its own sub-stage 0.
                bookStep = 0;
                wait = 15;
                step++;
            }
            // 20: rename the picture in the book, save it and make a copy
            case 20 -> {
                if (bookStep == 0) {
                    shot(minecraft, "book_photo");
                    press(minecraft, "Rename");
                    bookStep = 1;
                    wait = 3;
                    return;
                }
                if (bookStep == 1) {
                    // bookScreen guards against the book no longer being the open screen when the
                    // typing state is read.
                    log("book: Rename pressed, typing: " + bookScreen(minecraft).isNamingForTour());
                    shot(minecraft, "book_renaming");
                    bookStep = 2;
                    wait = 5;
                    return;
                }
                bookStep = 0;
                // named directly, without typing
                bookScreen(minecraft).nameForTour("Our first photo");
                log("book: name kept, typing: " + bookScreen(minecraft).isNamingForTour());
                // Save and copy are pressed in the same tick, one after the other, on whatever
                // screen is open after the rename.
                press(minecraft, "Save Picture");
                log("book: Save Picture pressed");
                press(minecraft, "Make a copy");
                wait = 15;
                step++;
            }
            case 21 -> {
                shot(minecraft, "book_copied");
                serverSays(minecraft, "after naming in the book");
                // The copy is found by any inventory stack that PhotoItem.photoOf turns into a
                // photo.
                boolean copy = player.getInventory().hasAnyMatching(s -> PhotoItem.photoOf(s) != null);
                log("copy in the inventory: " + copy);
                press(minecraft, "Throw away");
                wait = 10;
                step++;
            }
            case 22 -> {
                shot(minecraft, "book_sure");
                // Leaves the screen opened by Throw away, so the next shot shows the pages after
                // it.
                press(minecraft, "Back");
                wait = 10;
                step++;
            }
            // 23: hold the copy and stand in front of the nearest item frame
            case 23 -> {
                shot(minecraft, "book_pages");
                // Closes the book so the item frame can be used.
                minecraft.gui.setScreen(null);
                // Scans the hotbar with no break, so the last hotbar slot holding a photo ends up
                // selected.
                for (int slot = 0; slot < 9; slot++) {
                    if (PhotoItem.photoOf(player.getInventory().getItem(slot)) != null) {
                        player.getInventory().setSelectedSlot(slot);
                    }
                }
                log("hand: " + player.getMainHandItem());
                // Looks for item frames within 8 blocks around the player's block. The first one
                // the level returns is used.
                List<ItemFrame> frames = minecraft.level.getEntitiesOfClass(ItemFrame.class, new AABB(player.blockPosition()).inflate(8.0));
                if (frames.isEmpty()) {
                    log("NO FRAME");
                    step = 40;
                    return;
                }
                ItemFrame frame = frames.get(0);
                // Steps 1.6 blocks out along the frame's facing and 1.4 down. A frame at
                // 5.0,70.5,2.5 facing east puts the player's feet at 6.6,69.1,2.5.
                Vec3 front = frame.position().add(Vec3.atLowerCornerOf(frame.getDirection().getUnitVec3i()).scale(1.6))
                        .add(0, -1.4, 0);
                // Moves the player on the client side only.
                player.setPos(front.x, front.y, front.z);
                look(player, frame.position());
                log("frame at " + frame.blockPosition().toShortString() + " facing " + frame.getDirection() + ", holding " + frame.getItem());
                wait = 5;
                step++;
            }
            case 24 -> {
                // Right-clicks the frame with the photo in hand. The 40-tick wait gives the frame
                // time to update.
                use(minecraft);
                wait = 40;
                step++;
            }
            case 25 -> {
                // Queried again so the log shows what the frame holds now.
                List<ItemFrame> frames = minecraft.level.getEntitiesOfClass(ItemFrame.class, new AABB(player.blockPosition()).inflate(8.0));
                log("frame holds " + (frames.isEmpty() ? "-" : frames.get(0).getItem()));
                shot(minecraft, "frame");
                if (!frames.isEmpty()) {
                    ItemFrame frame = frames.get(0);
                    Vec3 front = frame.position().add(Vec3.atLowerCornerOf(frame.getDirection().getUnitVec3i()).scale(1.6))
                            .add(0, -1.4, 0);
                    // Moves back in front of the frame for the close shot taken by the next step.
                    player.setPos(front.x, front.y, front.z);
                    look(player, frame.position());
                }
                wait = 30;
                step++;
            }
            // 26: back to the camera, crouching, to pack it up
            case 26 -> {
                shot(minecraft, "frame_close");
                // Two blocks behind the camera, seen from the starting direction, standing on the
                // block's bottom centre.
                Vec3 by = Vec3.atBottomCenterOf(placed.relative(facing.getOpposite(), 2));
                player.setPos(by.x, by.y, by.z);
                look(player, Vec3.atCenterOf(placed).add(0, 0.4, 0));
                // Selects the last hotbar slot before the crouching right-click.
                player.getInventory().setSelectedSlot(8);
                // Shift is still held when step 27 right-clicks, making it a crouching use of the
                // camera.
                minecraft.options.keyShift.setDown(true);
                wait = 10;
                step++;
            }
            case 27 -> {
                // Aims at the camera's lower block itself and retries each tick until the
                // crosshair lands on it.
                if (!aimAndUse(minecraft, player, Vec3.atCenterOf(placed).add(0, 0.4, 0), placed)) return;
                // Logs the camera's busy flag, yaw and pitch as they were just before packing.
                cameraState(minecraft, "before pack");
                log("pack: crouch + right-click");
                wait = 4;
                step++;
            }
            // 28: screenshots while the camera packs up
            case 28, 29, 30, 31 -> {
                // Releases shift on the first pack frame. Releasing it again on later frames
                // changes nothing.
                minecraft.options.keyShift.setDown(false);
                // The four shots run 12 ticks apart (11 skipped plus 1), so they are named pack_0
                // to pack_36.
                shot(minecraft, "pack_" + ((step - 28) * 12));
                wait = 11;
                step++;
            }
            case 32 -> {
                wait = 20;
                step++;
            }
            case 33 -> {
                // The pack counts as done when the spot no longer holds a camera block. The log
                // also reports how many cameras are in the inventory.
                boolean gone = !(minecraft.level.getBlockState(placed).getBlock() instanceof CameraBlock);
                log("packed: " + (gone ? "camera gone" : "CAMERA STILL THERE") + ", hand "
                        + player.getMainHandItem() + ", cases in the inventory "
                        + player.getInventory().countItem(ModItems.CAMERA.get()));
                shot(minecraft, "packed");
                wait = 10;
                step = 40;
            }
            // 40: on to a village, to check that photographing a house unlocks it
            case 40 -> {
                // A failed step may jump here in the middle of a crouch or with a screen open, so
                // both are reset first.
                minecraft.options.keyShift.setDown(false);
                minecraft.gui.setScreen(null);
                MinecraftServer server = minecraft.getSingleplayerServer();
                if (server == null) {
                    step = 99;
                    return;
                }
                UUID id = player.getUUID();
                // The search runs on the server thread. village stays null until it finishes, and
                // step 41 polls for that.
                server.execute(() -> setUpVillage(server, id));
                log("village: looking for one");
                step++;
            }
            // 41: wait for the server to set the camera up
            case 41 -> {
                // null means the server is still searching; an empty string means it found
                // nothing.
                if (village == null) return;
                if (village.isEmpty()) {
                    log("village: NONE FOUND - unlock not tried");
                    step = 99;
                    return;
                }
                // 100 ticks pass before the first village screenshot.
                wait = 100;
                step++;
            }
            case 42 -> {
                shot(minecraft, "village_scene");
                serverUnlocked(minecraft, "village, before the photo");
                // villageCamera is safe to read here because village was seen set in step 41.
                look(player, Vec3.atCenterOf(villageCamera).add(0, 0.4, 0));
                wait = 3;
                step++;
            }
            case 43 -> {
                // Right-clicks the village camera once the crosshair is on it, or after 40 tries.
                if (!aimAndUse(minecraft, player, Vec3.atCenterOf(villageCamera).add(0, 0.4, 0), villageCamera)) return;
                wait = 20;
                step++;
            }
            case 44 -> {
                log("village viewfinder " + (CameraView.isActive() ? "open" : "NOT OPEN"));
                if (!CameraView.isActive()) {
                    step = 99;
                    return;
                }
                // aim at the house
                look(player, villageTarget);
                wait = 20;
                step++;
            }
            case 45 -> {
                shot(minecraft, "village_viewfinder");
                // left click takes the picture
                KeyMapping.click(minecraft.options.keyAttack.getKey());
                wait = 15;
                step++;
            }
            case 46 -> {
                shot(minecraft, "village_review");
                // Keeps the picture from the review screen. Step 47 then checks whether the house
                // was unlocked.
                press(minecraft, "Keep");
                wait = 12;
                step++;
            }
            case 47 -> {
                shot(minecraft, "village_kept");
                serverSays(minecraft, "village, after Keep");
                // Compared with the log line from step 42, this shows whether the photo changed
                // the unlock.
                serverUnlocked(minecraft, "village, after Keep");
                wait = 30;
                step++;
            }
            case 48 -> {
                shot(minecraft, "village_toast");
                wait = 10;
                // Step 99 has no case, so it reaches the default branch.
                step = 99;
            }
            default -> {
                // Every value not listed above ends here, including 99 and the 100 set below.
                log("done");
                minecraft.stop();
                step = 100;
            }
        }
    }

    /** Logs, from the server thread, whether the village house is unlocked for the player and whether
     *  the builder may pick it. */
    private static void serverUnlocked(Minecraft minecraft, String what) {
        MinecraftServer server = minecraft.getSingleplayerServer();
        LocalPlayer player = minecraft.player;
        // The volatile field is read once. The check and the lambda then use the same value.
        String house = village;
        if (server == null || player == null || house == null || house.isEmpty()) {
            return;
        }
        UUID id = player.getUUID();
        // village holds the template's toString() as written by setUpVillage, so parse turns it
        // back into the same identifier.
        Identifier template = Identifier.parse(house);
        // Both checks run on the server thread, where the unlock and builder state are kept.
        server.execute(() -> log(what + ": " + house
                + (Photos.get(server).isUnlocked(server, id, template) ? " UNLOCKED" : " locked")
                + ", builder may pick it: " + StructureFinds.unlocked(server, id, template)));
    }

    /** Finds the nearest village and a house in it that the builder shows, looks on each side of it for a
     *  free spot on solid ground, 7 blocks out from its bounds, with a clear view onto the house; there it
     *  clears the plants, sets a camera facing the house and puts the player behind it. Sets
     *  {@code village} to the house's template, or to an empty string if none was found. */
    private static void setUpVillage(MinecraftServer server, UUID id) {
        // Only the overworld is searched, whatever dimension the player is in.
        ServerLevel level = server.overworld();
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        if (player == null) {
            // The empty string tells step 41 to give up instead of waiting on null forever.
            village = "";
            return;
        }
        BlockPos found = level.findNearestMapStructure(StructureTags.VILLAGE, player.blockPosition(), 100, false);
        if (found == null) {
            village = "";
            return;
        }
        log("village at " + found.toShortString());
        StructurePieceSerializationContext context = StructurePieceSerializationContext.fromLevel(level);
        // Only the structure starts in the chunk that holds the found position are searched.
        for (StructureStart start : level.getChunk(found).getAllStarts().values()) {
            for (StructurePiece piece : start.getPieces()) {
                Identifier template = PhotoSubjects.templateOf(piece, context);
                // A piece is kept only if it has a template, its path contains /houses/, and the
                // builder shows it.
                if (template == null || !template.getPath().contains("/houses/") || !BuilderPayloads.shows(server, template)) {
                    // not a house the builder shows
                    continue;
                }
                BoundingBox box = piece.getBoundingBox();
                // Box bounds are inclusive block coordinates, hence the +1. minX 10 and maxX 19
                // give (10 + 19 + 1) / 2 = 15.0, the middle of a 10-wide house.
                Vec3 middle = new Vec3((box.minX() + box.maxX() + 1) / 2.0, 0, (box.minZ() + box.maxZ() + 1) / 2.0);
                for (Direction side : Direction.Plane.HORIZONTAL) {
                    // Half the house's span along that side's axis, plus 7. A 10-wide span gives 5
                    // + 7 = 12, so the east side's spot is x = 15 + 12 = 27.
                    double out = (side.getAxis() == Direction.Axis.X ? box.getXSpan() : box.getZSpan()) / 2.0 + 7.0;
                    BlockPos spot = BlockPos.containing(middle.add(side.getStepX() * out, 0, side.getStepZ() * out));
                    // Loads the chunk before the heightmap is read, so the height comes from real
                    // terrain.
                    level.getChunk(spot);
                    // The heightmap gives the block just above the highest motion-blocking block,
                    // leaves ignored. That is where the camera's lower half would stand.
                    spot = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spot);
                    // Both camera halves need replaceable space, and the block underneath must be
                    // solid; otherwise the next side is tried.
                    if (!level.getBlockState(spot).canBeReplaced() || !level.getBlockState(spot.above()).canBeReplaced()
                            || !level.getBlockState(spot.below()).isSolid()) {
                        continue;
                    }
                    Direction face = side.getOpposite();
                    // aim at the middle of the house, above its floor and above the camera's spot
                    Vec3 target = new Vec3(middle.x, Math.max(box.minY() + 2.5, spot.getY() + 1.2), middle.z);
                    // The ray starts from the lens point of a camera at this spot facing the
                    // house. A side is kept only if the first block the ray meets lies inside the
                    // house's bounds.
                    Vec3 eye = CameraBlockEntity.lens(spot, face.toYRot(), 0);
                    BlockPos hit = PhotoSubjects.firstBlock(level, eye, target);
                    if (hit == null || !box.isInside(hit)) {
                        continue;
                    }
                    // the view is clear: take the plants away around the spot
                    for (BlockPos pos : BlockPos.betweenClosed(spot.offset(-2, 0, -2), spot.offset(2, 2, 2))) {
                        // Only replaceable non-air blocks are removed, so solid blocks stay as
                        // they are.
                        if (level.getBlockState(pos).canBeReplaced() && !level.getBlockState(pos).isAir()) {
                            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                        }
                    }
                    // The lower half uses the block's default state with the facing set. The upper
                    // half is the same state with HALF set to UPPER.
                    BlockState camera = ModBlocks.CAMERA.get().defaultBlockState().setValue(CameraBlock.FACING, face);
                    level.setBlockAndUpdate(spot, camera);
                    level.setBlockAndUpdate(spot.above(), camera.setValue(CameraBlock.HALF, DoubleBlockHalf.UPPER));
                    // 1.6 blocks further out on the same side, so the player stands behind the
                    // camera facing the house.
                    Vec3 behind = Vec3.atBottomCenterOf(spot).add(side.getStepX() * 1.6, 0, side.getStepZ() * 1.6);
                    player.teleportTo(level, behind.x, behind.y, behind.z, Set.of(), face.toYRot(), 0f, true);
                    villageCamera = spot;
                    villageTarget = target;
                    log("village: camera at " + spot.toShortString() + " facing " + face + " at " + template);
                    // Set last, so villageCamera and villageTarget are already visible when the
                    // client tick sees this.
                    village = template.toString();
                    return;
                }
            }
        }
        // Reached when no house piece has a usable side with a clear view.
        log("village: no house with a clear view");
        village = "";
    }

    /** Clears the blocks around the spot and two above it on the server (only replaceable ones when
     *  {@code plantsOnly}), leaving cameras standing; without {@code plantsOnly} it also puts grass under
     *  the spot when the floor there is not solid. */
    private static void clearAround(Minecraft minecraft, BlockPos at, int radius, boolean plantsOnly) {
        MinecraftServer server = minecraft.getSingleplayerServer();
        if (server == null) {
            return;
        }
        server.execute(() -> {
            ServerLevel level = server.overworld();
            // The box spans the spot's level and two above. Radius 1 covers 3×3×3 = 27 positions.
            for (BlockPos pos : BlockPos.betweenClosed(at.offset(-radius, 0, -radius), at.offset(radius, 2, radius))) {
                BlockState state = level.getBlockState(pos);
                // Cameras are always kept, and with plantsOnly only replaceable blocks are
                // removed.
                if (!state.isAir() && (!plantsOnly || state.canBeReplaced()) && !(state.getBlock() instanceof CameraBlock)) {
                    level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                }
            }
            // Makes sure the floor under the spot is solid before the camera is set on it.
            if (!plantsOnly && !level.getBlockState(at.below()).isSolid()) {
                level.setBlockAndUpdate(at.below(), Blocks.GRASS_BLOCK.defaultBlockState());
            }
        });
    }

    private static void cameraState(Minecraft minecraft, String what) {
        // If the spot has no camera block entity, nothing is logged.
        if (minecraft.level.getBlockEntity(placed) instanceof CameraBlockEntity camera) {
            log(what + ": camera busy " + camera.isBusy() + ", yaw " + camera.yaw() + ", pitch " + camera.pitch());
        }
    }
}
