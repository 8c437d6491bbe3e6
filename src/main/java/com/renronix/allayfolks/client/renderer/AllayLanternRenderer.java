package com.renronix.allayfolks.client.renderer;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.geckolib.renderer.GeoBlockRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.geckolib.util.RenderUtil;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.renronix.allayfolks.block.AllayLanternBlock;
import com.renronix.allayfolks.block.AllayLanternBlockEntity;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.phys.AABB;

/** Renders the allay lantern: the themed fixture, its glowing parts, the insides behind the door
 * and the sleeping allay peeking out. */
public class AllayLanternRenderer
		extends GeoBlockRenderer<AllayLanternBlockEntity, AllayLanternRenderer.State> {
	/** Height of the peeking allay's head centre, lowered onto the anchor bone. */
	private static final float HEAD_CENTRE = 0.525F;
	/** Backward lean of the peeking allay, in degrees. */
	private static final float PEEK_LEAN = 35.0F;

	/** When set, the door bone is drawn swung open. */
	public static boolean doorsHeldOpen;

	/**
	 * Filled by addRenderData each frame.
	 */
	public static class State extends BlockEntityRenderState {
		/** The lantern's mounting face. */
		AttachFace face = AttachFace.FLOOR;
		/** The texture for this state (see {@link AllayLanternModel#textureOf}). Defaults to the
		 * empty lantern's dark texture. */
		Identifier texture = AllayLanternModel.texture("empty", "dark");
		/** The fixture's theme, used to pick which theme bones show. */
		String theme = "empty";
		boolean lit;
		boolean kindled;
		/** What the fixture hangs from. */
		boolean chain, braid;
		/** The physics swing: x/z/y rotation in degrees. */
		float[] swing = new float[3];
		/** Brightness factor for glowing parts. */
		float glow = 1.0F;
		/** The peeking allay, or null when none is shown. */
		@Nullable EntityRenderState peeking;
	}

	public AllayLanternRenderer(BlockEntityRendererProvider.Context context) {
		super(context, new AllayLanternModel());
		// Draws the lantern's insides and the peeking allay.
		withRenderLayer(new Anchors(this));
	}

	@Override
	public AABB getRenderBoundingBox(AllayLanternBlockEntity lantern) {
		// The lantern is drawn while anything within one block around it is in view.
		return new AABB(lantern.getBlockPos()).inflate(1.0);
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	public void addRenderData(AllayLanternBlockEntity lantern, @Nullable Void relatedObject, State state,
			float partialTick) {
		state.face = lantern.getBlockState().getValue(AllayLanternBlock.FACE);
		state.texture = AllayLanternModel.textureOf(lantern);
		state.theme = lantern.getTheme();
		state.lit = lantern.isLit();
		state.kindled = lantern.isKindled();
		state.chain = lantern.hangsFromChain();
		state.braid = lantern.hangsFromBraid();
		state.swing = lantern.swing(partialTick);
		// Glowing parts pulse with the lantern's breathing curve. The clock is taken within 800
		// ticks, whole breaths in every mood, so the float keeps the partial tick.
		state.glow = lantern.getLevel() == null ? 1.0F
				: 0.9F + 0.1F * AllayLanternBlockEntity.breath(
						state.lit ? lantern.mood() : "calm", lantern.getLevel().getGameTime() % 800L + partialTick,
						lantern.getBlockPos());
		// Cleared so that a lantern which stops acting, or loses its sleeper, shows no stale
		// allay.
		state.peeking = null;
		LivingEntity allay = displayed(lantern);
		// Only an acting lantern with a sleeper and a level shows the peeking allay.
		if (allay != null && lantern.getLevel() != null && lantern.isActing()) {
			// Animation time follows the level clock.
			allay.tickCount = (int) lantern.getLevel().getGameTime();
			HomeActor.faceFront(allay);
			// The flags are set on the captured render state only.
			state.peeking = HomeActor.capture(allay, partialTick, state.lightCoords, a -> {
				a.inGui = true;
				a.peekingFromChest = true;
			});
		}
	}

	/**
	 * Hides theme bones other than the lantern's own, the unused hanger or links, and the lit-only
	 * bones while unlit; applies the swing to {@code phys} and opens the door when held open.
	 */
	public void adjustModelBonesForRender(RenderPassInfo<State> info, BoneSnapshots snapshots) {
		State state = info.renderState();
		String look = state.theme;
		for (GeoBone bone : info.model().boneLookup().get().values()) {
			String name = bone.name();
			// For theme T, only x_T, x_T_ground and x_T_drips stay among the x_ bones. Any other
			// x_ bone, including x_T_other, is hidden.
			boolean hidden = name.startsWith("x_") && !name.equals("x_" + look)
					&& !name.equals("x_" + look + "_ground") && !name.equals("x_" + look + "_drips");
			// "links" shows on a chain, "hanger" otherwise; neither on a braid.
			hidden |= (name.equals("hanger") || name.equals("links"))
					&& (name.equals("links") != state.chain || state.braid);
			if (!state.lit) hidden |= name.startsWith("spot_") || name.startsWith("spark_")
					|| name.equals("peek_head");
			// Children are skipped too, so the whole subtree disappears.
			if (hidden) snapshots.get(bone).skipRender(true).skipChildrenRender(true);
		}
		// Swing degrees to radians.
		Bones.Pose phys = Bones.pose(snapshots, "phys");
		if (phys != null) {
			// Swing is stored as [x, z, y]: index 1 goes to Z and index 2 to Y.
			phys.setRotX(state.swing[0] * Mth.DEG_TO_RAD);
			phys.setRotZ(state.swing[1] * Mth.DEG_TO_RAD);
			phys.setRotY(state.swing[2] * Mth.DEG_TO_RAD);
		}
		if (doorsHeldOpen) {
			Bones.Pose door = Bones.pose(snapshots, "door");
			// -112° is about -1.95 radians.
			if (door != null) door.setRotY((float) Math.toRadians(-112));
		}
	}

	/** Draws every bone in one custom geometry submission, so glowing parts can take their own
	 * light and colour. */
	public void submitRenderTasks(RenderPassInfo<State> info, OrderedSubmitNodeCollector renderTasks,
			@Nullable RenderType renderType) {
		// A null render type means nothing is drawn for this pass.
		if (renderType == null) return;
		if (info.model().isMissingno()) {
			submitMissingModelRender(info, renderTasks);
			return;
		}
		int light = info.packedLight();
		int overlay = info.packedOverlay();
		int color = info.renderColor();
		renderTasks.submitCustomGeometry(info.poseStack(), renderType, (pose, buffer) -> {
			PoseStack poseStack = info.poseStack();
			poseStack.pushPose();
			// The pose handed to the callback replaces the top of the stack, and the pop
			// afterwards restores the stack.
			poseStack.last().set(pose);
			info.renderPosed(() -> {
				for (GeoBone bone : info.model().topLevelBones()) {
					drawBone(info, bone, buffer, light, overlay, color);
				}
			});
			poseStack.popPose();
		});
	}

	/** Draws a bone and its children; on a lit or kindled lantern the glass, drips, spots and
	 * sparks draw at full brightness, tinted by the glow. */
	private static void drawBone(RenderPassInfo<State> info, GeoBone bone, VertexConsumer buffer,
			int light, int overlay, int color) {
		State state = info.renderState();
		PoseStack poseStack = info.poseStack();
		poseStack.pushPose();
		RenderUtil.prepMatrixForBoneAndUpdateListeners(poseStack, bone, info);
		// A bone with no frame snapshot is always drawn.
		if (bone.frameSnapshot == null || !bone.frameSnapshot.isHidden()) {
			String name = bone.name();
			boolean glows = (state.lit || state.kindled) && (name.equals("glass")
					|| name.equals("door_glass") || name.endsWith("_drips")
					|| name.startsWith("spot_") || name.startsWith("spark_"));
			for (GeoCube cube : Bones.cubes(bone)) {
				poseStack.pushPose();
				// LightTexture.FULL_BRIGHT: full block and sky light
				cube.render(poseStack, buffer, glows ? LightTexture.FULL_BRIGHT : light, overlay,
						glows ? dim(color, state.glow) : color);
				poseStack.popPose();
			}
		}
		// Children are checked separately, so hiding a bone alone still draws its children.
		if (bone.frameSnapshot == null || !bone.frameSnapshot.areChildrenHidden()) {
			for (GeoBone child : bone.children()) {
				drawBone(info, child, buffer, light, overlay, color);
			}
		}
		poseStack.popPose();
	}

	/** Scales the RGB of an {@code #AARRGGBB} colour, keeping alpha. */
	private static int dim(int argb, float by) {
		// Expects `by` between 0 and 1 so each channel stays within 0–255. 0xFFFFFFFF dimmed by
		// 0.95 gives 0xFFF2F2F2.
		int r = Math.round((argb >> 16 & 0xFF) * by);
		int g = Math.round((argb >> 8 & 0xFF) * by);
		int b = Math.round((argb & 0xFF) * by);
		return argb & 0xFF000000 | r << 16 | g << 8 | b;
	}

	/**
	 * Draws the themed insides at the {@code lantern} bone while the door is open, and the peeking
	 * allay at the {@code peek_head} bone.
	 */
	private static final class Anchors extends GeoRenderLayer<AllayLanternBlockEntity, Void, State> {
		Anchors(AllayLanternRenderer renderer) {
			super(renderer);
		}

		public void addPerBoneRender(RenderPassInfo<State> info,
				BiConsumer<GeoBone, PerBoneRender<State>> consumer) {
			State state = info.renderState();
			info.model().getBone("lantern").ifPresent(bone -> consumer.accept(bone, (pass, posed, tasks) -> {
				// The insides show only while the door or rattle is turned.
				if (!doorOpen(pass)) return;
				// A lit or kindled lantern lights its insides to at least block light 12.
				int packedLight = pass.packedLight();
				// Block light is raised to at least 12 and sky light is kept. Block 5 becomes 12,
				// while block 14 stays 14.
				int light = !state.lit && !state.kindled ? packedLight : LightCoordsUtil.pack(
						Math.max(LightCoordsUtil.block(packedLight), 12),
						LightCoordsUtil.sky(packedLight));
				AllayDraw draw = new AllayDraw(tasks);
				LanternInsides.draw(state.theme, pass.poseStack(), draw, light);
				draw.flush();
			}));
			if (state.peeking != null) {
				info.model().getBone("peek_head").ifPresent(bone ->
						consumer.accept(bone, (PerBoneRender<State>) (pass, posed, tasks) -> {
							// Skipped when the anchor bone is hidden or animated down to near-zero
							// scale.
							if (Bones.hidden(posed) || Bones.scaleX(posed) <= 0.01F) return;
							PoseStack poseStack = pass.poseStack();
							// Lean back, then lower the head centre onto the anchor.
							poseStack.rotateDegrees(Axis.XP, -PEEK_LEAN);
							// Because this follows the rotation, the drop runs along the leaned
							// axis.
							poseStack.translate(0.0F, -HEAD_CENTRE, 0.0F);
							HomeActor.submit(state.peeking, poseStack, tasks, pass.cameraState());
						}));
			}
		}

		/** Whether the {@code door} or {@code rattle} bone is turned away from its rest rotation. */
		private static boolean doorOpen(RenderPassInfo<State> info) {
			for (String name : new String[]{"door", "rattle"}) {
				GeoBone bone = info.model().getBone(name).orElse(null);
				// A tolerance of 0.01 radians, so tiny differences from the rest pose do not count
				// as open.
				if (bone != null && Math.abs(Bones.rotY(bone) - bone.baseRotY()) > 0.01F) return true;
			}
			return false;
		}
	}

	@Nullable private LivingEntity displayed(AllayLanternBlockEntity lantern) {
		CompoundTag data = lantern.getSleeper();
		if (data == null) {
			// No sleeper: drop the cached entity.
			displays.remove(lantern);
			return null;
		}
		Display display = displays.get(lantern);
		// Identity comparison: a new sleeper tag rebuilds the entity, while edits inside the same
		// tag do not.
		if (display == null || display.data != data) {
			// A null entity is cached too, so creation is not retried until the data changes.
			display = new Display(data, AllayJarRenderer.createInside(data, lantern.getLevel()));
			displays.put(lantern, display);
		}
		return display.allay;
	}

	/** The entity built from each lantern's sleeper data, rebuilt when the data changes. */
	private final Map<AllayLanternBlockEntity, Display> displays = new WeakHashMap<>();
	private record Display(CompoundTag data, @Nullable LivingEntity allay) {}
}
