/*
 * Spawns smoke particles at a given tip position while an allay's bee_smoke animation plays,
 * keeping timing state per allay in a WeakHashMap. smoking checks whether the bee_once controller
 * is running bee_smoke. The caller then calls at with a tip position and partial tick, and calls
 * notSmoking when smoke ends, which drops the timing state. at times its puffs from a start tick
 * recorded on the first call, emitting each scheduled puff once, plus a thin wisp on every third
 * game tick.
 */
package com.renronix.allayfolks.client.renderer;

import com.geckolib.animation.AnimationController;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.JobPace;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * 养蜂的 bee_smoke 动画播放期间，在给定位置喷烟粒子。
 */
final class BeeSmoke {
    private BeeSmoke() {}

    /** 喷烟的时刻（tick，自开始起算）。 */
    private static final int[] PUFF_TICKS = JobPace.t(8, 14, 20);
    /**
     * start is fractional game time, puffs counts the puffs already emitted, and lastWisp is the
     * game tick of the last wisp.
     */
    private static final class Puffing { double start; int puffs; long lastWisp; }
    /**
     * Weak keys let the entry be collected once nothing else references the allay.
     */
    private static final Map<AbstractModAllay, Puffing> PUFFING = new WeakHashMap<>();

    /** 烟口位置（模型坐标）。 */
    static final float TIP_X = 0.275f;
    static final float TIP_Y = 0.76875f;
    static final float TIP_Z = -0.4375f;

    /** 正在养蜂，且 bee_once 控制器正在播 bee_smoke。 */
    static boolean smoking(AbstractModAllay allay) {
        if (!allay.isBeekeeping()) return false;
        // Looks up the bee_once controller by name in the animation manager for this allay's id.
        var c = (AnimationController<?>)
                allay.getAnimatableInstanceCache().getManagerForId(allay.getId()).getAnimationControllers().get("bee_once");
        return AbstractModAllay.animationRunning(c)
                && c.getCurrentAnimationPoint() != null
                && "bee_smoke".equals(c.getCurrentAnimationPoint().animation().name());
    }

    /**
     * 按 {@link #PUFF_TICKS} 朝身体前方喷几股烟，其间每 3 游戏刻补一丝。
     */
    static void at(AbstractModAllay allay, Vec3 tip, float pt) {
        // Adding the partial tick lets puffs fire between whole ticks.
        double t = allay.level().getGameTime() + (double) pt;
        Puffing smoke = PUFFING.get(allay);
        // Example: if the last puff time is L, the state resets once more than L + 40 ticks have
        // passed since start, so long-running smoke repeats the puff sequence.
        if (smoke == null || t - smoke.start > PUFF_TICKS[PUFF_TICKS.length - 1] + 40) {
            // 首次或上一轮最后一口已过 40 刻：重新计时。
            PUFFING.put(allay, smoke = new Puffing());
            smoke.start = t;
        }
        float dt = (float) (t - smoke.start);
        float yaw = allay.yBodyRot * Mth.DEG_TO_RAD;
        // Forward from body yaw: 0 degrees gives (0,0,1), 90 degrees gives (-1,0,0).
        Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Level level = allay.level();
        RandomSource rnd = allay.getRandom();
        // A while loop catches up, so several puffs can fire in one call after a gap. Incrementing
        // puffs ensures each scheduled puff fires only once.
        while (smoke.puffs < PUFF_TICKS.length && dt >= PUFF_TICKS[smoke.puffs]) {
            smoke.puffs++;
            for (int i = 0; i < 6; i++) {  // 每口 2 个白烟 + 4 个黑烟
                // Forward speed is 0.04 to 0.09, sideways jitter is within ±0.01, and upward speed
                // is 0.01 to 0.03.
                double sp = 0.04 + rnd.nextDouble() * 0.05;
                level.addParticle(i < 2 ? ParticleTypes.WHITE_SMOKE : ParticleTypes.SMOKE, tip.x, tip.y, tip.z,
                        fwd.x * sp + (rnd.nextDouble() - 0.5) * 0.02, 0.01 + rnd.nextDouble() * 0.02, fwd.z * sp + (rnd.nextDouble() - 0.5) * 0.02);
            }
        }
        // 每 3 游戏刻补一丝细烟，同一刻只补一次。
        long tickNow = level.getGameTime();
        if (tickNow != smoke.lastWisp && tickNow % 3 == 0) {
            smoke.lastWisp = tickNow;
            // The wisp drifts slowly forward and mostly upward from the tip.
            level.addParticle(ParticleTypes.SMOKE, tip.x, tip.y, tip.z, fwd.x * 0.01, 0.015, fwd.z * 0.01);
        }
    }

    /** 烟结束：清除累计状态。 */
    static void notSmoking(AbstractModAllay allay) {
        // The next call to at then starts a new timing cycle from that moment.
        PUFFING.remove(allay);
    }
}
