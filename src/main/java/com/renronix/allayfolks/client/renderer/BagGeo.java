/*
 * Drives GeckoLib animation and rendering for the backpack. Bag holds animation state in two
 * controller slots. Layer turns play and show calls into RawAnimations that a controller picks up
 * on its next call. draw feeds a bag through one lazily created Renderer, which copies look,
 * placed and the bag itself into a State. Model picks the geo file and texture by look. The Glow
 * layer adds an eyes-type overlay when a _glow texture exists, records the rider bone's pose back
 * into Bag.rider during the pass and, in placed mode, draws only the back cubes of the hidden body
 * bone.
 */
package com.renronix.allayfolks.client.renderer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoObjectRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.geckolib.util.GeckoLibUtil;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.client.FinishedTriggers;
import com.renronix.allayfolks.entity.AllayAnimController;

import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;

/**
 * 背包的 GeckoLib 模型、动画与渲染（含发光层与放置态的背面绘制）。
 */
public final class BagGeo {
    private BagGeo() {}

    // ===== 动画 =====
    /** 背包动画对象：main 与 top 两个可叠加的动画槽。 */
    public static final class Bag implements GeoAnimatable {
        /**
         * GeckoLib's per-instance cache holds the controllers that registerControllers adds.
         */
        private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
        /**
         * Model and texture paths are built from this value. BackpackItemRenderer overwrites it
         * with the stack's look.
         */
        public String look = "basic";
        /** 渲染时记录的 rider 骨骼姿态；每次 draw 前清空。 */
        @Nullable public PoseStack.Pose rider;
        /** 放置态：隐藏 body 骨骼，只画其背面的方块。 */
        public boolean placed;
        private final Layer main;   // 主动画槽
        private final Layer top;    // 叠加动画槽

        /**
         * With zero blend ticks, both slots switch animations with no transition.
         */
        public Bag() { this(0); }

        /** 两个槽共用的过渡 tick 数。 */
        public Bag(int blendTicks) {
            this.main = new Layer(blendTicks);
            this.top = new Layer(blendTicks);
        }

        /** main 槽循环播放 animation.backpack.＜名＞。 */
        public void play(String anim) { main.play(anim); }

        /** main 槽单次播放 ＜名＞（不循环），"" 停止。 */
        public void show(String anim) { main.show(anim, main.blend); }

        /** main 槽立即切换、不过渡，并从头播放。 */
        public void showNow(String anim) { main.showNow(anim); }

        /** top 槽单次播放。 */
        public void showTop(String anim) { top.show(anim, top.blend); }

        /** top 槽立即切换、不过渡，并从头播放。 */
        public void showTopNow(String anim) { top.showNow(anim); }

        /** 调试名："main + top"（top 为空时省略）。 */
        public String animation() {
            // Example: main "open" with top "" gives "open"; with top "wave" it gives "open +
            // wave".
            return top.animation.isEmpty() ? main.animation : main.animation + " + " + top.animation;
        }

        public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
            // Each slot supplies its own controller, so the top animation runs alongside the main
            // one.
            controllers.add(main.controller("main"), top.controller("top"));
        }

        public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
    }

    /** 一个动画槽：当前动画、循环/单次、过渡与重启。 */
    private static final class Layer {
        /**
         * Default transition for this slot's controller and for show calls made through Bag.
         */
        final int blend;
        String animation = "";       // 当前动画名（相同则不重建），也作调试名
        /**
         * Starts as an empty RawAnimation until play or show supplies a clip.
         */
        RawAnimation raw = RawAnimation.begin();
        boolean repeat;              // 循环：播完后重置
        boolean restart;             // 下次控制器调用时从头播放
        int nowBlend;                // 当前使用的过渡 tick 数

        Layer(int blend) { this.blend = blend; }

        void play(String anim) {
            repeat = true;
            // raw is rebuilt only when the name changes, so calling play every frame keeps the
            // running clip. The 20-tick wait after the clip is part of each loop, because the
            // controller resets only once the whole sequence has finished.
            if (!anim.equals(animation)) { animation = anim; raw = RawAnimation.begin().thenPlay("animation.backpack." + anim).thenWait(20); }
        }

        void show(String anim, int blendTicks) {
            repeat = false;
            // An empty name leaves raw empty, and the controller then stops. nowBlend changes only
            // together with the name, so repeating the same show keeps the earlier blend.
            if (!anim.equals(animation)) { animation = anim; nowBlend = blendTicks; raw = anim.isEmpty() ? RawAnimation.begin() : RawAnimation.begin().thenPlay("animation.backpack." + anim); }
        }

        /**
         * Setting restart makes the clip replay from its start with no transition, even when the
         * name is unchanged and show therefore changed nothing.
         */
        void showNow(String anim) { show(anim, 0); nowBlend = 0; restart = true; }

        AnimationController<Bag> controller(String name) {
            return new AllayAnimController<>(name, blend, state -> {
                // An empty slot stops its controller instead of holding the last pose.
                if (animation.isEmpty()) return FinishedTriggers.stop(state);
                state.controller().setTransitionTicks(nowBlend);
                // restart is consumed once. Looping is done here by resetting the controller after
                // it finishes, since play queues a plain thenPlay rather than a looping clip.
                if (restart || (repeat && state.controller().hasAnimationFinished())) { restart = false; state.controller().reset(); }
                return state.setAndContinue(raw);
            });
        }
    }

    // ===== 渲染状态 =====
    static final class State implements GeoRenderState {
        /**
         * Reference-keyed map, so data tickets are compared by identity.
         */
        private final Map<DataTicket<?>, Object> data = new Reference2ObjectOpenHashMap<>();
        /** 外观，决定模型与纹理。 */
        String look = "basic";
        /** 放置态。 */
        boolean placed;
        /** 渲染来源，供 rider 姿态回写。 */
        @Nullable Bag bag;

        public Map<DataTicket<?>, Object> getDataMap() { return this.data; }
    }

    // ===== 模型 =====
    /** 按外观选模型与纹理，动画共用 backpack。 */
    private static final class Model extends GeoModel<Bag> {
        public Identifier getModelResource(GeoRenderState state) {
            // Example: look "plain" resolves to the mod id path backpack/plain, and its texture to
            // textures/entity/backpack/plain.png.
            return AllayFolks.id("backpack/" + lookOf(state));
        }

        public Identifier getTextureResource(GeoRenderState state) {
            return AllayFolks.id("textures/entity/backpack/" + lookOf(state) + ".png");
        }

        @Override
        public Identifier getAnimationResource(Bag bag) {
            return AllayFolks.id("backpack");
        }

        private static String lookOf(GeoRenderState state) {
            // Any state that is not this State falls back to "basic".
            return state instanceof State s ? s.look : "basic";
        }
    }

    // ===== 发光层 =====
    // 有 textures/entity/backpack/＜外观＞_glow.png 的外观才发光，查询结果按外观缓存。
    private static final Map<String, Boolean> GLOWS = new HashMap<>();
    private static boolean glows(String look) {
        // The answer, including "absent", is kept in GLOWS, so the resource manager is queried
        // once per look.
        return GLOWS.computeIfAbsent(look, l -> Minecraft.getInstance()
                .getResourceManager().getResource(glowTexture(l)).isPresent());
    }
    private static Identifier glowTexture(String look) {
        return AllayFolks.id("textures/entity/backpack/" + look + "_glow.png");
    }
    /**
     * -1 sets every bit of the packed color (0xFFFFFFFF), so the glow texture is drawn with no
     * tint.
     */
    private static final int GLOW = -1;

    /** 发光层；同时记录 rider 骨骼姿态，并在放置态画 body 骨骼的背面方块。 */
    private static final class Glow extends GeoRenderLayer<Bag, Void, State> {
        Glow(GeoRenderer<Bag, Void, State> r) { super(r); }

        public void submitRenderTask(RenderPassInfo<State> pass, SubmitNodeCollector tasks) {
            // Skips the glow when the pass will not render, the model is missing, or the look has
            // no glow texture.
            if (!pass.willRender() || pass.model().isMissingno() || !glows(pass.renderState().look)) return;
            int overlay = pass.packedOverlay();
            // order(1) puts the glow in a later submission order than the base model.
            tasks.order(1).submitCustomGeometry(pass.poseStack(),
                    RenderTypes.eyes(glowTexture(pass.renderState().look)), (pose, buffer) -> {
                // The callback receives the pose recorded at submit time. The pass's own stack is
                // set to that pose so model.render uses it, then popped to restore it.
                PoseStack ps = pass.poseStack();  // 临时换成提交时的姿态再渲染
                ps.pushPose();
                ps.last().set(pose);
                // GLOW_LIGHT is full-bright packed light.
                pass.renderPosed(() -> pass.model().render(pass, buffer, GLOW_LIGHT, overlay, GLOW));
                ps.popPose();
            });
        }

        /**
         * rider 骨骼：把其姿态记到 {@link Bag#rider}。
         * 放置态的 body 骨骼（本身被 {@link Renderer#adjustModelBonesForRender} 隐藏）：只画背面的方块，有发光贴图时另画发光。
         */
        public void addPerBoneRender(RenderPassInfo<State> pass, BiConsumer<GeoBone, PerBoneRender<State>> consumer) {
            State st = pass.renderState();
            for (GeoBone bone : pass.model().boneLookup().get().values()) {
                // The rider pose is recorded only when the state carries its source bag, which
                // addRenderData always sets.
                if ("rider".equals(bone.name()) && st.bag != null) {
                    Bag bagRef = st.bag;
                    consumer.accept(bone, (pass2, posed, tasks) -> {
                        PoseStack ps = pass2.poseStack();
                        posed.translateAwayFromPivotPoint(ps);
                        // The pose is copied into a fresh PoseStack so the stored rider pose does
                        // not follow later changes to ps.
                        PoseStack snap = new PoseStack();
                        snap.last().set(ps.last());
                        // draw clears rider before each pass, so afterwards it holds a pose only
                        // if this bone callback ran.
                        bagRef.rider = snap.last();
                    });
                } else if ("body".equals(bone.name()) && st.placed && bone instanceof CuboidGeoBone cuboid) {
                    consumer.accept(bone, (pass2, posed, tasks) -> {
                        PoseStack ps = pass2.poseStack();
                        posed.translateAwayFromPivotPoint(ps);
                        int light = pass2.packedLight(), overlay = pass2.packedOverlay(), color = pass2.renderColor();
                        // If getRenderType returns null, the base back cubes are skipped, but the
                        // glow pass below can still run.
                        RenderType paint = renderer.getRenderType(pass2.renderState(), getTextureResource(pass2.renderState()));
                        if (paint != null) tasks.submitCustomGeometry(ps, paint,
                                (pose, buffer) -> backCubes(cuboid, pose, buffer, light, overlay, color));
                        // The glow copy of the back cubes uses full-bright light and no tint,
                        // matching submitRenderTask.
                        if (glows(pass2.renderState().look)) tasks.order(1).submitCustomGeometry(ps,
                                RenderTypes.eyes(glowTexture(pass2.renderState().look)),
                                (pose, buffer) -> backCubes(cuboid, pose, buffer, GLOW_LIGHT, overlay, -1));
                    });
                }
            }
        }

        /** 只画不在正面的方块。 */
        private static void backCubes(CuboidGeoBone bone, PoseStack.Pose pose,
                                      VertexConsumer buffer, int light, int overlay, int color) {
            // A fresh stack is seeded from the submitted pose so the per-cube push and pop never
            // touch the caller's stack.
            PoseStack ps = new PoseStack();
            ps.last().set(pose);
            for (GeoCube cube : bone.cubes) {
                if (inFront(cube)) continue;
                ps.pushPose();
                cube.render(ps, buffer, light, overlay, color);
                ps.popPose();
            }
        }

        private static boolean inFront(GeoCube cube) {  // 所有顶点 z 都小于 2.5 像素即算正面；空 quad 跳过。
            // Example: a vertex at posZ 0.1 scales to 1.6 pixels, below the threshold; one at 0.2
            // scales to 3.2, so the whole cube counts as back. A cube with no quads counts as
            // front and is never drawn.
            for (var quad : cube.quads()) {
                if (quad == null) continue;
                for (var vertex : quad.vertices())
                    if (vertex.posZ() * 16 >= 2.5f) return false;
            }
            return true;
        }
    }

    // ===== 渲染器 =====
    private static final class Renderer extends GeoObjectRenderer<Bag, Void, State> {
        Renderer() {
            super(new Model());
            // The Glow layer is attached once, so every pass of this renderer runs it.
            withRenderLayer(new Glow(this));
        }

        @Override
        public State createRenderState(Bag bag, @Nullable Void relatedObject) {
            // A fresh State each pass; addRenderData fills it.
            return new State();
        }

        @Override
        public void addRenderData(Bag bag, @Nullable Void relatedObject, State state, float partialTick) {
            state.look = bag.look;
            state.placed = bag.placed;
            // Holding the bag lets the Glow layer write the rider pose back to the object being
            // drawn.
            state.bag = bag;
        }

        public void adjustRenderPose(RenderPassInfo<State> pass) {}  // 不做额外姿态调整

        public void adjustModelBonesForRender(RenderPassInfo<State> pass, BoneSnapshots snap) {
            if (pass.renderState().placed)  // 放置态：body 骨骼由发光层另画背面
                snap.get("body").ifPresent(bone -> bone.skipRender(true));
        }
    }

    /** 全亮光照。 */
    private static final int GLOW_LIGHT = 0xF000F0;

    /**
     * Created on the first draw call and shared by every bag and look.
     */
    @Nullable private static Renderer renderer;
    /**
     * A default camera state, since backpacks are drawn without a camera.
     */
    private static final CameraRenderState NO_CAMERA = new CameraRenderState();
    /** rider 位置常量。 */
    public static final float RIDER_Y = 18f / 16;
    public static final float RIDER_Z = 0.33125f;

    /** 画一个背包；本次渲染中重新记录 rider 姿态。渲染器首次调用时创建。 */
    public static void draw(Bag bag, PoseStack pose, net.minecraft.client.renderer.SubmitNodeCollector tasks, int light, float ticks) {
        if (renderer == null) {
            renderer = new Renderer();
        }
        // Clearing first prevents a pose from an earlier frame surviving a pass in which the rider
        // bone is not reached.
        bag.rider = null;
        pose.pushPose();
        // 翻转 Y 并下移 1.5
        pose.scale(1f, -1f, 1f);
        pose.translate(0f, -1.5f, 0f);
        // The related object is null because the renderer's related type is Void.
        renderer.performRenderPass(bag, null, pose, tasks, NO_CAMERA, light, ticks);
        pose.popPose();
    }
}
