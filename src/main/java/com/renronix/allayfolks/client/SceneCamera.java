package com.renronix.allayfolks.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.dev.SceneTour;
import com.renronix.allayfolks.entity.AbstractModAllay;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.util.Mth;
import net.minecraft.util.TriState;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;

/**
 * Drives the camera during a scene tour and dumps every frame of each shot into scene_frames.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class SceneCamera {
    private SceneCamera() {}

    /** Dumped frames come out this wide - height tracks the window's aspect. */
    private static final int FRAME_WIDTH = 960;
    /**
     * Field of view held for the whole tour.
     */
    private static final int FOV = 50;

    private static SceneTour.Shot filming;
    /** FOV to restore once the tour ends. */
    private static int fovBefore = -1;
    /** Pause-on-focus-loss setting to restore once the tour ends. */
    private static boolean pauseBefore;
    /**
     * Ticks since the current shot began, settle ticks included.
     */
    private static int tick;
    /**
     * True while the tour owns the HUD, FOV and camera; restore runs once when it drops.
     */
    private static boolean hid;

    /** Invisible stand the camera rides on path shots. */
    private static ArmorStand stand;

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (!SceneTour.running || player == null) {
            if (hid) {
                hid = false;
                // toggle flips, so only a hidden HUD is toggled back.
                if (mc.gui.hud.isHidden()) mc.gui.hud.toggle();
                mc.options.fov().set(fovBefore);
                mc.options.pauseOnLostFocus = pauseBefore;
                if (player != null) mc.setCameraEntity(player);
            }
            return;
        }

        // Keeps the game from pausing when the window loses focus while frames are being dumped.
        if (!hid) pauseBefore = mc.options.pauseOnLostFocus;
        mc.options.pauseOnLostFocus = false;

        // Read only on takeover; later ticks would read the tour's own FOV.
        if (!hid) fovBefore = mc.options.fov().get();
        if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle();
        mc.options.fov().set(FOV);
        hid = true;

        SceneTour.Shot shot = SceneTour.shot;
        // Follow shots watch the player in third person; path shots look out of the stand in first person
        if (mc.options.getCameraType() != (shot == null || !shot.follow() ? CameraType.FIRST_PERSON
                : SceneTour.behind ? CameraType.THIRD_PERSON_BACK
                : CameraType.THIRD_PERSON_FRONT))
            mc.options.setCameraType(shot == null || !shot.follow() ? CameraType.FIRST_PERSON
                    : SceneTour.behind ? CameraType.THIRD_PERSON_BACK : CameraType.THIRD_PERSON_FRONT);

        if (shot == null) {
            // no shot running: the camera goes back to the player
            filming = null;
            mc.setCameraEntity(player);
            return;
        }

        // Remade when the level changes, since the stand belongs to one level.
        if (stand == null || stand.level() != mc.level) {
            stand = StandIns.made(new ArmorStand(EntityTypes.ARMOR_STAND, mc.level));
            stand.setInvisible(true);
        }
        Entity camera = shot.follow() ? player : stand;
        if (mc.getCameraEntity() != camera) mc.setCameraEntity(camera);

        // A new shot restarts its count and empties its folder; nothing is saved on that tick.
        if (shot != filming) {
            filming = shot;
            tick = 0;
            Path dir = frames(mc, shot);
            clear(dir);
        } else if (tick > shot.settle() && tick <= shot.settle() + shot.ticks()) {
            save(mc, frames(mc, shot).resolve("%04d.png".formatted(tick - shot.settle() - 1)));
        }

        // shots without particles reset the particle engine every tick
        if (!shot.particles()) mc.particleEngine.setLevel(mc.level);

        // frames of the shot saved so far
        if (tick >= shot.settle() + shot.ticks()) {
            SceneTour.filmed = shot.ticks();
            return;
        }
        // Clamped so settle ticks report 0; settle 20 at tick 25 gives 6.
        SceneTour.filmed = Math.max(0, tick - shot.settle() + 1);

        // The camera is the player, so there is nothing to move.
        if (shot.follow()) {
            tick++;
            return;
        }

        // Fraction of the path covered, 0 through settle; settle 20, ticks 100, tick 70 gives 0.5.
        double along = (double) Math.max(0, tick - shot.settle()) / shot.ticks();
        Vec3 at = shot.from().lerp(shot.to(), along);
        // Aim direction, taken before the stand is lowered so it points from the camera's eye.
        Vec3 look = shot.lookFrom().lerp(shot.lookTo(), along).subtract(at);
        // lower the stand by its eye height so its eyes sit on the camera path
        at = at.subtract(0, stand.getEyeHeight(), 0);
        // Radians to degrees; minus 90 because Minecraft yaw 0 faces +Z.
        float yaw = (float) (Mth.atan2(look.z, look.x) * Mth.RAD_TO_DEG) - 90.0F;
        // Negated because positive pitch looks down in Minecraft.
        float pitch = (float) -(Mth.atan2(look.y, look.horizontalDistance()) * Mth.RAD_TO_DEG);

        // Last tick's pose becomes the old one so rendering interpolates smoothly; the head's old
        // yaw is copied by hand.
        stand.setOldPosAndRot();
        stand.yHeadRotO = stand.getYHeadRot();
        stand.setPos(at);
        stand.setYRot(yaw);
        stand.setYHeadRot(yaw);
        stand.setXRot(pitch);

        // no interpolation from the previous position on a shot's first tick
        if (tick == 0) {
            stand.setOldPosAndRot();
            stand.yHeadRotO = yaw;
        }

        tick++;
    }

    /** Resets the particle engine again after the tick for shots without particles. */
    @SubscribeEvent
    static void onClientTickPost(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        SceneTour.Shot shot = SceneTour.shot;
        // Repeats the Pre reset so particles spawned during the tick are dropped too.
        if (SceneTour.running && shot != null && !shot.particles() && mc.level != null)
            mc.particleEngine.setLevel(mc.level);
    }

    /** Render states of named allays whose tags are drawn here, and whether the tag goes lower. */
    private static final java.util.Map<EntityRenderState, Boolean> NAMED = new java.util.WeakHashMap<>();

    @SubscribeEvent
    static void onNameTag(RenderNameTagEvent.CanRender event) {
        if (!SceneTour.running || !SceneTour.names || !(event.getEntity() instanceof AbstractModAllay allay)
                || !allay.hasCustomName()) return;
        // Forces the tag on even where vanilla would hide it.
        event.setCanRender(TriState.TRUE);
        NAMED.put(event.getEntityRenderState(), SceneTour.NAME_BELOW.contains(allay.getUUID()));
    }

    /** Draws the name tag in place of vanilla's, at its own height and scale. */
    @SubscribeEvent
    static void onDrawNameTag(RenderNameTagEvent.DoRender event) {
        Boolean below = NAMED.get(event.getEntityRenderState());
        // Only states recorded in onNameTag get this tag; others keep vanilla's.
        if (below == null) return;
        event.setCanceled(true);
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        pose.translate(0.0, below ? 0.2 : 0.95, 0.0);
        pose.rotate(event.getCameraRenderState().orientation);
        // Negative Y because text is laid out downward.
        pose.scale(0.012F, -0.012F, 0.012F);
        net.minecraft.network.chat.Component name = event.getContent();
        float x = -net.minecraft.client.Minecraft.getInstance().font.width(name) / 2.0F;
        // First pass draws the translucent backing, second the opaque text offset to stay on top;
        // LightTexture.FULL_BRIGHT is full-bright light, so world light doesn't dim the tag.
        event.getSubmitNodeCollector().submitText(pose, x, 0, name.getVisualOrderText(), false,
                net.minecraft.client.gui.Font.DisplayMode.NORMAL, LightTexture.FULL_BRIGHT, 0xFFFFFF, 0x66000000, 0);
        event.getSubmitNodeCollector().submitText(pose, x, 0, name.getVisualOrderText(), false,
                net.minecraft.client.gui.Font.DisplayMode.POLYGON_OFFSET, LightTexture.FULL_BRIGHT, 0xFFFFFFFF, 0, 0);
        pose.popPose();
    }

    /** One folder per shot, named for the shot. */
    private static Path frames(Minecraft minecraft, SceneTour.Shot shot) {
        // The shot's name is used as the folder name as it stands.
        return minecraft.gameDirectory.toPath().resolve("scene_frames").resolve(shot.name());
    }

    private static void clear(Path dir) {
        try {
            // Reverse order deletes files before their folders; failed deletes are ignored.
            if (Files.exists(dir)) try (var stale = Files.walk(dir)) {
                stale.sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(java.io.File::delete);
            }
            Files.createDirectories(dir);
        } catch (IOException e) {
            AllayFolks.LOGGER.warn("scene tour: couldn't clear {}", dir, e);
        }
    }

    /** Grabs the frame, then scales it down to {@link #FRAME_WIDTH} and writes it off the main thread. */
    private static void save(Minecraft minecraft, Path file) {
        // Frames are written on the IO pool, so they can finish out of order; the index in the
        // file name keeps the order.
        Screenshot.takeScreenshot(minecraft.gameRenderer.mainRenderTarget(), full -> Util.ioPool().execute(() -> {
            // Keeps the window's aspect: 1920x1080 gives 960x540.
            int frameHeight = full.getHeight() * FRAME_WIDTH / full.getWidth();
            // Closing full here frees the captured image once it is scaled.
            try (full; NativeImage frame = new NativeImage(FRAME_WIDTH, frameHeight, false)) {
                full.resizeSubRectTo(0, 0, full.getWidth(), full.getHeight(), frame);
                frame.writeToFile(file);
            } catch (IOException e) {
                AllayFolks.LOGGER.warn("scene tour: couldn't save {}", file, e);
            }
        }));
    }
}
