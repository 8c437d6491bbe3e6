/*
 * Builds roster tags by hand, opens AllayRosterScreen on them and presses its "Open allay" button,
 * reading the OpenAllay payload the client sends to learn which allay the list put first. The
 * tests expect favourites above followers, followers above allays in trouble, those above the
 * rest, and ender before slime when nothing else differs. A search moves the pick to the first
 * match, and a search that matches nothing leaves no button.
 */
package com.renronix.allayfolks.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.client.screen.AllayRosterScreen;
import com.renronix.allayfolks.colony.RosterPayloads;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The roster's list: which allay it sorts to the top, and what the search leaves in it. */
class AllayRosterScreenTest {
    /**
     * Fixed UUIDs let each test compare the picked id directly.
     */
    private static final UUID SLIME = new UUID(0, 1);
    private static final UUID BEE = new UUID(0, 2);
    private static final UUID ENDER = new UUID(0, 3);

    private AllayRosterScreen screen;

    @AfterEach
    void close() {
        // Clears any search text while the screen is still open, then closes the screen and
        // empties the sent-payload record so nothing carries into the next test.
        if (screen != null) {
            search("");
        }
        Minecraft.getInstance().gui.setScreen(null);
        ClientPacketDistributor.clearSent();
    }

    private static CompoundTag allay(UUID id, String variant, String flag) {
        CompoundTag tag = new CompoundTag();
        tag.store("Id", UUIDUtil.CODEC, id);
        tag.putString("Variant", variant);
        tag.putString("Place", "world");
        // An empty flag adds no boolean, so the allay has no special state.
        if (!flag.isEmpty()) tag.putBoolean(flag, true);
        return tag;
    }

    private void open(CompoundTag... allays) {
        CompoundTag roster = new CompoundTag();
        ListTag list = new ListTag();
        for (CompoundTag allay : allays) list.add(allay);
        roster.put("Allays", list);
        screen = new AllayRosterScreen(roster);
        Minecraft.getInstance().gui.setScreen(screen);
        // A search for nothing leaves the list unfiltered before the test looks at it.
        search("");
    }

    private void search(String text) {
        // Iterates over a copy, so changes the screen makes to its widgets while reacting cannot
        // disturb the loop.
        for (GuiEventListener child : List.copyOf(screen.children())) {
            if (child instanceof EditBox box) box.setValue(text);
        }
    }

    /** Presses "Open allay" and reads which allay it asked the server for. */
    private UUID picked() {
        // Clearing first makes getLast the payload from this press. null is returned when no
        // button has the label.
        ClientPacketDistributor.clearSent();
        String label = Component.translatable("screen.allayfolks.roster.open_allay").getString();
        for (GuiEventListener child : List.copyOf(screen.children())) {
            if (child instanceof Button button && button.getMessage().getString().equals(label)) {
                button.onPress(new KeyEvent(40, 0, 0));
                // The cast fails if the last payload sent is not an OpenAllay.
                return ((RosterPayloads.OpenAllay) ClientPacketDistributor.sent().getLast()).id();
            }
        }
        return null;
    }

    @Test
    void openAllayAsksForTheAllayAtTheTopOfTheList() {
        open(allay(SLIME, "slime", ""), allay(BEE, "bee", "Trouble"), allay(ENDER, "ender", "Following"));
        // Following outranks Trouble, so the ender comes out ahead of the bee.
        assertEquals(ENDER, picked());
    }

    @Test
    void allaysInTroubleComeBeforeTheRestAndNamesBreakTies() {
        open(allay(SLIME, "slime", ""), allay(BEE, "bee", "Trouble"));
        assertEquals(BEE, picked());
        open(allay(SLIME, "slime", ""), allay(ENDER, "ender", ""));
        assertEquals(ENDER, picked());
    }

    @Test
    void favouritesStayAboveEveryoneElse() {
        open(allay(SLIME, "slime", "Favourite"), allay(ENDER, "ender", "Following"));
        assertEquals(SLIME, picked());
    }

    @Test
    void searchingMovesThePickToTheFirstMatch() {
        open(allay(SLIME, "slime", ""), allay(BEE, "bee", ""), allay(ENDER, "ender", "Following"));
        search("be");
        // Without the search the following ender would lead; only the bee's variant holds "be".
        assertEquals(BEE, picked());
    }

    @Test
    void aSearchThatMatchesNoneLeavesNothingToOpen() {
        open(allay(SLIME, "slime", ""), allay(BEE, "bee", ""));
        search("golem");
        List<String> labels = screen.children().stream()
                .filter(Button.class::isInstance)
                .map(child -> ((Button) child).getMessage().getString()).toList();
        assertTrue(!labels.contains(Component.translatable("screen.allayfolks.roster.open_allay").getString()));
    }
}
