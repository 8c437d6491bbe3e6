package com.renronix.allayfolks.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.ArmMoves;

import java.io.Reader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/// Plays arm moves in first person: draws the main hand posed by the clip, and glides the allay in front of the
/// camera so the hand and the allay meet. The clips are `.json` files under `arm_moves/`.
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class ArmMovesClient {

    // The point the arm turns around, for the right arm; the left arm mirrors it.
    static float PIVOT_X = 0.55f;
    static float PIVOT_Y = -0.95f;
    static float PIVOT_Z = -0.25f;

    /// The most the arm turns toward the allay, in degrees.
    private static final float MOST_AIM = 40f;

    /// One key: its time in seconds, the six pose values (three offsets, then pitch, yaw and the wrist turn), how
    /// much it aims at the allay, how to ease into it, whether the item shows, and how hard it squishes the allay.
    record Key(float t, float[] pose, float aim, String ease, boolean item, float squish) {
    }

    /// A clip: its length in seconds, what it aims at, the keys, and the time the item lets go.
    record Move(float length, String target, List<Key> keys, float letGo) {
    }

    /// Clips are cached after the first read, except outside production, where an edit to a `.json` file has to show
    /// up without a relog.
    private static final Map<String, Move> MOVES = new HashMap<>();

    @Nullable
    private static Move playing;
    private static int startTick;
    private static int allayId;

    /// The item shown in the hand while the keys say so.
    private static ItemStack item = ItemStack.EMPTY;

    /// Where the allay glides to in front of the camera; null means it stays put.
    @Nullable
    private static Vec3 glideSpot;
    /// The yaw the allay turns to there, facing the player.
    private static float glideFaceYaw;
    /// How long the glide lasts, in ticks after the clip starts.
    private static int glideTicks;

    /// How far ahead of the camera the allay glides.
    static final double GLIDE_AHEAD = 1.4;
    /// How far below the view the allay glides.
    static final double GLIDE_BELOW = 0.32;
    /// The glide eases in and out over this many ticks.
    static final float GLIDE_IN_TICKS = 6f;
    static final float GLIDE_OUT_TICKS = 9f;

    /// How much bigger the allay is drawn at the glide spot.
    static final float GLIDE_SCALE = 1.35f;

    /// How far the allay flattens down and widens out when a key squishes it ([Key#squish]).
    static final float SQUISH_DOWN = 0.16f;
    static final float SQUISH_OUT = 0.08f;

    /// The spring that brings the shape back: how stiff it is and how much it is damped.
    static final float SPRING_RATE = 0.85f;
    static final float SPRING_DAMPING = 0.30f;
    /// The spring's value, its speed, and the tick it has been run to. Time that runs backwards throws the state away.
    private static float springValue, springSpeed, springAt = -1;

    /// How fast a hidden jump fades out, in seconds.
    private static final double UNJUMP_SECONDS = 0.12;

    private ArmMovesClient() {
    }

    /// Starts a clip on the given allay, unless arm moves are off, a screen is open or the clip can't be read.
    public static void start(String name, int allay, ItemStack stack) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.gui.screen() != null || !ClientConfig.armMoves()) return;
        Move move = move(name);
        if (move == null) return;

        ArmMovesThirdPerson.start(name, mc.player.getId(), allay);
        playing = move;
        // A new clip restarts the spring from the current target.
        springAt = -1;
        ArmMoves.pictureShift = ArmMovesClient::shiftOf;
        startTick = mc.player.tickCount;
        allayId = allay;
        item = stack;
        // Cleared first, so a glide from the clip before doesn't carry over when this one has
        // none.
        glideSpot = null;

        // The allay only glides when it is close, the player is the camera, and the spot in front of it is free.
        Entity entity = mc.level == null ? null : mc.level.getEntity(allay);
        Camera camera = mc.gameRenderer.mainCamera();
        // 36 is the squared distance, so within 6 blocks.
        if (entity != null && entity.distanceToSqr(mc.player) < 36 && mc.getCameraEntity() == mc.player) {
            Vec3 look = mc.player.getLookAngle();
            Vec3 flat = new Vec3(look.x, 0, look.z);
            // Looking straight up or down leaves no level direction to face, so there is no glide.
            if (flat.lengthSqr() > 0.0001) {
                flat = flat.normalize();
                Vector3f up = new Vector3f(0f, 1f, 0f).rotate(camera.rotation());
                Vec3 spot = camera.position().add(look.scale(GLIDE_AHEAD))
                        .subtract(new Vec3(up.x, up.y, up.z).scale(GLIDE_BELOW))
                        .subtract(0, entity.getEyeHeight(), 0);
                // The allay's box is moved from where it stands to the spot and checked there.
                if (mc.level.noCollision(entity, entity.getBoundingBox().move(spot.subtract(entity.position())))) {
                    glideSpot = spot;
                    // atan2(-x, z) is the yaw the player looks along; adding 180 turns the allay
                    // back toward the player. Example: looking toward +z gives 0 + 180 = 180.
                    glideFaceYaw = (float) Math.toDegrees(Math.atan2(-flat.x, flat.z)) + 180;
                    // The named clips glide longer; any other clip glides 30 ticks, a second and a
                    // half.
                    glideTicks = "pat".equals(name) ? 53 : "feed".equals(name) ? 52 : 30;
                }
            }
        }
    }

    /// Whether the allay's own item stays hidden, because the hand holds it until the clip lets go.
    public static boolean holdsBackItemOf(Entity allay) {
        Move move = playing;
        LocalPlayer player = Minecraft.getInstance().player;
        return move != null && player != null && allay.getId() == allayId
                && (player.tickCount - startTick) / 20f < move.letGo();
    }

    /// How far into the glide the allay is, 0 to 1, eased at both ends; only in first person with the player as camera.
    private static float glideWeight(Entity allay, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (glideSpot == null || player == null || allay.getId() != allayId
                || !mc.options.getCameraType().isFirstPerson() || mc.getCameraEntity() != player) return 0;
        float t = player.tickCount - startTick + partialTick;
        if (t < 0 || t >= glideTicks) {
            // Once the glide is over the spot is cleared, so later calls return at once.
            if (t >= glideTicks) glideSpot = null;
            return 0;
        }
        // The ramp in and the ramp out are capped at 1. Example with 30 ticks: at t = 3 it is 3 /
        // 6 = 0.5; at t = 25 it is 5 / 9, about 0.56.
        float w = Math.min(1, Math.min(t / GLIDE_IN_TICKS, (glideTicks - t) / GLIDE_OUT_TICKS));
        // Smoothstep: 0 and 1 stay put, 0.5 stays 0.5, and the ends ease.
        return w * w * (3 - 2 * w);
    }

    /// Per entity and channel: the key is the entity id times four, plus the channel - 0 the shift, 1 the scale,
    /// 2 the yaw. Each holds the last raw values, the offsets still hiding a jump, and the time it was last seen.
    private static final Map<Long, double[]> UNJUMP = new HashMap<>();

    /// Hides sudden jumps: when any channel moves further than its bound in one call, the jump is kept as an offset
    /// that fades out, so the value slides over instead of popping. A key not seen for half a second starts fresh.
    private static double[] unjump(long key, double[] raw, double[] jump, boolean angles) {
        long now = System.nanoTime();
        int n = raw.length;
        double[] s = UNJUMP.get(key);
        // Layout per key: s[0..n) the last raw values, s[n..2n) the offsets still hiding a jump,
        // s[2n] the time in nanoseconds, kept as a double.
        if (s == null || now - (long) s[2 * n] > 500_000_000L) {
            // Past 256 entries, any entry not seen for 2 seconds is dropped; the last element of
            // each array is its time.
            if (UNJUMP.size() > 256) UNJUMP.entrySet()
                    .removeIf(e -> now - (long) e.getValue()[e.getValue().length - 1] > 2_000_000_000L);
            s = new double[2 * n + 1];
            System.arraycopy(raw, 0, s, 0, n);
            s[2 * n] = now;
            UNJUMP.put(key, s);
            return raw;
        }

        // How much of the hidden offset is left: it e-folds over UNJUMP_SECONDS.
        double fade = Math.exp(-((now - (long) s[2 * n]) / 1e9 / UNJUMP_SECONDS));
        s[2 * n] = now;

        double[] out = new double[n];
        boolean jumped = false;
        for (int i = 0; i < n; i++) {
            double d = raw[i] - s[i];
            // One channel over its bound counts as a jump for all of them, so the shift moves as
            // one vector. For angles, wrapDegrees keeps a step from 179 to -179 at 2 degrees
            // rather than 358.
            jumped |= Math.abs(angles ? Mth.wrapDegrees(d) : d) > jump[i];
        }
        for (int i = 0; i < n; i++) {
            s[n + i] *= fade;
            // Measured against the last raw value, never the corrected one, so the output follows the source.
            if (jumped) {
                double d = raw[i] - s[i];
                // The jump is subtracted from the offset, so the output stays where it was and
                // then slides over. Example: last raw 2.0, new raw 3.0, bound 0.35: the offset
                // becomes -1.0, the output stays 2.0, then fades toward 3.0.
                s[n + i] -= angles ? Mth.wrapDegrees(d) : d;
            }
            s[i] = raw[i];
            out[i] = raw[i] + s[n + i];
        }
        return out;
    }

    /// How far the allay is drawn from where it stands.
    public static Vec3 drawShift(Entity allay, float partialTick) {
        Vec3 raw = rawShift(allay, partialTick);
        double[] v = unjump(allay.getId() * 4L, new double[] { raw.x, raw.y, raw.z }, new double[] { 0.35, 0.35, 0.35 },
                false);
        return new Vec3(v[0], v[1], v[2]);
    }

    private static Vec3 rawShift(Entity allay, float partialTick) {
        float w = glideWeight(allay, partialTick);
        Vec3 spot = glideSpot;
        return w <= 0 || spot == null
                ? ArmMovesThirdPerson.drawShift(allay, partialTick)
                : spot.subtract(allay.getPosition(partialTick)).scale(w);
    }

    /// How the allay is scaled across and up.
    public static float[] drawScale(Entity allay, float partialTick) {
        float[] raw = rawScale(allay, partialTick);
        double[] v = unjump(allay.getId() * 4L + 1, new double[] { raw[0], raw[1] }, new double[] { 0.12, 0.12 }, false);
        return new float[] { (float) v[0], (float) v[1] };
    }

    private static float[] rawScale(Entity allay, float partialTick) {
        float w = glideWeight(allay, partialTick);
        if (w <= 0) return new float[] { 1, 1 };
        // Example: halfway in, w = 0.5 gives 1.175.
        float s = 1 + (GLIDE_SCALE - 1) * w;
        // The squish comes from the spring rather than the pose, so it overshoots a little and settles.
        float squish = squish(partialTick);
        // At full glide with squish 1: across 1.35 * 1.08 = 1.458, up 1.35 * 0.84 = 1.134.
        return new float[] { s * (1 + SQUISH_OUT * squish), s * (1 - SQUISH_DOWN * squish) };
    }

    /// How squished the allay is now: a damped spring chasing the clip's [Key#squish].
    private static float squish(float partialTick) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return 0;
        float age = player.tickCount - startTick + partialTick;
        Move move = playing;
        // Outside the clip the target is 0, so the allay springs back.
        float target = move == null || age < 0 ? 0 : sample(move, Math.min(age / 20f, move.length())).squish();

        // Time that ran backwards or skipped far ahead restarts the spring at the target.
        if (springAt < 0 || age < springAt || age - springAt > 4) {
            springAt = age;
            springValue = target;
            springSpeed = 0;
        }

        // Steps are at most a quarter tick, so a long frame doesn't blow up the integration. Speed
        // is updated first and the value moves with the new speed. A damping of 0.30, below 1,
        // makes the spring overshoot before it settles.
        while (springAt < age) {
            float h = Math.min(0.25f, age - springAt);
            float f = SPRING_RATE * SPRING_RATE * (target - springValue) - 2 * SPRING_DAMPING * SPRING_RATE * springSpeed;
            springSpeed += f * h;
            springValue += springSpeed * h;
            springAt += h;
        }
        return springValue;
    }

    /// How far the allay is drawn off its position: with `target`, the glide spot raised into the body while the
    /// glide runs; otherwise the drawn shift, raised with the scaled eye height.
    static Vec3 shiftOf(Entity allay, boolean target) {
        Vec3 spot = glideSpot;
        if (target && spot != null && glideWeight(allay, 1f) > 0)
            return spot.subtract(allay.position()).add(0, allay.getBbHeight() * (GLIDE_SCALE - 1), 0);
        // The scale works from the feet up, so the eyes are raised by the height the scale adds:
        // scale 1.134 raises them by 0.134 of the eye height.
        float s = drawScale(allay, 1f)[1];
        return drawShift(allay, 1f).add(0, allay.getEyeHeight() * (s - 1), 0);
    }

    /// Turns the allay to face the player as far as it has glided in, with jumps hidden.
    public static float drawYaw(Entity allay, float yaw, float partialTick) {
        float w = glideWeight(allay, partialTick);
        // rotLerp turns the short way around.
        float raw = w <= 0 ? ArmMovesThirdPerson.drawYaw(allay, yaw, partialTick) : Mth.rotLerp(w, yaw, glideFaceYaw);
        // Nothing changed and nothing to fade: leave the yaw alone, and forget it once the fade has settled.
        long key = allay.getId() * 4L + 2;
        // Without this, every allay drawn would get a map entry each frame.
        if (raw == yaw && !UNJUMP.containsKey(key)) return yaw;
        float out = (float) unjump(key, new double[] { raw }, new double[] { 30 }, true)[0];
        // The entry is dropped once the output is within half a degree of the real yaw.
        if (raw == yaw && Math.abs(Mth.wrapDegrees(out - yaw)) < 0.5f) UNJUMP.remove(key);
        return out;
    }

    /// Tells the server whether arm moves are wanted, if it listens.
    static void sendWanted() {
        if (Minecraft.getInstance().getConnection() != null
                && Minecraft.getInstance().getConnection().hasChannel(ArmMoves.Wanted.TYPE))
            ClientPacketDistributor.sendToServer(new ArmMoves.Wanted(ClientConfig.armMoves()));
    }

    @SubscribeEvent
    static void onLogIn(ClientPlayerNetworkEvent.LoggingIn event) {
        sendWanted();
    }

    /// Whether a clip is playing; also asked by Punchy, so it leaves the arm alone meanwhile.
    public static boolean isPlaying() {
        Move move = playing;
        LocalPlayer player = Minecraft.getInstance().player;
        // One tick of slack past the end. A tick counter below the start also ends the clip.
        if (move != null && (player == null || player.tickCount - startTick > move.length() * 20f + 1 || player.tickCount < startTick)) {
            playing = null;
            return false;
        }
        return move != null;
    }

    /// Dev only: which Punchy clips were logged already.
    private static final Set<String> SEEN_CLIPS = ConcurrentHashMap.newKeySet();

    static boolean allowPunchyClip(String id, boolean array) {
        Minecraft mc = Minecraft.getInstance();
        boolean allay = mc.hitResult instanceof EntityHitResult hit && hit.getEntity() instanceof AbstractModAllay;

        // Outside production, each new clip is logged once, to see which clips Punchy plays.
        if (!FMLEnvironment.isProduction() && SEEN_CLIPS.add(id + "/" + array + "/" + allay))
            AllayFolks.LOGGER.info("Arm moves: Punchy clip {} ({}), at an allay {}", id, array, allay);

        // Only the hand_out clip is held back, and only while a clip plays here.
        return !"hand_out".equals(id) || !isPlaying();
    }

    /// Tells Punchy to stand aside while a clip plays. The API is reached by reflection, so Punchy stays optional.
    @EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
    static final class PunchyHook {
        private PunchyHook() {
        }

        /// Sends the wish to the server again when the client config reloads.
        @SubscribeEvent
        static void onConfigReload(ModConfigEvent.Reloading event) {
            // The reload may arrive off the client thread, so the send is queued onto it.
            if (event.getConfig().getSpec() == ClientConfig.SPEC) Minecraft.getInstance().execute(ArmMovesClient::sendWanted);
        }

        @SubscribeEvent
        static void onClientSetup(FMLClientSetupEvent event) {
            // Without Punchy loaded, the reflection isn't tried at all.
            if (!ModList.get().isLoaded("punchy")) return;
            try {
                Class<?> api = Class.forName("punchy.api.PunchyApi");
                api.getMethod("disable", String.class, BooleanSupplier.class)
                        .invoke(null, "allayfolks", (BooleanSupplier) ArmMovesClient::isPlaying);
                AllayFolks.LOGGER.info("Arm moves: Punchy stands aside while one plays");

                // Single clips go through the filter as well, so one of them can be held back while a clip plays.
                Class<?> filter = Class.forName("punchy.api.PunchyApi$AnimationFilter");
                // The handler also receives Object's own methods, so equals, hashCode and toString
                // are answered here by identity. Anything else gets null.
                Object allow = Proxy.newProxyInstance(filter.getClassLoader(), new Class<?>[] { filter }, (proxy, method, args) -> {
                    // A null second argument counts as false.
                    if ("allow".equals(method.getName()) && args != null && args.length == 2)
                        return allowPunchyClip(String.valueOf(args[0]), Boolean.TRUE.equals(args[1]));
                    return switch (method.getName()) {
                        case "equals" -> proxy == args[0];
                        case "hashCode" -> System.identityHashCode(proxy);
                        case "toString" -> "allayfolks arm moves filter";
                        default -> null;
                    };
                });
                // If this call fails, the disable above stays registered; only the filter is lost.
                api.getMethod("filterAnimations", String.class, filter).invoke(null, "allayfolks", allow);
            } catch (ReflectiveOperationException | LinkageError e) {
                // Without the hook this degrades to what it is without Punchy: both arms showing for a moment.
                AllayFolks.LOGGER.warn("Arm moves: Punchy's API wasn't found ({}), both arms may show during a move", e.toString());
            }
        }
    }

    /// Draws the main hand doing the clip, and ends the clip once it has run out or a screen is open.
    @SubscribeEvent
    static void onRenderHand(RenderHandEvent event) {
        Move move = playing;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (move == null || player == null) return;

        float t = (player.tickCount - startTick + event.getPartialTick()) / 20f;
        // This runs before the hand check, so the event for either hand can end the clip.
        if (t >= move.length() || t < 0 || mc.gui.screen() != null) {
            playing = null;
            player.itemUsed(InteractionHand.MAIN_HAND);
            return;
        }

        // The off hand is drawn as usual.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;

        // The clip draws this hand itself.
        event.setCanceled(true);

        // The vanilla hand is already cancelled, so an invisible or scoping player shows no main
        // hand.
        if (player.isInvisible() || player.isScoping()) return;

        Sample s = sample(move, t);
        float[] aim = aimAt(mc, move, event.getPartialTick());
        draw(mc, player, event, s, aim[0] * s.aim, aim[1] * s.aim);
    }

    record Sample(float[] pose, float aim, boolean item, float squish) {
    }

    /// The pose at this time, eased between the keys around it.
    static Sample sample(Move move, float t) {
        List<Key> keys = move.keys();
        // a ends as the last key at or before t, and b as the key after it. Before the first key,
        // u clamps to 0. With one key, or past the last one, a and b are the same key, the span is
        // 0 and u is 1. The keys must be in time order and there must be at least one.
        Key a = keys.get(0), b = a;
        for (int i = 1; i < keys.size(); i++) {
            b = keys.get(i);
            if (b.t() > t) break;
            a = b;
        }

        float span = b.t() - a.t();
        float u = span <= 0 ? 1 : Mth.clamp((t - a.t()) / span, 0, 1);
        // The ease comes from b, the key being moved into. "back" overshoots: at u = 0.8 it gives
        // about 1.03, and it lands on 1 at u = 1.
        float e = switch (b.ease()) {
            case "in" -> u * u;
            case "out" -> 1 - (1 - u) * (1 - u);
            case "snap" -> 1;
            case "back" -> {
                float c = 1.2f;
                yield 1 + (c + 1) * (u - 1) * (u - 1) * (u - 1) + c * (u - 1) * (u - 1);
            }
            // Linear.
            case "hold" -> u;
            default -> u * u * (3 - 2 * u);
        };

        float[] pose = new float[6];
        for (int i = 0; i < 6; i++) pose[i] = Mth.lerp(e, a.pose()[i], b.pose()[i]);
        // The item flag is taken from a, not eased, so it changes only once the next key's time is
        // reached.
        return new Sample(pose, Mth.lerp(e, a.aim(), b.aim()), a.item(), Mth.lerp(e, a.squish(), b.squish()));
    }

    /// How far the arm turns toward the allay's head or body, in degrees up to [#MOST_AIM]: `[0]` to the right,
    /// `[1]` up. Zero when there is no allay or it is behind the camera.
    private static float[] aimAt(Minecraft mc, Move move, float partialTick) {
        Entity allay = mc.level == null ? null : mc.level.getEntity(allayId);
        if (allay == null) return new float[] { 0, 0 };

        // Dividing out the squish gives back the glide scale, so the allay flattening doesn't move
        // the point the arm aims at.
        float s = drawScale(allay, partialTick)[0] / (1 + SQUISH_OUT * springValue);
        Vec3 eye = allay.getPosition(partialTick).add(drawShift(allay, partialTick)).add(0, allay.getEyeHeight() * s, 0);
        Vec3 head = "head".equals(move.target()) ? eye.add(0, 0.18 * s, 0) : eye.add(0, -0.08 * s, 0);

        Camera camera = mc.gameRenderer.mainCamera();
        Vec3 local = head.subtract(camera.position());
        // The conjugate turns the offset into camera space, where -z is straight ahead.
        Vector3f v = new Vector3f((float) local.x, (float) local.y, (float) local.z)
                .rotate(new Quaternionf(camera.rotation()).conjugate());
        // Anything behind the camera, or closer than 0.05 in front of it, gets no aim.
        if (v.z > -0.05f) return new float[] { 0, 0 };
        return new float[] {
                Mth.clamp((float) Math.toDegrees(Math.atan2(v.x, -v.z)), -MOST_AIM, MOST_AIM),
                Mth.clamp((float) Math.toDegrees(Math.atan2(v.y, Math.sqrt(v.x * v.x + v.z * v.z))), -MOST_AIM, MOST_AIM) };
    }

    private static void draw(Minecraft mc, AbstractClientPlayer player, RenderHandEvent event, Sample s, float bowRight, float bowUp) {
        boolean right = player.getMainArm() == HumanoidArm.RIGHT;
        float side = right ? 1 : -1;
        float[] p = s.pose();

        PoseStack o = event.getPoseStack();
        o.pushPose();

        // The clip's offset, then its turn around the pivot, mirrored by `side` for the left arm.
        o.translate(side * p[0], p[1], p[2]);
        o.translate(side * PIVOT_X, PIVOT_Y, PIVOT_Z);
        // The clip's yaw and pitch, with the aim toward the allay added.
        o.rotateDegrees(Axis.YP, side * p[4] - bowRight);
        o.rotateDegrees(Axis.XP, p[3] + bowUp);
        o.translate(-side * PIVOT_X, -PIVOT_Y, -PIVOT_Z);

        // Where the hand sits in front of the camera.
        o.translate(side * 0.64000005f, -0.6f, -0.71999997f);
        o.rotateDegrees(Axis.YP, side * 45);

        // The arm model's own placement.
        o.translate(side * -1f, 3.6f, 3.5f);
        o.rotateDegrees(Axis.ZP, side * 120);
        o.rotateDegrees(Axis.XP, 200);
        o.rotateDegrees(Axis.YP, side * -135);
        o.translate(side * 5.6f, 0, 0);
        // The clip's wrist turn, around the hand.
        o.translate(side * -5f / 16f, 0.125f, 0);
        o.rotateDegrees(Axis.YP, side * p[5]);
        o.translate(side * 5f / 16f, -0.125f, 0);

        // The arm itself, with the skin's sleeve; without an avatar state there is no arm to draw.
        AvatarRenderState avatar = event.getPlayerState().avatarRenderState;
        // Popped before returning, so the pose stack stays balanced.
        if (avatar == null) {
            o.popPose();
            return;
        }
        AvatarRenderer<?> renderer = mc.getEntityRenderDispatcher().getRenderer(avatar);
        Identifier skin = avatar.skin.body().texturePath();
        if (right) renderer.renderRightHand(o, event.getSubmitNodeCollector(), event.getPackedLight(), skin, avatar.showRightSleeve);
        else renderer.renderLeftHand(o, event.getSubmitNodeCollector(), event.getPackedLight(), skin, avatar.showLeftSleeve);
        FirstPersonSleeve.draw(player, right, o, event.getSubmitNodeCollector(), event.getPackedLight());

        // The item, held at the hand while the key says so.
        if (s.item() && !item.isEmpty()) {
            PlayerModel model = renderer.getModel();
            ModelPart arm = right ? model.rightArm : model.leftArm;

            // The hand's spot on the arm model, carried through the arm part's own placement and the pose above.
            Vector3f hand = new Vector3f(side * -1f / 16f, 0.6875f, 0).rotateZ(arm.zRot).add(arm.x / 16f, arm.y / 16f, arm.z / 16f);
            Vector3f pack = new Vector3f(hand);
            o.last().pose().transformPosition(pack);

            // Drawn from that spot on its own, a little above it, turned around, tilted and scaled down.
            o.pushPose();
            // translation() replaces the whole matrix, so the item keeps only the hand's position,
            // not the arm's turns. The normal is reset to match.
            o.last().pose().translation(pack.x, pack.y + 0.05f, pack.z);
            o.last().normal().identity();
            o.rotateDegrees(Axis.YP, 180f);
            o.rotateDegrees(Axis.ZP, side * -12f);
            o.scale(0.42f, 0.42f, 0.42f);

            ItemStackRenderState state = new ItemStackRenderState();
            mc.getItemModelResolver().updateForTopItem(state, item, ItemDisplayContext.FIXED, mc.level, player, 0);
            state.submit(o, event.getSubmitNodeCollector(), event.getPackedLight(), OverlayTexture.NO_OVERLAY, 0);
            o.popPose();
        }

        o.popPose();
    }

    /// Reads the clip in, or hands back the one already held.
    @Nullable
    static Move move(String id) {
        Move cached = MOVES.get(id);
        // Outside production the file is read again on every start.
        if (cached != null && FMLEnvironment.isProduction()) return cached;

        Identifier where = AllayFolks.id("arm_moves/" + id + ".json");
        // Any failure, a missing file or bad JSON, returns null, and start then does nothing.
        try (Reader reader = Minecraft.getInstance().getResourceManager().openAsReader(where)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            List<Key> keys = new ArrayList<>();
            for (JsonElement e : json.getAsJsonArray("keys")) {
                JsonObject k = e.getAsJsonObject();
                JsonArray pose = k.getAsJsonArray("pose");
                float[] p = new float[6];
                // The pose needs at least six numbers; only the first six are read.
                for (int i = 0; i < 6; i++) p[i] = pose.get(i).getAsFloat();
                // Keys without "squish" press nothing.
                keys.add(new Key(k.get("t").getAsFloat(), p, k.get("aim").getAsFloat(), k.get("ease").getAsString(),
                        k.get("item").getAsBoolean(), k.has("squish") ? k.get("squish").getAsFloat() : 0));
            }
            // The let-go time is the time of the first key without the item. If every key shows
            // it, this stays 0 and the allay's item is never held back.
            float letGo = 0f;
            for (Key k : keys) {
                if (!k.item()) {
                    letGo = k.t();
                    break;
                }
            }
            Move move = new Move(json.get("length").getAsFloat(), json.get("target").getAsString(), keys, letGo);
            MOVES.put(id, move);
            return move;
        } catch (Exception e) {
            AllayFolks.LOGGER.warn("Arm move {} couldn't be read: {}", where, e.toString());
            return null;
        }
    }
}
