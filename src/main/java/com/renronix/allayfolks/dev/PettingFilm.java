/*
 * Films a tamed allay petting a row of animals on a lawn built at height 200. start runs with the
 * player: it lets them fly, fixes the time and weather, clears the lawn, spawns six AI-less
 * animals and an allay owned by the player, and chains a listener that records the animation
 * packets sent for that allay. tick does nothing unless the preview page is "petting" and both
 * player and allay are set. It waits 60 ticks, then next starts each animal in turn. It watches
 * isAtPetting to move the camera, request screenshots through SkillTour.SHOT and log how the
 * animal is held. It moves on when the petting ends or the approach fails, and sets the shot to
 * "quit" after the last animal. All state is static, and clearing player stops the film.
 */
package com.renronix.allayfolks.dev;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.AllayTime;
import com.renronix.allayfolks.colony.AllayUnlocks;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayCompanions;
import com.renronix.allayfolks.entity.AllayPetting;
import com.renronix.allayfolks.entity.EntityNbt;
import com.renronix.allayfolks.entity.PetScenes;
import com.renronix.allayfolks.entity.PetStories;
import com.renronix.allayfolks.registry.ModEntityTypes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Builds a grass lawn high above the player, lines up six animals and has a
 * tamed allay pet each in turn, moving the player as the camera, asking for
 * screenshots and logging how she holds each animal.
 */
public final class PettingFilm {
    private PettingFilm() {}

    private static final List<EntityType<? extends Animal>> KINDS = List.of(
            EntityTypes.CAT, EntityTypes.WOLF, EntityTypes.FOX,
            EntityTypes.RABBIT, EntityTypes.SHEEP, EntityTypes.PIG);

    /**
     * Spacing of the animals along X, which also sets the lawn's length: x runs from -6 to 6 * 6 +
     * 4 = 40.
     */
    private static final int GAP = 6;
    /**
     * Ticks the allay gets to reach an animal before the attempt counts as failed.
     */
    private static final int APPROACH_LIMIT = 400;

    private static @Nullable ServerPlayer player;
    private static @Nullable AbstractModAllay allay;
    private static final List<Animal> ANIMALS = new ArrayList<>();
    /**
     * -1 marks the 60-tick lead-in before the first animal.
     */
    private static int index = -1;
    private static int ticks;
    /**
     * Value of ticks when the current animal's petting was started, used to time the approach and
     * the whole petting.
     */
    private static int startedAt;
    /**
     * Screenshot number for the current animal, reset by next.
     */
    private static int shot;
    /**
     * Becomes true on the first tick the allay is at the animal, so the reach is handled once and
     * a later false reading means the petting ended.
     */
    private static boolean wasAt;
    /**
     * Animal position at the moment of reach, used to log how far it has moved since.
     */
    private static Vec3 heldAt = Vec3.ZERO;
    private static final List<String> SENT = new ArrayList<>();
    /**
     * Guards the chained listener so that repeated starts add it only once.
     */
    private static boolean listening;

    static void start(ServerLevel level, ServerPlayer p) {
        ScreenPreview.probing = true;

        p.getAbilities().mayfly = true;
        p.getAbilities().flying = true;
        p.onUpdateAbilities();

        // Day time 6000 and a 6000-tick clear spell keep the scene's light and weather the same
        // from shot to shot.
        AllayTime.setDayTime(level, 6000L);
        level.getServer().setWeatherParameters(6000, 0, false, false);

        BlockPos c = BlockPos.containing(p.getX(), 200, p.getZ());
        // Covers 47 by 17 columns with grass one block below c and air for seven blocks from c
        // upward.
        for (int x = -6; x <= GAP * KINDS.size() + 4; x++) {
            for (int z = -8; z <= 8; z++) {
                for (int y = -1; y <= 6; y++) {
                    level.setBlockAndUpdate(c.offset(x, y, z),
                            y < 0 ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.AIR.defaultBlockState());
                }
            }
        }

        ANIMALS.clear();
        for (int i = 0; i < KINDS.size(); i++) {
            // create may return null; skipped animals leave ANIMALS short, and the check below
            // then aborts the film.
            var a = KINDS.get(i).create(level, EntitySpawnReason.COMMAND);
            if (a == null) {
                continue;
            }
            // Animal i stands at X offset 6 * i + 0.5, so the fox (i = 2) is at 12.5, facing yaw
            // 0; with no AI they stay put.
            a.snapTo(c.getX() + GAP * i + 0.5, c.getY(), c.getZ() + 0.5, 0, 0);
            a.setYBodyRot(0);
            a.setYHeadRot(0);
            a.setNoAi(true);
            a.setPersistenceRequired();
            a.addTag("allayfolks_preview");
            level.addFreshEntity(a);
            a.setOnGround(true);
            ANIMALS.add(a);
        }

        AbstractModAllay al = ModEntityTypes.ALLAY_BASIC.get().create(level, null,
                c.offset(0, 2, -3), EntitySpawnReason.COMMAND, false, false);
        // If any actor is missing the film ends at once by asking for "quit".
        if (al == null || ANIMALS.size() < KINDS.size()) {
            AllayFolks.LOGGER.info("allayfolks probe: petting film - could not spawn its actors");
            SkillTour.SHOT.set("quit");
            return;
        }
        al.snapTo(c.getX() + 0.5, c.getY() + 1.5, c.getZ() - 2.5, 0, 0);
        al.addTag("allayfolks_preview");
        al.skipSpawnAnimation();
        level.addFreshEntity(al);
        // The owner is written through a save, edit and load of the allay's NBT, setting Owner to
        // the player's UUID before the allay is claimed as the player's companion.
        CompoundTag d = EntityNbt.saveWithoutId(al);
        d.store("Owner", UUIDUtil.CODEC, p.getUUID());
        EntityNbt.load(al, d);
        AllayCompanions.claim(p, al);
        allay = al;
        player = p;
        index = -1;
        ticks = 0;
        SENT.clear();
        // The listener is chained once onto any earlier one. It only logs packets for the current
        // allay, and an empty animation shows as "(stop)".
        if (!listening) {
            listening = true;
            PetScenes.sentForTests =
                    PetScenes.sentForTests.andThen(pkt -> {
                        if (allay != null && pkt.allay() == allay.getId()) {
                            SENT.add(pkt.anim());
                            AllayFolks.LOGGER.info(
                                    "allayfolks probe: sent {} to animal {} yaw {} t {}",
                                    pkt.anim().isEmpty() ? "(stop)" : pkt.anim(),
                                    pkt.animal(), pkt.yaw(), ticks);
                        }
                    });
        }
        // Opening view from 5 blocks toward -Z of the lawn centre, looking at the first animal.
        lookFrom(Vec3.atCenterOf(c).add(0, 1.6, -5), ANIMALS.get(0).position().add(0, 0.5, 0));
    }

    /** Teleports the player so their eyes are at {@code eye}, looking at {@code at}. */
    private static void lookFrom(Vec3 eye, Vec3 at) {
        Vec3 d = at.subtract(eye);
        float yaw = (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90;
        float pitch = (float) -(Mth.atan2(d.y, d.horizontalDistance()) * Mth.RAD_TO_DEG);
        // Uses player unchecked, so this is only called while player is set.
        player.connection.teleport(eye.x, eye.y - player.getEyeHeight(), eye.z, yaw, pitch);
    }

    /**
     * Moves to the next animal, or ends the film when none are left. If startPetting fails it
     * calls itself at once, so several failures in a row are skipped within one call.
     */
    private static void next() {
        index++;
        wasAt = false;
        shot = 0;
        if (index >= ANIMALS.size()) {
            AllayFolks.LOGGER.info("allayfolks probe: petting film done, counts {}", counts());
            SkillTour.SHOT.set("quit");
            // Clearing player makes tick return early from now on; counts has already run, since
            // it reads player.
            player = null;
            return;
        }
        Animal a = ANIMALS.get(index);
        lookFrom(a.position().add(0, 1.8, -4.5), a.position().add(0, 0.4, 0));
        // Cycles 0, 1, 2 across the animals, so the cat and rabbit get 0, the wolf and sheep 1,
        // and the fox and pig 2.
        allay.petFinishForTests(index % 3);
        boolean ok = allay.startPetting(a);
        startedAt = ticks;
        AllayFolks.LOGGER.info("allayfolks probe: pet {} {} started {} at {} (allay at {})",
                index, PetStories.kindOf(a), ok, a.position(), allay.position());
        if (!ok) {
            next();
        }
    }

    /**
     * Builds a string of " id=count" pairs, one per PetStories kind, from the player's unlock
     * counts.
     */
    private static String counts() {
        StringBuilder s = new StringBuilder();
        var u = AllayUnlocks.get(player.level().getServer());
        for (PetStories.Kind kind : PetStories.Kind.values()) {
            s.append(' ').append(kind.id()).append('=')
                    .append(u.count(player.getUUID(), AllayUnlocks.petted(kind.id())));
        }
        return s.toString();
    }

    /** Steps the film once. */
    static void tick() {
        if (!"petting".equals(ScreenPreview.page()) || player == null || allay == null) {
            return;
        }
        // Pre-incremented, so the first tick is 1 and the first animal starts on tick 61.
        int t = ++ticks;
        if (index < 0) {
            if (t > 60) {
                next();
            }
            return;
        }
        Animal a = ANIMALS.get(index);
        var kind = PetStories.kindOf(a);
        boolean at = allay.isAtPetting();
        if (at && !wasAt) {
            wasAt = true;
            heldAt = a.position();
            Vec3 mid = allay.position().add(a.position()).scale(0.5);
            // Forward is (-sin, 0, cos) of the yaw and side is perpendicular to it, so yaw 0 gives
            // ahead (0, 0, 1) and side (1, 0, 0); the camera sits 2.6 ahead, 2 to the side and 1.3
            // up, looking at the point halfway between the allay and the animal.
            float yaw = a.getYRot() * Mth.DEG_TO_RAD;
            Vec3 ahead = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
            Vec3 side = new Vec3(Mth.cos(yaw), 0, Mth.sin(yaw));
            // Watch from the side the allay is not on.
            if (allay.position().subtract(a.position()).dot(side) > 0) {
                side = side.scale(-1);
            }
            lookFrom(a.position().add(ahead.scale(2.6)).add(side.scale(2.0))
                    .add(0, 1.3, 0), mid.add(0, 0.1, 0));
            AllayFolks.LOGGER.info("allayfolks probe: pet {} {} reached in {} ticks",
                    index, kind, t - startedAt);
        }
        if (at) {
            // Ask for a screenshot every third tick.
            if (t % 3 == 0) {
                // Names run pet_<kind id>_000, _001 and so on for each animal.
                SkillTour.SHOT.set(String.format("pet_%s_%03d", kind.id(), shot++));
            }
            // Every fourth tick the animal's offset is logged in the allay's own frame, through
            // left and forward vectors built from the allay's yaw, beside the story's expected
            // place and the drift from heldAt.
            if (t % 4 == 0) {
                var story = PetStories.story(kind);
                float yaw = allay.getYRot() * Mth.DEG_TO_RAD;
                Vec3 left = new Vec3(Mth.cos(yaw), 0, Mth.sin(yaw));
                Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
                Vec3 rel = a.position().subtract(allay.position());
                AllayFolks.LOGGER.info(
                        "allayfolks probe: pet {} t {} animal at left {} up {} fwd {} (story {} {} {}) | allay yaw {} animal yaw {} | animal moved {} | held {}",
                        kind, t,
                        String.format("%.3f", rel.dot(left)),
                        String.format("%.3f", rel.y),
                        String.format("%.3f", rel.dot(fwd)),
                        String.format("%.3f", story.place.x),
                        String.format("%.3f", story.place.y),
                        String.format("%.3f", story.place.z),
                        String.format("%.1f", allay.getYRot()),
                        String.format("%.1f", a.getYRot()),
                        String.format("%.4f", a.position().distanceTo(heldAt)),
                        AllayPetting.isHeld(a));
            }
        } else if (wasAt) {
            // Was at the animal and no longer is, so the petting has ended.
            AllayFolks.LOGGER.info("allayfolks probe: pet {} done in {} ticks, sent {}, solid {}, counts {}",
                    kind, t - startedAt, SENT, !allay.noPhysics, counts());
            SENT.clear();
            next();
        } else if (!allay.isPettingAnimal() || t - startedAt > APPROACH_LIMIT) {
            AllayFolks.LOGGER.info("allayfolks probe: pet {} FAILED to reach it: {} (allay at {}, animal at {})",
                    kind, allay.petStoppedForTests(), allay.position(), a.position());
            allay.stopPetting();
            SENT.clear();
            next();
        }
    }
}
