package com.renronix.allayfolks.dev;

import com.renronix.allayfolks.entity.EntityNbt;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.colony.AllayUnlocks;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayOutfit;
import com.renronix.allayfolks.registry.ModEntityTypes;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/**
 * The skin showcase rig : a preview allay dressed in every look that has a goal, in turn. The
 * camera holds nine named angles (front round to above), plus a slow full spin, and requests a
 * shot at each.
 */
public final class SkinGallery {

    /** The nine angle frames saved per look, front round to above. */
    private static final String[] ANGLES = {"front", "front_left", "left", "back_left", "back", "back_right", "right", "front_right", "above"};
    private static final double DIST = 1.5;
    /** Game ticks the allay is pinned at its base yaw while it is dressed in a look. */
    private static final int DRESS_TICKS = 20;
    /** Game ticks each camera angle is held before the first frame of its pair. */
    private static final int SETTLE = 4;
    /** Frames in the slow 360 turn at the end of each look. */
    private static final int TURN_FRAMES = 60;
    /** Orbit angle added for a pair's second frame, so the two shots of an angle differ. */
    private static final float NUDGE = 0.4F;

    @Nullable
    private static ServerPlayer player;
    @Nullable
    private static AbstractModAllay allay;
    private static final List<AllayOutfit.Look> LOOKS = new ArrayList<>();
    private static Vec3 centre = Vec3.ZERO;
    private static int index;
    /** Game ticks into the current look. Negative while the rig assembles. */
    private static int tick;
    private static Vec3 cam = Vec3.ZERO;
    private static float camYaw;
    private static float camPitch;

    private SkinGallery() {
    }

    public static boolean isPage(@Nullable String page) {
        return page != null && page.startsWith("skingallery");
    }

    /**
     * Set the stage : midday with clear weather, the operator flying in creative, and a frozen
     * preview allay spawned six blocks above them. A page of the form
     * {@code skingallery_a,b} limits the gallery to those look ids.
     */
    public static void start(ServerLevel level, ServerPlayer p, String page) {
        String only = page.startsWith("skingallery_") ? page.substring("skingallery_".length()) : "";
        LOOKS.clear();
        for (AllayOutfit.Look look : AllayOutfit.LOOKS) {
            String id = look.nameKey().substring("look.allayfolks.".length());
            // Looks without a goal are skipped even when named in the filter.
            if (look.goal() == null) {
                continue;
            }
            // An empty filter keeps every look with a goal.
            if (only.isEmpty() || List.of(only.split(",")).contains(id)) {
                LOOKS.add(look);
            }
        }
        level.setDayTime(6000);
        level.setWeatherParameters(12000, 0, false, false);
        p.setGameMode(GameType.CREATIVE);
        p.getAbilities().flying = true;
        p.onUpdateAbilities();
        centre = p.position().add(0, 6, 0);
        AbstractModAllay a = ModEntityTypes.ALLAY_BASIC.get().create(level, null,
            BlockPos.containing(centre), EntitySpawnReason.COMMAND, false, false);
        // This returns before player and allay are assigned, so this start drives no gallery.
        if (a == null) {
            return;
        }
        a.snapTo(centre.x, centre.y - 0.35, centre.z, 0.0F, 0.0F);
        a.addTag("allayfolks_preview");
        a.skipSpawnAnimation();
        a.setNoAi(true);
        a.setNoGravity(true);
        level.addFreshEntity(a);
        // owned by the operator and ordered to stay
        CompoundTag tag = EntityNbt.saveWithoutId(a);
        tag.store("Owner", UUIDUtil.CODEC, p.getUUID());
        tag.putBoolean("OrderedToStay", true);
        EntityNbt.load(a, tag);
        a.setYBodyRot(0.0F);
        a.setYHeadRot(0.0F);
        // unlock everything for the operator so every look can be worn
        AllayUnlocks.get(level.getServer()).unlockAllForDev(p.getUUID());
        allay = a;
        player = p;
        index = 0;
        // The first look is dressed only after 60 ticks of pre-roll. Later looks restart at tick 0
        // with none.
        tick = -60;
        aim(0.0F, false);
        AllayFolks.LOGGER.info("allayfolks skin gallery: {} looks", LOOKS.size());
    }

    /**
     * Park the operator on the orbit ring. Pitch comes out of the camera-to-centre vector so a
     * high ring always looks down.
     */
    private static void aim(float angle, boolean above) {
        if (above) {
            // Above the centre and behind on +Z. The target is 1.325 down and 0.675 back, which
            // gives a pitch of about 63 degrees down.
            cam = centre.add(0.0, 1.4249999999999998, 0.675);
        } else {
            double r = Math.toRadians(angle);
            // At angle 0 the camera is 1.5 blocks toward +Z, so yaw comes out at 180.
            cam = centre.add(-Math.sin(r) * DIST, 0.12, Math.cos(r) * DIST);
        }
        Vec3 to = centre.add(0.0, 0.1, 0.0).subtract(cam);
        camYaw = (float) Math.toDegrees(Math.atan2(-to.x, to.z));
        // Minecraft pitch is positive downward, hence the negation. The ring sits 0.02 above the
        // target, so it tilts under one degree down.
        camPitch = (float) -Math.toDegrees(Math.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z)));
    }

    /** Freezes or unfreezes the server tick rate, only when the state changes. */
    private static void freeze(boolean frozen) {
        if (player != null && player.server.tickRateManager().isFrozen() != frozen) {
            player.server.tickRateManager().setFrozen(frozen);
        }
    }

    public static void tick() {
        ServerPlayer p = player;
        AbstractModAllay a = allay;
        if (p == null || a == null) {
            return;
        }
        // hold the operator at the camera position every tick, with no leftover motion
        p.connection.teleport(cam.x, cam.y - p.getEyeHeight(), cam.z, camYaw, camPitch);
        p.setDeltaMovement(Vec3.ZERO);
        if (index >= LOOKS.size()) {
            freeze(false);
            // Once every look is done, wait 10 ticks, then request quit. Clearing player makes
            // every later call return at once.
            if (++tick == 10) {
                SkillTour.SHOT.set("quit");
                player = null;
            }
            return;
        }
        AllayOutfit.Look look = LOOKS.get(index);
        String id = look.nameKey().substring("look.allayfolks.".length());
        // t is this tick's value. tick already points at the next one.
        int t = tick++;
        if (t < 0) {
            return;
        }
        // hold the base yaw for the whole dress window
        if (t <= DRESS_TICKS) {
            a.setYRot(0.0F);
            a.setYBodyRot(0.0F);
            a.setYHeadRot(0.0F);
        }
        if (t == 0) {
            // time flows while the allay is dressed
            freeze(false);
            a.menuSetLook(look.value());
            // the outfit is applied through the saved data
            CompoundTag tag = EntityNbt.saveWithoutId(a);
            tag.putInt("Outfit", look.outfit());
            EntityNbt.load(a, tag);
            AllayFolks.LOGGER.info("allayfolks skin gallery: {} (look {} -> outfit {})", id, a.getLook(), look.outfit());
            aim(0.0F, false);
            return;
        }
        if (t < DRESS_TICKS) {
            return;
        }
        if (t == DRESS_TICKS) {
            // From here the world is frozen for every shot. The operator is still teleported each
            // tick.
            freeze(true);
        }
        int s = t - DRESS_TICKS;
        // Each angle takes SETTLE + 6 = 10 ticks: aim at k 0, first shot at k 4, nudged re-aim at
        // k 5, second shot at k 9. Nine angles take 90 ticks.
        if (s < ANGLES.length * (SETTLE + 6)) { // the nine angles, two frames each
            int i = s / (SETTLE + 6);
            int k = s % (SETTLE + 6);
            boolean above = i == ANGLES.length - 1;
            // The above slot gets 360 here, but aim ignores the angle for it.
            float angle = i * 45.0F;
            if (k == 0) {
                aim(angle, above);
            } else if (k == SETTLE) {
                SkillTour.SHOT.set("sg_" + id + "_" + ANGLES[i] + "_a");
            } else if (k == SETTLE + 1) {
                // the second frame moves the camera a step ; the above frame also shifts in X
                aim(angle + NUDGE, above);
                // The above position ignores the angle, so the nudge alone would not move it. This
                // X shift is what makes its second frame differ.
                if (above) {
                    cam = cam.add(0.004, 0.0, 0.0);
                }
            } else if (k == SETTLE + 5) {
                SkillTour.SHOT.set("sg_" + id + "_" + ANGLES[i] + "_b");
            }
            return;
        }
        s -= ANGLES.length * (SETTLE + 6);
        // The spin is 60 frames of 4 ticks each, 240 ticks in all. Frame f sits at f * 6 degrees
        // and is shot at k 3, three ticks after the aim.
        if (s < TURN_FRAMES * 4) { // the slow spin, last beat of each look
            int f = s / 4;
            int k = s % 4;
            if (k == 0) {
                aim(f * (360.0F / TURN_FRAMES), false);
            } else if (k == 3) {
                SkillTour.SHOT.set(String.format("sg_%s_turn_%02d", id, f));
            }
            return;
        }
        index++;
        tick = 0;
    }
}
