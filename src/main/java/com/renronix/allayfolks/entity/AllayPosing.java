package com.renronix.allayfolks.entity;

import com.renronix.allayfolks.block.CameraBlockEntity;
import com.renronix.allayfolks.entity.variant.SpiritAllay;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Camera poses of one allay.
 *
 * An allay that is free and in view of a lens takes a pose and holds it while
 * the lens keeps finding it. Spirits take spooky poses instead. Now and then a
 * free allay out of view is sent to a spot beside the frame to peek into it,
 * a tamed spirit with nothing to do may pose at its owner on its own, and an
 * allay can be laid on top of a camera for a while.
 */
public final class AllayPosing {
    public static final int NONE = 0;
    public static final int WAVE = 1;
    public static final int HEART = 2;
    public static final int FLIP = 3;
    public static final int SHY = 4;
    public static final int STAR = 5;
    public static final int PEEK = 6;

    /** Poses only spirits take. */
    public static final int SPOOK_STARE = 7;
    public static final int SPOOK_CREEP = 8;
    public static final int SPOOK_REACH = 9;
    public static final int SPOOK_HUSH = 10;
    public static final int SPOOK_BECKON = 11;
    public static final int SPOOK_LURK = 12;
    public static final int SPOOK_HEADLESS = 13;

    /** Kind 14 is an allay lying on a camera's top face. */
    public static final int ON_CAMERA = 14;
    /** How long an allay lies on a camera, in ticks. */
    public static final int ON_CAMERA_TICKS = 168;
    /** Ticks into the lie at which hearts show when the camera's user is not the owner. */
    static final int HEARTS_AT = 6;

    /**
     * Indexed by pose kind, so the order must match the constants from NONE (0, no animation) to
     * ON_CAMERA (14).
     */
    public static final String[] ANIMATIONS = {
        "", "pose_wave", "pose_heart", "pose_flip", "pose_shy", "pose_star", "pose_peek",
        "spook_stare", "spook_creep", "spook_reach", "spook_hush", "spook_beckon",
        "spook_lurk", "spook_headless", "spirit_on_camera"
    };

    /** The farthest depth at which the lens sees an allay. */
    public static final double RANGE = 24.0;

    /** Half the field of view, as tangents of 30 degrees. */
    static final double HALF_ACROSS = Math.tan(Math.toRadians(30.0));
    static final double HALF_UP = Math.tan(Math.toRadians(30.0));
    public static final int EVERY = 5;
    /** Ticks a pose outlasts the last sighting. */
    static final int LET_GO = 20;

    /**
     * One in this many sightings that find a newly posing allay also send
     * another allay to peek into the frame.
     */
    public static final int BOMB_CHANCE = 6;
    static final double BOMBER_RANGE = 12.0;

    /** One in this many ticks a tamed spirit with nothing to do poses at its owner. */
    public static final int FIDGET_EVERY = 2400;
    public static final int FIDGET_TICKS = 70;

    /** When set, replaces the fidget roll: true always rolls, false never does. */
    @Nullable
    public static Boolean fidgetForTests;

    /** When set, replaces the bomber roll. */
    @Nullable
    public static Boolean bombForTests;

    private final AbstractModAllay allay;
    private int kind = NONE;
    private int lastKind = NONE;
    /**
     * Far enough back that a new allay is never counted as recently seen.
     */
    private int seenTick = -1000;
    @Nullable
    private Vec3 lens;
    @Nullable
    private Vec3 bombSpot;
    /**
     * The owner a spirit is posing at on its own. The pose holds until it runs
     * out or the owner dies or moves more than 16 blocks away.
     */
    @Nullable
    private Player fidgetAt;
    private int fidgetUntil;
    /** The camera the allay is lying on, if any. */
    @Nullable
    private BlockPos holdCamera;
    private int holdUntil;

    AllayPosing(AbstractModAllay allay) {
        this.allay = allay;
    }

    /**
     * Call this with where a lens is and where it is aimed, in degrees. Free
     * allays in view start or keep posing.
     */
    public static void lookThrough(ServerLevel level, Vec3 lens, float yaw, float pitch) {
        Vec3 forward = Vec3.directionFromRotation(pitch, yaw);
        // This is the horizontal right angle to forward. Facing south, (0, 0, 1) gives (1, 0, 0),
        // east, which is the lens's left.
        Vec3 left = new Vec3(forward.z, 0.0, -forward.x).normalize();
        Vec3 up = forward.cross(left).scale(-1.0);
        // The cross product's sign depends on the basis, and flipping keeps up pointing skyward. A
        // level aim gives (0, 1, 0).
        if (up.y < 0.0) {
            up = up.scale(-1.0);
        }

        // The box reaches 36 blocks each way, beyond the 24-block view range, so allays out of
        // view near a peek spot can still be picked as bombers.
        List<AbstractModAllay> near = level.getEntitiesOfClass(
            AbstractModAllay.class, new AABB(lens, lens).inflate(RANGE * 1.5));
        boolean anyNew = false;
        double posedAt = 0.0;
        for (AbstractModAllay allay : near) {
            if (!inView(level, lens, forward, left, up, allay) || !allay.posing.isFree()) {
                continue;
            }
            // A bomber only gets its sighting refreshed. It turns to PEEK when it reaches its
            // spot, not here.
            if (allay.posing.bombSpot != null) {
                allay.posing.seen(lens);
                continue;
            }
            anyNew |= allay.posing.kind == NONE;
            allay.posing.seen(lens);
            if (allay.posing.kind == NONE) {
                // Spirits get one of the seven spook kinds, 7 to 13, and others get 1 to 5. So
                // PEEK is only ever reached by a bomber.
                allay.posing.start(lens,
                    allay instanceof SpiritAllay
                        ? SPOOK_STARE + allay.getRandom().nextInt(7)
                        : allay.getRandom().nextInt(5) + 1);
            }
            // Depth is taken at the allay's feet and includes allays already posing. It only
            // matters when a pose was newly started this call.
            posedAt = Math.max(posedAt, allay.position().subtract(lens).dot(forward));
        }

        boolean bomb = bombForTests != null
            ? bombForTests
            : level.getRandom().nextInt(BOMB_CHANCE) == 0;
        if (anyNew && bomb) {
            sendBomber(level, near, lens, forward, left, up, posedAt);
        }

        // This runs after sendBomber, so the bomber picked this call is refreshed too. Bombers out
        // of view do not time out under LET_GO while the lens keeps looking.
        for (AbstractModAllay allay : near) {
            if (allay.posing.bombSpot != null) {
                /* A bomber keeps heading for its spot whether in view or not. */
                allay.posing.seenTick = allay.tickCount;
                allay.posing.lens = lens;
            }
        }
    }

    /**
     * Pick the free allay out of view that is closest to a spot at the side of
     * the frame and send it there to peek in.
     */
    private static void sendBomber(ServerLevel level, List<AbstractModAllay> near,
            Vec3 lens, Vec3 forward, Vec3 left, Vec3 up, double depth) {
        // Clamped to 3..22 blocks. The spot sits 80% of the way to the frame's left edge and 0.6
        // below the lens line. At depth 10 it is about 4.6 blocks left, inside the 5.8-block half
        // width.
        double far = Mth.clamp(depth, 3.0, RANGE - 2.0);
        Vec3 spot = lens.add(forward.scale(far))
            .add(left.scale(far * HALF_ACROSS * 0.8))
            .subtract(0.0, 0.6, 0.0);
        AbstractModAllay best = null;
        for (AbstractModAllay allay : near) {
            // Only idle allays that are out of view and within 12 blocks of the spot qualify, so
            // the peek always comes from off screen.
            if (allay.posing.kind != NONE || allay.posing.bombSpot != null
                    || !allay.posing.isFree()
                    || allay.distanceToSqr(spot) > BOMBER_RANGE * BOMBER_RANGE
                    || inView(level, lens, forward, left, up, allay)) {
                continue;
            }
            if (best == null
                    || allay.distanceToSqr(spot) < best.distanceToSqr(spot)) {
                best = allay;
            }
        }
        if (best != null) {
            best.posing.bombSpot = spot;
            best.posing.lens = lens;
            best.posing.seenTick = best.tickCount;
        }
    }

    /**
     * Whether the allay's middle lies within the lens's view: in depth range,
     * inside the frame, and not hidden behind blocks.
     */
    static boolean inView(ServerLevel level, Vec3 lens, Vec3 forward, Vec3 left,
            Vec3 up, AbstractModAllay allay) {
        Vec3 middle = allay.position().add(0.0, allay.getBbHeight() * 0.5, 0.0);
        Vec3 to = middle.subtract(lens);
        double depth = to.dot(forward);
        // Depth under 1 drops allays behind or right at the lens. At depth 10 the frame reaches
        // about 5.8 blocks to each side and up or down.
        if (depth < 1.0 || depth > RANGE
                || Math.abs(to.dot(left)) > depth * HALF_ACROSS
                || Math.abs(to.dot(up)) > depth * HALF_UP) {
            return false;
        }
        // Visual block shapes block the view and fluids do not. Any hit before the allay's middle
        // counts as hidden.
        return level.clip(new ClipContext(lens, middle,
            ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, allay)).getType()
                == HitResult.Type.MISS;
    }

    private void seen(Vec3 lens) {
        this.seenTick = allay.tickCount;
        this.lens = lens;
    }

    private void start(Vec3 lens, int kind) {
        // A repeat of the last kind moves on by one: among spooks 13 wraps to 7, among others 5
        // wraps to 1.
        if (kind == lastKind) {
            kind = kind >= SPOOK_STARE
                ? (kind == SPOOK_HEADLESS ? SPOOK_STARE : kind + 1)
                : (kind % 5) + 1;
        }
        this.lens = lens;
        this.kind = kind;
        this.lastKind = kind;
        allay.setCameraPose(kind);
    }

    boolean isFree() {
        return whyNot() == null;
    }

    /**
     * The first status that keeps an idle allay from posing right now, or null
     * if nothing does or it is already posing.
     */
    @Nullable
    public String whyNot() {
        AbstractModAllay ally = this.allay;
        // Returns null for an allay that is already posing or heading to a peek spot. For such an
        // allay isFree is true, so lookThrough keeps refreshing its pose instead of skipping it.
        if (this.kind != NONE || this.bombSpot != null) {
            return null;
        }
        String[] names = {
            "dead", "no AI", "riding", "perched", "thanking", "in a chest",
            "playing dead", "death guide", "trading", "partying", "dancing",
            "joyride", "petting", "fighting", "mining", "swinging", "chopping",
            "fishing", "in a boat", "at the anvil", "drinking", "sitting",
            "pushing a boat", "exploring", "transforming", "station", "job moment"
        };
        // Each entry matches the name at the same index in names, so both arrays must keep the
        // same length and order. The first true entry is reported, and every check runs before the
        // loop.
        boolean[] held = {
            !ally.isAlive(), ally.isNoAi(), ally.isPassenger(), ally.isPerched(),
            ally.isThanking(), ally.isMovingThroughChest(), ally.isPlayingDead(),
            ally.isBusyWithDeathGuide(), ally.isTrading(), ally.isPartying(),
            ally.isDancingWithPartner(), ally.isJoyriding(), ally.isPettingAnimal(),
            ally.isFighting(), ally.isMinerAtWork(), ally.isSwingingPick(),
            ally.isChopping(), ally.isFishing(), ally.isInFishingBoat(),
            ally.isAtAnvil(), ally.isDrinking(), ally.isSitting(),
            ally.isPushingBoat(), ally.isExploring(), ally.isTransforming(),
            ally.isStationActive(), ally.getPouring() != 0
        };
        for (int i = 0; i < held.length; i++) {
            if (held[i]) {
                return names[i];
            }
        }
        return null;
    }

    /**
     * Describes where the allay sits relative to the lens, whether it is in
     * view, and what keeps it from posing.
     */
    public static String explain(ServerLevel level, Vec3 lens, float yaw,
            float pitch, AbstractModAllay allay) {
        Vec3 forward = Vec3.directionFromRotation(pitch, yaw);
        Vec3 left = new Vec3(forward.z, 0.0, -forward.x).normalize();
        Vec3 up = forward.cross(left).scale(-1.0);
        if (up.y < 0.0) {
            up = up.scale(-1.0);
        }
        Vec3 to = allay.position().add(0.0, allay.getBbHeight() * 0.5, 0.0)
            .subtract(lens);
        String why = allay.posing.whyNot();
        return String.format("depth %.1f across %.1f up %.1f, %s, %s",
            to.dot(forward), to.dot(left), to.dot(up),
            inView(level, lens, forward, left, up, allay) ? "in view" : "not in view",
            why == null ? "free" : why);
    }

    public int kind() {
        return kind;
    }

    public boolean isBomber() {
        return bombSpot != null;
    }

    /**
     * Holds the pose while it lasts. A bomber moves to its spot first and then
     * peeks.
     *
     * @return true while the allay is posing or heading to pose
     */
    boolean tick() {
        if (this.kind == NONE && this.bombSpot == null) {
            return maybeFidget();
        }
        AbstractModAllay ally = this.allay;
        if (this.holdCamera != null) {
            // The lie ends when time is up, when the allay dies or rides, or when the block there
            // is no longer a camera.
            if (ally.tickCount >= this.holdUntil || !ally.isAlive() || ally.isPassenger()
                    || !(ally.level().getBlockEntity(this.holdCamera)
                        instanceof CameraBlockEntity camera)) {
                stop();
                return false;
            }
            /* Hearts once, early in the lie, unless the owner is the camera's user. */
            if (ally.tickCount == this.holdUntil - ON_CAMERA_TICKS + HEARTS_AT
                    && (ally.getOwner() == null
                        || camera.userId() != ally.getOwner().getId())) {
                SpiritSightings.heartsNow(ally);
            }
            ally.getNavigation().stop();
            /* Keep the allay on the camera's top, facing against the lens. */
            Vec3 spot = CameraBlockEntity.onTop(this.holdCamera, camera.worldYaw(),
                camera.pitch());
            ally.setPos(spot.x, spot.y, spot.z);
            ally.setDeltaMovement(Vec3.ZERO);
            // The allay faces opposite the camera's yaw.
            float yaw = camera.worldYaw() + 180.0F;
            ally.setYRot(yaw);
            ally.yBodyRot = yaw;
            ally.yHeadRot = yaw;
            this.lens = spot;
            this.seenTick = ally.tickCount;
            return true;
        }
        if (this.fidgetAt != null) {
            // 256 is 16 squared.
            if (ally.tickCount >= this.fidgetUntil || !this.fidgetAt.isAlive()
                    || this.fidgetAt.distanceToSqr(ally) > 256.0) {
                stop();
                return false;
            }
            // Refreshed every tick, so a fidget is never dropped by LET_GO, only by its own end.
            seen(this.fidgetAt.getEyePosition());
        }
        // A pose lasts at most LET_GO (20) ticks past the last sighting.
        if (ally.tickCount - this.seenTick > LET_GO || this.lens == null
                || !ally.isAlive() || ally.isPassenger() || ally.isPerched()) {
            stop();
            return false;
        }

        ally.getNavigation().stop();

        if (this.bombSpot != null && this.kind == NONE) {
            // The bomber moves at speed 1.2 until it is within 0.4 blocks, then peeks. Until then
            // kind stays NONE.
            if (ally.position().distanceToSqr(this.bombSpot) > 0.4 * 0.4) {
                ally.getMoveControl().setWantedPosition(
                    this.bombSpot.x, this.bombSpot.y, this.bombSpot.z, 1.2);
                ally.getLookControl().setLookAt(this.lens.x, this.lens.y, this.lens.z);
                return true;
            }
            this.kind = PEEK;
            ally.setCameraPose(PEEK);
        }

        // Halving each tick damps leftover drift.
        ally.setDeltaMovement(ally.getDeltaMovement().scale(0.5));
        ally.getLookControl().setLookAt(this.lens.x, this.lens.y, this.lens.z, 30.0F,
            30.0F);
        // Converts the direction to the lens into a yaw. A lens due south (+z) gives atan2 90
        // minus 90, so 0. The allay turns at most 20 degrees a tick.
        float face = (float) (Mth.atan2(this.lens.z - ally.getZ(),
            this.lens.x - ally.getX()) * (float) (180.0 / Math.PI)) - 90.0F;
        ally.setYRot(Mth.approachDegrees(ally.getYRot(), face, 20.0F));
        ally.yBodyRot = ally.getYRot();
        ally.yHeadRot = ally.getYRot();

        // One heart particle every 12 ticks.
        if (this.kind == HEART && ally.tickCount % 12 == 0
                && ally.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.HEART, ally.getX(),
                ally.getY() + ally.getBbHeight() + 0.2, ally.getZ(), 1, 0.15, 0.05,
                0.15, 0.0);
        }
        return true;
    }

    /**
     * A tamed spirit with nothing to do now and then strikes a spooky pose at
     * its owner when the owner is close and in sight.
     *
     * The random roll comes first, so the owner is only looked up when it wins.
     */
    private boolean maybeFidget() {
        AbstractModAllay ally = this.allay;
        if (!(ally instanceof SpiritAllay)
                || !ally.isTame() || ally.level().isClientSide()) {
            return false;
        }
        if (fidgetForTests == Boolean.FALSE) {
            return false;
        }
        // With no override, the chance is 1 in 2400 each tick. TRUE skips the roll.
        if (fidgetForTests == null
                && ally.getRandom().nextInt(FIDGET_EVERY) != 0) {
            return false;
        }
        Player owner = ally.getOwner();
        // The owner must be within 10 blocks. The speed limit of 0.01 squared is 0.1 blocks a
        // tick. Kind and bombSpot are unset here, so whyNot checks the real statuses.
        if (owner == null || owner.distanceToSqr(ally) > 10.0 * 10.0
                || ally.hasJob() || !ally.getNavigation().isDone()
                || ally.getDeltaMovement().horizontalDistanceSqr() > 0.01
                || whyNot() != null || !ally.hasLineOfSight(owner)) {
            return false;
        }
        int kind = SPOOK_STARE + ally.getRandom().nextInt(7);
        if (kind == this.lastKind) {
            kind = kind == SPOOK_HEADLESS ? SPOOK_STARE : kind + 1;
        }
        this.fidgetAt = owner;
        this.fidgetUntil = ally.tickCount + FIDGET_TICKS;
        this.kind = kind;
        this.lastKind = kind;
        seen(owner.getEyePosition());
        ally.setCameraPose(kind);
        return true;
    }

    /**
     * Lie on the top face of the camera at the given position for
     * {@link #ON_CAMERA_TICKS} ticks, dropping any fidget or bomber errand.
     */
    public void lieOnCamera(BlockPos camera) {
        this.fidgetAt = null;
        this.bombSpot = null;
        // Stored immutable so a mutable position passed in cannot move the lie afterwards.
        this.holdCamera = camera.immutable();
        this.holdUntil = allay.tickCount + ON_CAMERA_TICKS;
        // Gives lens a value, though the on-camera branch returns before the LET_GO check.
        this.lens = allay.position();
        this.seenTick = allay.tickCount;
        this.kind = ON_CAMERA;
        allay.setCameraPose(ON_CAMERA);
    }

    public boolean isOnCamera() {
        return this.holdCamera != null;
    }

    public boolean isFidgeting() {
        return this.fidgetAt != null;
    }

    /**
     * lastKind is left as it is, so the next pose avoids repeating this one.
     */
    void stop() {
        this.fidgetAt = null;
        this.holdCamera = null;
        this.kind = NONE;
        this.bombSpot = null;
        this.lens = null;
        allay.setCameraPose(NONE);
    }
}
