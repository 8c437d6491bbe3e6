// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;

public class Entity implements net.neoforged.neoforge.attachment.IAttachmentHolder {
    /** Whether it keeps blocks from being placed where it stands. */
    public boolean blocksBuilding = true;

    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldSave() {
            return save;
        }
    }

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private double x, y, z;
    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    public int tickCount;
    public boolean noPhysics;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean verticalCollisionBelow;
    public double fallDistance;
    public boolean hasImpulse;
    /** Set when the motion must be sent to the client this tick. */
    public boolean syncVelocity;
    private boolean onGround;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean noGravity;
    private boolean invisible;
    private boolean silent;
    private boolean invulnerable;
    private boolean glowing;
    private int remainingFireTicks;
    private int ticksFrozen;
    private int airSupply = 300;
    /** The custom name and whether it shows, synced to the client's copy as the game's entity data. */
    private static final EntityDataAccessor<java.util.Optional<Component>> DATA_CUSTOM_NAME =
            SynchedEntityData.defineId(Entity.class, net.minecraft.network.syncher.EntityDataSerializers.OPTIONAL_COMPONENT);
    private static final EntityDataAccessor<Boolean> DATA_CUSTOM_NAME_VISIBLE =
            SynchedEntityData.defineId(Entity.class, net.minecraft.network.syncher.EntityDataSerializers.BOOLEAN);
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    @Nullable
    private RemovalReason removalReason;
    @Nullable
    private java.util.Collection<ItemEntity> capturedDrops;
    @Nullable
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    protected EntityDimensions dimensions;
    private AABB bb;
    private Pose pose = Pose.STANDING;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type == null ? EntityDimensions.scalable(0.6F, 1.8F) : type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_CUSTOM_NAME, java.util.Optional.empty());
        builder.define(DATA_CUSTOM_NAME_VISIBLE, false);
    }

    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    public EntityType<?> getType() {
        return type;
    }

    public boolean is(TagKey<EntityType<?>> tag) {
        return type.is(tag);
    }

    public boolean is(Entity other) {
        return this == other;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public RandomSource getRandom() {
        return random;
    }

    public ProblemReporter.PathElement problemPath() {
        return new ProblemReporter.EntityPathElement(this);
    }

    // ---- position and motion ----

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public double getX(double scale) {
        return x + getBbWidth() * scale;
    }

    public double getY(double scale) {
        return y + getBbHeight() * scale;
    }

    public double getZ(double scale) {
        return z + getBbWidth() * scale;
    }

    public double getRandomX(double scale) {
        return getX((2.0 * random.nextDouble() - 1.0) * scale);
    }

    public double getRandomY() {
        return getY(random.nextDouble());
    }

    public double getRandomZ(double scale) {
        return getZ((2.0 * random.nextDouble() - 1.0) * scale);
    }

    public int getBlockX() {
        return Mth.floor(x);
    }

    public int getBlockY() {
        return Mth.floor(y);
    }

    public int getBlockZ() {
        return Mth.floor(z);
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, x), Mth.lerp(partialTick, yo, y), Mth.lerp(partialTick, zo, z));
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(blockPosition());
    }

    public float getEyeHeight() {
        return dimensions.height() * 0.85F;
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    /** Turns to face target, looking from the given anchor (the feet or the eyes). */
    public void lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, Vec3 target) {
        double fromY = anchor == net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES ? getEyeY() : y;
        double dx = target.x - x, dy = target.y - fromY, dz = target.z - z;
        double flat = Math.sqrt(dx * dx + dz * dz);
        // Angles are set as computed, unwrapped, and the previous-tick rotations stay put; the
        // game wraps both into -180..180 and copies them into xRotO and yRotO so the turn doesn't
        // interpolate.
        setXRot((float) -(Math.atan2(dy, flat) * (180.0 / Math.PI)));
        setYRot((float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F);
        setYHeadRot(getYRot());
    }

    public Vec3 getEyePosition(float partialTick) {
        return getPosition(partialTick).add(0, getEyeHeight(), 0);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        float w = dimensions.width() / 2.0F;
        this.bb = new AABB(x - w, y, z - w, x + w, y + dimensions.height(), z + w);
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void setOldPosAndRot() {
        setOldPos();
        yRotO = yRot;
        xRotO = xRot;
    }

    /** Whether the entity is in its level's entity list. */
    public boolean isAddedToLevel() {
        return level != null && level.allEntities().contains(this);
    }

    public void setOldPos() {
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setOldPos();
        setYRot(yRot);
        setXRot(xRot);
        yRotO = yRot;
        xRotO = xRot;
    }

    public void snapTo(double x, double y, double z) {
        snapTo(x, y, z, yRot, xRot);
    }

    public void snapTo(Vec3 pos) {
        snapTo(pos.x, pos.y, pos.z);
    }

    public void teleportTo(double x, double y, double z) {
        snapTo(x, y, z);
    }

    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<?> relatives, float yRot, float xRot, boolean setCamera) {
        if (level != this.level) moveToLevel(level);
        snapTo(x, y, z, yRot, xRot);
        return true;
    }

    @Nullable
    public Entity teleport(TeleportTransition transition) {
        ServerLevel target = transition.newLevel();
        Entity moved = this;
        if (target != null && target != level && this instanceof net.minecraft.world.entity.player.Player) moveToLevel(target);
        else if (target != null && target != level && (moved = copyInto(target)) == null) return null;
        Vec3 pos = transition.position();
        moved.snapTo(pos.x, pos.y, pos.z, transition.yRot(), transition.xRot());
        moved.setDeltaMovement(transition.deltaMovement());
        return moved;
    }

    /** Another level gets a copy made from this one's save; this one is removed as having changed dimension. */
    @Nullable
    private Entity copyInto(ServerLevel target) {
        net.minecraft.world.level.storage.TagValueOutput saved = net.minecraft.world.level.storage.TagValueOutput.createWithContext(
                ProblemReporter.DISCARDING, level.registryAccess());
        if (!save(saved)) return null;
        Entity copy = EntityType.create(saved.buildResult(), target, EntitySpawnReason.DIMENSION_TRAVEL).orElse(null);
        if (copy == null) return null;
        setRemoved(RemovalReason.CHANGED_DIMENSION);
        target.addFreshEntity(copy);
        return copy;
    }

    /** Leaves this level's entity list (a removed entity drops out of it) and joins the other. */
    private void moveToLevel(Level target) {
        removalReason = RemovalReason.CHANGED_DIMENSION;
        level.allEntities();
        removalReason = null;
        level = target;
        target.addFreshEntity(this);
    }

    /** How the client eases the entity towards where the server put it; null for none. */
    @Nullable
    public InterpolationHandler getInterpolation() {
        return null;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        this.deltaMovement = new Vec3(x, y, z);
    }

    public void push(double x, double y, double z) {
        this.deltaMovement = deltaMovement.add(x, y, z);
        this.hasImpulse = true;
    }

    /**
     * Empty: no entity is shoved aside, where the game pushes the two apart when their boxes
     * overlap.
     */
    public void push(Entity other) {
    }

    public boolean isPushable() {
        return false;
    }

    /** Whether this side moves the entity: the server, or the client for what it controls. */
    public boolean isControlledByLocalInstance() {
        return level != null && !level.isClientSide();
    }

    public boolean isLocalInstanceAuthoritative() {
        return isControlledByLocalInstance();
    }

    /** Speeds up along the entity's facing by an input vector scaled to the speed. */
    public void moveRelative(float speed, Vec3 input) {
        double length = input.lengthSqr();
        if (length < 1.0E-7) return;
        Vec3 scaled = (length > 1.0 ? input.normalize() : input).scale(speed);
        float sin = Mth.sin(getYRot() * (float) (Math.PI / 180.0));
        float cos = Mth.cos(getYRot() * (float) (Math.PI / 180.0));
        setDeltaMovement(getDeltaMovement().add(scaled.x * cos - scaled.z * sin, scaled.y, scaled.z * cos + scaled.x * sin));
    }

    /** NeoForge: whether the eyes are in a fluid of this type. */
    public boolean isEyeInFluidType(net.neoforged.neoforge.fluids.FluidType type) {
        net.minecraft.world.level.material.FluidState fluid = level == null ? null
                : level.getFluidState(BlockPos.containing(x, getEyeY(), z));
        // Any fluid in the eye's block counts, even when the eye is above that fluid's surface,
        // and any non-lava fluid counts as water; the game checks the eye against the fluid's
        // surface and asks the fluid its own type.
        if (fluid == null || fluid.isEmpty()) return false;
        return type == (fluid.is(net.minecraft.tags.FluidTags.LAVA) ? net.neoforged.neoforge.common.NeoForgeMod.LAVA_TYPE
                : net.neoforged.neoforge.common.NeoForgeMod.WATER_TYPE).value();
    }

    /** What happens below the world's floor: the entity is gone. */
    protected void onBelowWorld() {
        discard();
    }

    /** Moves by the vector; going down, it stops on top of the first block with a collision box. */
    public void move(MoverType type, Vec3 by) {
        // Only the drop down meets blocks: sideways and upward moves go through everything and
        // horizontalCollision is never set, whereas the game's move collides on each axis and
        // steps up low ledges.
        double newY = y + by.y;
        boolean landed = false;
        if (!noPhysics && by.y < 0 && level != null) {
            // Each block on the way down, a quarter block at a time, not only the one at the end: the first
            // solid top passed through stops the fall.
            int steps = Math.max(1, Mth.ceil(-by.y / 0.25));
            for (int step = 1; step <= steps && !landed; step++) {
                double along = (double) step / steps;
                double atY = y + by.y * along;
                BlockPos below = BlockPos.containing(x + by.x * along, atY, z + by.z * along);
                var shape = level.getBlockState(below).getCollisionShape(level, below);
                if (!shape.isEmpty()) {
                    double top = below.getY() + shape.max(Direction.Axis.Y);
                    if (top > atY && top <= y + 1.0E-7) {
                        newY = top;
                        landed = true;
                    }
                }
            }
        }
        verticalCollision = landed;
        verticalCollisionBelow = landed;
        onGround = landed || (onGround && by.y == 0);
        double fromY = y;
        setPos(x + by.x, newY, z + by.z);
        // The fall is checked before a landing stops the speed, so the landing sees how fast it came down. The stand-in
        // counts the falls of players only: its mobs don't tell the kinds that take no falls (the flyers) from the rest.
        if (this instanceof net.minecraft.world.entity.player.Player) checkFallDamage(newY - fromY, onGround);
        if (landed) deltaMovement = new Vec3(deltaMovement.x, 0, deltaMovement.z);
    }

    /**
     * The game's fall check after a move of dy: off the ground and going down, the fall distance grows by the drop; on
     * the ground, a fall behind it lands on the block under its feet (that block's fallOn), and the distance is 0 again.
     */
    public void checkFallDamage(double dy, boolean onGround) {
        if (onGround) {
            BlockPos under = BlockPos.containing(x, y - 0.2, z);
            if (fallDistance > 0 && level != null) {
                BlockState state = level.getBlockState(under);
                state.getBlock().fallOn(level, state, under, this, fallDistance);
            }
            resetFallDistance();
        } else if (dy < 0) {
            fallDistance -= dy;
        }
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getYHeadRot() {
        return 0.0F;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    public float getVisualRotationYInDegrees() {
        return getYRot();
    }

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? getYRot() : Mth.rotLerp(partialTick, yRotO, getYRot());
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0F ? getXRot() : Mth.lerp(partialTick, xRotO, getXRot());
    }

    public Vec3 getViewVector(float partialTick) {
        return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    public Vec3 getLookAngle() {
        return calculateViewVector(getXRot(), getYRot());
    }

    public Vec3 getForward() {
        return Vec3.directionFromRotation(getXRot(), getYRot());
    }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float pitch = xRot * (float) (Math.PI / 180.0);
        float yaw = -yRot * (float) (Math.PI / 180.0);
        float cy = Mth.cos(yaw);
        float sy = Mth.sin(yaw);
        float cp = Mth.cos(pitch);
        float sp = Mth.sin(pitch);
        return new Vec3(sy * cp, -sp, cy * cp);
    }

    public Direction getDirection() {
        return Direction.fromYRot(getYRot());
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public EntityDimensions getDimensions(Pose pose) {
        return dimensions;
    }

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    public Pose getPose() {
        return pose;
    }

    /**
     * A plain field here; the game keeps the pose in synced data and refreshes the entity's size
     * when it changes, so pose never changes dimensions in this stub.
     */
    public void setPose(Pose pose) {
        this.pose = pose;
    }

    public double distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.getX(), other.getY(), other.getZ());
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    // ---- life ----

    public void tick() {
        baseTick();
    }

    public void baseTick() {
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
        yRotO = yRot;
        xRotO = xRot;
        tickCount++;
        // Fire only counts down: the game also burns the entity once a second, takes fire-immune
        // entities' fire off four ticks at a time, and puts it out in water.
        if (remainingFireTicks > 0) remainingFireTicks--;
        // More than 64 blocks below the world's floor it has fallen out of the world.
        if (level != null && y < level.getMinY() - 64) onBelowWorld();
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    @Nullable
    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
            ejectPassengers();
            // Leaves its vehicle whatever the reason, unloading included; the game does so only
            // for reasons that destroy the entity, which is what the destroy flag of RemovalReason
            // records, though nothing here reads it.
            stopRiding();
        }
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill(ServerLevel level) {
        remove(RemovalReason.KILLED);
    }

    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return hurt(source, amount);
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    /** Whether fire and lava hurt it not: as its type says. */
    public boolean fireImmune() {
        return getType() != null && getType().fireImmune();
    }

    public void handleEntityEvent(byte id) {
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public void resetFallDistance() {
        fallDistance = 0;
    }

    public boolean isInWater() {
        return inFluid(net.minecraft.tags.FluidTags.WATER);
    }

    public boolean isInLava() {
        return inFluid(net.minecraft.tags.FluidTags.LAVA);
    }

    /** The box fluids act on: the bounding box, a hair smaller; null when no fluid touches this entity. */
    public AABB getFluidInteractionBox() {
        return getBoundingBox().deflate(0.001);
    }

    /** Whether a fluid of the tag is in a block the fluid box reaches. */
    private boolean inFluid(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> tag) {
        AABB box = level == null ? null : getFluidInteractionBox();
        if (box == null) return false;
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (level.getFluidState(pos).is(tag)) return true;
        }
        return false;
    }

    public boolean isInWaterOrRain() {
        // Water only: the game also counts rain falling on the entity and bubble columns.
        return isInWater();
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0 && !fireImmune();
    }

    public void clearFire() {
        remainingFireTicks = 0;
    }

    public void igniteForSeconds(float seconds) {
        remainingFireTicks = Math.max(remainingFireTicks, Mth.floor(seconds * 20.0F));
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void setRemainingFireTicks(int ticks) {
        remainingFireTicks = ticks;
    }

    public int getTicksFrozen() {
        return ticksFrozen;
    }

    public void setTicksFrozen(int ticks) {
        ticksFrozen = ticks;
    }

    public float getPercentFrozen() {
        return Math.min(ticksFrozen, getTicksRequiredToFreeze()) / (float) getTicksRequiredToFreeze();
    }

    public int getTicksRequiredToFreeze() {
        return 140;
    }

    public boolean canFreeze() {
        // Always true; the game excludes entity types in its freeze-immune tag.
        return true;
    }

    public int getAirSupply() {
        return airSupply;
    }

    public void setAirSupply(int air) {
        airSupply = air;
    }

    public int getMaxAirSupply() {
        return 300;
    }

    public void makeStuckInBlock(BlockState state, Vec3 motionMultiplier) {
        // The motion multiplier is dropped, so a cobweb or berry bush doesn't slow the entity as
        // it does in the game.
        fallDistance = 0;
    }

    // ---- flags ----

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean isCrouching() {
        // Reads the shift key; the game's version asks whether the pose is crouching.
        return shiftKeyDown;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean shouldRenderAtSqrDistance(double distance) {
        // Always true; the game compares the distance with a range from the bounding box size.
        return true;
    }

    public boolean isSuppressingBounce() {
        return shiftKeyDown;
    }

    // ---- names ----

    public boolean hasCustomName() {
        return getCustomName() != null;
    }

    @Nullable
    public Component getCustomName() {
        return entityData.get(DATA_CUSTOM_NAME).orElse(null);
    }

    public void setCustomName(@Nullable Component name) {
        entityData.set(DATA_CUSTOM_NAME, java.util.Optional.ofNullable(name));
    }

    public void setCustomNameVisible(boolean visible) {
        entityData.set(DATA_CUSTOM_NAME_VISIBLE, visible);
    }

    public Component getName() {
        return hasCustomName() ? getCustomName() : getTypeName();
    }

    protected Component getTypeName() {
        return type == null ? Component.literal("entity") : type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    // ---- tags and data ----

    public Set<String> entityTags() {
        return tags;
    }

    public Set<String> getTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, t -> ((AttachmentType<T>) t).createDefault(this));
    }

    public <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T data) {
        return (T) attachments.put(type, data);
    }

    public <T> T setData(Supplier<AttachmentType<T>> type, T data) {
        return setData(type.get(), data);
    }

    public boolean hasData(AttachmentType<?> type) {
        return attachments.containsKey(type);
    }

    public boolean hasData(Supplier<? extends AttachmentType<?>> type) {
        return hasData(type.get());
    }

    @SuppressWarnings("unchecked")
    public <T> T removeData(AttachmentType<T> type) {
        return (T) attachments.remove(type);
    }

    // ---- riding ----

    public boolean startRiding(Entity vehicle) {
        return startRiding(vehicle, false, true);
    }

    public boolean startRiding(Entity vehicle, boolean force, boolean sendEvent) {
        // Only riding itself or its current vehicle is refused and sendEvent is ignored; the game
        // also refuses a vehicle that rides this entity and, unless forced, one that can't take it
        // or that this can't ride.
        if (vehicle == this || vehicle == this.vehicle) return false;
        if (isPassenger()) stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    @Nullable
    public Entity getVehicle() {
        return vehicle;
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    @Nullable
    public LivingEntity getControllingPassenger() {
        return null;
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public void ejectPassengers() {
        for (Entity passenger : List.copyOf(passengers)) passenger.stopRiding();
    }

    // ---- sound and drops ----

    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!silent && level != null) {
            level.playSound(null, x, y, z, sound, getSoundSource(), volume, pitch);
        }
    }

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    @Nullable
    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        return spawnAtLocation(level, stack, 0.0F);
    }

    @Nullable
    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack, float yOffset) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level, x, y + yOffset, z, stack);
        item.setDefaultPickUpDelay();
        if (capturedDrops != null) capturedDrops.add(item);
        else level.addFreshEntity(item);
        return item;
    }

    /** NeoForge: while set, drops are gathered here instead of landing in the level; gives back the one before. */
    @Nullable
    public java.util.Collection<ItemEntity> captureDrops(@Nullable java.util.Collection<ItemEntity> value) {
        java.util.Collection<ItemEntity> old = capturedDrops;
        capturedDrops = value;
        return old;
    }

    // ---- saving ----

    public boolean save(ValueOutput output) {
        if (removalReason != null && !removalReason.shouldSave()) return false;
        if (isPassenger()) return false;
        output.putString("id", EntityType.getKey(type).toString());
        saveWithoutId(output);
        return true;
    }

    public boolean saveAsPassenger(ValueOutput output) {
        if (removalReason != null && !removalReason.shouldSave()) return false;
        output.putString("id", EntityType.getKey(type).toString());
        saveWithoutId(output);
        return true;
    }

    public void saveWithoutId(ValueOutput output) {
        output.store("Pos", Codec.DOUBLE.listOf(), List.of(x, y, z));
        output.store("Motion", Codec.DOUBLE.listOf(), List.of(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        output.store("Rotation", Codec.FLOAT.listOf(), List.of(yRot, xRot));
        output.putDouble("FallDistance", fallDistance);
        output.putShort("Fire", (short) remainingFireTicks);
        output.putShort("Air", (short) airSupply);
        output.putBoolean("OnGround", onGround);
        output.putBoolean("Invulnerable", invulnerable);
        output.store("UUID", UUIDUtil.CODEC, uuid);
        // The name is flattened to plain text and read back as a literal, losing style and
        // translation; the game stores the whole text component.
        if (hasCustomName()) output.putString("CustomName", getCustomName().getString());
        if (entityData.get(DATA_CUSTOM_NAME_VISIBLE)) output.putBoolean("CustomNameVisible", true);
        if (silent) output.putBoolean("Silent", true);
        if (noGravity) output.putBoolean("NoGravity", true);
        if (glowing) output.putBoolean("Glowing", true);
        if (ticksFrozen > 0) output.putInt("TicksFrozen", ticksFrozen);
        if (!tags.isEmpty()) output.store("Tags", Codec.STRING.listOf(), List.copyOf(tags));
        if (persistentData != null) output.child("NeoForgeData").store(persistentData);
        CompoundTag attached = AttachmentType.saveAll(attachments);
        if (!attached.isEmpty()) output.child("neoforge:attachments").store(attached);
        // No Passengers list is written, so a saved vehicle loads without its riders; the game
        // saves them with it.
        addAdditionalSaveData(output);
    }

    public void load(ValueInput input) {
        List<Double> pos = input.read("Pos", Codec.DOUBLE.listOf()).filter(l -> l.size() == 3).orElse(List.of(0.0, 0.0, 0.0));
        List<Float> rotation = input.read("Rotation", Codec.FLOAT.listOf()).filter(l -> l.size() == 2).orElse(List.of(0.0F, 0.0F));
        snapTo(pos.get(0), pos.get(1), pos.get(2), rotation.get(0), rotation.get(1));
        List<Double> motion = input.read("Motion", Codec.DOUBLE.listOf()).filter(l -> l.size() == 3).orElse(List.of(0.0, 0.0, 0.0));
        setDeltaMovement(motion.get(0), motion.get(1), motion.get(2));
        fallDistance = input.getDoubleOr("FallDistance", 0);
        remainingFireTicks = input.getShortOr("Fire", (short) 0);
        airSupply = input.getShortOr("Air", (short) getMaxAirSupply());
        onGround = input.getBooleanOr("OnGround", false);
        invulnerable = input.getBooleanOr("Invulnerable", false);
        input.read("UUID", UUIDUtil.CODEC).ifPresent(id -> uuid = id);
        setCustomName(input.getString("CustomName").map(s -> (Component) Component.literal(s)).orElse(null));
        setCustomNameVisible(input.getBooleanOr("CustomNameVisible", false));
        silent = input.getBooleanOr("Silent", false);
        noGravity = input.getBooleanOr("NoGravity", false);
        glowing = input.getBooleanOr("Glowing", false);
        ticksFrozen = input.getIntOr("TicksFrozen", 0);
        tags.clear();
        input.read("Tags", Codec.STRING.listOf()).ifPresent(tags::addAll);
        persistentData = input.getCompound("NeoForgeData").orElse(null);
        input.getCompound("neoforge:attachments").ifPresent(attached -> AttachmentType.loadAll(attached, attachments));
        readAdditionalSaveData(input);
    }

    protected void addAdditionalSaveData(ValueOutput output) {
    }

    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getId() + " " + x + "," + y + "," + z + "]";
    }

    /** Takes damage from a fall; true if it was hurt. A plain entity is not. */
    public boolean causeFallDamage(double fallDistance, float multiplier, net.minecraft.world.damagesource.DamageSource source) {
        return false;
    }
}
