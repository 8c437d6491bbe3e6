package com.renronix.allayfolks.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.client.renderer.BagGeo;
import com.renronix.allayfolks.client.renderer.HomeActor;
import com.renronix.allayfolks.dev.ScreenPreview;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayBackpackHide;
import com.renronix.allayfolks.item.AllayBackpacks;
import com.renronix.allayfolks.item.BackpackOpeners;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client half of the backpack: picks the worn pack's animations for every
 * player wearing one, and draws an allay riding the pack - peeking out,
 * mid-dive or tucked in - at an anchor on the live bag.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class BackpackClient {

    /** How long a one-shot plays, in ticks. */
    private static final Map<String, Integer> ONCE = Map.of(
            "back_land", 18, "back_hit", 14, "back_close", 12);

    /** Blend ticks handed to the bag. */
    private static final int BLEND = 4;

    /**
     * One per player wearing a pack; dropped in the tick once they stop wearing it or leave.
     */
    private static final Map<Integer, Picker> PICKERS = new HashMap<>();
    /** The allays in a pack's bag this tick, by player. */
    private static final Map<Integer, AbstractModAllay> IN_BAG = new HashMap<>();

    private static final class Picker {
        final BagGeo.Bag bag = new BagGeo.Bag(BLEND);
        /** The one-shot in progress and the ticks it has left. */
        @Nullable String once;
        int onceLeft;
        boolean wasOpen;
        boolean wasOnGround = true;
        /** Set once a landing was seen coming, until back on the ground. */
        boolean landedEarly;
        /** Last tick's height and vertical speed. */
        double lastY;
        double lastVy;
        int lastPhase;
        /** Ticks left of the closing clip. */
        int topLeft;

        void tick(Player player, @Nullable AbstractModAllay allay) {
            bag.look = AllayBackpacks.look(AllayBackpacks.worn(player));

            // A landing is caught a tick early when the next drop would
            // hit ground.
            double vy = player.getY() - lastY;
            lastY = player.getY();
            boolean onGround = player.onGround();
            // vy is the change in height per tick. Falling faster than 0.25 per tick, with 1.2
            // times that drop hitting something, counts as landing this tick.
            boolean landing = !onGround && vy < -0.25
                    && !player.level().noCollision(player,
                            player.getBoundingBox().move(0, vy * 1.2, 0));
            // Landing plays once: when it was foreseen, the real touchdown on the next tick is
            // skipped.
            boolean landed = !landedEarly
                    && (landing || (onGround && !wasOnGround && lastVy < -0.25));
            // Stays set while still airborne after a foreseen landing, and clears on touching
            // ground.
            landedEarly = landing || (landedEarly && !onGround);
            wasOnGround = onGround;
            lastVy = vy;

            boolean open = BackpackOpeners.isOpen(player);
            // Closed this tick.
            boolean closed = wasOpen && !open;
            wasOpen = open;
            // Matches only the first tick after a hurt, so each hurt starts the hit clip once.
            boolean hit = player.hurtTime == player.hurtDuration - 1;

            int phase = allay == null ? AllayBackpackHide.NONE : allay.backpackPhase();
            lastPhase = phase;
            String top;
            // The order sets priority: dive, pop and peek beat an open bag, which beats napping,
            // which beats the closing clip.
            if (phase == AllayBackpackHide.DIVE) top = "back_dive";
            else if (phase == AllayBackpackHide.POP) top = "back_pop";
            else if (phase == AllayBackpackHide.PEEK) top = "back_peek";
            else if (open) top = "back_open";
            else if (phase == AllayBackpackHide.IN) top = allay.isScaredInBackpack() ? "back_scared" : "back_nap";
            else if (closed) {
                // The closing clip shows on this tick and 11 more, 12 in all. The countdown below
                // ends it early if any higher state takes over.
                top = "back_close"; topLeft = ONCE.get(top);
            } else if (topLeft > 0 && --topLeft > 0) top = "back_close";
            else top = "";
            if (!"back_close".equals(top)) topLeft = 0;
            if (closed && phase == AllayBackpackHide.NONE) bag.showTopNow(top);
            else bag.showTop(top);

            String base = onGround && player.walkAnimation.speed() > 0.15f
                    ? "back_walk" : "back_idle";
            // A hit beats a landing on the same tick.
            String now = hit
                    ? "back_hit" : landed ? "back_land" : null;
            // A new one-shot restarts even when the same clip is still playing: 14 ticks for a
            // hit, 18 for a landing.
            if (now != null) {
                // Restarts the one-shot.
                once = now; onceLeft = ONCE.get(now);
                bag.showNow(now);
            } else if (once != null && --onceLeft <= 0) {
                once = null;
            }
            bag.show(once != null ? once : base);

        }
    }

    private BackpackClient() {}

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        BackpackLayer.tickKey(mc);
        ClientLevel level = mc.level;
        // Cleared before the pause check, so while paused no rider is found and drawRider draws
        // nothing.
        IN_BAG.clear();
        if (level == null || mc.isPaused()) {
            if (level == null) {
                PICKERS.clear();
                BackpackOpeners.clearClient();
            }
            return;
        }

        // Collected once per tick rather than per pack.
        for (Entity entity : level.entitiesForRendering()) {
            // Phase 0 or a negative player id means the allay is not in any pack.
            if (entity instanceof AbstractModAllay allay
                    && allay.backpackPlayerId() >= 0
                    && allay.backpackPhase() != AllayBackpackHide.NONE) {
                // If two allays name the same player, the last one seen is the one kept.
                IN_BAG.put(allay.backpackPlayerId(), allay);
            }
        }

        PICKERS.keySet().removeIf(id -> {
            Entity e = level.getEntity(id);
            return !(e instanceof Player p) || AllayBackpacks.worn(p).isEmpty();
        });
        for (Player player : level.players()) {
            if (AllayBackpacks.worn(player).isEmpty()) continue;
            // A new picker assumes the player was on the ground, so a first tick in the air plays
            // no landing.
            PICKERS.computeIfAbsent(player.getId(), i -> new Picker())
                    .tick(player, IN_BAG.get(player.getId()));
        }
        // Debug trace for the bag film preview page, every 10 ticks.
        if (mc.player != null && mc.player.tickCount % 10 == 0
                && "bagfilm".equals(ScreenPreview.page())) {
            StringBuilder traffic = new StringBuilder();
            for (Entity e : level.entitiesForRendering()) {
                if (e instanceof AbstractModAllay a) {
                    traffic.append(' ').append(a.getId()).append(':').append(a.backpackPhase())
                            .append('@').append(a.backpackPlayerId());
                }
            }
            Picker mine = PICKERS.get(mc.player.getId());
            AllayFolks.LOGGER.info(
                    "allayfolks probe: bag client player {} look {} plays {} in bag {} allays{}",
                    mc.player.getId(), AllayBackpacks.look(AllayBackpacks.worn(mc.player)),
                    mine == null ? "none" : mine.bag.animation(), IN_BAG.keySet(), traffic);
        }
    }

    /** The worn pack's state to draw on a player, if wearing one. */
    @Nullable
    static BagGeo.Bag bag(Player player) {
        Picker picker = PICKERS.get(player.getId());
        return picker == null ? null : picker.bag;
    }

    /** Draws the allay riding this player's pack, if it is shown. */
    static void drawRider(Player player, BagGeo.Bag bag,
                          SubmitNodeCollector buffers,
                          int light, float partialTick) {
        AbstractModAllay allay = IN_BAG.get(player.getId());
        // Without a rider anchor on the bag there is nowhere to draw the allay.
        if (allay == null || bag.rider == null) return;
        int phase = allay.backpackPhase();
        // Shown while diving, peeking or popping, and for the first few
        // ticks of the nap.
        boolean shown = phase == AllayBackpackHide.DIVE
                || phase == AllayBackpackHide.PEEK
                || phase == AllayBackpackHide.POP
                || (phase == AllayBackpackHide.IN
                        && allay.tickCount - allay.bagPhaseTick < 6);
        // A nap shows the allay for its first 6 ticks, from bagPhaseTick on.
        if (!shown) return;

        // A fresh stack seeded from the anchor, so the caller's stack is left untouched.
        PoseStack pose = new PoseStack();
        pose.last().pose().set(bag.rider.pose());
        pose.last().normal().set(bag.rider.normal());
        // 1.125 blocks up and 0.33125 along z from the anchor; lowered next to 0.73125 up.
        pose.translate(0, BagGeo.RIDER_Y, BagGeo.RIDER_Z);
        // Then lowered into the bag.
        pose.translate(0f, -0.39375f, 0f);
        draw(allay, pose, buffers, light, partialTick);
    }

    private static final CameraRenderState NO_CAMERA = new CameraRenderState();

    /** Captures the allay with its rotations zeroed and submits it on the given pose. */
    private static void draw(AbstractModAllay allay, PoseStack pose,
                             SubmitNodeCollector buffers, int light, float partialTick) {
        // The rotations are zeroed so the allay is drawn lined up with the anchor. They are put
        // back in the finally block even if capture throws.
        float bodyO = allay.yBodyRotO, body = allay.yBodyRot;
        float headO = allay.yHeadRotO, head = allay.yHeadRot;
        float xO = allay.xRotO, x = allay.getXRot();
        allay.yHeadRot = allay.yHeadRotO = allay.yBodyRot = allay.yBodyRotO = 0;
        allay.xRotO = 0;
        allay.setXRot(0);
        EntityRenderState state;
        // Other code reads this flag while the rider's state is captured.
        drawing = true;
        try {
            state = HomeActor.capture(allay, partialTick, light, a -> a.peekingFromChest = true);
        } finally {
            drawing = false;
            allay.yBodyRotO = bodyO; allay.yBodyRot = body;
            allay.yHeadRotO = headO; allay.yHeadRot = head;
            allay.xRotO = xO; allay.setXRot(x);
        }
        HomeActor.submit(state, pose, buffers, NO_CAMERA);
    }

    /** Set while the riding allay's render state is captured. */
    public static boolean drawing;
}
