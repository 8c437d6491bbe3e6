/*
 * Exercises SavedTags.type with a small SavedData whose reader and writer keep a chat component as
 * JSON text through ComponentJson. The data is saved through SavedDataStorage and read back by a
 * fresh storage on the same folder. A second test checks several things: the ComponentJson round
 * trip, that a plain literal writes as a bare JSON string, which inputs read back as null, and
 * SavedText's fallback for bad text.
 */
package com.renronix.allayfolks.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.SavedDataStorage;

class SavedTagsTest {
    /** A world's saved list of names, kept as the mod keeps its own (JSON text in a tag). */
    static final class Names extends SavedData {
        Component name = Component.empty();
        /**
         * Only the reader sets this field, so it shows which registries a load was given.
         */
        HolderLookup.Provider loadedWith;
    }

    private static final SavedDataType<Names> TYPE = SavedTags.type("test_names", Names::new,
            (tag, registries) -> {
                Names n = new Names();
                // A missing Name tag gives the empty string, and fromJson turns the empty string
                // into null.
                n.name = ComponentJson.fromJson(tag.getStringOr("Name", ""), registries);
                n.loadedWith = registries;
                return n;
            },
            (data, tag, registries) -> {
                tag.putString("Name", ComponentJson.toJson(data.name, registries));
                return tag;
            });

    @Test
    void savedDataComesBackAfterASaveAndReload(@TempDir Path world) {
        SavedDataStorage storage = new SavedDataStorage(world, null);
        Names names = storage.computeIfAbsent(TYPE);
        names.name = Component.translatable("allay.name", Component.literal("Fern")).withStyle(net.minecraft.ChatFormatting.GOLD);
        names.setDirty();
        // The file is checked straight after saveAndJoin, and it lands in an allayfolks folder
        // named after the type id.
        storage.saveAndJoin();
        assertTrue(Files.isRegularFile(world.resolve("allayfolks/test_names.dat")));

        // A second storage on the same folder has nothing cached, so get has to read the file.
        Names back = new SavedDataStorage(world, null).get(TYPE);
        assertNotNull(back);
        assertEquals(ComponentJson.toJson(names.name, RegistryAccess.EMPTY), ComponentJson.toJson(back.name, RegistryAccess.EMPTY));
        // 0xFFAA00 is the RGB value of the gold formatting colour, so the style survived the
        // reload as well as the text.
        assertEquals(0xFFAA00, back.name.getStyle().getColor().getValue());
        // with no level, data is read with the empty registries
        assertSame(RegistryAccess.EMPTY, back.loadedWith);
    }

    @Test
    void namesSurviveAsJsonAndBadTextReadsAsNothing() {
        Component name = Component.literal("Pip ").append(Component.translatable("job.allayfolks.miner"));
        String json = ComponentJson.toJson(name, RegistryAccess.EMPTY);
        assertEquals(name, ComponentJson.fromJson(json, RegistryAccess.EMPTY));
        assertEquals("\"plain\"", ComponentJson.toJson(Component.literal("plain"), RegistryAccess.EMPTY));
        assertNull(ComponentJson.fromJson("", RegistryAccess.EMPTY));
        // Valid JSON that is not a component reads as null, just as empty or malformed text does.
        assertNull(ComponentJson.fromJson("{\"nothing\":1}", RegistryAccess.EMPTY));
        assertNull(ComponentJson.fromJson("{not json", RegistryAccess.EMPTY));
        // the older reader now goes through the same JSON
        assertEquals("?", SavedText.readOr("{not json").getString());
        assertEquals(name, SavedText.read(json));
    }

}
