/*
 * Checks the companion bookkeeping in AllayCompanions alongside the allay's own state, with
 * players and allays made through Allays. Taming makes an allay its owner's following companion.
 * Ordering it to stay or removing it empties the owner's slot, and a newer tame takes that slot
 * over. Only the owner may manage or remove a tame allay, while anyone may manage a wild one.
 * Perching is switched on and off by one repeated call.
 */
package com.renronix.allayfolks.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Taming, following or staying, and perching: the allay as a player's companion. */
class AllayCompanionTest {
    @Test
    void tamingMakesTheAllayTheOwnersFollowingCompanion() {
        ServerPlayer owner = Allays.player("Owner");

        AbstractModAllay allay = Allays.tamedBy(owner);

        assertTrue(allay.isOwnedBy(owner));
        assertEquals(owner, allay.getOwner());
        assertFalse(allay.isOrderedToStay());
        assertTrue(AllayCompanions.isCompanion(owner, allay));
    }

    @Test
    void followButtonTogglesStayingAndTheCompanionSlot() {
        ServerPlayer owner = Allays.player("Keeper");
        AbstractModAllay allay = Allays.tamedBy(owner);

        // The follow button is a toggle: the first press orders the allay to stay and clears the
        // slot, and the second press puts it back in the slot.
        allay.menuToggleFollow(owner);
        assertTrue(allay.isOrderedToStay());
        assertNull(AllayCompanions.get(owner), "staying frees the companion slot");

        allay.menuToggleFollow(owner);
        assertFalse(allay.isOrderedToStay());
        assertTrue(AllayCompanions.isCompanion(owner, allay));
    }

    @Test
    void perchingTogglesOnTheShoulder() {
        ServerPlayer owner = Allays.player("Percher");
        AbstractModAllay allay = Allays.tamedBy(owner);

        // Perching counts as being with the player, so isWithPlayer also holds while the allay
        // sits on the shoulder.
        allay.togglePerch(owner);
        assertTrue(allay.isPerchedOn(owner));
        assertTrue(allay.isWithPlayer(owner));

        allay.togglePerch(owner);
        assertFalse(allay.isPerched());
    }

    @Test
    void aNewlyTamedAllayTakesOverTheSlotFromTheOldCompanion() {
        ServerPlayer owner = Allays.player("Switcher");
        AbstractModAllay first = Allays.tamedBy(owner);
        // Both allays are tamed by the same owner; the slot holds one allay, and the later tame
        // wins it.
        AbstractModAllay second = Allays.tamedBy(owner);

        assertTrue(AllayCompanions.isCompanion(owner, second));
        assertFalse(AllayCompanions.isCompanion(owner, first));
    }

    @Test
    void onlyTheOwnerMayManageATameAllayButAnyoneAWildOne() {
        ServerPlayer owner = Allays.player("Boss");
        ServerPlayer other = Allays.player("Stranger");
        AbstractModAllay wild = Allays.wild();
        AbstractModAllay tame = Allays.tamedBy(owner);

        // A wild allay has no owner, so any player may manage it; a tame one answers only to its
        // owner.
        assertTrue(wild.mayManage(other));
        assertTrue(tame.mayManage(owner));
        assertFalse(tame.mayManage(other));
    }

    @Test
    void removedByItsOwnerTheAllayLeaves() {
        ServerPlayer owner = Allays.player("Leaver");
        AbstractModAllay allay = Allays.tamedBy(owner);

        // Removal must take the allay out of the world and out of the owner's slot together.
        allay.removeByOwner(owner);

        assertTrue(allay.isRemoved());
        assertNull(AllayCompanions.get(owner));
    }

    @Test
    void someoneElseCannotRemoveAnAllay() {
        ServerPlayer owner = Allays.player("Holder");
        ServerPlayer other = Allays.player("Thief");
        AbstractModAllay allay = Allays.tamedBy(owner);

        // The non-owner's call has no effect, so ownership is unchanged afterwards.
        allay.removeByOwner(other);

        assertTrue(allay.isOwnedBy(owner));
    }
}
