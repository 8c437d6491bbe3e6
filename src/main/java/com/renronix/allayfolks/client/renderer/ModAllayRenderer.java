/*
 * Draws the mod's allay entities through GeckoLib, and also draws the props, boat, fishing line
 * and anvil items that go with their jobs. Each frame, addRenderData copies the entity's flags
 * into the render state, and asDrawn puts them back on the entity while bones are adjusted and
 * cubes are drawn. drawCubes then hides or trims cubes for hats, costumes, chests and portraits,
 * and the layers added in the constructor draw clothing, armour and held items. preRenderPass
 * records the entity's base pose in entityFrame, clears the captured fields and shifts the whole
 * model. During the bone pass, CaptureLayer and HeldItemLayer store bone positions relative to
 * that base pose. postRenderPass then uses those stored values to draw the catch, chopped prop,
 * mined ore and line, so the three steps must run in that order for one allay.
 */
package com.renronix.allayfolks.client.renderer;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.GeoQuad;
import com.geckolib.cache.model.GeoVertex;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.GeoArmorRenderer;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.ItemArmorGeoLayer;
import com.geckolib.util.RenderUtil;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.block.CameraBlockEntity;
import com.renronix.allayfolks.client.ArmMovesClient;
import com.renronix.allayfolks.client.FirstPersonSleeve;
import com.renronix.allayfolks.client.PaceTool;
import com.renronix.allayfolks.client.PettedAnimals;
import com.renronix.allayfolks.client.PossessedGlow;
import com.renronix.allayfolks.client.RanchedAnimals;
import com.renronix.allayfolks.client.model.ModAllayModel;
import com.renronix.allayfolks.dev.ScreenPreview;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayBoatPush;
import com.renronix.allayfolks.entity.job.Anvils;
import com.renronix.allayfolks.entity.job.BeekeeperJob;
import com.renronix.allayfolks.entity.job.CartographerJob;
import com.renronix.allayfolks.entity.job.FisherJob;
import com.renronix.allayfolks.entity.job.GardenerJob;
import com.renronix.allayfolks.entity.job.RancherJob;
import com.renronix.allayfolks.entity.job.RepairerJob;
import com.renronix.allayfolks.entity.variant.MushroomAllay;
import com.renronix.allayfolks.entity.variant.SculkAllay;
import com.renronix.allayfolks.entity.variant.SpiritAllay;
import com.renronix.allayfolks.entity.variant.UndeadAllay;
import com.renronix.allayfolks.mixin.client.ModelPartAccess;
import com.renronix.allayfolks.registry.ModItems;
import com.renronix.allayfolks.registry.ModTags;

import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.object.boat.BoatModel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.ARGB;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.EmptyMapItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.FoodOnAStickItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.equipment.EquipmentAsset;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.AbstractSkullBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * One renderer instance is shared by every allay it draws. Its captured matrices and points
 * therefore hold data for only one entity at a time, between that entity's preRenderPass and
 * postRenderPass.
 */
public class ModAllayRenderer extends GeoEntityRenderer<AbstractModAllay, AllayRenderState> {

    // Pushes a pose that undoes the buff scale of the bone and its parents; the caller pops it.
    static void pushUnbuffed(PoseStack poseStack, AbstractModAllay animatable, GeoBone bone) {
        // The pose is pushed before any early return, so the caller always has exactly one pose to
        // pop, even when no compensation is applied.
        poseStack.pushPose();

        // Portrait renders ignore the buff. A buff whose size is under 0.01 is treated as none,
        // and the method returns with only the plain push done.
        float buff = animatable.portrait ? 0.0F : animatable.buffShown;
        if (Math.abs(buff) < 0.01F) return;

        // Multiplies the buff scale of the bone and of every ancestor on each axis. For example,
        // 1.2 on the bone and 1.1 on its parent give 1.32 on X, and the bone is then scaled by
        // 1/1.32.
        float[] scale = {1.0F, 1.0F, 1.0F};
        for (GeoBone b = bone; b != null; b = b.parent()) {
            float[] own = ModAllayModel.buffScale(b.name(), buff);
            for (int i = 0; i < 3; i++) {
                scale[i] *= own[i];
            }
        }

        // The inverse scale is applied around the bone's pivot, so the pivot point stays where it
        // is and only the geometry around it shrinks back.
        bone.translateToPivotPoint(poseStack);
        poseStack.scale(1.0F / scale[0], 1.0F / scale[1], 1.0F / scale[2]);
        bone.translateAwayFromPivotPoint(poseStack);
    }
    /**
     * Bones hidden, together with their children, while the allay sleeps in a chest. Both
     * adjustBones and skipsLayers use this set, so bones and layers hide in the same way.
     */
    private static final Set<String> TUCKED_IN_SLEEP = Set.of(
        "h_eyes", "left_wing", "right_wing", "left_arm", "right_arm",
        "ir_item", "orbit", "orbit_upper", "h_side_left", "h_side_right");
    /**
     * While the allay peeks from a chest, only these two side bones and any bone whose name ends
     * in "_wing" are hidden.
     */
    private static final Set<String> TUCKED_PEEKING = Set.of("h_side_left", "h_side_right");
    private static final float FIN_FOLD = 3.4F;
    /**
     * Largest side of a held block after scaling, in model units. Held lids subtract half of it,
     * 0.2743125, on each axis to centre a unit block model on the pivot.
     */
    private static final float HELD_BLOCK_TARGET_SIZE = 0.548625F;
    private static final float FLOWER_LIFT = 0.19F;
    private static final float FLOWER_SCALE = 0.7F;
    private static final float EGG_LIFT = 0.15F;
    private static final float EGG_SCALE = 0.6F;
    private static final float CARD_SCALE = 0.6F;
    /**
     * Kept with its concrete type, although it is the same model instance that was passed to
     * GeckoLib.
     */
    private final ModAllayModel allayModel;
    private final AllayLittleBed littleBed;
    /**
     * The paddles are children of the same baked oak boat part as this model's root, so setting
     * their rotations in renderBoat changes the paddles this model draws.
     */
    private final BoatModel boatModel;
    /**
     * Drawn with the water mask render type in renderBoat, so water does not show inside the hull.
     */
    private final ModelPart boatWaterPatch;
    private final ModelPart leftPaddle;
    private final ModelPart rightPaddle;
    /**
     * Paddle angles in radians for renderBoat: a fixed downward dip, a sideways sweep, and a slow
     * sine sway of 0.04 amplitude at 0.05 per tick.
     */
    private static final float PADDLE_DIP = 0.75F;
    private static final float PADDLE_SWEEP = 0.35F;
    private static final float PADDLE_SWAY = 0.04F;
    private static final float PADDLE_SWAY_SPEED = 0.05F;
    /**
     * The boat is drawn at half size.
     */
    private static final float BOAT_SCALE = 0.5F;
    /**
     * The pushed boat's stern point is moved this far forward along the boat, scaled by (1 -
     * swimAmount). At swimAmount 0 it moves 0.05 blocks; at 1 it does not move.
     */
    private static final double IDLE_CLOSER = 0.05;
    /**
     * Depths below the water surface found by waterSurfaceBelow: the boat hull sits 0.16 below it,
     * and the allay's seat 0.28 below it.
     */
    private static final float BOAT_BELOW_SURFACE = 0.16F;
    private static final float SEAT_BELOW_SURFACE = 0.28F;
    /**
     * waterSurfaceBelow searches from one block above the feet down to this many blocks below.
     */
    private static final int SURFACE_SEARCH_DEPTH = 3;
    /**
     * Checks the allay's own block and the three blocks below it, four positions in all. It
     * returns the first camera block entity found, or null if there is none.
     */
    @Nullable
    private static CameraBlockEntity cameraUnder(AbstractModAllay allay) {
        BlockPos at = allay.blockPosition();
        for (int down = 0; down <= 3; down++) {
            if (allay.level().getBlockEntity(at.below(down)) instanceof CameraBlockEntity camera) {
                return camera;
            }
        }

        return null;
    }

    /**
     * Creates one model instance and hands it to the private constructor, so GeckoLib and the
     * allayModel field both refer to that same model.
     */
    public ModAllayRenderer(EntityRendererProvider.Context context) {
        this(context, new ModAllayModel());
    }
    private ModAllayRenderer(EntityRendererProvider.Context context, ModAllayModel model) {
        super(context, model);
        this.allayModel = model;
        // The little bed helper and FirstPersonSleeve both get the renderer's context here, once
        // for each renderer.
        this.littleBed = new AllayLittleBed(context);
        FirstPersonSleeve.remember(context);
        // The oak boat layer is baked once. The paddles are taken from this baked part rather than
        // from a second copy, so the pose set on them shows in boatModel.
        ModelPart boat = context.bakeLayer(ModelLayers.OAK_BOAT);
        this.boatModel = new BoatModel(boat);
        this.boatWaterPatch = context.bakeLayer(ModelLayers.BOAT_WATER_PATCH);
        this.leftPaddle = boat.getChild("left_paddle");
        this.rightPaddle = boat.getChild("right_paddle");
        // The shadow radius and the overall scale of 0.35 apply to every allay. Code that converts
        // world offsets into model units, such as applyRotations, depends on this scale.
        this.shadowRadius = 0.25F;
        this.withScale(0.35F);
        // Layers are registered in this order. HelmetLayer comes first and CaptureLayer last,
        // after HeldItemLayer, which also captures the rod tip during the same bone pass.
        this.withRenderLayer(new HelmetLayer(this, context));

        this.withRenderLayer(new NightcapLayer(this));
        this.withRenderLayer(new FarmerHatLayer(this));
        this.withRenderLayer(new ShepherdCapLayer(this));
        this.withRenderLayer(new WateringCanLayer(this));
        this.withRenderLayer(new CrookLayer(this));
        this.withRenderLayer(new ShepherdDressLayer(this));
        this.withRenderLayer(new ChefHatLayer(this));
        this.withRenderLayer(new ChefApronLayer(this));
        this.withRenderLayer(new FisherBoatLayer(this));
        this.withRenderLayer(new UmbrellaLayer(this));
        this.withRenderLayer(new TrapperHatLayer(this));
        this.withRenderLayer(new FisherHatLayer(this));
        this.withRenderLayer(new FlannelLayer(this));
        this.withRenderLayer(new VestLayer(this));
        this.withRenderLayer(new MugLayer(this));
        this.withRenderLayer(new PajamaLayer(this));
        this.withRenderLayer(new DeathRobeLayer(this));
        this.withRenderLayer(new BoneWingsLayer(this));
        this.withRenderLayer(new SoulLanternLayer(this));
        this.withRenderLayer(new HalloweenCostumeLayer(this));
        this.withRenderLayer(new HeldItemLayer(this));
        this.withRenderLayer(new CaptureLayer(this));
    }

    /**
     * Keeps a reference to the live entity in the state, so later render code can read live fields
     * as well as the copies taken in addRenderData.
     */
    @Override
    public AllayRenderState createRenderState(AbstractModAllay animatable, @Nullable Void relatedObject) {
        AllayRenderState state = new AllayRenderState();
        state.allay = animatable;
        return state;
    }

    /**
     * Copies the flags that asDrawn later swaps back onto the entity. Each call queries the world
     * for overlapping players and stores the result for getRenderType.
     */
    @Override
    public void addRenderData(AbstractModAllay animatable, @Nullable Void relatedObject, AllayRenderState renderState, float partialTick) {
        renderState.allay = animatable;
        renderState.partialTick = partialTick;
        renderState.overlappingPlayer = isOverlappingPlayer(animatable);
        renderState.asleepInChest = animatable.asleepInChest;
        renderState.peekingFromChest = animatable.peekingFromChest;
        renderState.portrait = animatable.portrait;
        renderState.inGui = animatable.inGui;
    }

    // Runs the draw with the allay's flags set as captured in the render state, then restores them.
    static void asDrawn(AllayRenderState state, Runnable draw) {
        // With no entity in the state there are no flags to swap, so the draw just runs.
        AbstractModAllay allay = state.allay;
        if (allay == null) {
            draw.run();
            return;
        }

        // Saves the entity's current flags and puts in the ones captured for this state. Code that
        // reads them from the entity during the draw then sees the values for this render state,
        // even if the entity has changed since it was captured.
        boolean asleep = allay.asleepInChest;
        boolean peeking = allay.peekingFromChest;
        boolean portrait = allay.portrait;
        boolean inGui = allay.inGui;
        allay.asleepInChest = state.asleepInChest;
        allay.peekingFromChest = state.peekingFromChest;
        allay.portrait = state.portrait;
        allay.inGui = state.inGui;

        // The finally block restores the saved flags even if the draw throws, so a failed draw
        // does not leave chest, portrait or GUI flags stuck on the entity.
        try {
            draw.run();
        } finally {
            allay.asleepInChest = asleep;
            allay.peekingFromChest = peeking;
            allay.portrait = portrait;
            allay.inGui = inGui;
        }
    }

    /**
     * Uses this renderer's chosen render type for the entity's texture, and falls back to entity
     * cutout when getRenderType returns null.
     */
    RenderType modelRenderType(AllayRenderState state) {
        RenderType type = this.getRenderType(state, this.getTextureLocation(state));
        return type != null ? type : RenderTypes.entityCutout(this.getTextureLocation(state));
    }

    /**
     * Every allay except nightmare ones reports full block light of 15, so they are lit in the
     * dark. Nightmare allays use the real block light at their position.
     */
    @Override
    protected int getBlockLightLevel(AbstractModAllay animatable, BlockPos pos) {
        return animatable.isNightmare() ? super.getBlockLightLevel(animatable, pos) : 15;
    }
    /**
     * Chooses a yaw, turns the model so that GeckoLib's own body-yaw turn in super.applyRotations
     * ends up at that yaw, then adds the camera tilt, the play-dead flip and the lie-down pose.
     */
    @Override
    protected void applyRotations(RenderPassInfo<AllayRenderState> info, PoseStack poseStack, float nativeScale) {
        AbstractModAllay allay = info.renderState().allay;
        float partialTick = info.renderState().partialTick;

        // A camera block is looked for only when getCameraPose() returns 14. Otherwise camera
        // stays null and cameraYaw stays NaN, which marks that no camera yaw overrides the rest.
        CameraBlockEntity camera = allay != null && allay.getCameraPose() == 14 ? ModAllayRenderer.cameraUnder(allay) : null;
        float tilt = 0.0F;
        float cameraYaw = Float.NaN;
        if (camera != null) {
            // aim[0] is added to the camera's facing to give the world yaw, and aim[1] becomes the
            // tilt. The allay is moved to the spot on top of the camera that
            // CameraBlockEntity.onTop gives for that yaw and pitch.
            float[] aim = camera.lastDrawnAim();
            float worldYaw = camera.facing().toYRot() + aim[0];
            Vec3 spot = CameraBlockEntity.onTop(camera.getBlockPos(), worldYaw, aim[1]);
            Vec3 at = allay.getPosition(partialTick);
            // The pose is already scaled at this point, so world offsets are divided by the width
            // and height scale. For example, with scaleWidth times nativeScale at 0.35, a
            // 0.35-block offset becomes 1.0 unit.
            float across = this.scaleWidth * nativeScale;
            float up = this.scaleHeight * nativeScale;
            poseStack.translate((spot.x - at.x) / across, (spot.y - at.y) / up, (spot.z - at.z) / across);
            cameraYaw = worldYaw + 180.0F;
            tilt = aim[1];
        }
        if (allay != null) {
            // Later choices override earlier ones: mount yaw while holding reins, then any
            // ArmMovesClient change, then the raw Y rotation when lying, then the camera yaw.
            float bodyYaw = info.renderState().getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, 0.0F);

            float yaw = bodyYaw;
            if (allay.isHoldingReins() && allay.getVehicle() instanceof LivingEntity mount) {
                yaw = Mth.rotLerp(partialTick, mount.yBodyRotO, mount.yBodyRot);
            }

            yaw = ArmMovesClient.drawYaw(allay, yaw, partialTick);
            if (ModAllayRenderer.lying(allay)) {
                yaw = allay.getYRot();
            }
            if (!Float.isNaN(cameraYaw)) {
                yaw = cameraYaw;
            }
            // super.applyRotations turns by bodyYaw. Pre-rotating by bodyYaw - yaw makes the two
            // turns add up to the chosen yaw. With bodyYaw 30 and yaw 90, the pre-rotation is -60.
            if (yaw != bodyYaw) {
                poseStack.rotateDegrees(Axis.YP, bodyYaw - yaw);
            }
        }
        // The tilt is applied after GeckoLib's rotation, so it pitches about the allay's own
        // facing rather than the world axes.
        super.applyRotations(info, poseStack, nativeScale);
        if (tilt != 0.0F) {
            poseStack.rotateDegrees(Axis.XP, tilt);
        }

        if (allay != null && allay.isPlayingDead()) {
            // Flip upside down around the middle of the body
            poseStack.translate(0.0F, allay.getBbHeight() * 0.5F, 0.0F);
            poseStack.rotateDegrees(Axis.ZP, 180.0F);
            poseStack.translate(0.0F, -allay.getBbHeight() * 0.5F, 0.0F);
        }

        // Lowers the model by 0.22, then turns it up to 180 degrees of yaw and 90 degrees of
        // pitch. The eased fractions come from AllayLittleBed.ease. Both rotations pivot 0.12
        // above the lowered origin, because of the translate, rotate and translate-back steps.
        if (allay != null && ModAllayRenderer.lying(allay)) {
            poseStack.translate(0.0F, -0.22F, 0.0F);
            float turn = AllayLittleBed.ease(allay, partialTick, 6.0F, 10.0F);
            float lie = AllayLittleBed.ease(allay, partialTick, 10.0F, 16.0F);
            poseStack.translate(0.0F, 0.12F, 0.0F);
            poseStack.rotateDegrees(Axis.YP, 180.0F * turn);
            poseStack.rotateDegrees(Axis.XP, 90.0F * lie);
            poseStack.translate(0.0F, -0.12F, 0.0F);
        }
    }

    /**
     * Lying means sitting in sleepwear while not riding anything. applyRotations uses this both
     * for the yaw choice and for the lie-down pose.
     */
    private static boolean lying(AbstractModAllay allay) {
        return allay.isSitting() && allay.isInSleepwear() && !allay.isPassenger();
    }

    /**
     * Lets layers skip bones that adjustBones hides, using the render state's flags. The chest
     * checks walk up through the ancestors, because adjustBones hides the children of a tucked
     * bone as well.
     */
    static boolean skipsLayers(AllayRenderState state, GeoBone bone) {
        // In a portrait, only head parts (see isHeadPart) keep their layers.
        if (state.portrait && !ModAllayRenderer.isHeadPart(bone)) return true;
        if (!state.asleepInChest && !state.peekingFromChest) return false;

        for (GeoBone b = bone; b != null; b = b.parent()) {
            String name = b.name();
            if (state.asleepInChest && TUCKED_IN_SLEEP.contains(name)
                || state.peekingFromChest && (name.endsWith("_wing") || TUCKED_PEEKING.contains(name))) {
                return true;
            }
        }

        return false;
    }
    /**
     * Runs the bone adjustment with the entity's flags swapped to the render state's values, so
     * entity checks inside it match this frame's state.
     */
    public void adjustModelBonesForRender(RenderPassInfo<AllayRenderState> info, BoneSnapshots snapshots) {
        asDrawn(info.renderState(), () -> this.adjustBones(info, snapshots));
    }

    /**
     * Poses the bones through ModAllayModel, reads two animated prop bones into static fields,
     * hides bones for portrait and chest states, applies the costume wing offset and finally the
     * animation blend.
     */
    private void adjustBones(RenderPassInfo<AllayRenderState> info, BoneSnapshots snapshots) {
        AbstractModAllay allay = info.renderState().allay;
        if (allay == null) return;

        AllayRenderState state = info.renderState();
        // The render state's X and Y rotations are passed in negated.
        ModAllayModel.pose(allay, snapshots, state.ageInTicks, -state.xRot, -state.yRot);

        Bones.Pose axe = Bones.pose(snapshots, "p_axe");
        // The axe counts as put away when the p_axe bone's X scale is below 0.5.
        // HeldItemLayer.stackFor reads this static field and then hides the right-hand item during
        // a chop scene.
        ModAllayRenderer.axeAway = axe != null && axe.getScaleX() < 0.5F;
        Bones.Pose hat = Bones.pose(snapshots, "p_toque");
        // Holds p_toque's position, rotation and scale as nine floats in that order, or null when
        // the bone has no pose this frame.
        ModAllayRenderer.toque = hat == null ? null : new float[] {
            hat.getPosX(), hat.getPosY(), hat.getPosZ(),
            hat.getRotX(), hat.getRotY(), hat.getRotZ(),
            hat.getScaleX(), hat.getScaleY(), hat.getScaleZ()};
        for (GeoBone bone : info.model().boneLookup().get().values()) {
            String name = bone.name();
            // Only the bone itself is skipped, not its children, because head bones may sit under
            // non-head bones. Each bone is judged on its own through isHeadPart.
            if (allay.portrait && !ModAllayRenderer.isHeadPart(bone)) {
                snapshots.get(bone).skipRender(true);
                continue;
            }

            // Only this bone's own name is checked here. Hiding its children as well covers
            // everything below it, which matches the ancestor walk in skipsLayers.
            if (allay.asleepInChest && TUCKED_IN_SLEEP.contains(name)
                || allay.peekingFromChest && (name.endsWith("_wing") || TUCKED_PEEKING.contains(name))) {
                snapshots.get(bone).skipRender(true).skipChildrenRender(true);
                continue;
            }

            // The Halloween costume may push a bone back along Z. A zero offset leaves the
            // snapshot untouched.
            float back = HalloweenCostumeLayer.wingOffset(allay, bone);
            if (back != 0.0F) {
                BoneSnapshot snapshot = snapshots.get(bone);
                snapshot.setTranslateZ(snapshot.getTranslateZ() + back);
            }
        }

        // The animation blend runs after the hide flags are set and is skipped entirely for
        // portraits.
        if (!allay.portrait) {
            AnimationBlend.apply(allay, info.model().boneLookup().get().values(), snapshots, state.ageInTicks);
        }
    }

    /**
     * A bone is a head part when it or any ancestor has a name starting "h_", unless one of them
     * starts "h_side". For example, h_eyes under h_head is a head part, but h_side_left is not.
     */
    static boolean isHeadPart(GeoBone bone) {
        boolean head = false;
        for (GeoBone b = bone; b != null; b = b.parent()) {
            if (b.name().startsWith("h_side")) return false;
            head |= b.name().startsWith("h_");
        }

        return head;
    }
    /**
     * An allay that is invisible to the player is not submitted, unless it is drawn in a GUI or
     * appears glowing.
     */
    @Override
    public void submit(AllayRenderState renderState, PoseStack poseStack, SubmitNodeCollector renderTasks, CameraRenderState cameraState) {
        if (!renderState.inGui && renderState.isInvisibleToPlayer && !renderState.appearsGlowing()) return;
        super.submit(renderState, poseStack, renderTasks, cameraState);
    }

    /**
     * Nothing is drawn for a null render type. If GeckoLib reports its placeholder model,
     * GeckoLib's own fallback render is used instead.
     */
    public void submitRenderTasks(RenderPassInfo<AllayRenderState> info, OrderedSubmitNodeCollector renderTasks, @Nullable RenderType renderType) {
        if (renderType == null) return;
        if (info.model().isMissingno()) {
            this.submitMissingModelRender(info, renderTasks);
            return;
        }

        // Light, overlay and colour are read now. The geometry callback may run later, when only
        // these local copies and the RenderPassInfo are at hand.
        int light = info.packedLight();
        int overlay = info.packedOverlay();
        int color = info.renderColor();
        renderTasks.submitCustomGeometry(info.poseStack(), renderType, (pose, buffer) -> {
            PoseStack poseStack = info.poseStack();

            // The callback replaces the top of a freshly pushed pose with the collector's pose,
            // draws inside GeckoLib's posed bone context with the entity's flags swapped, then
            // pops. The shared stack is left as it was before.
            poseStack.pushPose();
            poseStack.last().set(pose);
            info.renderPosed(() -> asDrawn(info.renderState(), () -> this.drawModel(info, buffer, light, overlay, color)));

            poseStack.popPose();
        });
    }

    /**
     * Starts the recursive draw from each top-level bone, passing the possibly null entity down.
     */
    private void drawModel(RenderPassInfo<AllayRenderState> info, VertexConsumer buffer, int light, int overlay, int color) {
        AbstractModAllay allay = info.renderState().allay;
        for (GeoBone bone : info.model().topLevelBones()) {
            this.drawBone(info, allay, bone, buffer, light, overlay, color);
        }
    }

    /**
     * Each bone pushes its own transform, so its children inherit it and siblings do not. A null
     * frame snapshot counts as visible, both for the bone's cubes and for its children.
     */
    private void drawBone(RenderPassInfo<AllayRenderState> info, @Nullable AbstractModAllay allay, GeoBone bone, VertexConsumer buffer, int light, int overlay, int color) {
        PoseStack poseStack = info.poseStack();
        
        poseStack.pushPose();
        RenderUtil.prepMatrixForBoneAndUpdateListeners(poseStack, bone, info);
        if (bone.frameSnapshot == null || !bone.frameSnapshot.isHidden()) {
            this.drawCubes(poseStack, allay, bone, buffer, light, overlay, color);
        }

        if (bone.frameSnapshot == null || !bone.frameSnapshot.areChildrenHidden()) {
            for (GeoBone child : bone.children()) {
                this.drawBone(info, allay, child, buffer, light, overlay, color);
            }
        }

        poseStack.popPose();
    }

    /**
     * Wraps a single cube render in its own push and pop, so the caller's pose is unchanged
     * afterwards.
     */
    static void drawCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int light, int overlay, int color) {
        poseStack.pushPose();

        cube.render(poseStack, buffer, light, overlay, color);
        poseStack.popPose();
    }

    /**
     * Draws every cube with colour -1, which is opaque white (0xFFFFFFFF), so the texture is not
     * tinted.
     */
    void renderPlainCubes(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay) {
        for (GeoCube cube : Bones.cubes(bone)) {
            ModAllayRenderer.drawCube(poseStack, cube, buffer, packedLight, packedOverlay, -1);
        }
    }

    private void renderPlainCubes(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
        for (GeoCube cube : Bones.cubes(bone)) {
            ModAllayRenderer.drawCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
        }
    }

    /**
     * Rules are tried in order, and the first that applies returns. Hidden cases draw nothing;
     * trimmed cases draw only some cubes; a bone that matches no rule draws all its cubes.
     */
    private void drawCubes(PoseStack poseStack, @Nullable AbstractModAllay allay, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
        if (allay == null) {
            this.renderPlainCubes(poseStack, bone, buffer, packedLight, packedOverlay, colour);
            return;
        }

        // A death robe hides the wings and every bone whose name starts with "orbit".
        if (allay.wearsDeathRobe() && BoneWingsLayer.isWing(bone)) return;
        if (allay.wearsDeathRobe() && bone.name().startsWith("orbit")) return;
        if (HalloweenCostumeLayer.hidesBone(allay, bone)) return;

        // Under a costume or chestplate only the 6x3 torso cube of the body is drawn
        if ("body".equals(bone.name()) && (HalloweenCostumeLayer.bodyOnly(allay) || allay.showsChestplate())) {
            for (GeoCube cube : Bones.cubes(bone)) {
                // Sizes are in pixels and rounded, so a cube measuring 6 by 3 on X and Z counts
                // even with small float errors.
                if (Math.round(cube.size().x()) == 6L && Math.round(cube.size().z()) == 3L) {
                    ModAllayRenderer.drawCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
                }
            }
            return;
        }

        // Asleep in a chest, the mushroom cap is left off the head
        if (allay.asleepInChest && "h_head".equals(bone.name()) && ModAllayRenderer.hasCap(allay)) {
            for (GeoCube cube : Bones.cubes(bone)) {
                if (!ModAllayRenderer.isCapCube(bone, cube)) {
                    ModAllayRenderer.drawCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
                }
            }
            return;
        }

        // Asleep in a chest, the sculk head's angled cubes turn further
        if (allay instanceof SculkAllay && allay.asleepInChest && "h_head".equals(bone.name())) {
            for (GeoCube cube : Bones.cubes(bone)) {
                poseStack.pushPose();
                // Only cubes with a non-zero Y rotation are changed. Each is rotated about its own
                // pivot by a further 2.4 times its Y rotation, on top of what the cube's render
                // applies.
                if (cube.rotation().y() != 0.0) {
                    cube.translateToPivotPoint(poseStack);
                    poseStack.rotate(Axis.YP, (float) cube.rotation().y() * 2.4F);
                    cube.translateAwayFromPivotPoint(poseStack);
                }
                ModAllayRenderer.drawCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
                poseStack.popPose();
            }
            return;
        }

        // Any head item, sleepwear, head-only costume, job hat or death robe counts as a hat for
        // the two rules below.
        boolean hatOn = !allay.getItemBySlot(EquipmentSlot.HEAD).isEmpty() || allay.isInSleepwear()
            || HalloweenCostumeLayer.headOnly(allay) || allay.wearsFarmerHat() || allay.wearsShepherdHat()
            || allay.wearsChefHat() || allay.wearsTrapperHat() || allay.wearsFisherHat() || allay.wearsDeathRobe();
        // Antennae and the poppy are hidden under any hat.
        if (hatOn && (bone.name().startsWith("antenna_") || "poppy".equals(bone.name()))) return;

        // A hat hides everything on the head but the head cube itself
        if ("h_head".equals(bone.name()) && hatOn) {
            ModAllayRenderer.drawCube(poseStack, NightcapLayer.headCube(bone), buffer, packedLight, packedOverlay, colour);
            return;
        }

        this.renderPlainCubes(poseStack, bone, buffer, packedLight, packedOverlay, colour);
    }
    /**
     * The vanilla fishing hook texture, drawn with cutout.
     */
    private static final RenderType BOBBER_RENDER_TYPE = RenderTypes.entityCutout(Identifier.withDefaultNamespace("textures/entity/fishing_hook.png"));
    private static final float BOBBER_SIZE = 0.35F;
    private static final float BOBBER_BOB = 0.025F;
    private static final float BOBBER_BOB_SPEED = 0.12F;
    private static final float BOBBER_BITE_DIP = 0.25F;
    private static final float CAST_ARC_HEIGHT = 0.8F;
    /**
     * Maximum camera distance for drawing the line. It is compared squared, so the limit is 1024
     * in shouldRender and postRenderPass.
     */
    private static final double LINE_RANGE = 32.0;
    /**
     * Rod tip in held-item space: 0.40625 is 6.5 pixels out and 6.5 pixels up.
     */
    private static final float ROD_TIP_X = 0.40625F;
    private static final float ROD_TIP_Y = 0.40625F;
    /**
     * The pose at the start of preRenderPass, before any seat, push or glide shift. Captures
     * multiply by its inverse, so their points and matrices are relative to the entity's own
     * origin, and adding them to the interpolated position gives world positions.
     */
    private final Matrix4f entityFrame = new Matrix4f();

    /**
     * Rod tip relative to the entity. It is cleared at the start of every preRenderPass, before
     * the null-entity return, and renderFishingLine falls back to 90% of the body height when it
     * is null.
     */
    @Nullable
    private Vec3 rodTip;

    /**
     * Fist points relative to the entity, captured only while crops fly or farm props play during
     * preview probing. They are null otherwise.
     */
    @Nullable
    private Vec3 rightFist;

    @Nullable
    private Vec3 leftFist;
    /**
     * Fist point in arm-bone space, in blocks. captureFist negates X for the left arm.
     */
    private static final float FIST_X = 0.2515706F;
    private static final float FIST_Y = 0.6875F;
    private static final float FIST_Z = -0.010929375F;
    /**
     * Partial tick saved in preRenderPass for captureSmokerTip, which runs from a layer that is
     * handed no partial tick.
     */
    private float framePartialTick;
    /**
     * Static, so shared by all allays. adjustBones sets it for whichever allay was posed last,
     * before that allay's layers read it.
     */
    private static boolean axeAway;

    /**
     * Static like axeAway, and rewritten each time adjustBones runs, from the last posed allay's
     * p_toque bone.
     */
    @Nullable
    static float[] toque;
    /**
     * Takes a fixed point on the right arm, moves it into entity-relative space through the
     * inverse base pose, and adds the interpolated position to get the world point passed to
     * BeeSmoke.
     */
    private void captureSmokerTip(PoseStack poseStack, AbstractModAllay allay) {
        Vector4f tip = new Vector4f(0.275F, 0.76875F, -0.4375F, 1.0F);
        poseStack.last().pose().transform(tip);
        new Matrix4f(this.entityFrame).invert().transform(tip);
        BeeSmoke.at(allay, allay.getPosition(this.framePartialTick).add(tip.x(), tip.y(), tip.z()), this.framePartialTick);
    }

    /**
     * Distance from a point to the nearest point of a box, which is zero inside it. For box 0..1
     * on each axis and point (2, 0.5, 0.5), dx is 1, dy and dz are 0, and the result is 1.0.
     */
    private static double boxDistance(AABB box, Vec3 p) {
        double dx = Math.max(Math.max(box.minX - p.x, 0.0), p.x - box.maxX);
        double dy = Math.max(Math.max(box.minY - p.y, 0.0), p.y - box.maxY);
        double dz = Math.max(Math.max(box.minZ - p.z, 0.0), p.z - box.maxZ);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
    /**
     * Converts the fist point through the current arm pose and the inverse base pose. The bone
     * name decides which field receives it.
     */
    private void captureFist(PoseStack poseStack, GeoBone bone) {
        boolean right = bone.name().equals("right_arm");
        Vector4f fist = new Vector4f(right ? ModAllayRenderer.FIST_X : -ModAllayRenderer.FIST_X,
            ModAllayRenderer.FIST_Y, ModAllayRenderer.FIST_Z, 1.0F);
        poseStack.last().pose().transform(fist);
        new Matrix4f(this.entityFrame).invert().transform(fist);
        Vec3 at = new Vec3(fist.x(), fist.y(), fist.z());
        if (right) {
            this.rightFist = at;
        } else {
            this.leftFist = at;
        }
    }
    /**
     * A layer that draws nothing. It only asks the renderer to record bone poses while the bones
     * are posed, so postRenderPass can draw props at them.
     */
    private static final class CaptureLayer extends AllayLayer {

        private final ModAllayRenderer allayRenderer;

        CaptureLayer(ModAllayRenderer renderer) {
            super(renderer);
            this.allayRenderer = renderer;
        }

        @Override
        protected boolean wantsBone(String name) {
            return name.equals("right_arm") || name.equals("left_arm") || name.equals("base") || name.equals("p_fish")
                || name.equals("p_fish_far") || name.equals("p_log") || name.equals("p_sap") || name.equals("p_mined")
                || name.equals("p_cow_head") || name.equals("p_cow_root") || RanchedAnimals.isSheepBone(name);
        }

        @Override
        public void renderForBone(PoseStack poseStack, AbstractModAllay animatable, GeoBone bone, RenderType renderType,
                                  AllayDraw bufferSource, VertexConsumer buffer, float partialTick, int packedLight,
                                  int packedOverlay) {
            // Nothing is captured in GUI renders, so props that depend on these captures are not
            // drawn there.
            if (animatable.inGui) {
                return;
            }
            this.allayRenderer.capture(poseStack, animatable, bone);
        }
    }
    /**
     * A bone can trigger several captures, each under its own condition. All results go into the
     * renderer's per-frame fields.
     */
    private void capture(PoseStack poseStack, AbstractModAllay allay, GeoBone bone) {
        String name = bone.name();
        boolean arm = name.equals("right_arm") || name.equals("left_arm");
        // Fists are captured while harvested crops fly, or while farm props play during preview
        // probing.
        if (arm && (HarvestedCrops.flying(allay) || ScreenPreview.probing && FarmProps.playing(allay))) {
            this.captureFist(poseStack, bone);
        }
        if (name.equals("right_arm") && BeeSmoke.smoking(allay)) {
            this.captureSmokerTip(poseStack, allay);
        }
        if (name.equals("base") && HarvestedCrops.flying(allay)) {
            this.captureTurn(poseStack);
        }
        if ((name.equals("p_fish") || name.equals("p_fish_far")) && allay.isReelingIn()) {
            this.captureFish(poseStack, bone);
        }
        if ((name.equals("p_log") || name.equals("p_sap")) && allay.showsChopProp()) {
            // Captures only the bone that matches the phase. While planting, p_sap gives true ==
            // true and is kept, and p_log gives true == false and is skipped. Outside planting, it
            // is the other way round.
            this.captureChopProp(poseStack, bone, allay.isChopPlanting() == name.equals("p_sap"));
        }
        // The ore pose is recorded only when the p_mined bone is visibly scaled, at least 0.01 on
        // X.
        if (name.equals("p_mined") && allay.showsMinedOre() && Bones.scaleX(bone) >= 0.01F) {
            this.minedPose = new Matrix4f(this.entityFrame).invert().mul(poseStack.last().pose());
        }
        if (allay.isRanching() && (name.equals("p_cow_head") || name.equals("p_cow_root"))) {
            RanchedAnimals.capture(allay, bone);
        }
        if (allay.isShearing() && RanchedAnimals.isSheepBone(name)) {
            RanchedAnimals.captureSheep(allay, bone);
        }
    }
    /**
     * Preview bobber point in pixels, in p_fish_far's space. captureFish negates its X and divides
     * all three values by 16.
     */
    private static final float[] FISH_PREVIEW_BOBBER = {0.0F, -64.5429F, -100.5714F};
    private static final float FISH_SIZE = 0.5F;

    /**
     * Entity-relative pose of the visible chop prop bone. Null means nothing is drawn this frame.
     */
    @Nullable
    private Matrix4f chopPropPose;
    /**
     * Equals 1/0.35. The probe reports the drawn size in blocks as the pose's first column length
     * times this value.
     */
    private static final float CHOP_BLOCK = 2.857143F;

    /**
     * Entity-relative pose of the visible fish bone. It is non-null only while reeling in and the
     * bone's scale is at least 0.01.
     */
    @Nullable
    private Matrix4f fishPose;
    /**
     * X scale of p_fish_far, used as the blend weight in fishOut. Zero, the value it is reset to,
     * means no offset and no line point.
     */
    private float fishFar;

    @Nullable
    private Vec3 fishPreviewSpot;
    /**
     * p_fish_far only records its scale and the preview spot; p_fish records the fish pose. Both
     * are converted to entity-relative space with the inverse base pose.
     */
    private void captureFish(PoseStack poseStack, GeoBone bone) {
        Matrix4f toAllay = new Matrix4f(this.entityFrame).invert();
        if (bone.name().equals("p_fish_far")) {
            this.fishFar = Bones.scaleX(bone);
            Vector4f spot = new Vector4f(-ModAllayRenderer.FISH_PREVIEW_BOBBER[0] / 16.0F, ModAllayRenderer.FISH_PREVIEW_BOBBER[1] / 16.0F, ModAllayRenderer.FISH_PREVIEW_BOBBER[2] / 16.0F, 1.0F);
            // Divides out the bone's X scale, floored at 0.0001 to avoid dividing by zero, so the
            // spot is where it would be at full scale.
            Matrix4f m = new Matrix4f(poseStack.last().pose()).scale(1.0F / Math.max(this.fishFar, 0.0001F), 1.0F, 1.0F);
            m.transform(spot);
            toAllay.transform(spot);
            this.fishPreviewSpot = new Vec3(spot.x(), spot.y(), spot.z());
            return;
        }
        if (Bones.scaleX(bone) < 0.01F) {
            return;
        }

        this.fishPose = toAllay.mul(poseStack.last().pose());
    }

    // How far the animated catch is moved so that the preview bobber spot lands on the real bobber.
    private Vec3 fishOut(AbstractModAllay allay, float partialTick) {
        // Returns zero unless p_fish_far was visible, its spot was captured and a bobber position
        // has been remembered.
        if (this.fishFar <= 0.0F || this.fishPreviewSpot == null || allay.lastBobber == null) {
            return Vec3.ZERO;
        }
        // The real bobber point is the water block's bottom centre plus 0.8, relative to the
        // allay. The gap to the preview spot is scaled by fishFar, so at 0.5 the fish moves half
        // way.
        Vec3 real = Vec3.atBottomCenterOf(allay.lastBobber).add(0.0, 0.8, 0.0)
            .subtract(allay.getPosition(partialTick));
        return real.subtract(this.fishPreviewSpot).scale(this.fishFar);
    }

    @Nullable
    private Vec3 fishOnLine(AbstractModAllay allay, float partialTick) {
        // Null when there is no fish pose or no blend weight. postRenderPass then skips the line
        // while reeling.
        if (this.fishPose == null || this.fishFar <= 0.0F) {
            return null;
        }
        Vector4f at = new Vector4f(0.0F, 0.0F, 0.0F, 1.0F);
        this.fishPose.transform(at);
        return new Vec3(at.x(), at.y(), at.z()).add(this.fishOut(allay, partialTick));
    }

    private void renderCatch(AbstractModAllay allay, float partialTick, PoseStack poseStack, AllayDraw draw) {
        // The offset is applied before the fish pose, so it moves the fish in entity-relative
        // space. The light is sampled at the fish's shifted world position.
        Vec3 out = this.fishOut(allay, partialTick);
        poseStack.pushPose();
        poseStack.translate(out.x, out.y, out.z);
        poseStack.mulPose(this.fishPose);
        poseStack.rotateDegrees(Axis.YP, 90.0F);
        poseStack.scale(ModAllayRenderer.FISH_SIZE, 0.5F, 0.5F);
        Vector4f at = new Vector4f(0.0F, 0.0F, 0.0F, 1.0F);
        this.fishPose.transform(at);
        int light = LightCoordsUtil.getLightCoords(allay.level(),
            BlockPos.containing(allay.getPosition(partialTick).add(at.x() + out.x, at.y() + out.y, at.z() + out.z)));
        draw.item(allay.getCatch(), ItemDisplayContext.NONE, poseStack, light, allay, allay.level(), allay.getId());
        poseStack.popPose();
    }

    /**
     * Records nothing when the bone is not the phase's prop or is scaled below 0.01.
     */
    private void captureChopProp(PoseStack poseStack, GeoBone bone, boolean mine) {
        if (!mine || Bones.scaleX(bone) < 0.01F) {
            return;
        }
        this.chopPropPose = new Matrix4f(this.entityFrame).invert().mul(poseStack.last().pose());
    }

    // Tick of the last probe line, so each tick is logged once.
    private int probedTick = -1;

    /**
     * Entity-relative pose of the p_mined bone, set only while mined ore is shown and the bone is
     * visibly scaled.
     */
    @Nullable
    private Matrix4f minedPose;
    /**
     * 7.5 pixels, as a block fraction.
     */
    private static final float ORE_SIZE = 0.46875F;

    /**
     * Rotation of the base bone with scale removed, handed to HarvestedCrops.render.
     */
    @Nullable
    private Matrix3f baseTurn;
    /**
     * Cauldron timings in ticks: it grows in over 10 and shrinks away over 6.
     */
    private static final float CAULDRON_POP_TICKS = 10.0F;
    private static final float CAULDRON_GO_TICKS = 6.0F;
    /**
     * Each repair turn adds 135 degrees. The shown angle moves 12% of the remaining gap per draw
     * and hops up to 0.12 blocks mid-turn.
     */
    private static final float TURN_DEGREES = 135.0F;
    private static final float TURN_EASE = 0.12F;
    private static final double TURN_HOP = 0.12;

    private void renderChopProp(AbstractModAllay allay, float partialTick, PoseStack poseStack, AllayDraw draw) {
        // The catch is drawn as its block. An item with no block maps to air and nothing is drawn.
        Block block = Block.byItem(allay.getCatch().getItem());
        if (block == Blocks.AIR) return;

        boolean sapling = allay.isChopPlanting();
        poseStack.pushPose();
        poseStack.mulPose(this.chopPropPose);
        poseStack.scale(CHOP_BLOCK, CHOP_BLOCK, CHOP_BLOCK);
        // A sapling keeps its base on the prop point. A log is centred on it on all three axes.
        poseStack.translate(-0.5F, sapling ? 0.0F : -0.5F, -0.5F);
        Vector4f at = new Vector4f(0.0F, 0.0F, 0.0F, 1.0F);
        this.chopPropPose.transform(at);
        // Logs at most once per allay tick, while preview probing is on.
        if (ScreenPreview.probing && allay.tickCount != this.probedTick) {
            this.probedTick = allay.tickCount;
            float size = new Vector3f(this.chopPropPose.m00(), this.chopPropPose.m01(), this.chopPropPose.m02()).length() * CHOP_BLOCK;
            AllayFolks.LOGGER.info("allayfolks probe: t {} {} {} size {} blocks, at {} {} {} from its feet",
                allay.tickCount, sapling ? "sapling" : "log", block,
                String.format("%.3f", size), String.format("%.2f", at.x()),
                String.format("%.2f", at.y()), String.format("%.2f", at.z()));
        }
        // Light is sampled half a block above the prop's point.
        int light = LightCoordsUtil.getLightCoords(allay.level(),
            BlockPos.containing(allay.getPosition(partialTick).add(at.x(), at.y() + 0.5, at.z())));
        draw.block(block.defaultBlockState(), poseStack, light);
        poseStack.popPose();
    }

    /**
     * Draws the caught item at the captured ore pose, scaled to 7.5 pixels, with light sampled at
     * that point.
     */
    private void renderMinedOre(AbstractModAllay allay, float partialTick, PoseStack poseStack, AllayDraw draw) {
        poseStack.pushPose();
        poseStack.mulPose(this.minedPose);
        poseStack.scale(ORE_SIZE, ORE_SIZE, ORE_SIZE);
        Vector4f at = new Vector4f(0.0F, 0.0F, 0.0F, 1.0F);
        this.minedPose.transform(at);
        if (ScreenPreview.probing && allay.tickCount != this.probedTick) {
            this.probedTick = allay.tickCount;
            AllayFolks.LOGGER.info("allayfolks probe: t {} mined {} at {} {} {} from its feet",
                allay.tickCount, allay.getCatch().getItem(),
                String.format("%.2f", at.x()), String.format("%.2f", at.y()),
                String.format("%.2f", at.z()));
        }
        int light = LightCoordsUtil.getLightCoords(allay.level(),
            BlockPos.containing(allay.getPosition(partialTick).add(at.x(), at.y(), at.z())));
        draw.item(allay.getCatch(), ItemDisplayContext.NONE, poseStack, light, allay, allay.level(), allay.getId());
        poseStack.popPose();
    }

    /**
     * normalize3x3 strips scale from the entity-relative matrix, and its upper 3x3 is kept as a
     * pure rotation.
     */
    private void captureTurn(PoseStack poseStack) {
        Matrix4f m = new Matrix4f(this.entityFrame).invert().mul(poseStack.last().pose());
        this.baseTurn = new Matrix3f(m.normalize3x3());
    }

    /**
     * Records the base pose first, so the translations and scale made later in this method end up
     * inside captured bone poses, and captured points include the seat, push and glide shifts.
     */
    public void preRenderPass(RenderPassInfo<AllayRenderState> info, SubmitNodeCollector renderTasks) {
        AbstractModAllay allay = info.renderState().allay;
        PoseStack poseStack = info.poseStack();
        this.entityFrame.set(poseStack.last().pose());
        this.rodTip = null;
        if (allay == null) return;

        float partialTick = info.renderState().partialTick;
        this.framePartialTick = partialTick;
        // The little bed is drawn with the pose as it stands before the model is moved.
        this.littleBed.draw(allay, partialTick, poseStack, new AllayDraw(renderTasks));
        if (!allay.inGui && !BeeSmoke.smoking(allay)) {
            BeeSmoke.notSmoking(allay);
        }

        this.fishPose = null;
        this.chopPropPose = null;
        this.minedPose = null;
        this.fishFar = 0.0F;
        this.fishPreviewSpot = null;
        // The last bobber position is remembered on the entity, so fishOut can still place the
        // catch once the bobber itself is gone.
        allay.getBobber().ifPresent(water -> allay.lastBobber = water);
        this.rightFist = null;
        this.leftFist = null;
        this.baseTurn = null;

        // Sits the allay 0.28 below the water surface found near its feet. With the surface 0.9
        // above the feet, the model moves up 0.62.
        Double surface = allay.isInFishingBoat() ? ModAllayRenderer.waterSurfaceBelow(allay, partialTick) : null;
        if (surface != null) {
            poseStack.translate(0.0, surface - SEAT_BELOW_SURFACE, 0.0);
        }

        // Drawn at the stern of the owner's boat, facing along it
        if (allay.isPushingBoat() && allay.getOwner() != null && allay.getOwner().getVehicle() instanceof AbstractBoat boat) {
            // Moves the model from the allay's position to the boat's stern, plus the forward
            // nudge, then cancels the body yaw so the model lines up with the boat's yaw.
            float boatYaw = Mth.rotLerp(partialTick, boat.yRotO, boat.getYRot());
            Vec3 shift = AllayBoatPush.sternOf(boat.getPosition(partialTick), boatYaw)
                .subtract(allay.getPosition(partialTick))
                .add(Vec3.directionFromRotation(0.0F, boatYaw).scale((1.0F - allay.swimAmount) * IDLE_CLOSER));
            poseStack.translate(shift.x, shift.y, shift.z);
            poseStack.rotateDegrees(Axis.YP, Mth.rotLerp(partialTick, allay.yBodyRotO, allay.yBodyRot) - boatYaw);
        }

        // Glide offsets from ArmMovesClient and from the entity are applied in turn. The scale
        // uses size[0] for both X and Z and size[1] for Y.
        Vec3 glide = ArmMovesClient.drawShift(allay, partialTick);
        poseStack.translate(glide.x, glide.y, glide.z);
        Vec3 snap = allay.glideShift(partialTick);
        poseStack.translate(snap.x, snap.y, snap.z);
        float[] size = ArmMovesClient.drawScale(allay, partialTick);
        poseStack.scale(size[0], size[1], size[0]);
    }
    /**
     * Prop names returned by heldProp for the allay's current activity.
     */
    static final String FISHING_ROD_PROP = "fishing_rod";
    static final String SHEARS_PROP = "shears";
    static final String SHEPHERD_PROP = "shepherd_props";

    static final String WATERING_CAN_PROP = "watering_can";

    static final String RANCHER_PROP = "rancher";

    static final String BEEKEEPER_PROP = "beekeeper";

    static final String SMELTER_PROP = "smelter";

    static final String CHEF_PROP = "chef";

    static final String CARTOGRAPHER_PROP = "cartographer_props";
    static final String BUILDER_PROP = "builder_mallet";
    static final String FLUTE_PROP = "pan_flute_play";

    /**
     * Rod tip in pixels in the bending rod bone's space. captureBendingRodTip negates X and
     * divides by 16.
     */
    private static final float[] ROD_BONE_TIP = {-3.02513F, 11.75F, -20.9749F};

    /**
     * Y turn for wielded items other than fishing rods and on-a-stick items, which get +90 instead
     * (see wieldTurn).
     */
    private static final float CAKE_TURN = -90.0F;

    private static final float WIELD_FORWARD_LEAN = 40.0F;

    private static final float WIELD_SCALE = 0.8F;

    /**
     * 7.5 pixels down the arm, where the hand item is placed.
     */
    private static final float ARM_HAND_Y = -0.46875F;

    private static final float ORE_BELOW_HAND = 0.09375F;

    private static final float ORE_SCALE = 0.45F;

    private static final float LEAD_BELOW_HAND = 0.0625F;

    private static final float LEAD_SCALE = 0.5F;

    private static final float SCYTHE_LEAN = 15.0F;

    private static final float SCYTHE_HAND_SHIFT_X = 0.0F;

    private static final float SCYTHE_HAND_SHIFT_Y = -0.1F;

    private static final float SCYTHE_HAND_SHIFT_Z = -0.2F;

    private static final float SCYTHE_HANDLE_OFFSET = 0.32F;

    private static final float WIELD_HANDLE_OFFSET = 0.34F;

    private static final float WIELD_HAND_X = 0.25F;

    /**
     * Bow placement in the hand, used in renderStackForBone before the -90 Y and 45 Z turns.
     */
    private static final float BOW_HAND_X = -0.25F;

    private static final float BOW_HAND_Y = 0.07F;

    private static final float BOW_HAND_Z = -0.1F;

    private static final float BOW_SCALE = 0.75F;

    private static final float WIELD_HAND_Y = 0.05F;
    private static final float SHOVEL_PX = 11.0F;
    private static final float SHOVEL_SHIFT = 3.52F;
    /**
     * Built once and then reused for every allay's sm_shovel bone.
     */
    @Nullable

    private static ItemStack smeltShovel;
    /**
     * Captures the bent rod's tip from the current bone pose. The point is relative to the entity,
     * like captureRodTip's.
     */
    void captureBendingRodTip(PoseStack poseStack) {
        Vector4f tip = new Vector4f(-ModAllayRenderer.ROD_BONE_TIP[0] / 16.0F, ModAllayRenderer.ROD_BONE_TIP[1] / 16.0F, ModAllayRenderer.ROD_BONE_TIP[2] / 16.0F, 1.0F);
        poseStack.last().pose().transform(tip);
        new Matrix4f(this.entityFrame).invert().transform(tip);
        this.rodTip = new Vec3(tip.x(), tip.y(), tip.z());
    }
    /**
     * Called by HeldItemLayer with the pose after the wield transforms. The tip is stored relative
     * to the entity, for renderFishingLine.
     */
    void captureRodTip(PoseStack poseStack) {
        // Tip of a held rod in item space.
        Vector4f tip = new Vector4f(ModAllayRenderer.ROD_TIP_X, ModAllayRenderer.ROD_TIP_Y, 0.0F, 1.0F);
        poseStack.last().pose().transform(tip);
        new Matrix4f(this.entityFrame).invert().transform(tip);
        this.rodTip = new Vec3(tip.x(), tip.y(), tip.z());
    }
    private void renderFishingLine(AbstractModAllay allay, BlockPos water, @Nullable Vec3 fish, float partialTick, PoseStack poseStack, AllayDraw draw, RenderPassInfo<AllayRenderState> info) {
        Vec3 allayPos = allay.getPosition(partialTick);
        float time = allay.tickCount + partialTick;
        // A bite holds the bobber 0.25 down. Otherwise it bobs on a sine of 0.025 amplitude at
        // 0.12 radians per tick.
        float bob = allay.isBobberBiting() ? -ModAllayRenderer.BOBBER_BITE_DIP : Mth.sin(time * ModAllayRenderer.BOBBER_BOB_SPEED) * ModAllayRenderer.BOBBER_BOB;
        Vec3 floating = Vec3.atBottomCenterOf(water).add(0.0, 0.8 + bob, 0.0).subtract(allayPos);
        // Without a captured rod tip, the line starts at 90% of the allay's height.
        Vec3 tip = this.rodTip != null ? this.rodTip : new Vec3(0.0, allay.getBbHeight() * 0.9, 0.0);
        // At flight 1 or more the bobber sits on the water. At flight 0.5 it is halfway from the
        // tip, raised by sin(π/2)·0.8 = 0.8.
        float flight = allay.castProgress(partialTick);
        // While cast, the bobber flies in an arc from the rod tip to the water
        Vec3 bobber = fish != null ? fish
            : flight >= 1.0F ? floating
            : tip.lerp(floating, flight).add(0.0, Mth.sin(flight * Mth.PI) * ModAllayRenderer.CAST_ARC_HEIGHT, 0.0);
        // Bobber light is sampled at its world position.
        int light = LightCoordsUtil.getLightCoords(allay.level(), BlockPos.containing(allayPos.add(bobber)));

        poseStack.pushPose();
        poseStack.translate(bobber.x, bobber.y, bobber.z);

        // The bobber quad is drawn only when no fish hangs on the line. It is 0.35 wide and turned
        // by the camera's orientation to face the viewer.
        if (fish == null) {
            poseStack.pushPose();

            poseStack.scale(ModAllayRenderer.BOBBER_SIZE, ModAllayRenderer.BOBBER_SIZE, ModAllayRenderer.BOBBER_SIZE);
            poseStack.rotate(info.cameraState().orientation);
            PoseStack.Pose pose = poseStack.last();
            VertexConsumer quad = draw.getBuffer(ModAllayRenderer.BOBBER_RENDER_TYPE);
            ModAllayRenderer.bobberVertex(quad, pose, light, 0.0F, 0, 0, 1);
            ModAllayRenderer.bobberVertex(quad, pose, light, 1.0F, 0, 1, 1);
            ModAllayRenderer.bobberVertex(quad, pose, light, 1.0F, 1, 1, 0);
            ModAllayRenderer.bobberVertex(quad, pose, light, 0.0F, 1, 0, 0);

            poseStack.popPose();
        }

        // The line starts 0.175 above the bobber's centre, or at the fish itself when a fish is
        // shown. dx, dy and dz run from there to the rod tip.
        float top = fish == null ? 0.175F : 0.0F;
        float dx = (float)(tip.x - bobber.x);
        float dy = (float)(tip.y - bobber.y) - top;
        float dz = (float)(tip.z - bobber.z);
        float width = Minecraft.getInstance().gameRenderer.gameRenderState().windowRenderState.appropriateLineWidth;

        VertexConsumer line = draw.getBuffer(RenderTypes.lines());
        PoseStack.Pose linePose = poseStack.last();

        // The line is 16 short segments along the sagging curve in lineSegment.
        for (int i = 0; i < 16; i++) {
            ModAllayRenderer.lineSegment(dx, dy, dz, top, line, linePose, i / 16.0F, (i + 1) / 16.0F, width);
        }

        poseStack.popPose();
    }

    /**
     * Corners given on 0..1 are shifted by -0.5, centring the quad on the bobber. The UVs cover
     * the whole texture.
     */
    private static void bobberVertex(VertexConsumer consumer, PoseStack.Pose pose, int light, float x, int y, int u, int v) {
        consumer.addVertex(pose, x - 0.5F, y - 0.5F, 0.0F)
            .setColor(-1)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(pose, 0.0F, 1.0F, 0.0F);
    }

    /**
     * X and Z grow linearly along the line, while Y follows (f² + f)/2 so the line sags. At f =
     * 0.5, Y is 0.375 of dy instead of 0.5.
     */
    private static void lineSegment(float x, float y, float z, float start, VertexConsumer consumer, PoseStack.Pose pose, float fraction, float nextFraction, float width) {
        float px = x * fraction;
        float py = y * (fraction * fraction + fraction) * 0.5F + start;
        float pz = z * fraction;
        float qx = x * nextFraction;
        float qy = y * (nextFraction * nextFraction + nextFraction) * 0.5F + start;
        float qz = z * nextFraction;
        float nx = qx - px;
        float ny = qy - py;
        float nz = qz - pz;
        float length = Mth.sqrt(nx * nx + ny * ny + nz * nz);
        nx /= length;
        ny /= length;
        nz /= length;
        // The normal is the segment's unit direction. -16777216 is 0xFF000000, opaque black.
        consumer.addVertex(pose, px, py, pz).setColor(-16777216).setNormal(pose, nx, ny, nz).setLineWidth(width);
        consumer.addVertex(pose, qx, qy, qz).setColor(-16777216).setNormal(pose, nx, ny, nz).setLineWidth(width);
    }

    /**
     * Draws the item or block a bone holds. Most activities show a specific stack on one bone and
     * nothing on the others.
     */
    private static final class HeldItemLayer extends AllayLayer {
        private final ModAllayRenderer allayRenderer;

        HeldItemLayer(ModAllayRenderer renderer) {
            super(renderer);
            this.allayRenderer = renderer;
        }

        @Override
        protected boolean keepsRealSize() {
            return true;
        }

        @Override
        protected boolean wantsBone(String name) {
            return name.equals("ir_item") || name.equals("right_arm") || name.equals("left_arm")
                || name.equals("hv_item") || name.equals("ca_compass") || name.equals("ca_gift")
                || name.startsWith("col_") || name.startsWith("sm_") || name.startsWith("c_food");
        }

        /**
         * Returns the stack for this bone, or null. Each activity check returns early, so the
         * first activity that matches decides even for bones it does not use. Most activity checks
         * require that the allay is not eating.
         */
        @Nullable
        private static ItemStack stackFor(GeoBone bone, AbstractModAllay allay) {
            if (allay.isHandingOver() && allay.getEatingItem().isEmpty()) {
                return bone.name().equals("hv_item") && Bones.scaleX(bone) >= 0.5F && allay.showsHandoverItem() ? allay.getSmeltItem() : null;
            }

            if (allay.isRepairMoment() && allay.getEatingItem().isEmpty()) {
                return bone.name().equals("hv_item") && Bones.scaleX(bone) >= 0.5F && allay.anyRunning("rp_once") ? allay.getSmeltItem() : null;
            }

            if (allay.isCartographing() && allay.getEatingItem().isEmpty()) {
                // Returns the smelt item only on ca_compass or ca_gift bones that are scaled to at
                // least 0.5 while cartography props show.
                return !bone.name().equals("ca_compass") && !bone.name().equals("ca_gift")
                        || !(Bones.scaleX(bone) >= 0.5F) || !allay.showsCartoProps() ? null : allay.getSmeltItem();
            }

            if (allay.isCollecting() && allay.getEatingItem().isEmpty()) {
                return bone.name().startsWith("col_") && Bones.scaleX(bone) >= 0.5F && allay.anyRunning("collect_once")
                        ? allay.getSmeltItem() : null;
            }

            if (ModAllayRenderer.isSmeltingProps(allay)) {
                return ModAllayRenderer.smeltItemOn(bone, allay);
            }

            if (ModAllayRenderer.isChefProps(allay)) {
                return bone.name().startsWith("c_food") && Bones.scaleX(bone) >= 0.5F && !allay.getSmeltItem().isEmpty()
                        ? allay.getSmeltItem() : null;
            }

            // Precedence among the three roles: a sword on an undead allay rules out miner, and
            // both rule out chopper. Fishing, shearing, a moving watering can and chop scenes also
            // count as chopper.
            boolean armSword = allay instanceof UndeadAllay undead && undead.isWieldingSword();
            boolean miner = !armSword && allay.isMinerAtWork() && allay.getEatingItem().isEmpty();
            boolean chopper = !armSword && !miner && (allay.isChopping() || allay.isHacking() || FarmProps.hoeOut(allay)) && allay.getEatingItem().isEmpty();

            chopper |= !armSword && !miner && allay.isFishing() && allay.getEatingItem().isEmpty();

            chopper |= !armSword && !miner && allay.isShearing() && allay.getEatingItem().isEmpty();

            chopper |= !armSword && !miner && ModAllayRenderer.isMovingCan(allay);
            chopper |= !armSword && !miner && allay.isChopScene() && allay.getEatingItem().isEmpty();
            if (bone.name().equals("right_arm")) {
                // During a chop scene the right hand is empty while planting or once the axe is
                // put away.
                if (chopper && allay.isChopScene() && (allay.isChopPlanting() || ModAllayRenderer.axeAway)) {
                    return null;
                }
                // These activities have their own prop names from heldProp, so the main-hand item
                // is not drawn as well.
                if (chopper && (ModAllayRenderer.isBendingRod(allay) || ModAllayRenderer.isMovingShears(allay) || ModAllayRenderer.isMovingCan(allay))) {
                    return null;
                }

                if (chopper) {
                    return allay.getItemInHand(InteractionHand.MAIN_HAND);
                }

                if (!armSword && !miner && !ModAllayRenderer.isRanchingProps(allay) && ModAllayRenderer.showsJobTool(allay) && RancherJob.isRancherTool(allay.getMainHandItem())) {
                    return allay.getMainHandItem();
                }
                return armSword ? allay.getPresentedItem() : miner ? allay.getItemInHand(InteractionHand.MAIN_HAND) : null;
            }

            if (bone.name().equals("left_arm")) {
                // The left arm carries the job load only while mining, when getMineAction() is not
                // 3 and mined ore is not shown.
                return miner && !allay.getJobLoad().isEmpty() && allay.getMineAction() != 3 && !allay.showsMinedOre()
                        ? allay.getJobLoad() : null;
            }

            if (bone.name().equals("ir_item") && HarvestedCrops.hidesLoad(allay)) {
                return null;
            }

            if (bone.name().equals("ir_item") && chopper && allay.isSweepFinishing() && !allay.getJobLoad().isEmpty()) {
                return allay.getJobLoad();
            }

            if (bone.name().equals("ir_item") && !armSword && !miner && !chopper && !allay.isAtAnvil()) {
                ItemStack stack = ModAllayRenderer.heldStack(allay);

                // Reached when the allay is not farming by hand and farm props are not playing, or
                // when it carries a job load.
                if (!allay.isFarmingByHand() && !FarmProps.playing(allay) || !allay.getJobLoad().isEmpty()) {
                    if (ModAllayRenderer.isRanchingProps(allay)) {
                        return null;
                    }
                    if (ModAllayRenderer.showsJobTool(allay) && (AbstractModAllay.isHeldInOneFist(stack) || AbstractModAllay.isHiddenInHand(stack)
                            || ModAllayRenderer.isBendingRod(allay) || ModAllayRenderer.isMovingShears(allay) || ModAllayRenderer.showsCan(allay))) {
                        return null;
                    }

                    // Stacks that heldBlock turns into a block state return null here, so blockFor
                    // draws them instead.
                    return !stack.isEmpty() && ModAllayRenderer.heldBlock(allay, stack) == null ? stack : null;
                }
                return null;
            }
            return null;
        }

        /**
         * Only the ir_item bone holds a block, and never during the listed prop activities. During
         * mining, chopping or hacking a block is shown only while eating.
         */
        @Nullable
        private static BlockState blockFor(GeoBone bone, AbstractModAllay allay) {

            if (bone.name().equals("ir_item") && !HarvestedCrops.hidesLoad(allay) && !ModAllayRenderer.isSmeltingProps(allay) && !ModAllayRenderer.isRanchingProps(allay)
                && !allay.isCollecting() && !allay.isCartographing() && !allay.isHandingOver()
                && (!allay.isMinerAtWork() && !allay.isChopping() && !allay.isChopScene() && !allay.isHacking() || !allay.getEatingItem().isEmpty())) {
                return ModAllayRenderer.heldBlock(allay, ModAllayRenderer.heldStack(allay));
            }

            return null;
        }
        @Override
        public void renderForBone(
            PoseStack poseStack, AbstractModAllay animatable, GeoBone bone, RenderType renderType, AllayDraw bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {

            // A layer bone is skipped if it, or any ancestor that hides its children, is hidden.
            if (HeldItemLayer.hiddenInTree(bone)) {
                return;
            }

            ItemStack stack = HeldItemLayer.stackFor(bone, animatable);
            // blockFor is consulted only when stackFor returns null. An empty non-null stack draws
            // nothing.
            BlockState block = stack == null ? HeldItemLayer.blockFor(bone, animatable) : null;
            if ((stack == null || stack.isEmpty()) && block == null) {
                return;
            }

            poseStack.pushPose();
            // Items are placed at the bone's pivot, with its Z, Y and X rotations applied first.
            bone.translateToPivotPoint(poseStack);
            RenderUtil.optionalRotateZYX(poseStack, Bones.rotZ(bone), Bones.rotY(bone), Bones.rotX(bone));
            if (stack != null && !stack.isEmpty()) {
                this.renderStackForBone(poseStack, bone, stack, animatable, bufferSource, packedLight, partialTick);
            } else {
                HeldItemLayer.renderBlockForBone(poseStack, block, bufferSource, packedLight);
            }
            poseStack.popPose();
        }

        /**
         * Layers run per bone, so a bone under a parent whose children are hidden must be checked
         * up the whole chain.
         */
        private static boolean hiddenInTree(GeoBone bone) {
            if (Bones.hidden(bone)) {
                return true;
            }
            for (GeoBone b = bone.parent(); b != null; b = b.parent()) {
                if (b.frameSnapshot != null && b.frameSnapshot.areChildrenHidden()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * sm_shovel uses no display transform. Other prop-set bones use FIXED; wieldables and bows
         * use NONE; anything else uses FIXED.
         */
        private static ItemDisplayContext transformFor(GeoBone bone, ItemStack stack) {
            if (bone.name().equals("sm_shovel")) {
                return ItemDisplayContext.NONE;
            }
            return bone.name().startsWith("sm_") || bone.name().startsWith("col_") || bone.name().startsWith("ca_") || bone.name().startsWith("hv_")
                ? ItemDisplayContext.FIXED : (ModAllayRenderer.isWieldable(stack) || stack.is(Items.BOW) ? ItemDisplayContext.NONE : ItemDisplayContext.FIXED);
        }

        private static void drawItem(PoseStack poseStack, GeoBone bone, ItemStack stack, AbstractModAllay allay, AllayDraw draw, int packedLight) {
            draw.item(stack, HeldItemLayer.transformFor(bone, stack), poseStack, packedLight, allay, allay.level(), allay.getId());
        }

        /**
         * Placement by bone and item. The first matching case returns, so the generic wield pose
         * at the end is used only on ir_item.
         */
        private void renderStackForBone(PoseStack poseStack, GeoBone bone, ItemStack stack, AbstractModAllay animatable, AllayDraw draw, int packedLight, float partialTick) {

            if (bone.name().startsWith("ca_")) {
                poseStack.pushPose();

                // Rotating by -X, -Y, then -Z undoes the Z, Y, X rotation applied in
                // renderForBone, so the item stays level whatever the bone's angle.
                poseStack.rotate(Axis.XP, -Bones.rotX(bone));
                poseStack.rotate(Axis.YP, -Bones.rotY(bone));
                poseStack.rotate(Axis.ZP, -Bones.rotZ(bone));
                poseStack.translate(0.0F, 0.2125F, -0.0875F);
                poseStack.scale(ModAllayRenderer.ORE_SCALE, ModAllayRenderer.ORE_SCALE, ModAllayRenderer.ORE_SCALE);
                HeldItemLayer.drawItem(poseStack, bone, stack, animatable, draw, packedLight);
                poseStack.popPose();
                return;
            }

            if (bone.name().startsWith("col_") || bone.name().startsWith("hv_") || bone.name().startsWith("c_food")) {
                poseStack.pushPose();

                poseStack.rotate(Axis.XP, -Bones.rotX(bone));
                poseStack.rotate(Axis.YP, -Bones.rotY(bone));
                poseStack.rotate(Axis.ZP, -Bones.rotZ(bone));
                poseStack.scale(ModAllayRenderer.ORE_SCALE, ModAllayRenderer.ORE_SCALE, ModAllayRenderer.ORE_SCALE);
                HeldItemLayer.drawItem(poseStack, bone, stack, animatable, draw, packedLight);
                poseStack.popPose();
                return;
            }

            if (bone.name().equals("sm_shovel")) {
                poseStack.pushPose();
                poseStack.translate(0.0F, -0.22F, -0.22F);
                poseStack.rotateDegrees(Axis.ZP, 180.0F);
                poseStack.rotateDegrees(Axis.YP, 90.0F);
                poseStack.scale(0.6875F, 0.6875F, 0.6875F);
                HeldItemLayer.drawItem(poseStack, bone, stack, animatable, draw, packedLight);
                poseStack.popPose();
                return;
            }

            if (bone.name().startsWith("sm_")) {
                // Items in the hot part of the smelting set glow at full light
                boolean hot = bone.name().startsWith("sm_hot") || bone.name().startsWith("sm_warm");
                poseStack.pushPose();
                poseStack.scale(ModAllayRenderer.ORE_SCALE, ModAllayRenderer.ORE_SCALE, ModAllayRenderer.ORE_SCALE);
                // LightTexture.FULL_BRIGHT is the packed value for full block and sky light.
                HeldItemLayer.drawItem(poseStack, bone, stack, animatable, draw, hot ? LightTexture.FULL_BRIGHT : packedLight);
                poseStack.popPose();
                return;
            }

            // A held lid block entity is drawn only when nothing is being eaten, carried or drunk.
            // Moving by half of 0.548625 centres the unit model before it is scaled.
            BlockEntity lid = animatable.getHeldLidBlockEntity();
            if (lid != null && animatable.getEatingItem().isEmpty() && animatable.getJobLoad().isEmpty() && !animatable.isDrinking()) {
                poseStack.pushPose();
                poseStack.rotateDegrees(Axis.YP, 180.0F);
                poseStack.translate(-0.2743125F, -0.2743125F, -0.2743125F);
                poseStack.scale(ModAllayRenderer.HELD_BLOCK_TARGET_SIZE, ModAllayRenderer.HELD_BLOCK_TARGET_SIZE, ModAllayRenderer.HELD_BLOCK_TARGET_SIZE);
                HeldLids.render(lid, poseStack, draw, packedLight);
                poseStack.popPose();
                return;
            }

            // Compared by identity, so only the actual main-hand stack is drawn as the held
            // watering can.
            if (GardenerJob.isGardenerTool(stack) && stack == animatable.getMainHandItem()) {
                WateringCanLayer.renderHeld(poseStack, draw, packedLight, animatable);
                return;
            }

            if (stack.is(ModTags.Items.CHEF_TOOLS)) {
                ChefBookHeld.render(poseStack, draw, packedLight, animatable, partialTick);
                return;
            }

            if (stack.is(Items.BOW)) {
                poseStack.pushPose();
                poseStack.translate(ModAllayRenderer.BOW_HAND_X, ModAllayRenderer.BOW_HAND_Y, ModAllayRenderer.BOW_HAND_Z);
                poseStack.rotateDegrees(Axis.YP, -90.0F);
                poseStack.rotateDegrees(Axis.ZP, 45.0F);
                poseStack.scale(ModAllayRenderer.BOW_SCALE, ModAllayRenderer.BOW_SCALE, ModAllayRenderer.BOW_SCALE);
                HeldItemLayer.drawItem(poseStack, bone, stack, animatable, draw, packedLight);
                poseStack.popPose();
                return;
            }

            // Undoes the bone rotation, moves 9 pixels down to the hand, then tilts again by the
            // negated X rotation before scaling.
            if (bone.name().equals("left_arm")) {
                poseStack.pushPose();
                poseStack.rotate(Axis.XP, -Bones.rotX(bone));
                poseStack.rotate(Axis.YP, -Bones.rotY(bone));
                poseStack.rotate(Axis.ZP, -Bones.rotZ(bone));
                poseStack.translate(0.0F, -0.5625F, 0.0F);

                poseStack.rotate(Axis.XP, -Bones.rotX(bone));
                poseStack.scale(ModAllayRenderer.ORE_SCALE, ModAllayRenderer.ORE_SCALE, ModAllayRenderer.ORE_SCALE);
                HeldItemLayer.drawItem(poseStack, bone, stack, animatable, draw, packedLight);
                poseStack.popPose();
                return;
            }

            if (bone.name().equals("right_arm") && RancherJob.isRancherTool(stack)) {
                poseStack.pushPose();
                poseStack.rotate(Axis.XP, -Bones.rotX(bone));
                poseStack.rotate(Axis.YP, -Bones.rotY(bone));
                poseStack.rotate(Axis.ZP, -Bones.rotZ(bone));
                poseStack.translate(0.0F, -0.53125F, 0.0F);

                poseStack.rotate(Axis.XP, -Bones.rotX(bone));
                poseStack.scale(ModAllayRenderer.LEAD_SCALE, ModAllayRenderer.LEAD_SCALE, ModAllayRenderer.LEAD_SCALE);
                HeldItemLayer.drawItem(poseStack, bone, stack, animatable, draw, packedLight);
                poseStack.popPose();
                return;
            }

            // Lowered to the hand, laid down, turned by wieldTurn, angled 45 degrees and shifted
            // along the handle. The rod tip is captured at this final pose, before the draw.
            if (bone.name().equals("right_arm")) {
                poseStack.pushPose();
                poseStack.rotate(Axis.XP, -Bones.rotX(bone));
                poseStack.rotate(Axis.YP, -Bones.rotY(bone));
                poseStack.rotate(Axis.ZP, -Bones.rotZ(bone));
                poseStack.translate(0.0F, ModAllayRenderer.ARM_HAND_Y, 0.0F);
                poseStack.rotateDegrees(Axis.XP, -90.0F);
                poseStack.rotateDegrees(Axis.YP, ModAllayRenderer.wieldTurn(stack));
                poseStack.rotateDegrees(Axis.ZP, 45.0F);
                poseStack.scale(ModAllayRenderer.WIELD_SCALE, ModAllayRenderer.WIELD_SCALE, ModAllayRenderer.WIELD_SCALE);
                poseStack.translate(ModAllayRenderer.WIELD_HANDLE_OFFSET, ModAllayRenderer.WIELD_HANDLE_OFFSET, 0.0F);

                if (FisherJob.isFisherTool(stack)) {
                    this.allayRenderer.captureRodTip(poseStack);
                }

                HeldItemLayer.drawItem(poseStack, bone, stack, animatable, draw, packedLight);
                poseStack.popPose();
                return;
            }

            // Non-wieldables on ir_item are placed by kind: spawn eggs and plants are raised and
            // shrunk, flat cards are shrunk, anything else is drawn as is.
            if (!ModAllayRenderer.isWieldable(stack)) {

                if (stack.getItem() instanceof SpawnEggItem) {

                    poseStack.pushPose();
                    poseStack.translate(0.0F, ModAllayRenderer.EGG_LIFT, 0.0F);
                    poseStack.scale(ModAllayRenderer.EGG_SCALE, ModAllayRenderer.EGG_SCALE, ModAllayRenderer.EGG_SCALE);
                    HeldItemLayer.drawItem(poseStack, bone, stack, animatable, draw, packedLight);
                    poseStack.popPose();
                    return;
                }

                if (stack.getItem() instanceof BlockItem plant && plant.getBlock() instanceof VegetationBlock) {

                    poseStack.pushPose();
                    poseStack.translate(0.0F, ModAllayRenderer.FLOWER_LIFT, 0.0F);
                    poseStack.scale(ModAllayRenderer.FLOWER_SCALE, ModAllayRenderer.FLOWER_SCALE, ModAllayRenderer.FLOWER_SCALE);
                    HeldItemLayer.drawItem(poseStack, bone, stack, animatable, draw, packedLight);
                    poseStack.popPose();
                    return;
                }

                if (ModAllayRenderer.isBigFlatCard(stack)) {
                    poseStack.pushPose();
                    poseStack.scale(ModAllayRenderer.CARD_SCALE, ModAllayRenderer.CARD_SCALE, ModAllayRenderer.CARD_SCALE);
                    HeldItemLayer.drawItem(poseStack, bone, stack, animatable, draw, packedLight);
                    poseStack.popPose();
                    return;
                }

                HeldItemLayer.drawItem(poseStack, bone, stack, animatable, draw, packedLight);
                return;
            }

            poseStack.pushPose();
            poseStack.translate(ModAllayRenderer.WIELD_HAND_X, ModAllayRenderer.WIELD_HAND_Y, 0.0F);

            // The death scythe has its own hand shift, a 15-degree lean instead of 40, and a 0.32
            // grip offset.
            boolean scythe = stack.is(ModItems.DEATH_SCYTHE.get());
            if (scythe) {
                poseStack.translate(ModAllayRenderer.SCYTHE_HAND_SHIFT_X, ModAllayRenderer.SCYTHE_HAND_SHIFT_Y, ModAllayRenderer.SCYTHE_HAND_SHIFT_Z);
            }

            poseStack.rotateDegrees(Axis.XP, scythe ? -ModAllayRenderer.SCYTHE_LEAN : -ModAllayRenderer.WIELD_FORWARD_LEAN);
            poseStack.rotateDegrees(Axis.YP, ModAllayRenderer.wieldTurn(stack));
            poseStack.rotateDegrees(Axis.ZP, 45.0F);
            poseStack.scale(ModAllayRenderer.WIELD_SCALE, ModAllayRenderer.WIELD_SCALE, ModAllayRenderer.WIELD_SCALE);

            float grip = scythe ? ModAllayRenderer.SCYTHE_HANDLE_OFFSET : ModAllayRenderer.WIELD_HANDLE_OFFSET;
            poseStack.translate(grip, grip, 0.0F);

            if (FisherJob.isFisherTool(stack)) {
                this.allayRenderer.captureRodTip(poseStack);
            }

            HeldItemLayer.drawItem(poseStack, bone, stack, animatable, draw, packedLight);
            poseStack.popPose();
        }

        /**
         * Scales the block's shape so its longest side is 0.548625 and centres it on the pivot. A
         * full cube and a slab (1 by 0.5 by 1) both get scale 0.548625.
         */
        private static void renderBlockForBone(PoseStack poseStack, BlockState state, AllayDraw draw, int packedLight) {
            AABB shape = state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).bounds();
            double maxDimension = Math.max(shape.getXsize(), Math.max(shape.getYsize(), shape.getZsize()));
            // A shape with no extent is treated as one block, which keeps the scale finite.
            if (maxDimension <= 0.0) {
                maxDimension = 1.0;
            }
            float scale = (float) (ModAllayRenderer.HELD_BLOCK_TARGET_SIZE / maxDimension);
            Vec3 center = shape.getCenter();

            poseStack.pushPose();
            poseStack.translate(-center.x * scale, -center.y * scale, -center.z * scale);
            poseStack.scale(scale, scale, scale);
            // Blocks with a bites property are turned -90 degrees about their centre.
            if (state.hasProperty(BlockStateProperties.BITES) || state.getProperties().stream().anyMatch(property -> property.getName().equals("bites"))) {
                poseStack.translate(center.x, center.y, center.z);
                poseStack.rotateDegrees(Axis.YP, -90.0F);
                poseStack.translate(-center.x, -center.y, -center.z);
            }
            draw.block(state, poseStack, packedLight);
            poseStack.popPose();
        }
    }

    /**
     * Only a plain block item qualifies, one whose description ID matches its block's, and only
     * while nothing is being eaten. Plants and blocks not rendered as models stay items.
     */
    @Nullable
    private static BlockState heldBlock(AbstractModAllay allay, ItemStack stack) {
        if (allay.getEatingItem().isEmpty() && stack.getItem() instanceof BlockItem blockItem
            && blockItem.getDescriptionId().equals(blockItem.getBlock().getDescriptionId())) {
            if (blockItem.getBlock() instanceof VegetationBlock) {
                return null;
            }

            BlockState state = blockItem.getBlock().defaultBlockState();
            if (state.getRenderShape() != RenderShape.MODEL) {
                return null;
            }

            // A bites count greater than zero is applied only if the block's "bites" property
            // allows that value.
            int bites = allay.getHeldBites();
            if (bites > 0) {
                for (Property<?> property : state.getProperties()) {
                    if (property instanceof IntegerProperty integer && integer.getName().equals("bites") && integer.getPossibleValues().contains(bites)) {
                        state = state.setValue(integer, bites);
                    }
                }
            }

            // An active station shows the block lit and open, where it has those properties.
            if (allay.isStationActive()) {
                if (state.hasProperty(BlockStateProperties.LIT)) {
                    state = state.setValue(BlockStateProperties.LIT, true);
                }
                if (state.hasProperty(BlockStateProperties.OPEN)) {
                    state = state.setValue(BlockStateProperties.OPEN, true);
                }
            }
            return state;
        }
        return null;
    }

    /**
     * Fishing rods and on-a-stick items turn +90 degrees, everything else -90 degrees.
     */
    private static float wieldTurn(ItemStack stack) {
        return !(stack.getItem() instanceof FishingRodItem) && !(stack.getItem() instanceof FoodOnAStickItem) ? CAKE_TURN : -CAKE_TURN;
    }

    private static boolean isWieldable(ItemStack stack) {
        return AbstractModAllay.isWieldable(stack);
    }

    /**
     * Maps, empty maps, banners, the barrier and the allay compass are drawn at the 0.6 card
     * scale.
     */
    private static boolean isBigFlatCard(ItemStack stack) {
        return stack.getItem() instanceof MapItem
            || stack.getItem() instanceof EmptyMapItem
            || stack.getItem() instanceof BannerItem
            || stack.is(Items.BARRIER)
            || stack.is(ModItems.ALLAY_COMPASS.get());
    }

    /**
     * True only when heldStack returned the main-hand stack object itself, nothing overrode it,
     * and the allay is not at an anvil.
     */
    private static boolean showsJobTool(AbstractModAllay allay) {
        ItemStack main = allay.getMainHandItem();
        return !main.isEmpty() && ModAllayRenderer.heldStack(allay) == main && !allay.isAtAnvil();
    }

    /**
     * Name of the prop set to show, checked in this order; the first match wins. Null when no prop
     * applies and no job tool shows.
     */
    @Nullable
    static String heldProp(AbstractModAllay allay) {
        if (allay.showsFlute()) {
            return FLUTE_PROP;
        }
        if (ModAllayRenderer.isBendingRod(allay)) {
            return FISHING_ROD_PROP;
        }
        if (ModAllayRenderer.isShearingProps(allay)) {
            return SHEPHERD_PROP;
        }

        if (ModAllayRenderer.isMovingShears(allay)) {
            return SHEARS_PROP;
        }
        if (ModAllayRenderer.showsCan(allay)) {
            return WATERING_CAN_PROP;
        }

        if (ModAllayRenderer.isRanchingProps(allay)) {
            return RANCHER_PROP;
        }
        if (allay.isBeekeeping() && allay.getEatingItem().isEmpty() && allay.anyRunning("bee_once")) {
            return BEEKEEPER_PROP;
        }

        if (ModAllayRenderer.isSmeltingProps(allay)) {
            return SMELTER_PROP;
        }

        if (ModAllayRenderer.isChefProps(allay)) {
            return CHEF_PROP;
        }

        if (allay.showsCartoProps() && allay.getEatingItem().isEmpty()) {
            return CARTOGRAPHER_PROP;
        }

        if (((allay.isBuildMoment() && allay.getEatingItem().isEmpty() && allay.anyRunning("build_once"))
                || allay.holdsMalletAtRest()) && !allay.putsMalletBy()) {
            return BUILDER_PROP;
        }

        if (!ModAllayRenderer.showsJobTool(allay)) {
            return null;
        }

        ItemStack main = allay.getMainHandItem();
        // A shown job tool maps to a prop name only for the beekeeper and cartographer tools.
        return BeekeeperJob.isBeekeeperTool(main) ? "bee_smoker" : CartographerJob.isCartographerTool(main) ? "hand_spyglass" : null;
    }

    static boolean isChefProps(AbstractModAllay allay) {
        return allay.showsChefProps() && allay.getEatingItem().isEmpty();
    }

    static boolean isSmeltingProps(AbstractModAllay allay) {
        return allay.isSmelting() && allay.getEatingItem().isEmpty() && allay.anyRunning("smelt_once");
    }

    /**
     * sm_flint and sm_steel never get an item, and nor does any sm_ bone scaled below 0.5. The
     * shovel bone gets the cached iron shovel; other sm_ bones get the smelt item, or null when it
     * is empty.
     */
    @Nullable
    private static ItemStack smeltItemOn(GeoBone bone, AbstractModAllay allay) {
        String name = bone.name();
        if (!name.startsWith("sm_") || name.equals("sm_flint") || name.equals("sm_steel") || Bones.scaleX(bone) < 0.5F) {
            return null;
        }

        if (name.equals("sm_shovel")) {
            if (ModAllayRenderer.smeltShovel == null) {
                ModAllayRenderer.smeltShovel = new ItemStack(Items.IRON_SHOVEL);
            }
            return ModAllayRenderer.smeltShovel;
        }

        return allay.getSmeltItem().isEmpty() ? null : allay.getSmeltItem();
    }

    static boolean isShearingProps(AbstractModAllay allay) {
        return allay.isShearing() && allay.getEatingItem().isEmpty() && allay.anyRunning("shear", "shear_once");
    }

    static boolean isRanchingProps(AbstractModAllay allay) {
        return allay.isRanching() && allay.getEatingItem().isEmpty() && allay.anyRunning("ranch", "ranch_once");
    }

    static boolean isMovingCan(AbstractModAllay allay) {
        return allay.isGardening() && allay.getEatingItem().isEmpty();
    }

    /**
     * True while the can moves in gardening, or when the gardener tool is the shown job tool.
     */
    public static boolean showsCan(AbstractModAllay allay) {
        return ModAllayRenderer.isMovingCan(allay)
            || GardenerJob.isGardenerTool(allay.getMainHandItem()) && ModAllayRenderer.showsJobTool(allay);
    }

    static boolean isMovingShears(AbstractModAllay allay) {
        return allay.getMainHandItem().is(Items.SHEARS)
                && allay.getEatingItem().isEmpty()
                && (allay.isShearing() || ModAllayRenderer.showsJobTool(allay));
    }

    static boolean isBendingRod(AbstractModAllay allay) {
        return allay.getMainHandItem().is(Items.FISHING_ROD)
                && allay.getEatingItem().isEmpty()
                && (allay.isFishing() || ModAllayRenderer.showsJobTool(allay));
    }

    /**
     * Order of precedence: the presented item, then the scythe for a death robe, then empty while
     * drinking or holding a back item, then the eaten item, the job load and finally the main
     * hand.
     */
    private static ItemStack heldStack(AbstractModAllay allay) {
        ItemStack presented = allay.getPresentedItem();
        if (!presented.isEmpty()) {
            return presented;
        }

        if (allay.wearsDeathRobe()) {
            return new ItemStack(ModItems.DEATH_SCYTHE.get());
        }

        if (allay.isDrinking()) {
            return ItemStack.EMPTY;
        }

        if (ArmMovesClient.holdsBackItemOf(allay)) {
            return ItemStack.EMPTY;
        }
        ItemStack eating = allay.getEatingItem();
        if (!eating.isEmpty()) {
            return eating;
        }

        ItemStack haul = allay.getJobLoad();
        return haul.isEmpty() ? allay.getItemInHand(InteractionHand.MAIN_HAND) : haul;
    }
    /**
     * GeckoLib armour layer for the head, body and both arms. Body and arm pieces are drawn only
     * when showsChestplate is true; the head takes helmets and skulls only.
     */
    private static final class HelmetLayer extends ItemArmorGeoLayer<AbstractModAllay, Void, AllayRenderState> {
        private static final String HEAD_BONE = "h_head";

        /**
         * Player part sizes in pixels: the head is 8 wide, the body 8 by 12 by 4 and each arm 4 by
         * 12 by 4.
         */
        private static final double PLAYER_HEAD = 8.0;

        private static final String BODY_BONE = "body";

        private static final String RIGHT_ARM = "right_arm";

        private static final String LEFT_ARM = "left_arm";
        private static final float[] PLAYER_BODY = {8.0F, 12.0F, 4.0F};

        private static final float[] PLAYER_ARM = {4.0F, 12.0F, 4.0F};
        private static final List<RenderData> BONES = List.of(RenderData.head(HelmetLayer.HEAD_BONE), RenderData.body(HelmetLayer.BODY_BONE), RenderData.rightArm(HelmetLayer.RIGHT_ARM), RenderData.leftArm(HelmetLayer.LEFT_ARM));

        HelmetLayer(ModAllayRenderer renderer, EntityRendererProvider.Context context) {
            super(renderer, context);
        }

        protected List<RenderData> getRelevantBones(RenderPassInfo<AllayRenderState> renderPassInfo) {
            return HelmetLayer.BONES;
        }

        @Override
        protected ItemStack getEquipmentStack(RenderPassInfo<AllayRenderState> renderPassInfo, GeoBone bone, RenderData renderData) {
            ItemStack stack = super.getEquipmentStack(renderPassInfo, bone, renderData);

            // Chest bones show the equipped stack only when showsChestplate is true, and nothing
            // otherwise.
            if (HelmetLayer.isChestBone(bone)) {
                AbstractModAllay allay = renderPassInfo.renderState().allay;
                return allay != null && allay.showsChestplate() ? stack : ItemStack.EMPTY;
            }

            boolean skull = stack.getItem() instanceof BlockItem block && block.getBlock() instanceof AbstractSkullBlock;
            return !AbstractModAllay.isHelmet(stack) && !skull ? ItemStack.EMPTY : stack;
        }

        /**
         * For chest bones, the scale is the allay's box divided by the player part. A 6-wide body
         * box against the player's 8 gives 0.75 on X. No box means scale 1.
         */
        protected Vec3 getScaleFactorForBone(GeoBone bone, ModelPart modelPart) {
            if (HelmetLayer.isChestBone(bone)) {
                float[] box = HelmetLayer.chestBox(bone);
                float[] player = bone.name().equals(HelmetLayer.BODY_BONE) ? HelmetLayer.PLAYER_BODY : HelmetLayer.PLAYER_ARM;
                return box == null ? new Vec3(1.0, 1.0, 1.0)
                    : new Vec3((box[3] - box[0]) / player[0],
                        (box[4] - box[1]) / player[1],
                        (box[5] - box[2]) / player[2]);
            }

            if (Bones.cubes(bone).isEmpty() || ((ModelPartAccess)modelPart).allayfolks$cubes().isEmpty()) {
                return new Vec3(1.0, 1.0, 1.0);
            }

            GeoCube head = NightcapLayer.headCube(bone);
            ModelPart.Cube armorCube = ((ModelPartAccess)modelPart).allayfolks$cubes().getFirst();
            // A 9-wide cube is the vanilla helmet; any other size is sized as a plain 8-pixel head
            boolean ownModel = armorCube.maxX - armorCube.minX != 9.0F;
            // A 6-wide head cube gives 6/9 ≈ 0.667 with the 9-wide vanilla helmet, or 6/8 = 0.75
            // for any other helmet model.
            return new Vec3(head.size().x() / (ownModel ? HelmetLayer.PLAYER_HEAD : Math.abs(armorCube.maxX - armorCube.minX)),
                head.size().y() / (ownModel ? HelmetLayer.PLAYER_HEAD : Math.abs(armorCube.maxY - armorCube.minY)),
                head.size().z() / (ownModel ? HelmetLayer.PLAYER_HEAD : Math.abs(armorCube.maxZ - armorCube.minZ)));
        }

        /**
         * For head bones with cubes, runs GeckoLib's updater and then moves the part to the neck
         * point, with its rotation cleared. The offset is divided by relativeScale because the
         * part is drawn under that scale.
         */
        @Override
        protected RenderPassInfo.BoneUpdater<AllayRenderState> positionModelPartFromBone(
            RenderPassInfo<AllayRenderState> info, GeoBone wearerBone, ModelPart modelPart,
            HumanoidModel humanoidModel, RenderData renderData,
            GeoArmorRenderer<?, HumanoidRenderState> armorRenderer, HumanoidRenderState humanoidRenderState, Vec3 relativeScale) {
            RenderPassInfo.BoneUpdater<AllayRenderState> gecko = super.positionModelPartFromBone(info, wearerBone, modelPart, humanoidModel, renderData,
                armorRenderer, humanoidRenderState, relativeScale);

            if (Bones.cubes(wearerBone).isEmpty()) {
                return gecko;
            }

            if (HelmetLayer.isChestBone(wearerBone)) {
                return gecko;
            }

            float[] neck = HelmetLayer.neckOf(NightcapLayer.headCube(wearerBone));
            return (pass, snapshots) -> {
                gecko.run(pass, snapshots);
                modelPart.setPos(-neck[0] / (float)relativeScale.x,
                    -neck[1] / (float)relativeScale.y, neck[2] / (float)relativeScale.z);
                modelPart.xRot = 0.0F;
                modelPart.yRot = 0.0F;
                modelPart.zRot = 0.0F;
            };
        }

        @Override
        protected void renderVanillaEquippable(
            RenderPassInfo<AllayRenderState> info, SubmitNodeCollector collector,
            RenderData renderData, GeoBone bone, ItemStack stack, PoseStack poseStack, Model<?> model,
            ModelPart modelPart, ResourceKey<EquipmentAsset> asset) {
            if (Bones.cubes(bone).isEmpty()) {
                super.renderVanillaEquippable(info, collector, renderData, bone, stack, poseStack, model, modelPart, asset);
                return;
            }

            if (HelmetLayer.isChestBone(bone)) {
                float[] box = HelmetLayer.chestBox(bone);
                if (box == null) return;
                float[] player = bone.name().equals(HelmetLayer.BODY_BONE) ? HelmetLayer.PLAYER_BODY : HelmetLayer.PLAYER_ARM;
                // cx and cy are the player part's box centre relative to its pivot, in pixels: the
                // body is 6 down, the right arm 1 to one side and 4 down, the left arm the other
                // way.
                float cx = bone.name().equals(HelmetLayer.RIGHT_ARM) ? -1.0F : bone.name().equals(HelmetLayer.LEFT_ARM) ? 1.0F : 0.0F;
                float cy = bone.name().equals(HelmetLayer.BODY_BONE) ? 6.0F : 4.0F;
                float sx = (box[3] - box[0]) / player[0];
                float sy = (box[4] - box[1]) / player[1];
                float mx = (box[0] + box[3]) / 2.0F;
                float my = (box[1] + box[4]) / 2.0F;
                float mz = (box[2] + box[5]) / 2.0F;
                poseStack.pushPose();
                // Moves the piece so that its scaled player-centre offset lands on the centre of
                // the allay's box. The pixel values are divided by 16 to give blocks.
                poseStack.translate((-(mx - bone.pivotX()) - sx * cx) / 16.0F,
                    (-(my - bone.pivotY()) - sy * cy) / 16.0F, (mz - bone.pivotZ()) / 16.0F);
                super.renderVanillaEquippable(info, collector, renderData, bone, stack, poseStack,
                    model, modelPart, asset);
                poseStack.popPose();
                return;
            }

            // Helmets are moved so the neck point, relative to the bone pivot, becomes the origin.
            // X and Y are negated; Z is not.
            float[] neck = HelmetLayer.neckOf(NightcapLayer.headCube(bone));
            poseStack.pushPose();
            poseStack.translate(-(neck[0] - bone.pivotX()) / 16.0F, -(neck[1] - bone.pivotY()) / 16.0F, (neck[2] - bone.pivotZ()) / 16.0F);
            super.renderVanillaEquippable(info, collector, renderData, bone, stack, poseStack, model, modelPart, asset);
            poseStack.popPose();
        }

        private static boolean isChestBone(GeoBone bone) {
            return bone.name().equals(HelmetLayer.BODY_BONE) || bone.name().equals(HelmetLayer.RIGHT_ARM) || bone.name().equals(HelmetLayer.LEFT_ARM);
        }

        // Pixel bounds (min xyz, max xyz) of the torso cubes of the body, or of the largest cube of an arm.
        @Nullable
        private static float[] chestBox(GeoBone bone) {
            // The body joins every 6-by-3 cube into one box. An arm keeps the single cube of
            // largest volume, and a later cube replaces it only if strictly larger. The result is
            // null when no cube qualifies.
            float[] box = null;
            float biggest = 0.0F;
            for (GeoCube cube : Bones.cubes(bone)) {
                boolean body = bone.name().equals(HelmetLayer.BODY_BONE);
                if (body && (Math.round(cube.size().x()) != 6L || Math.round(cube.size().z()) != 3L)) {
                    continue;
                }
                float volume = (float)(cube.size().x() * cube.size().y() * cube.size().z());
                if (!body && volume <= biggest) {
                    continue;
                }

                float[] own = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                    -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
                for (GeoQuad quad : cube.quads()) {
                    if (quad == null) continue;
                    for (GeoVertex vertex : quad.vertices()) {
                        float[] at = {vertex.posX() * 16.0F, vertex.posY() * 16.0F, vertex.posZ() * 16.0F};
                        for (int i = 0; i < 3; i++) {
                            own[i] = Math.min(own[i], at[i]);
                            own[i + 3] = Math.max(own[i + 3], at[i]);
                        }
                    }
                }

                if (body && box != null) {
                    for (int i = 0; i < 3; i++) {
                        own[i] = Math.min(own[i], box[i]);
                        own[i + 3] = Math.max(own[i + 3], box[i + 3]);
                    }
                }
                box = own;
                biggest = volume;
            }
            return box;
        }

        // Bottom centre of the head cube, in pixels.
        static float[] neckOf(GeoCube head) {
            // Vertex positions are in blocks. Multiplying (min + max) by 8 gives the mid-point in
            // pixels, and minY times 16 gives the bottom.
            float minX = Float.MAX_VALUE;
            float maxX = -Float.MAX_VALUE;
            float minY = Float.MAX_VALUE;
            float minZ = Float.MAX_VALUE;
            float maxZ = -Float.MAX_VALUE;
            for (GeoQuad quad : head.quads()) {
                if (quad == null) continue;
                for (GeoVertex vertex : quad.vertices()) {
                    minX = Math.min(minX, vertex.posX());
                    maxX = Math.max(maxX, vertex.posX());
                    minY = Math.min(minY, vertex.posY());
                    minZ = Math.min(minZ, vertex.posZ());
                    maxZ = Math.max(maxZ, vertex.posZ());
                }
            }

            return new float[] {
                (minX + maxX) * 8.0F,
                minY * 16.0F,
                (minZ + maxZ) * 8.0F};
        }
    }

    /**
     * Name tags are never shown in GUI renders.
     */
    @Override
    public boolean shouldShowName(AbstractModAllay allay, double distToCameraSq) {
        return !allay.inGui && super.shouldShowName(allay, distToCameraSq);
    }
    public static boolean hasCap(AbstractModAllay allay) {
        return allay instanceof MushroomAllay;
    }

    // Cap cubes sit entirely above the top of the head cube.
    private static boolean isCapCube(GeoBone head, GeoCube cube) {
        // The 0.001 tolerance lets a cap cube that starts exactly at the head's top count.
        return ModAllayRenderer.lowest(cube) >= ModAllayRenderer.highest(NightcapLayer.headCube(head)) - 0.001F;
    }

    /**
     * Returns Float.MAX_VALUE for a cube with no quads; highest returns -Float.MAX_VALUE.
     */
    private static float lowest(GeoCube cube) {
        float y = Float.MAX_VALUE;
        for (GeoQuad quad : cube.quads()) {
            if (quad == null) continue;
            for (GeoVertex vertex : quad.vertices()) {
                y = Math.min(y, vertex.posY());
            }
        }

        return y;
    }

    private static float highest(GeoCube cube) {
        float y = -Float.MAX_VALUE;
        for (GeoQuad quad : cube.quads()) {
            if (quad == null) continue;
            for (GeoVertex vertex : quad.vertices()) {
                y = Math.max(y, vertex.posY());
            }
        }

        return y;
    }

    /**
     * Draws only the cap cubes of the variant's baked head, scaled and moved down by the head's
     * top, so the cap's base sits at the origin. It draws nothing if the model has no h_head.
     */
    public void renderCap(AbstractModAllay allay, PoseStack poseStack, AllayDraw bufferSource, float scale, int packedLight) {
        GeoBone head = this.getGeoModel().getBakedModel(ModAllayModel.modelOf(allay)).getBone("h_head").orElse(null);
        if (head == null) return;

        VertexConsumer buffer = bufferSource.getBuffer(RenderTypes.entityCutout(ModAllayModel.textureOf(allay)));
        float base = ModAllayRenderer.highest(NightcapLayer.headCube(head));
        poseStack.pushPose();
        poseStack.scale(scale, scale, scale);
        poseStack.translate(0.0F, -base, 0.0F);
        for (GeoCube cube : Bones.cubes(head)) {
            if (ModAllayRenderer.isCapCube(head, cube)) {
                ModAllayRenderer.drawCube(poseStack, cube, buffer, packedLight, OverlayTexture.NO_OVERLAY, -1);
            }
        }

        poseStack.popPose();
    }

    /**
     * Places the hull at the surface, faces it along the body yaw and halves it. The -1, -1, 1
     * flip and 90-degree turn are the same ones the vanilla boat renderer uses.
     */
    private void renderBoat(AbstractModAllay allay, double surface, float partialTick, PoseStack poseStack, AllayDraw draw, int packedLight) {
        poseStack.pushPose();
        poseStack.translate(0.0, surface - BOAT_BELOW_SURFACE, 0.0);
        poseStack.rotateDegrees(Axis.YP, 180.0F - Mth.rotLerp(partialTick, allay.yBodyRotO, allay.yBodyRot));
        poseStack.scale(BOAT_SCALE, BOAT_SCALE, BOAT_SCALE);
        poseStack.translate(0.0F, 0.375F, 0.0F);

        poseStack.scale(-1.0F, -1.0F, 1.0F);

        poseStack.rotateDegrees(Axis.YP, 90.0F);
        // The paddles sway in opposite directions. The right paddle's yaw mirrors the left one's
        // through π minus the sweep.
        float sway = Mth.sin((allay.tickCount + partialTick) * PADDLE_SWAY_SPEED) * PADDLE_SWAY;
        this.leftPaddle.xRot = -PADDLE_DIP + sway;
        this.leftPaddle.yRot = PADDLE_SWEEP;
        this.rightPaddle.xRot = -PADDLE_DIP - sway;
        this.rightPaddle.yRot = Mth.PI - PADDLE_SWEEP;
        this.boatModel.root().render(poseStack, draw.getBuffer(this.boatModel.renderType(ModAllayRenderer.boatTexture(allay))), packedLight, OverlayTexture.NO_OVERLAY);
        this.boatWaterPatch.render(poseStack, draw.getBuffer(RenderTypes.waterMask()), packedLight, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }

    // Height of the water surface relative to the allay's feet, searching from a block above down to three below.
    @Nullable
    private static Double waterSurfaceBelow(AbstractModAllay allay, float partialTick) {
        Vec3 pos = allay.getPosition(partialTick);
        BlockPos.MutableBlockPos check = new BlockPos.MutableBlockPos();
        // Scans from one block above the feet downward and returns at the first water block
        // without water above it, so the highest surface in range wins. Null means no surface was
        // found.
        for (int dy = 1; dy >= -SURFACE_SEARCH_DEPTH; dy--) {
            check.set(pos.x, pos.y + dy, pos.z);
            FluidState fluid = allay.level().getFluidState(check);
            if (!fluid.is(FluidTags.WATER) || allay.level().getFluidState(check.above()).is(FluidTags.WATER)) {
                continue;
            }

            // Gives the surface height relative to the feet. With feet at 64.3, and a top water
            // block at Y 63 with fluid height h, the result is 63 + h - 64.3.
            return check.getY() + fluid.getHeight(allay.level(), check) - pos.y;
        }

        return null;
    }

    /**
     * Chooses a vanilla boat wood for each variant ID; any other ID gets oak.
     */
    static String boatWood(AbstractModAllay allay) {
        return switch (allay.getVariantId()) {
            case "mushroom" -> "dark_oak";
            case "axolotl" -> "cherry";
            case "spirit" -> "birch";
            case "sculk" -> "spruce";
            case "undead" -> "birch";
            case "ender" -> "jungle";
            case "blaze" -> "acacia";
            case "bee" -> "bamboo";
            case "golem" -> "birch";
            case "slime" -> "mangrove";
            default -> "oak";
        };
    }

    private static Identifier boatTexture(AbstractModAllay allay) {
        return Identifier.withDefaultNamespace("textures/entity/boat/" + ModAllayRenderer.boatWood(allay) + ".png");
    }
    /**
     * An allay hidden by PossessedGlow or at backpack phase 2 or more is never drawn. Otherwise it
     * is drawn when normally visible, when its box at the pushed boat's stern is in view, or when
     * the line to its bobber is.
     */
    @Override
    public boolean shouldRender(AbstractModAllay animatable, Frustum frustum, double camX, double camY, double camZ, float partialTicks) {
        if (PossessedGlow.hides(animatable)) return false;

        if (animatable.backpackPhase() >= 2) return false;
        if (super.shouldRender(animatable, frustum, camX, camY, camZ, partialTicks)) return true;

        if (animatable.isPushingBoat() && animatable.getOwner() != null && animatable.getOwner().getVehicle() instanceof AbstractBoat boat) {
            Vec3 stern = AllayBoatPush.sternOf(boat.position(), boat.getYRot());
            // The allay's box is moved to the stern and inflated by 0.5 before the frustum test.
            AABB drawn = animatable.getBoundingBox().move(stern.subtract(animatable.position())).inflate(0.5);
            return frustum.isVisible(drawn);
        }
        // LINE_RANGE squared, the same range postRenderPass uses for the line.
        if (animatable.distanceToSqr(camX, camY, camZ) > LINE_RANGE * LINE_RANGE) return false;

        // Keep drawing while the fishing line to the bobber is in view
        return animatable.getBobber().map(water -> frustum.isVisible(animatable.getBoundingBox().minmax(new AABB(water)))).orElse(false);
    }
    /**
     * Draws everything that uses the poses captured during this allay's bone pass, after
     * GeckoLib's own post pass. All of it is queued into one AllayDraw, which is flushed at the
     * end.
     */
    @Override
    public void postRenderPass(RenderPassInfo<AllayRenderState> info, SubmitNodeCollector renderTasks) {
        super.postRenderPass(info, renderTasks);
        AbstractModAllay allay = info.renderState().allay;
        if (allay == null) return;

        float partialTick = info.renderState().partialTick;
        PoseStack poseStack = info.poseStack();
        int packedLight = info.packedLight();
        AllayDraw draw = new AllayDraw(renderTasks);
        if (HarvestedCrops.flying(allay)) {
            Vec3 at = allay.getPosition(partialTick);
            // Fist points are relative to the entity, so they are added to the interpolated
            // position before being passed on.
            HarvestedCrops.render(allay, partialTick, at,
                this.rightFist == null ? null : at.add(this.rightFist), this.leftFist == null ? null : at.add(this.leftFist),
                this.baseTurn, poseStack, draw);
        }

        // Probe logging needs both fists captured and an animal being petted.
        if (!allay.inGui && ScreenPreview.probing && this.rightFist != null && this.leftFist != null) {
            Entity petted = PettedAnimals.pettedBy(allay);
            if (petted != null && PettedAnimals.probeDue(allay)) {
                Vec3 at = allay.getPosition(partialTick);
                AABB box = petted.getBoundingBox().move(petted.getPosition(partialTick).subtract(petted.position()));
                AllayFolks.LOGGER.info("allayfolks probe: fists t {} {} R {} L {} (to its box) | {}",
                    allay.tickCount, PettedAnimals.describe(petted),
                    String.format("%.3f", boxDistance(box, at.add(this.rightFist))),
                    String.format("%.3f", boxDistance(box, at.add(this.leftFist))),
                    allay.getPouring());
            }
        }

        if (!allay.inGui && BuilderProps.playing(allay)) {
            BuilderProps.render(allay, partialTick, allay.getPosition(partialTick), poseStack, draw);
        }

        if (!allay.inGui && FarmProps.playing(allay)) {
            FarmProps.render(allay, partialTick, allay.getPosition(partialTick), poseStack, draw);
            Vec3 fruit = ScreenPreview.probing ? FarmProps.fruitSpot(allay, partialTick) : null;
            if (fruit != null && this.rightFist != null && this.leftFist != null) {
                Vec3 at = allay.getPosition(partialTick);
                AllayFolks.LOGGER.info("allayfolks probe: fruit {} t {} R {} L {} pos {}",
                    FarmProps.describe(allay, partialTick), String.format("%.2f", allay.tickCount + partialTick),
                    String.format("%.3f", fruit.distanceTo(at.add(this.rightFist))),
                    String.format("%.3f", fruit.distanceTo(at.add(this.leftFist))),
                    String.format("%.3f %.3f %.3f", at.x, at.y, at.z));
                Vec3 r = at.add(this.rightFist);
                Vec3 l = at.add(this.leftFist);
                AllayFolks.LOGGER.info("allayfolks probe: fists {} R {} {} {} L {} {} {}",
                    FarmProps.describe(allay, partialTick),
                    String.format("%.4f", r.x), String.format("%.4f", r.y), String.format("%.4f", r.z),
                    String.format("%.4f", l.x), String.format("%.4f", l.y), String.format("%.4f", l.z));
            }
        }

        if (!allay.inGui && BlockMoves.playing(allay)) {
            BlockMoves.render(allay, partialTick, allay.getPosition(partialTick), poseStack, draw);
        }

        if (!allay.inGui && GardenPlant.playing(allay)) {
            GardenPlant.render(allay, partialTick, allay.getPosition(partialTick), poseStack, draw);
        }

        // The boat uses the same surface search as the seat shift in preRenderPass, so hull and
        // rider match.
        Double surface = allay.isInFishingBoat() ? ModAllayRenderer.waterSurfaceBelow(allay, partialTick) : null;
        if (surface != null) {
            this.renderBoat(allay, surface, partialTick, poseStack, draw, packedLight);
        }

        if (allay.isHoldingReins() && allay.getVehicle() instanceof LivingEntity mount) {
            AllayReins.render(allay, mount, partialTick, poseStack, draw);
        }

        if (this.chopPropPose != null && !allay.getCatch().isEmpty()) {
            this.renderChopProp(allay, partialTick, poseStack, draw);
        }

        if (this.minedPose != null && !allay.getCatch().isEmpty()) {
            this.renderMinedOre(allay, partialTick, poseStack, draw);
        }

        boolean reeling = this.fishPose != null && !allay.getCatch().isEmpty();
        if (reeling) {
            this.renderCatch(allay, partialTick, poseStack, draw);
        }

        // The camera-distance check uses the render dispatcher. While reeling, no line is drawn
        // unless fishOnLine gives a point.
        if (allay.getBobber().isPresent() && this.entityRenderDispatcher.distanceToSqr(allay) <= LINE_RANGE * LINE_RANGE) {
            Vec3 fish = reeling ? this.fishOnLine(allay, partialTick) : null;

            if (!reeling || fish != null) {
                this.renderFishingLine(allay, allay.getBobber().get(), fish, partialTick, poseStack, draw, info);
            }
        }

        BlockPos anvil = allay.getRepairAnvil();
        if (anvil != null && !allay.getRepairItem().isEmpty()) {
            // Called whenever there is a repair item, which also keeps the cauldron's grow and
            // shrink animation running.
            ModAllayRenderer.renderOnAnvil(allay, anvil, partialTick, poseStack, draw);
        }

        if (PaceTool.showing && !allay.inGui) {
            PaceTool.renderLabel(allay, info, poseStack, draw);
        }

        draw.flush();
    }

    // Pops the lava cauldron in with a wobble when the pot appears, and shrinks it away when it goes.
    private static void renderCauldron(AbstractModAllay allay, @Nullable BlockPos pot, float partialTick, Vec3 at, PoseStack poseStack, AllayDraw draw) {
        // The animation state lives on the entity. A new pot, or a pot that returns while
        // shrinking, restarts the grow; a pot that disappears starts the shrink.
        if (pot != null && (!pot.equals(allay.potSeen) || allay.potGoing)) {
            allay.potSeen = pot;
            allay.potSince = allay.tickCount;
            allay.potGoing = false;
        } else if (pot == null && !allay.potGoing) {
            allay.potGoing = true;
            allay.potSince = allay.tickCount;
        }
        BlockPos shown = allay.potSeen;
        float t = (allay.tickCount - allay.potSince) + partialTick;
        float size;
        float stretch;
        // Shrinking: at k = 0.5 the size is 0.75 and the stretch 0.35. At k of 1 the state is
        // cleared and nothing is drawn.
        if (allay.potGoing) {
            float k = t / CAULDRON_GO_TICKS;
            if (k >= 1.0F) {
                allay.potSeen = null;
                allay.potGoing = false;
                return;
            }

            size = 1.0F - k * k;
            stretch = 0.35F * Mth.sin(Mth.PI * k);
        } else {
            // Growing: the size rises as 1 - (1 - g)³, and the stretch is a cosine at 2.5π per
            // unit of g that dies away. At g = 0 the size is 0 and the stretch 0.4; at g = 1 they
            // are 1 and 0.
            float g = Math.min(1.0F, t / CAULDRON_POP_TICKS);
            size = 1.0F - (1.0F - g) * (1.0F - g) * (1.0F - g);
            stretch = 0.4F * Mth.cos(7.853982F * g) * (1.0F - g);
        }
        float scale = 0.7F * size;
        poseStack.pushPose();
        poseStack.translate(shown.getX() + 0.5 - at.x, shown.getY() - at.y, shown.getZ() + 0.5 - at.z);
        // Stretching lengthens Y by (1 + stretch) and narrows X and Z by half that amount. The
        // block model is then centred on the pot.
        poseStack.scale(scale * (1.0F - stretch * 0.5F), scale * (1.0F + stretch), scale * (1.0F - stretch * 0.5F));
        poseStack.translate(-0.5, 0.0, -0.5);
        draw.block(Blocks.LAVA_CAULDRON.defaultBlockState(), poseStack, LightTexture.FULL_BRIGHT);
        poseStack.popPose();
    }

    /**
     * Nothing is drawn if the anvil position is air, not even the cauldron.
     */
    private static void renderOnAnvil(AbstractModAllay allay, BlockPos anvil, float partialTick, PoseStack poseStack, AllayDraw draw) {
        BlockState state = allay.level().getBlockState(anvil);
        if (state.isAir()) {
            return;
        }

        Direction facing = state.getOptionalValue(BlockStateProperties.HORIZONTAL_FACING).orElse(Direction.NORTH);
        Vec3 at = allay.getPosition(partialTick);
        float target = allay.getRepairTurns() * TURN_DEGREES;
        // The shown angle jumps straight to the target when more than 270 degrees off, and
        // otherwise closes 12% of the gap each time this runs.
        if (Math.abs(target - allay.repairTurnShown) > TURN_DEGREES * 2.0F) {
            allay.repairTurnShown = target;
        }
        allay.repairTurnShown += (target - allay.repairTurnShown) * TURN_EASE;
        // The item hops while it turns, highest mid-turn
        float left = Math.min(1.0F, Math.abs(target - allay.repairTurnShown) / TURN_DEGREES);
        double hop = TURN_HOP * Mth.sin(Mth.PI * left);
        BlockPos pot = allay.getRepairPot();
        if (pot != null || allay.potSeen != null) {
            ModAllayRenderer.renderCauldron(allay, pot, partialTick, at, poseStack, draw);
        }

        // The cauldron is drawn before this check, so it still shows while the item is in the
        // tongs. smithSeconds is converted to ticks here.
        if (RepairerJob.inTongs(allay.getSmithStyle(), allay.smithSeconds(partialTick) * 20.0F)) {
            return;
        }

        poseStack.pushPose();
        // The item lies flat on the anvil's top plus half a pixel, is turned from the anvil's
        // facing by the shown angle, and is lit fully while hot.
        poseStack.translate(anvil.getX() + 0.5 - at.x, anvil.getY() + Anvils.height(allay.level(), anvil) + 0.03125 + hop - at.y, anvil.getZ() + 0.5 - at.z);
        poseStack.rotateDegrees(Axis.YP, -facing.toYRot() + allay.repairTurnShown);
        poseStack.rotateDegrees(Axis.XP, 90.0F);
        poseStack.rotateDegrees(Axis.ZP, 45.0F);
        poseStack.scale(0.55F, 0.55F, 0.55F);
        int light = allay.isRepairHot() ? LightTexture.FULL_BRIGHT
            : LightCoordsUtil.getLightCoords(allay.level(), anvil.above());
        draw.item(allay.getRepairItem(), ItemDisplayContext.FIXED, poseStack, light, null, allay.level(), allay.getId());
        poseStack.popPose();
    }
    /**
     * Translucent while overlapping a player, and for spirit allays with any skin other than
     * "spirit_alive". Otherwise GeckoLib's default is used.
     */
    @Override
    @Nullable
    public RenderType getRenderType(AllayRenderState renderState, Identifier texture) {
        if (renderState.overlappingPlayer) {
            return RenderTypes.entityTranslucentCull(texture);
        }
        if (renderState.allay instanceof SpiritAllay && !"spirit_alive".equals(renderState.allay.getSkinId())) {
            return RenderTypes.entityTranslucentCull(texture);
        }
        return super.getRenderType(renderState, texture);
    }
    /**
     * Queries the world for any player whose box intersects the allay's, except during a backpack
     * phase. Both addRenderData and getRenderColor call it.
     */
    private static boolean isOverlappingPlayer(AbstractModAllay animatable) {
        if (animatable.backpackPhase() != 0) return false;

        return !animatable.level().getEntitiesOfClass(Player.class,
            animatable.getBoundingBox(), player -> true).isEmpty();
    }

    /**
     * While overlapping a player, the alpha drops to 140 of 255, about 55%, and the colour
     * channels stay unchanged.
     */
    @Override
    public int getRenderColor(AbstractModAllay animatable, @Nullable Void relatedObject, float partialTick) {
        int color = super.getRenderColor(animatable, relatedObject, partialTick);

        if (ModAllayRenderer.isOverlappingPlayer(animatable)) {
            // See-through while overlapping a player
            return ARGB.color(140, ARGB.red(color), ARGB.green(color), ARGB.blue(color));
        }

        return color;
    }
}
