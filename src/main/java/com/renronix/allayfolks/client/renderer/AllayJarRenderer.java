package com.renronix.allayfolks.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renronix.allayfolks.block.AllayJarBlockEntity;
import com.renronix.allayfolks.client.StandIns;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.EntityNbt;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Draws the entity held in an allay jar, turning it to watch nearby creatures. */
public class AllayJarRenderer implements BlockEntityRenderer<AllayJarBlockEntity, AllayJarRenderer.State> {
	/**
	 * Allays are drawn at this fixed scale. Only non-allays get a per-entity fit scale.
	 */
	private static final float SCALE = 0.62F;
	/** Bounds a non-allay entity is scaled down to fit within. */
	private static final float CRITTER_RADIUS = 0.22F;
	/**
	 * This is the height limit that goes with CRITTER_RADIUS; critterScale takes the tighter of
	 * the two.
	 */
	private static final float CRITTER_HEIGHT = 0.5F;
	/** Fit scale, computed once per entity. */
	private static final Map<LivingEntity, Float> CRITTER_SCALES = new WeakHashMap<>();

	/**
	 * extractRenderState refills this each frame. A null inside means nothing is drawn.
	 */
	public static class State extends BlockEntityRenderState {
		@Nullable Inside inside;
	}

	/** The entity inside, ready to draw: its state, the scale, the lift off the floor. */
	record Inside(EntityRenderState state, float scale, double lift) {}

	public AllayJarRenderer(BlockEntityRendererProvider.Context context) {}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	public void extractRenderState(AllayJarBlockEntity jar, State state, float partialTick, Vec3 cameraPosition,
			@Nullable ModelFeatureRenderer.CrumblingOverlay breakProgress) {
		BlockEntityRenderer.super.extractRenderState(jar, state, partialTick, cameraPosition, breakProgress);
		// Cleared first so that an emptied jar, or one with no level, stops drawing the previous
		// frame's entity.
		state.inside = null;
		if (jar.getLevel() == null) return;
		LivingEntity allay = displayed(jar);
		if (allay == null) return;
		// Animation time follows the level clock.
		double time = jar.getLevel().getGameTime() + (double) partialTick;
		// This must follow displayed(), which creates the Display entry that watch reads. It also
		// comes before capture, so the captured pose includes this frame's turn.
		watch(jar, allay, time);
		state.inside = inside(allay, time, partialTick, state.lightCoords);
	}

	@Override
	public void submit(State state, PoseStack poseStack, SubmitNodeCollector tasks, CameraRenderState camera) {
		submitInside(state.inside, poseStack, tasks, camera);
	}

	/** Captures the entity for drawing. Non-allays are scaled to fit the jar and rest on its floor;
	 * allays keep a fixed scale and bob gently. */
	@Nullable
	static Inside inside(LivingEntity inside, double time, float partialTick, int light) {
		boolean critter = !(inside instanceof AbstractModAllay);
		// Set before capturing so the captured animation matches the current time.
		inside.tickCount = (int) time;
		// The scale is computed on first sight only, so later changes to the entity's bounding box
		// are not picked up. The weak keys let entries go once the entity is unreferenced.
		float scale = critter ? CRITTER_SCALES.computeIfAbsent(inside, AllayJarRenderer::critterScale) : SCALE;
		EntityRenderState state = HomeActor.capture(inside, partialTick, light, null);
		// Critters sit on the floor (lift 0). Allays bob between 0.04 and 0.08 with a period of
		// about 63 ticks (2π / 0.1). A failed capture yields null.
		return state == null ? null : new Inside(state, scale, critter ? 0 : 0.06 + Math.sin(time * 0.1) * 0.02);
	}

	/** Draws the captured entity at the block's centre, scaled and lifted. */
	static void submitInside(@Nullable Inside inside, PoseStack poseStack, SubmitNodeCollector tasks,
			CameraRenderState camera) {
		if (inside == null) return;
		// The pop below keeps this translate and scale out of whatever draws next.
		poseStack.pushPose();
		// Translating before scaling keeps the centring offset in block units.
		poseStack.translate(0.5, inside.lift(), 0.5);
		poseStack.scale(inside.scale(), inside.scale(), inside.scale());
		HomeActor.submit(inside.state(), poseStack, tasks, camera);
		poseStack.popPose();
	}

	/**
	 * Fits the entity inside the jar without ever enlarging it. For a 0.6 wide, 1.8 tall entity:
	 * radius 0.54 gives 0.22/0.54 ≈ 0.41 and top 2.16 gives 0.5/2.16 ≈ 0.23, so the scale is 0.23.
	 * The 0.01 floor prevents division by zero.
	 */
	private static float critterScale(LivingEntity critter) {
		float radius = critter.getBbWidth() * 0.9F;
		float top = critter.getBbHeight() * 1.2F;
		return Math.min(1.0F, Math.min(CRITTER_RADIUS / Math.max(radius, 0.01F), CRITTER_HEIGHT / Math.max(top, 0.01F)));
	}

	/**
	 * In blocks, added on every side of the jar's block box.
	 */
	private static final double WATCH_RANGE = 8;
	/** Ticks between searches for a target to watch. */
	private static final int SCAN_TICKS = 10;
	/**
	 * Fraction of the remaining yaw closed on each call, and watch runs once per render
	 * extraction.
	 */
	private static final float TURN_SPEED = 0.12F;

	/**
	 * Weak keys release a jar's entity once the jar itself is gone.
	 */
	private final Map<AllayJarBlockEntity, Display> displays = new WeakHashMap<>();

	/** The entity shown for a jar's data, and who it currently looks toward. */
	private static final class Display {
		private final CompoundTag data;
		@Nullable private final LivingEntity allay;
		@Nullable private LivingEntity target;
		private long nextScan;

		private Display(CompoundTag data, @Nullable LivingEntity allay) {
			this.data = data;
			this.allay = allay;
		}
	}

	/**
	 * Requires a Display for the jar, which displayed() always puts, and a non-null level.
	 */
	private void watch(AllayJarBlockEntity jar, LivingEntity allay, double time) {
		Display display = displays.get(jar);
		var level = jar.getLevel();
		Vec3 center = Vec3.atCenterOf(jar.getBlockPos());
		// nextScan starts at 0, so the first call scans. Otherwise the target is refreshed every
		// SCAN_TICKS game ticks.
		if (level.getGameTime() >= display.nextScan) {
			display.nextScan = level.getGameTime() + SCAN_TICKS;
			display.target = null;
			double best = Double.MAX_VALUE;
			// Nearest visible creature wins; players are favoured.
			for (LivingEntity other : level.getEntitiesOfClass(LivingEntity.class,
					new AABB(jar.getBlockPos()).inflate(WATCH_RANGE),
					e -> e.isAlive() && !e.isSpectator() && !e.isInvisible() && !(e instanceof AbstractModAllay))) {
				// Players score a quarter of their squared distance, so they count as half as far
				// away. A player at 6 blocks (9) beats a creature at 4 blocks (16).
				double score = other.distanceToSqr(center) * (other instanceof Player ? 0.25 : 1.0);
				if (score < best) {
					best = score;
					display.target = other;
				}
			}
		}
		// Look toward the target's eyes, or sway slowly when there is none.
		float targetYaw;
		float targetPitch = 0;
		// The target is kept between scans, so it may have died since.
		if (display.target != null && display.target.isAlive()) {
			Vec3 to = display.target.getEyePosition().subtract(center);
			// atan2(-x, z) gives Minecraft's yaw, where 0 faces +z.
			targetYaw = (float) (Mth.atan2(-to.x, to.z) * Mth.RAD_TO_DEG);
			// Negated because a target above gives a negative pitch in Minecraft's convention.
			targetPitch = (float) -(Mth.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z)) * Mth.RAD_TO_DEG);
		} else {
			// Sways within ±50° with a period of about 314 ticks (2π / 0.02).
			targetYaw = (float) Math.sin(time * 0.02) * 50.0F;
		}
		// Each *O field takes the old angle before the new one is set, so interpolation by
		// partialTick runs from the last angle.
		allay.yBodyRotO = allay.yBodyRot;
		// wrapDegrees takes the short way round. With the body at -170 and the target at 170, it
		// turns -20°, not +340°.
		allay.yBodyRot += Mth.wrapDegrees(targetYaw - allay.yBodyRot) * TURN_SPEED;
		allay.yHeadRotO = allay.yHeadRot;
		// The head leads the body toward the target by at most 50°.
		allay.yHeadRot = allay.yBodyRot + Mth.clamp(Mth.wrapDegrees(targetYaw - allay.yBodyRot), -50.0F, 50.0F);
		allay.yRotO = allay.getYRot();
		allay.setYRot(allay.yBodyRot);
		allay.xRotO = allay.getXRot();
		// Pitch is held within ±30° whatever the target's height.
		allay.setXRot(Mth.clamp(targetPitch, -30.0F, 30.0F));
	}

	@Nullable
	private LivingEntity displayed(AllayJarBlockEntity jar) {
		CompoundTag data = jar.getAllayData();
		Display display = displays.get(jar);
		// Compared by identity, so only a new tag object triggers a rebuild, not edits inside the
		// same tag.
		if (display == null || display.data != data) {
			// An empty id still caches a Display with a null entity, so nothing is rebuilt each
			// frame.
			LivingEntity allay = jar.getAllayId().isEmpty()
					? null : createInside(data, jar.getLevel());
			display = new Display(data, allay);
			displays.put(jar, display);
		}
		return display.allay;
	}

	/** A fresh entity of the given type id, or null if none can be made. */
	@Nullable
	static LivingEntity createInside(String id, Level level) {
		// Types that are unknown or that create a non-living entity give null.
		LivingEntity inside = EntityNbt.typeOf(id)
				.map(type -> StandIns.made(type.create(level, EntitySpawnReason.LOAD)))
				.filter(LivingEntity.class::isInstance).map(LivingEntity.class::cast).orElse(null);
		if (inside instanceof AbstractModAllay allay) allay.skipSpawnAnimation();
		if (inside != null) inside.setNoGravity(true);
		return inside;
	}

	/** {@link #createInside(String, Level)} with the saved NBT loaded on top. Data holding only the
	 * id returns the fresh entity unchanged. */
	@Nullable
	static LivingEntity createInside(CompoundTag data, Level level) {
		String id = data.getStringOr("id", "");
		LivingEntity inside = createInside(id, level);
		if (inside == null || data.size() <= 1) return inside;
		try {
			EntityNbt.load(inside, data);
		} catch (RuntimeException e) {
			return createInside(id, level); // unreadable data falls back to a fresh entity
		}
		inside.setNoGravity(true); // reapplied after loading
		return inside;
	}
}
