/*
 * A fire-immune allay that protects its owner from fire and, on the server, turns lava source
 * blocks under and ahead of the owner into crust blocks. tickPower grants two fire boons and runs
 * the crust logic. It shortens the owner's burning outside lava and circles flames around a
 * burning owner. Walking on crust builds heat, one unit at a time. At LAVA_HEAT the allay
 * overheats, nearby crust is told to give way, and crusting stops until heat cools to two-thirds.
 * heat and overheated go through the allay's tag. The client-side tick only adds smoke and sizzle
 * effects.
 */
package com.renronix.allayfolks.entity.variant;

import com.renronix.allayfolks.block.LavaCrustBlock;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayBoons;
import com.renronix.allayfolks.entity.AllaySkill;
import com.renronix.allayfolks.event.ActionBar;
import com.renronix.allayfolks.registry.ModBlocks;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * ブレイズのアレイ。持ち主の火を消し、溶岩の上に踏み場を作る。
 */
public class BlazeAllay extends AbstractModAllay {
    public static final int EXTINGUISH_SPEED = 3;

    /** 前の tick に持ち主が燃えていたか */
    private boolean ownerWasBurning;

    // ────── 溶岩踏み場 ───────────────────────────────

    /** 足元から固める範囲 */
    private static final int CRUST_REACH = 1;

    /** この熱が溜まると過熱する */
    public static final int LAVA_HEAT = 32;

    /** 熱が一つ冷めるまでの tick 数 */
    private static final int LAVA_COOLS = 30;

    /**
     * Heat ranges from 0 to LAVA_HEAT. heatUp adds one unit. The idle branch of tickLavaCrust
     * removes one unit per LAVA_COOLS ticks without work.
     */
    private int heat;

    /** 過熱中は踏み場を作れない。熱が上限の 2/3 まで冷めると戻る */
    private boolean overheated;

    /** 踏み場を使わなくなってからの tick 数 */
    private int sinceHeat;

    /** 最後に熱を足した位置 */
    @Nullable private Vec3 crustFrom;
    /**
     * The owner's position at the previous tickLavaCrust call, used to get the direction of
     * movement. While it is null, movement counts as zero.
     */
    @Nullable private Vec3 lastSpot;

    public BlazeAllay(EntityType<? extends Allay> type, Level level) {
        super(type, level);
    }

    @Override public String getVariantId() { return "blaze"; }

    @Override public List<AllayBoons.Boon> getBoons() {
        return List.of(AllayBoons.Boon.FIRE_WARD, AllayBoons.Boon.FIRE_THORNS, AllayBoons.Boon.LAVA_CRUST);
    }


    @Override public AllaySkill getSkill() { return AllaySkill.LAVA_CRUST; }

    // ────── 溶岩踏み場 ───────────────────────────────

    /**
     * 足元と進む先の溶岩源を踏み場に固め、踏み場の上を歩くたびに熱を溜める。
     * 歩かなければ熱は少しずつ冷める。
     */
    private void tickLavaCrust(ServerLevel level, Player player) {
        // The old position is read before being overwritten, so the delta compares this call with
        // the last one.
        Vec3 was = lastSpot;
        lastSpot = player.position();
        // Hardening and heating happen only while the owner stands on ground, is not riding or
        // flying, and skillsOn passes.
        boolean active = skillsOn(player) && player.onGround()
                && !player.isPassenger() && !player.getAbilities().flying;
        boolean working = false;
        if (active && !overheated) {
            // Sampling 0.1 below the feet picks the block underfoot. At Y 64.0, floor(63.9) gives
            // 63.
            int row = Mth.floor(player.getY() - 0.1);
            BlockPos feet = BlockPos.containing(player.getX(), row, player.getZ());
            Vec3 moved = was == null ? Vec3.ZERO : player.position().subtract(was);
            // 動いている向きの一マス先も固める
            BlockPos ahead = feet.offset(
                    Math.abs(moved.x) > 0.01 ? (int) Math.signum(moved.x) : 0, 0,
                    Math.abs(moved.z) > 0.01 ? (int) Math.signum(moved.z) : 0);
            // ahead moves one block along each axis whose movement exceeds 0.01, so diagonal
            // motion picks the diagonal neighbour. When the owner is standing still, ahead equals
            // feet and only one centre is scanned.
            for (BlockPos centre : ahead.equals(feet) ? List.of(feet) : List.of(feet, ahead)) {
                for (BlockPos spot : BlockPos.betweenClosed(
                        centre.offset(-CRUST_REACH, 0, -CRUST_REACH),
                        centre.offset(CRUST_REACH, 0, CRUST_REACH))) {
                    // With CRUST_REACH 1, every cell of the 3×3 square passes, since a corner has
                    // distSqr 2. A larger reach would trim the square toward a circle.
                    if (spot.distSqr(centre) > 2) continue;
                    // Only a lava source with air above is hardened. Flowing lava and covered lava
                    // are skipped.
                    if (!level.getBlockState(spot).is(Blocks.LAVA)) continue;
                    if (!level.getFluidState(spot).isSource()) continue;
                    if (!level.getBlockState(spot.above()).isAir()) continue;
                    // betweenClosed reuses one mutable position, so the block gets an immutable
                    // copy.
                    ModBlocks.LAVA_CRUST.get().harden(level, spot.immutable());
                    level.sendParticles(ParticleTypes.WHITE_SMOKE,
                            spot.getX() + 0.5, spot.getY() + 1.1, spot.getZ() + 0.5, 2, 0.3, 0, 0.3, 0.01);
                    // Any work this tick resets the cool-down counter further down.
                    working = true;
                }
            }
            if (working) playSound(SoundEvents.LAVA_EXTINGUISH, 0.5F, 0.8F + random.nextFloat() * 0.3F);
            // 踏み場の上では足が遅くなる
            AABB box = player.getBoundingBox();
            // The scan covers every block under the owner's bounding-box footprint on the same
            // row. One crust block anywhere under it is enough to slow the owner.
            for (BlockPos spot : BlockPos.betweenClosed(
                    BlockPos.containing(box.minX, row, box.minZ),
                    BlockPos.containing(box.maxX, row, box.maxZ))) {
                if (level.getBlockState(spot).is(ModBlocks.LAVA_CRUST.get())) { slowPlayer(player); break; }
            }
            // 踏み場の上を歩くと熱が溜まる
            BlockState under = level.getBlockState(feet);
            // Standing on crust counts as working even when nothing new hardened, so heat never
            // cools while the owner is on a crust path.
            if (under.is(ModBlocks.LAVA_CRUST.get())) {
                working = true;
                // 古くなった踏み場は固め直し、そのぶん熱が溜まる
                if (under.getValue(LavaCrustBlock.AGE) >= 2) {
                    ModBlocks.LAVA_CRUST.get().harden(level, feet);
                    heatUp(level, player);
                }
                // The first step onto crust sets the anchor and adds heat. If the heatUp just
                // above caused an overheat, the anchor stays null and this heatUp returns at once.
                if (crustFrom == null) { if (!overheated) crustFrom = player.position(); heatUp(level, player); }
                // 一マス歩くたびに熱が一つ溜まる
                else if (Math.max(Math.abs(player.getX() - crustFrom.x),
                        Math.abs(player.getZ() - crustFrom.z)) >= CRUST_REACH) {
                    // The distance is measured as the larger of the x and z offsets from the
                    // anchor. Each full block adds one unit and moves the anchor, so walking five
                    // blocks straight adds about five units.
                    crustFrom = player.position(); heatUp(level, player);
                }
            }
        }
        // Leaving the ground, mounting or flying drops the anchor. The next step on crust then
        // counts as a fresh first step.
        if (!active) crustFrom = null;
        // When idle, one unit of heat is lost every LAVA_COOLS (30) ticks. From 32, it takes 960
        // ticks to reach zero.
        if (working) sinceHeat = 0;
        else if (heat > 0 && ++sinceHeat >= LAVA_COOLS) {
            sinceHeat = 0; heat--;
            // LAVA_HEAT * 2 / 3 is 21 in integer math. Overheat therefore clears after 11
            // cool-downs, which is 330 idle ticks.
            if (overheated && heat <= LAVA_HEAT * 2 / 3) {
                overheated = false;
                ActionBar.say(player, this, Component.translatable("speech.allayfolks.crust_cooled"));
            }
        }
        // This gives the ticks left until overheat clears. For example, heat 32 with sinceHeat 10
        // gives 11 * 30 - 10 = 320 ticks. The next line rounds that up to (320 + 19) / 20 = 16
        // seconds.
        int coolTicks = overheated ? Math.max(0, (heat - LAVA_HEAT * 2 / 3) * LAVA_COOLS - sinceHeat) : 0;
        // The gauge is full when heat is zero and empty at LAVA_HEAT.
        setSkillGauge(1F - heat / (float) LAVA_HEAT, overheated, (coolTicks + 19) / 20);
    }

    /**
     * 熱を一つ足す。上限に達すると過熱し、周りの踏み場を崩す。
     */
    private void heatUp(ServerLevel level, Player player) {
        // While overheated, heat stays where it is until cooling brings it down.
        if (overheated) return;
        // heat is incremented first, so the call that brings it to 32 triggers the overheat.
        if (++heat < LAVA_HEAT) return;
        overheated = true;
        crustFrom = null;
        BlockPos feet = player.blockPosition();
        // The box spans 17 by 17 blocks, from 2 below to 1 above the owner's block. Each crust
        // block collapses after 10 to 29 ticks, so the collapses are staggered.
        for (BlockPos spot : BlockPos.betweenClosed(feet.offset(-8, -2, -8), feet.offset(8, 1, 8))) {
            if (level.getBlockState(spot).is(ModBlocks.LAVA_CRUST.get()))
                ModBlocks.LAVA_CRUST.get().giveWay(level, spot.immutable(), 10 + random.nextInt(20));
        }
        ActionBar.say(player, this, Component.translatable("speech.allayfolks.crust_overheated"));
    }

    @Override public boolean meltsBoatIce() { return true; }

    @Override public void saveAllay(CompoundTag tag) {
        super.saveAllay(tag);
        tag.putInt("LavaHeat", heat);
        tag.putBoolean("LavaOverheated", overheated);
    }
    @Override public void loadAllay(CompoundTag tag) {
        super.loadAllay(tag);
        // A stored value is clamped to 0..LAVA_HEAT. crustFrom, lastSpot and sinceHeat are not
        // stored.
        heat = Mth.clamp(tag.getIntOr("LavaHeat", 0), 0, LAVA_HEAT);
        overheated = tag.getBooleanOr("LavaOverheated", false);
    }

    @Override
    protected void tickPower(Player player) {
        AllayBoons.give(player, AllayBoons.Boon.FIRE_WARD);
        AllayBoons.give(player, AllayBoons.Boon.FIRE_THORNS);
        // Crust logic runs only on the server.
        if (level() instanceof ServerLevel level) tickLavaCrust(level, player);
        boolean burning = player.isOnFire() || player.isInLava();
        // The animation and sound play only on the tick the owner starts burning or enters lava.
        if (burning && !ownerWasBurning) {
            triggerAnim("movement", "interact2");
            playSound(SoundEvents.BLAZE_AMBIENT, 0.5F, 1.6F);
        }
        ownerWasBurning = burning;
        // 溶岩の外では持ち主の火を早く消す
        int fire = player.getRemainingFireTicks();
        // Outside lava, each call takes two fire ticks off, floored at zero. The smoke, sound and
        // animation mark the call that reaches zero.
        if (fire > 0 && !player.isInLava() && level() instanceof ServerLevel level) {
            int left = Math.max(0, fire - 2);
            player.setRemainingFireTicks(left);
            if (left == 0) {
                level.sendParticles(ParticleTypes.LARGE_SMOKE,
                        player.getX(), player.getY() + player.getBbHeight() * 0.5, player.getZ(),
                        8, 0.3, 0.5, 0.3, 0.01);
                playSound(SoundEvents.FIRE_EXTINGUISH, 0.6F, 1.4F);
                triggerAnim("movement", "interact1");
            }
        }
        // 燃えている間、持ち主のまわりを炎が回る
        if (burning && level() instanceof ServerLevel level && tickCount % 3 == 0) {
            double t = tickCount * 0.35;
            for (int i = 0; i < 2; i++) {
                double a = t + i * Math.PI;
                level.sendParticles(ParticleTypes.FLAME,
                        player.getX() + Math.cos(a) * 0.7, player.getY() + 0.2 + (tickCount % 20) * 0.08,
                        player.getZ() + Math.sin(a) * 0.7, 1, 0, 0, 0, 0);
            }
        }
    }

    @Override public boolean fireImmune() { return true; }

    @Override
    public void tick() {
        super.tick();
        // Smoke is drawn only on the client and only while the allay is visible.
        if (level().isClientSide() && !isInvisible()) tickSmokeClient();
    }

    /** 体から煙が立つ。濡れていると多くなり、時々ジュッと鳴る */
    private void tickSmokeClient() {
        boolean wet = isInWaterOrRain();
        // Each tick has a 1 in 6 chance of smoke when wet and 1 in 20 when dry. Large smoke is 1
        // in 3 wet versus 1 in 8 dry, and the sizzle sound, 1 in 60, only happens when wet.
        if (random.nextInt(wet ? 6 : 20) == 0) {
            double x = getX() + (random.nextDouble() - 0.5) * getBbWidth() * 1.4;
            double y = getY() + random.nextDouble() * getBbHeight();
            double z = getZ() + (random.nextDouble() - 0.5) * getBbWidth() * 1.4;
            boolean tall = random.nextInt(wet ? 3 : 8) == 0;
            level().addParticle(tall ? ParticleTypes.LARGE_SMOKE : ParticleTypes.SMOKE,
                    x, y, z, 0, 0.02, 0);
        }
        if (wet && random.nextInt(60) == 0)
            level().playLocalSound(getX(), getY(), getZ(), SoundEvents.FIRE_EXTINGUISH,
                    SoundSource.NEUTRAL, 0.25F, 1.6F + random.nextFloat() * 0.4F, false);
    }
}
