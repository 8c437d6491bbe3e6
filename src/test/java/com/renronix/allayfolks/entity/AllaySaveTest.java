/*
 * Round-trips allays through EntityNbt. A full save loaded into a new BasicAllay keeps its UUID,
 * owner, stay order, tag colour and song. saveForStorage(true) gives a tag without position or
 * motion, and loadEntityRecursive turns it back into the same owned BasicAllay; the flag alone
 * decides whether the UUID is kept. takePlaceOf gives a new allay an owner and a name even from an
 * empty tag. An unknown tag colour leaves the previous colour in place.
 */
package com.renronix.allayfolks.entity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.variant.BasicAllay;
import com.renronix.allayfolks.registry.ModEntityTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

/** Saving an allay and bringing it back: from the world's save, and from a companion backup. */
class AllaySaveTest {
    @Test
    void aSavedAllayLoadsBackWithItsOwnerOrdersAndLooks() {
        ServerPlayer owner = Allays.player("Saver");
        AbstractModAllay allay = Allays.tamedBy(owner);
        // A single toggle leaves the allay ordered to stay, and the loaded copy must keep that
        // order.
        allay.menuToggleFollow(owner);
        allay.menuSetTagColour("bee");
        allay.setSong(new int[] {3, 1, 4});

        // The tag carries no entity id, so the entity type comes from the BasicAllay built on the
        // next line.
        CompoundTag saved = EntityNbt.saveWithoutId(allay);
        AbstractModAllay back = new BasicAllay(ModEntityTypes.ALLAY_BASIC.get(), Allays.level());
        EntityNbt.load(back, saved);

        assertEquals(allay.getUUID(), back.getUUID());
        assertEquals(owner.getUUID(), back.getOwnerId());
        assertTrue(back.isOrderedToStay());
        assertEquals("bee", back.getTagColour());
        assertArrayEquals(new int[] {3, 1, 4}, back.getSong());
    }

    @Test
    void theCompanionComesBackFromItsBackupKeepingWhoItIs() {
        ServerPlayer owner = Allays.player("Rescuer");
        AbstractModAllay allay = Allays.tamedBy(owner);
        // true keeps the UUID, which the rescued allay is compared against below.
        CompoundTag backup = allay.saveForStorage(true);
        assertNotNull(backup);
        assertFalse(backup.contains("Pos") || backup.contains("Motion"), "a stored allay carries no position");
        // The original is discarded before loading, so only the restored copy carries that UUID in
        // the level.
        allay.discard();

        // A copy of the backup is loaded, leaving the tag itself untouched, and the identity
        // function returns each entity as loaded.
        Entity back = EntityNbt.loadEntityRecursive(backup.copy(), Allays.level(), e -> e);

        AbstractModAllay rescued = assertInstanceOf(BasicAllay.class, back);
        assertEquals(allay.getUUID(), rescued.getUUID());
        assertTrue(rescued.isOwnedBy(owner));
    }

    @Test
    void withoutABackupAStandInTakesTheLostOnesPlace() {
        ServerPlayer owner = Allays.player("Mourner");
        AbstractModAllay stand = new BasicAllay(ModEntityTypes.ALLAY_BASIC.get(), Allays.level());

        // With an empty tag there is nothing to restore, so the owner and the name must come from
        // the arguments alone.
        stand.takePlaceOf(owner, Component.literal("Pip"), new CompoundTag());

        assertTrue(stand.isOwnedBy(owner));
        assertEquals("Pip", stand.getCustomName().getString());
    }

    @Test
    void aStoredAllayForgetsItsUuidUnlessAskedToKeepIt() {
        AbstractModAllay allay = Allays.tamedBy(Allays.player("Jarrer"));

        // Only the flag differs between these two calls, so it alone decides whether the UUID is
        // in the tag.
        assertFalse(allay.saveForStorage(false).contains("UUID"));
        assertTrue(allay.saveForStorage(true).contains("UUID"));
    }

    @Test
    void anUnknownTagColourIsRefused() {
        AbstractModAllay allay = Allays.wild();
        // A known colour is set first, so the refused colour has a value it must leave alone.
        allay.menuSetTagColour("slime");
        allay.menuSetTagColour("no_such_colour");
        assertEquals("slime", allay.getTagColour());
    }
}
