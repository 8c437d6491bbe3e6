/*
 * Checks AllayBackpacks' rules. For a bag worn in the chest slot, it checks when another player
 * may open it with and without a lock, and who may set a lock. It also checks how rename trims
 * names and falls back to the default title, and which tag colours setTagColour accepts. The host
 * field starts a launcher world for each test instance. The lock test joins two players and
 * dresses the wearer.
 */
package com.renronix.allayfolks.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.registry.ModItems;

import java.io.OutputStream;
import java.io.PrintStream;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import standin.Launcher;
import standin.StandInWorld;

/** A worn backpack: its owner may lock it against other players; its name and tag follow the rules. */
class AllayBackpacksTest {
    /**
     * The field initializer runs for each test instance, so Launcher.start is called once per test
     * method.
     */
    private final StandInWorld host = Launcher.start(new PrintStream(OutputStream.nullOutputStream())).world();

    @Test
    void aLockedBagOnAnotherPlayersBackStaysShut() {
        ServerPlayer wearer = host.join("Wearer");
        ServerPlayer other = host.join("Other");
        ItemStack bag = new ItemStack(ModItems.ALLAY_BACKPACK.get());
        wearer.setItemSlot(EquipmentSlot.CHEST, bag);
        // assertSame requires worn to return the very stack put in the slot.
        assertSame(bag, AllayBackpacks.worn(wearer));
        assertSame(bag, AllayBackpacks.othersBag(other, wearer), "an unlocked bag may be opened");

        assertTrue(AllayBackpacks.mayLock(wearer, bag, false));
        AllayBackpacks.setLock(bag, wearer.getUUID());
        // Once the bag is locked, othersBag is expected to return an empty stack rather than null.
        // Null is what the code expects only for one's own bag, below.
        assertTrue(AllayBackpacks.othersBag(other, wearer).isEmpty(), "handled, but locked");
        assertTrue(AllayBackpacks.mayOpen(wearer, bag), "its owner still opens it");
        assertFalse(AllayBackpacks.mayLock(other, bag, true), "nobody locks a bag on someone else's back");

        // Passing null as the owner clears the lock, so lockedBy then reads null.
        AllayBackpacks.setLock(bag, null);
        assertNull(AllayBackpacks.lockedBy(bag));
        assertNull(AllayBackpacks.othersBag(wearer, wearer), "one's own bag isn't someone else's");
    }

    @Test
    void namesAreTrimmedAndABlankNameGivesTheDefaultBack() {
        ItemStack bag = new ItemStack(ModItems.ALLAY_BACKPACK.get());
        AllayBackpacks.rename(bag, "  " + "a".repeat(49) + " tail ");
        assertEquals("a".repeat(49), AllayBackpacks.title(bag).getString(), "cut to 50, then stripped");
        // A name of spaces alone counts as blank and brings back the translated default title.
        AllayBackpacks.rename(bag, "   ");
        assertEquals(Component.translatable("container.allayfolks.allay_backpack").getString(),
                AllayBackpacks.title(bag).getString());
    }

    @Test
    void onlyKnownTagColoursAreKept() {
        ItemStack bag = new ItemStack(ModItems.ALLAY_BACKPACK.get());
        assertTrue(AllayBackpacks.setTagColour(bag, "ender"));
        // A refused colour returns false and leaves the stored one in place, which is why "ender"
        // is read back next.
        assertFalse(AllayBackpacks.setTagColour(bag, "teal"));
        assertEquals("ender", AllayBackpacks.tagColour(bag));
        assertTrue(AllayBackpacks.setTagColour(bag, ""));
        assertEquals("", AllayBackpacks.tagColour(bag));
    }
}
