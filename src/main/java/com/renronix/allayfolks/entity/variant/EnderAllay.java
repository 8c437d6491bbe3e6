/*
 * An allay that grows ender pearls over time and spends them as charges for short teleports of its
 * owner. Server-side tickPower counts pearlTicks up to pearlTime. It pulls portal particles toward
 * the allay's hands in the last GATHER_TICKS, then places the pearl in an empty main hand or drops
 * it. useSkillKey returns the owner to the rift while riftTicks remain, and otherwise blinks
 * forward. A blink with no charges left uses one held pearl for BLINKS_PER_PEARL charges. tick
 * counts the rift down and shows remaining charges; pearlTicks and blinks are saved, the rift is
 * not.
 */
package com.renronix.allayfolks.entity.variant;

import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayBoons;
import com.renronix.allayfolks.entity.AllaySkill;
import com.renronix.allayfolks.event.ActionBar;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * エンダーのアレイ。パールを作り、パール一つを四度のまばたきに変える。
 *
 * <ol>
 *   <li><b>パールを作る</b> — 時機が来ると利き手にパールを出す（{@link #pearlTime}）。
 *       手がふさがっていれば足元へ落とす。パール以外を持っていると時機は伸びる</li>
 *   <li><b>まばたき</b>（{@link EnderAllay#useSkillKey(Player)}）
 *       —— パールを使い、視線の先へ最大{@link #BLINK_RANGE}マス跳ぶ</li>
 *   <li><b>亀裂</b> — 跳んだ元の位置に{@link #RIFT_TICKS} tick 裂け目が残り、
 *       その間にもう一度キーを押すとそこへ帰る</li>
 * </ol>
 */
public class EnderAllay extends AbstractModAllay {
    /**
     * This is 3600 ticks. The busy time is 3600 * 8 / 3 = 9600 ticks, which is eight minutes.
     */
    public static final int PEARL_TICKS = 20 * 180;       // 3分
    /** パール以外が利き手にある間の時機 */
    public static final int PEARL_TICKS_BUSY = PEARL_TICKS * 8 / 3;
    /** パールができる前に光を集めはじめる tick 数 */
    private static final int GATHER_TICKS = 40;

    private static final RawAnimation MAKE = RawAnimation.begin().thenPlay("pearl_make");

    public static final String PEARL_TAG = "PearlTicks";

    /**
     * pearlTicks counts ticks toward the next pearl and resets to 0 when one is made.
     */
    private int pearlTicks;

    public static final double BLINK_RANGE = 8.0;
    /** パール一個ぶんのまばたきの回数 */
    public static final int BLINKS_PER_PEARL = 4;
    /**
     * 100 ticks.
     */
    public static final int RIFT_TICKS = 20 * 5;

    /** 使ったパールに残るまばたきの数 */
    private int blinks;
    /** 跳んだ元の位置。帰るなら、ここへ */
    @Nullable private Vec3 rift;
    /**
     * Counts down in tick. rift is cleared when it reaches zero.
     */
    private int riftTicks;

    public EnderAllay(EntityType<? extends Allay> type, Level level) {
        super(type, level);
    }

    @Override public String getVariantId() { return "ender"; }

    @Override protected boolean blinksAround() { return true; }

    @Override public List<AllayBoons.Boon> getBoons() {
        return List.of(AllayBoons.Boon.PEARL_MAKER, AllayBoons.Boon.BLINK);
    }

    @Override public AllaySkill getSkill() { return AllaySkill.BLINK; }

    // ────── まばたき ────────────────────────────────

    @Override
    public void useSkillKey(Player player) {
        if (!(level() instanceof ServerLevel level)) return;
        // Returning to the rift takes precedence and costs no charge. With riftTicks set to 0, the
        // next press blinks again, and the stale rift is ignored.
        if (rift != null && riftTicks > 0) {
            hop(level, player, rift);
            riftTicks = 0;
            return;
        }
        blink(level, player);
    }

    private void blink(ServerLevel level, Player player) {
        if (player.isPassenger()) return;
        Vec3 to = blinkSpot(level, player);
        // The spot is found before any pearl is used, so a blocked blink costs nothing.
        if (to == null) return;
        // A pearl is used only when no charges remain. It gives four charges, and the blink below
        // spends one, leaving three.
        if (blinks == 0) {
            ItemStack held = getItemInHand(InteractionHand.MAIN_HAND);
            if (!held.is(Items.ENDER_PEARL)) {
                ActionBar.say(player, this, Component.translatable("speech.allayfolks.blink_no_pearl"));
                showSkillGauge();
                return;
            }
            held.shrink(1);
            blinks = BLINKS_PER_PEARL;
        }
        blinks--;
        // The rift records where the owner stood before the jump.
        rift = player.position();
        riftTicks = RIFT_TICKS;
        hop(level, player, to);
    }

    /** 視線の先で体が収まる位置。壁があればその手前 */
    @Nullable
    private static Vec3 blinkSpot(ServerLevel level, Player player) {
        // The clip stops at the first collidable block along the gaze, up to BLINK_RANGE. reach is
        // the distance to that hit, or 8 if there is none.
        Vec3 look = player.getLookAngle();
        Vec3 eyes = player.getEyePosition();
        double reach = level.clip(new ClipContext(eyes, eyes.add(look.scale(BLINK_RANGE)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getLocation().distanceTo(eyes);
        // 遠い方から手前へ、目の高さまで持ち上げながら空きを探す
        double eyeHeight = player.getEyeHeight();
        // Distances go from reach down to 1.5 in steps of 0.5, and lifts go from 0 to eye height
        // in steps of 0.25. The first offset where the owner's box fits wins, so a reach of 8
        // tries 14 distances. A wall closer than 1.5 gives null.
        for (double way = reach; way >= 1.5; way -= 0.5)
            for (double lift = 0; lift <= eyeHeight; lift += 0.25) {
                Vec3 move = look.scale(way).add(0, lift, 0);
                if (level.noCollision(player, player.getBoundingBox().move(move)))
                    return player.position().add(move);
            }
        return null;
    }

    private void hop(ServerLevel level, Player player, Vec3 to) {
        Vec3 from = player.position();
        level.sendParticles(ParticleTypes.PORTAL, from.x, from.y + 1.0, from.z,
                40, 0.3, 0.6, 0.3, 0.4);
        // The fall distance is reset after the teleport, so a fall built before the hop is not
        // counted on landing.
        player.teleportTo(to.x, to.y, to.z);
        player.resetFallDistance();
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, to.x, to.y + 1.0, to.z,
                30, 0.3, 0.6, 0.3, 0.08);
        level.playSound(null, to.x, to.y, to.z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.8F, 1.3F);
        showSkillGauge();
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;
        if (riftTicks > 0) {
            // Particles mark the rift on each tick it is still open.
            if (--riftTicks == 0) rift = null;
            else if (rift != null) {
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, rift.x, rift.y + 1.0, rift.z,
                        4, 0.05, 0.6, 0.05, 0.01);
                level.sendParticles(ParticleTypes.WITCH, rift.x, rift.y + 1.0, rift.z,
                        1, 0.05, 0.6, 0.05, 0.0);
            }
        }
        // ゲージはまばたきの残り
        setSkillGauge(blinks / (float) BLINKS_PER_PEARL, false, 0);
    }

    // ────── メイン機能: パールを作る ─────────────────

    /** パールができるまでの tick 数。パール以外を持っていると長くなる */
    public int pearlTime() {
        ItemStack held = getItemInHand(InteractionHand.MAIN_HAND);
        // An empty hand or a held pearl gives the normal time. Any other item gives the busy time.
        return held.isEmpty() || held.is(Items.ENDER_PEARL) ? PEARL_TICKS : PEARL_TICKS_BUSY;
    }

    @Override
    protected void tickPower(Player player) {
        AllayBoons.give(player, AllayBoons.Boon.PEARL_MAKER);
        if (!(level() instanceof ServerLevel level)) return;
        // The boon is granted on both sides, but the count advances only on the server.
        pearlTicks++;
        int time = pearlTime();
        // During the last 40 ticks, one particle is sent on every second tick.
        if (pearlTicks >= time - GATHER_TICKS && pearlTicks % 2 == 0) {
            Vec3 hands = hands();
            // A normalized gaussian vector gives a random direction. The particle starts 0.9 out
            // and moves back along it.
            Vec3 dir = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()).normalize();
            Vec3 at = hands.add(dir.scale(0.9));
            // 数 0 で送ると速度が向きになる: 手元へ吸い込まれる光
            level.sendParticles(ParticleTypes.PORTAL, at.x, at.y, at.z, 0, -dir.x, -dir.y, -dir.z, 0.9);
        }
        // pearlTime is read on every tick, so changing the held item moves the threshold
        // mid-count.
        if (pearlTicks >= time) { pearlTicks = 0; makePearl(level); }
    }

    /** 胴の前、手のあたり */
    private Vec3 hands() {
        // The point sits at 45% of body height, 0.3 forward along the horizontal look.
        return position().add(0, getBbHeight() * 0.45, 0).add(getLookAngle().multiply(0.3, 0, 0.3));
    }

    private void makePearl(ServerLevel level) {
        triggerAnim("movement", "pearl_make");
        playSound(SoundEvents.CHORUS_FRUIT_TELEPORT, 0.6F, 1.6F);
        Vec3 hands = hands();
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, hands.x, hands.y, hands.z,
                16, 0.15, 0.15, 0.15, 0.04);
        ItemStack pearl = new ItemStack(Items.ENDER_PEARL);
        // A pearl already in hand is not topped up; the new pearl is dropped instead.
        if (getItemInHand(InteractionHand.MAIN_HAND).isEmpty()) {
            setItemInHand(InteractionHand.MAIN_HAND, pearl);
        } else {
            // 手がふさがっていれば足元へ落とす
            ItemEntity dropped = new ItemEntity(level, getX(), getY(), getZ(), pearl, 0, -0.1, 0);
            dropped.setDefaultPickUpDelay();
            level.addFreshEntity(dropped);
        }
    }

    @Override
    public void saveAllay(CompoundTag tag) {
        super.saveAllay(tag);
        tag.putInt(PEARL_TAG, pearlTicks);
        tag.putInt("Blinks", blinks);
    }

    @Override
    public void loadAllay(CompoundTag tag) {
        super.loadAllay(tag);
        pearlTicks = tag.getIntOr(PEARL_TAG, 0);
        // The stored charge count is clamped to 0..BLINKS_PER_PEARL.
        blinks = Mth.clamp(tag.getIntOr("Blinks", 0), 0, BLINKS_PER_PEARL);
    }

    @Override
    protected void addVariantAnimations(AnimationController<AbstractModAllay> movement) {
        // This registers the animation that makePearl triggers by name.
        movement.triggerableAnim("pearl_make", MAKE);
    }
}
