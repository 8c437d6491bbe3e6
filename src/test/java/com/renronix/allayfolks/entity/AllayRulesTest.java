/*
 * Covers rules that need no world ticking. One is the date window isHalloween accepts, checked at
 * both edges. Another is getJob, which returns each job class the gear asks for and throws
 * IllegalArgumentException for a class no allay has. AllayGifting marks its flowers so that isGift
 * tells them from a plain poppy. Finally, giveFlowerTo hands a flower only to an allay whose main
 * hand is empty.
 */
package com.renronix.allayfolks.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.job.AllayJob;
import com.renronix.allayfolks.entity.job.BuilderJob;
import com.renronix.allayfolks.entity.job.CartographerJob;
import com.renronix.allayfolks.entity.job.PorterJob;
import com.renronix.allayfolks.entity.job.RepairerJob;
import java.time.LocalDate;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The rules an allay's everyday life rests on. */
class AllayRulesTest {
    @Test
    void halloweenRunsFromTheTwentiethOfOctoberToTheThirdOfNovember() {
        // Each edge is checked from both sides: the day before the start and the day after the end
        // are false, the start, a middle day and the end are true, and a day far outside the
        // window is false.
        assertFalse(AbstractModAllay.isHalloween(LocalDate.of(2026, 10, 19)));
        assertTrue(AbstractModAllay.isHalloween(LocalDate.of(2026, 10, 20)));
        assertTrue(AbstractModAllay.isHalloween(LocalDate.of(2026, 10, 31)));
        assertTrue(AbstractModAllay.isHalloween(LocalDate.of(2026, 11, 3)));
        assertFalse(AbstractModAllay.isHalloween(LocalDate.of(2026, 11, 4)));
        assertFalse(AbstractModAllay.isHalloween(LocalDate.of(2026, 3, 25)));
    }

    @Test
    void everyJobTheGearAsksForIsThere() {
        AbstractModAllay allay = Allays.wild();
        // getJob is keyed by class, and comparing getClass means it must return exactly that
        // class, not a subclass.
        for (Class<? extends AllayJob> job : java.util.List.of(PorterJob.class, CartographerJob.class,
                RepairerJob.class, BuilderJob.class)) {
            assertEquals(job, allay.getJob(job).getClass());
        }
    }

    @Test
    void askingForAJobItDoesNotKnowFails() {
        AbstractModAllay allay = Allays.wild();
        // UnknownJob is private to this test class, so no allay's set of jobs can contain it.
        assertThrows(IllegalArgumentException.class, () -> allay.getJob(UnknownJob.class));
    }

    @Test
    void aGiftFlowerIsMarkedAndAPlainOneIsNot() {
        ItemStack gift = AllayGifting.randomFlower(Allays.wild());
        assertTrue(AllayGifting.isGift(gift));
        assertFalse(AllayGifting.isGift(new ItemStack(Items.POPPY)));
    }

    @Test
    void aFlowerGoesOnlyToAnAllayWithAFreeHand() {
        AbstractModAllay giver = Allays.wild();
        AbstractModAllay busy = Allays.wild();
        AbstractModAllay free = Allays.wild();
        // The stick fills the busy allay's hand, making it the receiver that refuses.
        busy.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
        giver.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, AllayGifting.randomFlower(giver));

        // The refusal leaves the flower with the giver, so the second call still has a flower to
        // hand over.
        assertFalse(giver.giveFlowerTo(busy));
        assertTrue(giver.giveFlowerTo(free));
        assertTrue(AllayGifting.isGift(free.getMainHandItem()));
        assertTrue(giver.getMainHandItem().isEmpty());
    }

    /** A job no allay does. */
    private abstract static class UnknownJob extends AllayJob {
        /**
         * Only passes the allay up; the class exists just to be a type that getJob is asked for.
         */
        UnknownJob(AbstractModAllay allay) {
            super(allay);
        }
    }
}
