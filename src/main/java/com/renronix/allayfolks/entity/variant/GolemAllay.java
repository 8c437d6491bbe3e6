/*
 * An allay that stores a charge, fed by the static charge method and capped at CHARGE_DAMAGE. When
 * the charge is full, it releases a shockwave around its owner that damages hostile mobs within
 * BLAST_RADIUS and throws them outward. The blast fires from useSkillKey, or by itself in
 * tickPower when the owner's health is low, skillsOn passes and a foe is near. Each blast resets
 * the charge to zero; the charge is stored in the allay's tag.
 */
package com.renronix.allayfolks.entity.variant;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayBoons;
import com.renronix.allayfolks.entity.AllayPowers;
import com.renronix.allayfolks.entity.AllaySkill;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * ゴーレムのアレイ。ダメージを溜め、衝撃波で近くの敵を弾き飛ばす。
 *
 * <ol>
 *   <li><b>衝撃波</b> — ダメージが充填される（{@link #CHARGE_DAMAGE}で満タン）。
 *       満タンならキーで打てる。持ち主が低 HP で敵が近くにいれば自ら打つ。
 *       地を叩き、半径{@link #BLAST_RADIUS}の敵を傷つけて外へ弾く</li>
 * </ol>
 */
public class GolemAllay extends AbstractModAllay {
    /**
     * The added amounts must total 20 to fill the charge.
     */
    public static final float CHARGE_DAMAGE = 20.0F;      // ダメージの合計で満タン
    public static final double BLAST_RADIUS = 6.0;
    /**
     * Damage dealt to each mob per blast.
     */
    private static final float BLAST_DAMAGE = 4.0F;

    /**
     * Held in 0..CHARGE_DAMAGE.
     */
    private float charge;

    public GolemAllay(EntityType<? extends Allay> type, Level level) {
        super(type, level);
    }

    @Override public String getVariantId() { return "golem"; }

    @Override public List<AllayBoons.Boon> getBoons() {
        return List.of(AllayBoons.Boon.VILLAGE_REPUTATION, AllayBoons.Boon.IRON_HIDE, AllayBoons.Boon.SHOCKWAVE);
    }


    @Override public AllaySkill getSkill() { return AllaySkill.SHOCKWAVE; }

    /** 持ち主のそばにいるゴーレムアレイすべてに充填を足す */
    public static void charge(Player owner, float amount) {
        // Every allay of this class within 16 blocks of the owner's box whose power player is this
        // same owner gets the amount. The result is capped, so 18 + 5 gives 20.
        for (GolemAllay allay : owner.level().getEntitiesOfClass(
                GolemAllay.class, owner.getBoundingBox().inflate(16), a -> a.getPowerPlayer() == owner)) {
            allay.charge = Math.min(CHARGE_DAMAGE, allay.charge + amount);
            allay.showSkillGauge();
        }
    }

    @Override
    protected void tickPower(Player player) {
        AllayBoons.give(player, AllayBoons.Boon.IRON_HIDE);
        // Only the marker: talking to a villager gives the hero effect itself.
        AllayBoons.ready(player, AllayBoons.Boon.VILLAGE_REPUTATION);
        // 満タンで持ち主が低 HP なら、近くに敵がいれば自ら打つ
        if (level() instanceof ServerLevel level && charge >= CHARGE_DAMAGE && skillsOn(player) && lowHealth(player)
                && !foesNear(level, player).isEmpty()) blast(level, player);
        // The gauge shows the charge as a fraction of full.
        setSkillGauge(charge / CHARGE_DAMAGE, false, 0);
    }

    @Override
    public void useSkillKey(Player player) {
        if (!(level() instanceof ServerLevel level)) return;
        // The key does nothing until the charge is full.
        if (charge < CHARGE_DAMAGE) return;
        blast(level, player);
    }

    private static List<Mob> foesNear(ServerLevel level, Player player) {
        // The box reaches 6 blocks out horizontally and 3 vertically. The distance filter then
        // keeps only mobs within 6 blocks of the owner.
        return level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(BLAST_RADIUS, 3, BLAST_RADIUS),
                mob -> AllayPowers.isHostileTo(mob, player) && mob.distanceToSqr(player) <= BLAST_RADIUS * BLAST_RADIUS);
    }

    private void blast(ServerLevel level, Player player) {
        // The charge is zeroed before the effects, so a further call waits for a full refill.
        charge = 0;
        Vec3 middle = player.position();
        for (Mob mob : foesNear(level, player)) {
            mob.hurt(player.damageSources().playerAttack(player), BLAST_DAMAGE);
            Vec3 out = mob.position().subtract(middle).multiply(1, 0, 1);
            // The push is horizontal, away from the owner. A mob at the owner's exact x and z is
            // sent along +x.
            Vec3 way = out.lengthSqr() < 0.01 ? new Vec3(1, 0, 0) : out.normalize();
            // For a mob 3 blocks east, way is (1, 0, 0) and its velocity becomes (1.6, 0.7, 0).
            mob.setDeltaMovement(way.x * 1.6, 0.7, way.z * 1.6);
            // Setting syncVelocity sends the new motion to clients.
            mob.syncVelocity = true;
        }
        // 足元のブロックの破片を輪にして広げる
        BlockState ground = level.getBlockState(BlockPos.containing(middle.x, middle.y - 0.2, middle.z));
        if (!ground.isAir()) {
            // The rings run from radius 1 to 6 with 8 × radius points each, 168 points in all, and
            // two particles per point.
            for (int radius = 1; radius <= BLAST_RADIUS; radius++) {
                int points = radius * 8;
                for (int i = 0; i < points; i++) {
                    double angle = i * Mth.TWO_PI / points;
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                            middle.x + Math.cos(angle) * radius, middle.y + 0.1, middle.z + Math.sin(angle) * radius,
                            2, 0.1, 0.1, 0.1, 0.1);
                }
            }
        }
        level.sendParticles(ParticleTypes.EXPLOSION, middle.x, middle.y + 0.3, middle.z, 3, 0.8, 0.1, 0.8, 0);
        level.playSound(null, middle.x, middle.y, middle.z, SoundEvents.IRON_GOLEM_ATTACK, SoundSource.PLAYERS, 1.5F, 0.7F);
        level.playSound(null, middle.x, middle.y, middle.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 0.6F, 1.3F);
        triggerAnim("movement", "interact1");
        showSkillGauge();
    }

    @Override public void saveAllay(CompoundTag tag) { super.saveAllay(tag); tag.putFloat("ShockwaveCharge", charge); }
    @Override public void loadAllay(CompoundTag tag) {
        super.loadAllay(tag);
        // A stored charge is clamped to 0..CHARGE_DAMAGE.
        charge = Mth.clamp(tag.getFloatOr("ShockwaveCharge", 0), 0, CHARGE_DAMAGE);
    }
}
