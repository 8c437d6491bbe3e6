package com.renronix.allayfolks.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.block.CameraBlock;
import com.renronix.allayfolks.block.CameraBlockEntity;
import com.renronix.allayfolks.client.screen.PhotoReviewScreen;
import com.renronix.allayfolks.photo.PhotoPayloads;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Looking through a camera block. The view moves to an invisible armor stand at the lens, the HUD
 * becomes a viewfinder, and the keys take the photo, run the self-timer or hide mobs.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class CameraView {
    private static final Identifier LAYER =
            AllayFolks.id("camera_view");

    private static final float FOV_WIDE = 80.0F;
    private static final float FOV_NARROW = 15.0F;
    /** The zoom a new look starts at, and the 1x mark of the zoom readout. */
    private static final float FOV_START = 60.0F;
    /** The visible area (mask, letterbox and frame) as a fraction of the smaller screen edge. */
    private static final float FRAME = 0.86F;
    private static final int FLASH_TICKS = 4;
    private static final int AIM_EVERY = 3; // ticks, and it only sends when something changed
    /** How far behind the camera block the player is nudged to stand. */
    private static final double BEHIND = 0.95;
    /** The most the player is nudged per tick. */
    private static final double STEP = 0.2;
    /** Self-timer length in ticks. */
    private static final int TIMER_TICKS = 200;
    private static boolean hideMobs;
    /** Self-timer ticks left; 0 when it is not running. */
    private static int timer;
    /** The aim the self-timer was started with, which its shot is taken from. */
    private static float timerYaw;
    private static float timerPitch;
    /** The self-timer ran out and its shot is being taken. */
    private static boolean timerShot;
    /** The camera block being looked through, or null. */
    @Nullable
    private static BlockPos camera;
    private static ArmorStand stand;
    /** The zoom now. Scrolling changes this. */
    private static float fov = FOV_START;
    private static boolean snapWanted;
    /** A spirit shot is under way: the frame without the spirit has been grabbed. */
    private static boolean hauntFrame;
    /** The frame grabbed before the spirit shot. */
    @Nullable
    private static NativeImage hauntBefore;
    private static int hauntId;
    /** Ticks between the flash and the take. */
    private static int snapIn;
    private static int flash;
    private static int blind;
    private static final int BLIND_TICKS = 4;
    private static int ticks;
    /** Last values actually sent. NaN forces the first send out. */
    private static float sentYaw = Float.NaN;
    private static float sentPitch = Float.NaN;

    /** A self-timer photo, kept until the player uses its camera again. */
    @Nullable
    private static Waiting waiting;
    /** The camera just placed, ignored until the use key is let go. */
    @Nullable
    private static BlockPos justPlaced;

    private CameraView() {
    }

    /** Lets the camera block call back into this client-side class. */
    public static void hookUp() {
        CameraBlock.lookThrough = CameraView::open;
        CameraBlock.placedHere = pos -> justPlaced = pos;
    }

    /** Whether an entity is left out of the picture. */
    public static boolean hides(Entity entity) {
        // Spirits stay hidden until the frame without them has been grabbed.
        if (SpiritVision.isVision(entity)) return !hauntFrame;
        // hideMobs is not reset by open, so the choice carries over to the next look.
        return camera != null && hideMobs && entity instanceof Mob;
    }

    public static boolean hidesMobs() {
        return hideMobs;
    }

    /** Sets the zoom, clamped to the lens range. */
    public static void zoomForTour(float degrees) {
        fov = Mth.clamp(degrees, FOV_NARROW, FOV_WIDE);
    }

    public static boolean isActive() {
        return camera != null;
    }

    /** No name tags while looking through a camera. */
    @SubscribeEvent
    static void onNameTag(net.neoforged.neoforge.client.event.RenderNameTagEvent.CanRender event) {
        if (camera != null) event.setCanRender(net.minecraft.util.TriState.FALSE);
    }

    public static boolean isLookingThrough(BlockPos pos) {
        // Not while the self-timer runs.
        return pos.equals(camera) && timer == 0;
    }

    public static boolean isTiming() {
        return camera != null && timer > 0;
    }

    public static boolean showsPlayer() {
        // Only while the timer shot is being taken, so the player appears in that photo alone.
        return camera != null && timerShot && snapWanted;
    }

    private static void startTimer(net.minecraft.client.player.LocalPlayer player, CameraBlockEntity found) {
        Minecraft minecraft = Minecraft.getInstance();
        // The timer aim comes from the block, not from where the player looks.
        timerYaw = found.worldYaw();
        timerPitch = found.pitch();
        timer = TIMER_TICKS;
        ClientPacketDistributor.sendToServer(new PhotoPayloads.TimerPayload(camera, true));
        // Back to the player's own view while the timer counts down.
        minecraft.setCameraEntity(player);
        beep(1.4F);
        minecraft.player.sendOverlayMessage(Component.translatable("hud.allayfolks.camera.timer_on"));
    }

    private static void stopTimer(net.minecraft.client.player.LocalPlayer player) {
        timer = 0;
        ClientPacketDistributor.sendToServer(new PhotoPayloads.TimerPayload(camera, false));
        // The player's look returns to the saved aim, the old values too, so the view does not
        // turn in from the player's look.
        player.setYRot(timerYaw);
        player.yRotO = timerYaw;
        player.setXRot(timerPitch);
        player.xRotO = timerPitch;
        player.playSound(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK.value(), 0.4F, 0.8F);
        net.minecraft.client.Minecraft.getInstance().player.sendOverlayMessage(
                Component.translatable("hud.allayfolks.camera.timer_off"));
    }

    /** A self-timer beep at the lens. */
    private static void beep(float pitch) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || camera == null) return;
        net.minecraft.world.phys.Vec3 lens = CameraBlockEntity.lens(camera, timerYaw, timerPitch);
        minecraft.level.playLocalSound(lens.x, lens.y, lens.z,
                net.minecraft.sounds.SoundEvents.NOTE_BLOCK_HAT.value(),
                net.minecraft.sounds.SoundSource.BLOCKS, 0.6F, pitch, false);
        // A red puff just in front of the lens.
        net.minecraft.world.phys.Vec3 ahead = net.minecraft.world.phys.Vec3
                .directionFromRotation(timerPitch, timerYaw).scale(0.3);
        minecraft.level.addParticle(
                new net.minecraft.core.particles.DustParticleOptions(0xFF2619, 0.7F),
                lens.x + ahead.x, lens.y + 0.25, lens.z + ahead.z, 0.0, 0.0, 0.0);
    }

    @Nullable
    private static CameraBlockEntity cameraHere() {
        Minecraft minecraft = Minecraft.getInstance();
        if (camera == null || minecraft.level == null) return null;
        return minecraft.level.getBlockEntity(camera) instanceof CameraBlockEntity found ? found : null;
    }

    /**
     * A self-timer photo with everything the review screen needs.
     */
    private record Waiting(NativeImage photo,
            @Nullable NativeImage big,
            BlockPos camera, float yaw, float pitch, float tall,
            @Nullable NativeImage before) {
        void forget() {
            // Closes all images; call once, and never after they went to the review screen.
            photo.close();
            if (before != null) before.close();
            if (big != null) big.close();
        }
    }

    /** Whether a self-timer photo waits at this camera. */
    public static boolean photoWaitsIn(BlockPos pos) {
        return waiting != null && waiting.camera.equals(pos);
    }

    @SubscribeEvent
    static void onLeave(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) {
        // Free a photo still waiting when leaving the world.
        if (waiting != null) {
            waiting.forget();
            waiting = null;
        }
    }

    // Keys that were down when they last acted; they do nothing again until let go.
    private static final java.util.Set<net.minecraft.client.KeyMapping> held = new java.util.HashSet<>();
    /** Height above the camera block's base the player looks at when leaving. */
    private static final double CAMERA_TOP = 1.875;

    /** Whether the key's button is held right now, read from the device itself. */
    private static boolean physicallyDown(Minecraft minecraft, net.minecraft.client.KeyMapping key) {
        com.mojang.blaze3d.platform.InputConstants.Key bound = key.getKey();
        return switch (bound.getType()) {
            // The mouse state is a bit mask with button n at bit n-1, so button 1 tests bit 0.
            case MOUSE -> (org.lwjgl.sdl.SDLMouse.SDL_GetMouseState((java.nio.FloatBuffer) null, null) & (1 << (bound.getValue() - 1))) != 0;
            case KEYBOARD -> com.mojang.blaze3d.platform.InputConstants.isKeyDown(bound.getValue());
        };
    }

    /** Starts looking through the camera at pos, or opens the photo waiting there. */
    public static void open(BlockPos pos) {
        Minecraft minecraft = Minecraft.getInstance();
        net.minecraft.client.player.LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null || camera != null) return;
        if (!(minecraft.level.getBlockEntity(pos) instanceof CameraBlockEntity found)
                || found.isBusy()) return;
        // Not with the click that placed it, nor while the use key is still held.
        if (pos.equals(justPlaced) || held.contains(minecraft.options.keyUse)) return;

        // A self-timer photo waits here: show it instead.
        if (photoWaitsIn(pos)) {
            // The record is taken off waiting first: its images now belong to the review screen,
            // so forget() on leaving must not close them.
            Waiting photo = waiting;
            waiting = null;
            player.playSound(net.minecraft.sounds.SoundEvents.UI_LOOM_TAKE_RESULT, 0.8F, 1.3F);
            minecraft.gui.setScreen(new com.renronix.allayfolks.client.screen.PhotoReviewScreen(
                    photo.photo(), photo.big(), photo.camera(), photo.yaw(), photo.pitch(), photo.tall(),
                    photo.before()));
            return;
        }
        if (found.usedByOther(player)) {
            minecraft.player.sendOverlayMessage(
                    Component.translatable("message.allayfolks.camera.in_use"));
            return;
        }

        // An immutable copy, so a mutable pos changed later by the caller does not move the
        // camera.
        camera = pos.immutable();
        // The keys held when opening only act once let go, so the use click that opened the camera
        // does not also toggle mobs.
        held.clear();
        held.add(minecraft.options.keyAttack);
        held.add(minecraft.options.keyUse);
        held.add(minecraft.options.keyPickItem);
        ClientPacketDistributor.sendToServer(
                new com.renronix.allayfolks.photo.PhotoPayloads.UsePayload(camera, true));
        fov = FOV_START;
        ticks = 0;
        sentYaw = Float.NaN;
        // The look starts at the camera's own aim; the old rotations are set too, so the view does
        // not swing in from the previous look.
        player.setYRot(found.worldYaw());
        player.yRotO = player.getYRot();
        player.setXRot(found.pitch());
        player.xRotO = player.getXRot();

        // The stand is kept between looks and only made again in a new level.
        if (stand == null || stand.level() != minecraft.level) {
            stand = new ArmorStand(net.minecraft.world.entity.EntityTypes.ARMOR_STAND, minecraft.level);
            stand.setInvisible(true);
            stand.noPhysics = true;
        }
        // Put the stand at the lens and view from it.
        placeStand(player.getYRot(), player.getXRot());
        minecraft.setCameraEntity(stand);
        player.playSound(net.minecraft.sounds.SoundEvents.SPYGLASS_USE, 1.0F, 1.0F);
        minecraft.player.sendOverlayMessage(Component.translatable("hud.allayfolks.camera.help"));
    }

    /** Fires the flash; the photo is taken a few ticks later. */
    private static void flashThenSnap(CameraBlockEntity found) {
        com.renronix.allayfolks.client.CameraFlash.fire(camera, found.worldYaw(), found.pitch(), false);
        snapIn = 3;
    }

    public static void close() {
        Minecraft minecraft = Minecraft.getInstance();
        if (camera == null) return;
        // Without a connection there is nobody to tell.
        if (minecraft.getConnection() != null) {
            ClientPacketDistributor.sendToServer(
                    new com.renronix.allayfolks.photo.PhotoPayloads.UsePayload(camera, false));
        }
        if (minecraft.player != null) {
            // After a self-timer the player stays where they are.
            boolean timed = timer > 0 || timerShot;
            // Step back behind the camera onto the first spot with room and floor.
            if (!timed && stand != null && minecraft.level != null && minecraft.player.getVehicle() == null) {
                net.minecraft.world.phys.Vec3 back = net.minecraft.world.phys.Vec3.directionFromRotation(0.0F,
                        stand.getYRot()).scale(-1.0);
                net.minecraft.world.phys.Vec3 foot = net.minecraft.world.phys.Vec3.atBottomCenterOf(camera);
                // Tries 1.2, 1.6 and 2.0 blocks behind; a spot needs room for the player and
                // something within 0.6 below. If none fits, the player stays put.
                for (double far : new double[]{1.2, 1.6, 2.0}) {
                    net.minecraft.world.phys.Vec3 spot = foot.add(back.scale(far));
                    net.minecraft.world.phys.AABB box = minecraft.player
                            .getDimensions(minecraft.player.getPose()).makeBoundingBox(spot);
                    if (minecraft.level.noCollision(minecraft.player, box)
                            && !minecraft.level.noCollision(minecraft.player, box.move(0, -0.6, 0))) {
                        minecraft.player.setPos(spot);
                        minecraft.player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
                        // Old positions too, so the player does not slide in from where they
                        // stood.
                        minecraft.player.xo = minecraft.player.xOld = spot.x;
                        minecraft.player.yo = minecraft.player.yOld = spot.y;
                        minecraft.player.zo = minecraft.player.zOld = spot.z;
                        break;
                    }
                }
            }
            if (!timed) {
                minecraft.player.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                        net.minecraft.world.phys.Vec3.atBottomCenterOf(camera).add(0, CAMERA_TOP, 0));
                minecraft.player.yRotO = minecraft.player.getYRot();
                minecraft.player.xRotO = minecraft.player.getXRot();
                // Head and body turn with the look, so nothing eases back.
                minecraft.player.yHeadRot = minecraft.player.yHeadRotO = minecraft.player.getYRot();
                minecraft.player.yBodyRot = minecraft.player.yBodyRotO = minecraft.player.getYRot();
            }
        }
        // Cleared only after the packet and the step back have used it.
        camera = null;
        snapWanted = false;
        hauntFrame = false;
        if (hauntBefore != null) {
            hauntBefore.close();
            hauntBefore = null;
        }
        snapIn = 0;
        timer = 0;
        timerShot = false;
        if (minecraft.player != null) {
            minecraft.setCameraEntity(minecraft.player);
            minecraft.player.playSound(net.minecraft.sounds.SoundEvents.SPYGLASS_STOP_USING, 1.0F, 1.0F);
        }
    }

    private static void placeStand(float yaw, float pitch) {
        net.minecraft.world.phys.Vec3 lens = CameraBlockEntity.lens(camera, yaw, pitch);
        double y = lens.y - stand.getEyeHeight(); // the camera position is the stand's EYE
        stand.setPos(lens.x, y, lens.z);
        // Old positions too, so nothing interpolates.
        stand.xo = stand.xOld = lens.x;
        stand.yo = stand.yOld = y;
        stand.zo = stand.zOld = lens.z;
        stand.setYRot(yaw);
        stand.yRotO = yaw;
        stand.setXRot(pitch);
        stand.xRotO = pitch;
        stand.setYHeadRot(yaw);
        stand.yHeadRotO = yaw;
    }

    /**
     * Nudges the player, a small step per tick, towards a spot just behind the camera block.
     */
    private static void standBehind(net.minecraft.client.player.LocalPlayer player, CameraBlockEntity found) {
        // Only on about the camera's level.
        if (Math.abs(player.getY() - camera.getY()) > 1.1) return;
        net.minecraft.world.phys.Vec3 back = net.minecraft.world.phys.Vec3.directionFromRotation(0.0F,
                found.worldYaw()).scale(-BEHIND);
        // Measured from the block, not the lens.
        net.minecraft.world.phys.Vec3 to = new net.minecraft.world.phys.Vec3(
                camera.getX() + 0.5 + back.x - player.getX(), 0,
                camera.getZ() + 0.5 + back.z - player.getZ());
        double far = to.horizontalDistance();
        // Closer than 0.02 counts as there, so the player does not jitter.
        if (far < 0.02) return;

        // At most 0.2 per tick: a spot 1.0 away takes five ticks.
        net.minecraft.world.phys.Vec3 step = far > STEP ? to.scale(STEP / far) : to;

        net.minecraft.world.phys.AABB box = player.getBoundingBox().move(step);
        // Only step where there is room and floor underneath.
        if (!player.level().noCollision(player, box)
                || player.level().noCollision(player, box.move(0, -0.25, 0))) return;
        player.setPos(player.getX() + step.x, player.getY(), player.getZ() + step.z);
    }

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Counts down even after the camera closed, since the fade runs then.
        if (blind > 0) blind--;
        // Forget the placed camera once the use key is up.
        if (justPlaced != null && !minecraft.options.keyUse.isDown()) {
            justPlaced = null;
        }
        // Keys let go of may act again.
        held.removeIf(key -> !physicallyDown(minecraft, key));
        if (camera == null) return;
        net.minecraft.client.player.LocalPlayer player = minecraft.player;
        CameraBlockEntity found = cameraHere();

        // During the self-timer, walking away from the camera does not end the view.
        boolean timing = timer > 0 || timerShot;
        // 36 is six blocks squared.
        if (player == null || found == null || found.isBusy() || !player.isAlive()
                || found.usedByOther(player)
                || (!timing && player.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(camera)) > 36.0)) {
            if (timing && player != null) {
                // Loaded but without a camera means the block was removed; otherwise the player
                // went too far or it unloaded.
                boolean gone = found == null && minecraft.level != null
                        && minecraft.level.isLoaded(camera);
                minecraft.player.sendOverlayMessage(Component.translatable(
                        gone ? "hud.allayfolks.camera.timer_gone" : "hud.allayfolks.camera.timer_far"));
            }
            close();
            return;
        }
        if (flash > 0) flash--;

        // The photo is wanted three ticks after the flash. A timer shot returns the view to the
        // stand at the saved aim, since startTimer switched it back to the player.
        if (snapIn > 0 && --snapIn == 0) {
            snapWanted = true;
            if (timerShot) {
                // The timer shot is taken from the stand at the saved aim.
                placeStand(timerYaw, timerPitch);
                minecraft.setCameraEntity(stand);
            }
        }

        if (timer > 0) {
            timer--;
            if (timer == 0) {
                timerShot = true;
                // timerShot is set before the flash, so the next steps take the shot from the
                // saved aim and showsPlayer lets the player appear in it.
                flashThenSnap(found);
            } else if (timer % 20 == 0) {
                beep(1.4F);
            } else if (timer <= 12 && timer % 4 == 0) {
                beep(2.0F);
            }
            // While timing, nothing below runs: the player is not nudged and no aim is sent.
            return;
        }
        if (timerShot) return;

        standBehind(player, found);

        // Send the aim and the frame size when they change.
        float frame = frameHalf();
        // At most every third tick, and only on a turn over half a degree or a 2% frame change;
        // wrapDegrees makes 359 to 1 count as 2 degrees. A NaN sentYaw fails every comparison, so
        // it is tested on its own; open resets it, which also sends the first frame size while
        // sentFrame is NaN.
        if ((++ticks % AIM_EVERY == 0)
                && (Math.abs(net.minecraft.util.Mth.wrapDegrees(player.getYRot() - sentYaw)) > 0.5F
                        || Math.abs(player.getXRot() - sentPitch) > 0.5F
                        || Float.isNaN(sentYaw)
                        || Math.abs(frame - sentFrame) > sentFrame * 0.02F)) {
            sentYaw = player.getYRot();
            sentPitch = player.getXRot();
            sentFrame = frame;
            ClientPacketDistributor.sendToServer(new PhotoPayloads.AimPayload(camera, sentYaw, sentPitch, frame));
        }
    }

    /** The frame size last sent. */
    private static float sentFrame = Float.NaN;

    /**
     * Hides the player's own body while viewing from the stand, except for the self-timer shot.
     */
    @SubscribeEvent
    static void onPlayerDrawn(net.neoforged.neoforge.client.event.RenderPlayerEvent.Pre<?> event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (camera == null || stand == null || minecraft.player == null) return;
        if (event.getRenderState().id
                != minecraft.player.getId()) return;
        if (minecraft.getCameraEntity() != stand || showsPlayer()) return;
        event.setCanceled(true);
    }

    @SubscribeEvent
    static void onFrame(net.neoforged.neoforge.client.event.RenderFrameEvent.Pre event) {
        Minecraft minecraft = Minecraft.getInstance();
        net.minecraft.client.player.LocalPlayer player = minecraft.player;
        CameraBlockEntity found = cameraHere();
        if (player == null || found == null) return;
        // During the self-timer the camera keeps the aim it was started with.
        if (timer > 0 || timerShot) {
            // During the self-timer the block keeps the saved aim, whatever the player looks at.
            found.aimHere(timerYaw, timerPitch);
            placeStand(timerYaw, timerPitch);
            return;
        }
        // Pitch is held to 30 degrees either way, the old value too, so interpolation stays in
        // range.
        float pitch = Mth.clamp(player.getXRot(), -30, 30);
        player.setXRot(pitch);
        player.xRotO = Mth.clamp(player.xRotO, -30, 30);
        found.aimHere(player.getYRot(), pitch);
        placeStand(player.getYRot(), pitch);
        // Back to the stand's view once no screen is open.
        if (minecraft.getCameraEntity() != stand && minecraft.gui.screen() == null) {
            minecraft.setCameraEntity(stand);
        }
    }

    @SubscribeEvent
    static void onFov(net.neoforged.neoforge.client.event.ViewportEvent.ComputeFov event) {
        // timer is 0 again during the timer shot, so that shot uses the chosen zoom; only the
        // countdown uses the normal view.
        if (camera != null && timer == 0) event.setFOV(fov);
    }

    @SubscribeEvent
    static void onMove(net.neoforged.neoforge.client.event.MovementInputUpdateEvent event) {
        // No walking while looking through the camera.
        if (camera == null || timer > 0 || timerShot) return;
        net.minecraft.client.player.ClientInput input = event.getInput();
        // Sneak leaves the camera.
        boolean leave = input.keyPresses.shift();
        input.keyPresses = net.minecraft.world.entity.player.Input.EMPTY;
        ((com.renronix.allayfolks.mixin.client.ClientInputAccess) input)
                .allayfolks$setMoveVector(net.minecraft.world.phys.Vec2.ZERO);
        if (leave && Minecraft.getInstance().gui.screen() == null) close();
    }

    /**
     * Pick block starts or stops the self-timer, read here from the key's raw clicks.
     */
    @SubscribeEvent
    static void onClientTickStart(ClientTickEvent.Pre event) {
        if (camera == null) return;
        Minecraft minecraft = Minecraft.getInstance();
        net.minecraft.client.KeyMapping pick = minecraft.options.keyPickItem;
        boolean pressed = false;
        while (pick.consumeClick()) pressed = true;
        // Only once per press.
        if (pressed && held.add(pick)) {
            if (minecraft.gui.screen() == null && minecraft.player != null && !timerShot) {
                CameraBlockEntity found = cameraHere();
                if (timer > 0) stopTimer(minecraft.player);
                else if (found != null && !snapWanted) startTimer(minecraft.player, found);
            }
        }
    }

    /**
     * Clicks while looking through: attack takes the photo, use toggles mobs, pick block runs the
     * self-timer. None of them reach the world.
     */
    @SubscribeEvent
    static void onClick(net.neoforged.neoforge.client.event.InputEvent.InteractionKeyMappingTriggered event) {
        if (camera == null) return;
        event.setCanceled(true);
        event.setSwingHand(false);
        // Only once per press.
        if (!held.add(event.getKeyMapping())) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (event.isPickBlock() && minecraft.gui.screen() == null && minecraft.player != null && !timerShot) {
            CameraBlockEntity found = cameraHere();
            if (timer > 0) stopTimer(minecraft.player);
            else if (found != null && !snapWanted) startTimer(minecraft.player, found);
            return;
        }
        if (timer > 0 || timerShot) return;
        // One photo at a time: not while one is wanted or its flash is counting down.
        if (event.isAttack() && minecraft.gui.screen() == null && !snapWanted && snapIn == 0) {
            CameraBlockEntity found = cameraHere();
            if (found != null) flashThenSnap(found);
        } else if (event.isUseItem() && minecraft.gui.screen() == null && minecraft.player != null) {
            hideMobs = !hideMobs;
            minecraft.player.playSound(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK.value(), 0.4F,
                    hideMobs ? 1.2F : 0.9F);
            minecraft.player.sendOverlayMessage(Component.translatable(hideMobs
                    ? "hud.allayfolks.camera.mobs_hidden" : "hud.allayfolks.camera.mobs_shown"));
        }
    }

    /**
     * Scrolling zooms.
     */
    @SubscribeEvent
    static void onScroll(net.neoforged.neoforge.client.event.InputEvent.MouseScrollingEvent event) {
        if (camera == null || timer > 0
                || Minecraft.getInstance().gui.screen() != null) return;
        event.setCanceled(true);
        // Each scroll notch is 5 degrees; scrolling up narrows the view, so 80 to 15 takes 13
        // notches.
        fov = Mth.clamp(fov - (float) event.getScrollDeltaY() * 5, FOV_NARROW, FOV_WIDE);
    }

    /** Opening a screen leaves the camera; the pause screen only leaves it and does not open. */
    @SubscribeEvent
    static void onScreen(net.neoforged.neoforge.client.event.ScreenEvent.Opening event) {
        // The review screen opens while still looking through, and must not end the look.
        if (camera == null || event.getNewScreen() instanceof PhotoReviewScreen) return;
        if (event.getNewScreen() == null) return;
        // Screens are fine while the self-timer runs.
        if (timer > 0) return;
        // Escape only leaves the camera and does not pause.
        if (event.getNewScreen() instanceof net.minecraft.client.gui.screens.PauseScreen) event.setCanceled(true);

        close();
    }

    /**
     * No hand while looking through the lens.
     */
    @SubscribeEvent
    static void onHand(net.neoforged.neoforge.client.event.RenderHandEvent event) {
        if (camera != null && timer == 0) event.setCanceled(true);
    }

    /**
     * The viewfinder is a layer above all other GUI elements.
     */
    @SubscribeEvent
    static void registerGuiLayers(net.neoforged.neoforge.client.event.RegisterGuiLayersEvent event) {
        event.registerAboveAll(LAYER, CameraView::render);
    }

    /**
     * Every other GUI layer is hidden while looking through the lens.
     */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGHEST)
    static void onLayer(net.neoforged.neoforge.client.event.RenderGuiLayerEvent.Pre event) {
        // All other layers are hidden only while looking, not during the countdown.
        if (camera != null && timer == 0 && !event.getName().equals(LAYER)) event.setCanceled(true);
    }

    /** The viewfinder frame for a screen size: x, y, width and height of a centred square. */
    static int[] frame(int w, int h) {
        // Square of 86% of the height, or of the width if that is smaller. A 1920x1080 window
        // gives a 929 square at x 495, y 75.
        int size = Math.round(h * FRAME);
        if (size > w * FRAME) size = Math.round(w * FRAME);
        return new int[] {(w - size) / 2, (h - size) / 2, size, size};
    }

    /** Tangent of half the vertical angle the frame covers. */
    private static float frameHalf() {
        Window window = Minecraft.getInstance().getWindow();
        int[] f = frame(window.getWidth(), window.getHeight());
        // The frame covers f[3]/height of the view, which scales the tangent. At fov 60 on 1080
        // pixels: 0.577 * 929 / 1080, about 0.497.
        return (float) (Math.tan(Math.toRadians(fov) / 2) * f[3] / window.getHeight());
    }

    /**
     * Draws the viewfinder: the dimmed mask around the frame, its corners, the crosshair and the
     * readouts, or the self-timer countdown.
     */
    private static void render(net.minecraft.client.gui.GuiGraphicsExtractor gui, net.minecraft.client.DeltaTracker delta) {
        int width = gui.guiWidth();
        int height = gui.guiHeight();
        // The photo is grabbed in the level pass, before the GUI layers, so neither this white nor
        // the mask reaches it.
        if (camera != null && timerShot) {
            // White-out while the self-timer shot is taken.
            gui.fill(0, 0, width, height, 0xE6FFFFFF);
            return;
        }
        if (blind > 0) {
            // The white fades out after a self-timer shot.
            float life = Math.max(0, blind - delta.getGameTimeDeltaPartialTick(false)) / BLIND_TICKS;
            gui.fill(0, 0, width, height, ((int) (255 * life * 0.9F) << 24) | 0xFFFFFF);
            return;
        }
        if (camera == null) return;
        Minecraft minecraft = Minecraft.getInstance();

        if (timer > 0) {
            // Seconds left, pulsing.
            String count = String.valueOf((timer + 19) / 20);
            // Scale is 1.0 on each full second and about 1.33 the tick after, shrinking through
            // the second.
            float pulse = 1.0F + 0.35F * (timer % 20 / 20.0F);
            gui.pose().pushMatrix();
            gui.pose().translate(width / 2.0F, height * 0.18F);
            gui.pose().scale(4.0F * pulse, 4.0F * pulse);
            gui.centeredText(minecraft.font, count, 0, 0 - 4, 0xFFFFF4DC);
            gui.pose().popMatrix();
            gui.centeredText(minecraft.font,
                    Component.translatable("hud.allayfolks.camera.timer_stop"), width / 2, height / 2 + 4, 0xD0FFF4DC);
            return;
        }

        int[] f = frame(width, height);
        int x0 = f[0], y0 = f[1], x1 = f[0] + f[2], y1 = f[1] + f[3];

        // Four rectangles around the frame.
        int dim = 0xC0100C08;
        gui.fill(0, 0, width, y0, dim);
        gui.fill(0, y1, width, height, dim);
        gui.fill(0, y0, x0, y1, dim);
        gui.fill(x1, y0, width, y1, dim);

        int ink = 0xD0FFF4DC;
        // Corner arms are a twelfth of the frame, at least 6: a 929 frame gives 77.
        int arm = Math.max(6, f[3] / 12);
        gui.fill(x0, y0, x0 + arm, y0 + 1, ink);
        gui.fill(x0, y0, x0 + 1, y0 + arm, ink);
        gui.fill(x1 - arm, y0, x1, y0 + 1, ink);
        gui.fill(x1 - 1, y0, x1, y0 + arm, ink);
        gui.fill(x0, y1 - 1, x0 + arm, y1, ink);
        gui.fill(x0, y1 - arm, x0 + 1, y1, ink);
        gui.fill(x1 - arm, y1 - 1, x1, y1, ink);
        gui.fill(x1 - 1, y1 - arm, x1, y1, ink);
        int cx = width / 2, cy = height / 2;
        gui.fill(cx - 3, cy, cx + 4, cy + 1, 0x90FFF4DC);
        gui.fill(cx, cy - 3, cx + 1, cy + 4, 0x90FFF4DC);

        Component help = Component.translatable("hud.allayfolks.camera.keys");
        // In the mask, under the frame.
        gui.centeredText(minecraft.font, help, cx, y1 + Math.max(2, (height - y1 - 8) / 2), 0xFFE8DCC0);

        Component zoom = Component.translatable("hud.allayfolks.camera.zoom",
                Math.round(FOV_START / fov * 10) / 10.0F);
        gui.text(minecraft.font, zoom, x1 - minecraft.font.width(zoom) - 4, y1 - 12, 0xD0FFF4DC);
        if (hideMobs) {
            gui.text(minecraft.font, Component.translatable("hud.allayfolks.camera.no_mobs"), x0 + 4, y1 - 12, 0xD0FFF4DC);
        }

        if (flash > 0) {
            // Flash white starts at alpha 204 and fades over FLASH_TICKS.
            gui.fill(0, 0, width, height, (int) (255 * (flash / (float) FLASH_TICKS) * 0.8F) << 24 | 0xFFFFFF);
        }
    }

    /**
     * Takes the photo from the frame just drawn. A spirit shot first grabs a frame without the
     * spirit, then takes the real one on the next frame.
     */
    @SubscribeEvent
    static void onLevelDrawn(net.neoforged.neoforge.client.event.RenderLevelStageEvent.AfterLevel event) {
        // The shadow pass is not the view through the lens.
        if (com.renronix.allayfolks.client.ShadowPass.now()) return;
        if (!snapWanted || camera == null) return;

        Minecraft minecraft = Minecraft.getInstance();
        // First pass of a spirit shot, with the spirit still hidden: only the crop of this frame
        // is kept, and snapWanted stays set so the next frame takes the real shot with hauntFrame
        // set and the spirit shown. Self-timer shots never take this path.
        if (!hauntFrame && !timerShot && SpiritVision.waitingId() != 0 && cameraHere() != null) {
            if (hauntBefore != null) {
                hauntBefore.close();
                hauntBefore = null;
            }
            // The callback may run after this returns, so it closes any earlier grab again before
            // keeping the new one.
            Screenshot.takeScreenshot(minecraft.gameRenderer.mainRenderTarget(), whole -> {
                try (NativeImage image = whole) {
                    int[] f = frame(whole.getWidth(), whole.getHeight());
                    // The photo is always 1024 square; big keeps the frame at its own pixel size.
                    NativeImage shot = new NativeImage(PhotoPayloads.WIDTH, PhotoPayloads.HEIGHT, false);
                    whole.resizeSubRectTo(f[0], f[1], f[2], f[3], shot);
                    if (hauntBefore != null) hauntBefore.close();
                    hauntBefore = shot;
                }
            });
            hauntId = SpiritVision.waitingId();
            hauntFrame = true;
            return;
        }
        snapWanted = false;
        // The spirit's id goes with the snap, 0 for an ordinary photo.
        int haunt = hauntFrame ? hauntId : 0;
        boolean wasHaunt = hauntFrame;
        hauntFrame = false;
        hauntId = 0;
        // Camera gone: the frame grabbed for a spirit shot is thrown away.
        if (cameraHere() == null) {
            if (hauntBefore != null) {
                hauntBefore.close();
                hauntBefore = null;
            }
            return;
        }

        Screenshot.takeScreenshot(minecraft.gameRenderer.mainRenderTarget(),
                whole -> snapped(whole, haunt, wasHaunt));
    }

    /** Crops the screenshot into the photo and hands it to the review screen, or keeps a timer shot. */
    private static void snapped(NativeImage whole, int haunt, boolean wasHaunt) {
        Minecraft minecraft = Minecraft.getInstance();
        // The grabbed frame now belongs to this photo and goes with it to the review screen or the
        // waiting record.
        NativeImage before = wasHaunt ? hauntBefore : null;
        if (wasHaunt) hauntBefore = null;
        // The camera may be gone by the time the screenshot arrives.
        CameraBlockEntity found = camera == null ? null : cameraHere();
        if (found == null) {
            whole.close();
            if (before != null) before.close();
            return;
        }
        Window window = minecraft.getWindow();
        NativeImage photo;
        NativeImage big;
        // The whole capture is freed once the crops are made.
        try (NativeImage image = whole) {
            int[] f = frame(whole.getWidth(), whole.getHeight());
            photo = new NativeImage(PhotoPayloads.WIDTH, PhotoPayloads.HEIGHT, false);
            whole.resizeSubRectTo(f[0], f[1], f[2], f[3], photo);
            big = new NativeImage(f[2], f[3], false);
            whole.copyRect(big, f[0], f[1], 0, 0, f[2], f[3], false, false);
        }
        // The vertical angle the frame covers.
        int[] onScreen = frame(window.getWidth(), window.getHeight());
        // Same measure as frameHalf, from the window rather than the capture. At fov 60 on 1080
        // pixels this is about 52.8 degrees.
        float tall = (float) Math.toDegrees(2
                * Math.atan(Math.tan(Math.toRadians(fov) / 2) * onScreen[3] / window.getHeight()));

        flash = FLASH_TICKS;
        CameraFlash.puff(camera, found.worldYaw(), found.pitch());
        ClientPacketDistributor.sendToServer(new PhotoPayloads.SnapPayload(camera, haunt));

        // An open container is closed before the review screen replaces it.
        if (minecraft.gui.screen() instanceof AbstractContainerScreen && minecraft.player != null) {
            minecraft.player.closeContainer();
        }

        // A self-timer photo waits at the camera until the player uses it again.
        if (timerShot) {
            if (waiting != null) waiting.forget();
            waiting = new Waiting(photo, big, camera, found.worldYaw(), found.pitch(), tall, before);
            blind = BLIND_TICKS;
            // Called while timerShot is still set, so close() treats this as timed and leaves the
            // player where they stand; the flag is cleared only afterwards.
            close();
            timerShot = false;
            minecraft.player.sendOverlayMessage(
                    Component.translatable("hud.allayfolks.camera.timer_taken"));
            return;
        }

        minecraft.gui.setScreen(new PhotoReviewScreen(
                photo, big, camera, found.worldYaw(), found.pitch(), tall, before));
    }
}
