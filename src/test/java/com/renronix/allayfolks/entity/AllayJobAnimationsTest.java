/*
 * played() fires a trigger on a named controller, finds that controller through the allay's
 * animatable cache by its entity id, and returns the name of what it now plays. Each assertion
 * therefore checks that a trigger reached a controller that accepts it. The shear tests call the
 * controller's private per-frame check by reflection, passing null render state, manager and
 * model. They check that the shearing flag starts and stops a looping snip, and that the loop runs
 * at the speed JobPace gives it.
 */
package com.renronix.allayfolks.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.renronix.allayfolks.entity.job.FarmerJob;
import com.renronix.allayfolks.entity.job.MinerJob;
import com.renronix.allayfolks.entity.job.RancherJob;
import java.lang.reflect.Method;
import org.junit.jupiter.api.Test;

/** The animations the jobs trigger land on controllers of their own. */
class AllayJobAnimationsTest {

    /** The name of what the controller plays after the trigger, or null when nothing took it. */
    private static String played(AbstractModAllay allay, String controller, String animation) {
        // The trigger is fired first, so the lookup afterwards sees whatever the controller took
        // up.
        allay.triggerAnim(controller, animation);
        AnimationController<?> c = allay.getAnimatableInstanceCache().getManagerForId(allay.getId())
                .getAnimationControllers().get(controller);
        // A controller that is not registered fails here with its name, instead of as a null
        // pointer on the next line.
        assertNotNull(c, controller + " is not registered");
        // Null when the controller has no current animation, which is how a refused trigger shows.
        return c.getCurrentAnimation() == null ? null : c.getCurrentAnimation().animation().name();
    }

    @Test
    void eachJobsTriggersPlayOnItsController() {
        // A fresh wild allay, so no earlier trigger is already playing on any of its controllers.
        AbstractModAllay allay = Allays.wild();
        assertEquals("bee_smoke", played(allay, "bee_once", "bee_smoke"));
        assertEquals("chop_phew", played(allay, "chop_once", "chop_phew"));
        assertEquals("hand_full", played(allay, "hv_once", "hand_full"));
        assertEquals(RancherJob.ONCE_ANIMATIONS[14], played(allay, "ranch_once", RancherJob.ONCE_ANIMATIONS[14]));
        assertEquals("farm_sweep_cheer", played(allay, "farm_sweep_once", "farm_sweep_cheer"));
        FarmerJob.Scene mega = FarmerJob.Scene.MEGA;
        // farm_scene takes the line-up and then a finish, and the second check passes only if the
        // later trigger replaces the current animation.
        assertEquals(mega.lineUp, played(allay, "farm_scene", mega.lineUp));
        assertEquals(mega.finishes[2], played(allay, "farm_scene", mega.finishes[2]));
        // The feeding and patting a player syncs with play on the movement controller.
        assertEquals("arm_pat", played(allay, "movement", "arm_pat"));
    }

    @Test
    void minerStartsAndFinishesComeHeldUpOrDownButItsOtherStoriesDoNot() {
        AbstractModAllay allay = Allays.wild();
        // Starts and finishes take an up or down suffix, while done animations are used bare.
        assertEquals("mine_start_up", played(allay, "mine_once", "mine_start_up"));
        assertEquals(MinerJob.FINISH_ANIMS[3] + "_down", played(allay, "mine_once", MinerJob.FINISH_ANIMS[3] + "_down"));
        assertEquals(MinerJob.DONE_ANIMS[1], played(allay, "mine_once", MinerJob.DONE_ANIMS[1]));
        // A spot animation with a suffix is not one mine_once takes, so a fresh allay, with
        // nothing already playing, must report null.
        AbstractModAllay fresh = Allays.wild();
        assertNull(played(fresh, "mine_once", "mine_spot_up"));
    }

    @Test
    void aShearingAllayLoopsItsSnipOnShearUntilItStops() throws Exception {
        AbstractModAllay allay = Allays.wild();
        AnimationController<?> shear = allay.getAnimatableInstanceCache().getManagerForId(allay.getId())
                .getAnimationControllers().get("shear");
        assertNotNull(shear, "shear is not registered");
        // The check each frame runs, asking the controller's handler what to play.
        Method check = AnimationController.class.getDeclaredMethod("checkControllerState",
                GeoAnimatable.class, GeoRenderState.class, AnimatableManager.class, GeoModel.class);
        check.setAccessible(true);
        allay.setShearing(true);
        // Null is passed for the render state, manager and model, and the test relies on the
        // handler running without them.
        check.invoke(shear, allay, null, null, null);
        assertEquals("shear_snip", shear.getCurrentAnimation().animation().name());
        assertTrue(allay.anyRunning("shear"));
        allay.setShearing(false);
        // The check right after the flag clears must already leave nothing running on shear,
        // rather than letting the loop finish.
        check.invoke(shear, allay, null, null, null);
        assertFalse(allay.anyRunning("shear"));
    }

    @Test
    void aJobLoopPlaysAtItsJobsPace() throws Exception {
        AbstractModAllay allay = Allays.wild();
        AnimationController<?> shear = allay.getAnimatableInstanceCache().getManagerForId(allay.getId())
                .getAnimationControllers().get("shear");
        Method check = AnimationController.class.getDeclaredMethod("checkControllerState",
                GeoAnimatable.class, GeoRenderState.class, AnimatableManager.class, GeoModel.class);
        check.setAccessible(true);
        allay.setShearing(true);
        // The first frame starts the loop; the pace is read from what plays, so from the next.
        check.invoke(shear, allay, null, null, null);
        check.invoke(shear, allay, null, null, null);
        // JobPace is looked up by the animation's name; it must differ from 1.0 so that a default
        // speed cannot pass by accident.
        double paced = com.renronix.allayfolks.entity.job.JobPace.of("shear_snip").speed();
        assertTrue(paced != 1.0, "the shepherd's loop has a pace of its own");
        // The tolerance of 1e-9 allows for floating-point rounding in the stored speed.
        assertEquals(paced, shear.getAnimationSpeed(), 1e-9);
    }
}
