/*
 * Checks that PocketMapHud.registerKeys adds exactly two key mappings to a fresh
 * RegisterKeyMappingsEvent, zoom first and open second, both under the category that
 * AllayInteractKeyClient declares.
 */
package com.renronix.allayfolks.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.junit.jupiter.api.Test;

/** The pocket map's two keys reach the game's controls. */
class PocketMapKeysTest {
    @Test
    void bothPocketMapKeysAreRegisteredUnderTheModsCategory() {
        RegisterKeyMappingsEvent event = new RegisterKeyMappingsEvent();
        PocketMapHud.registerKeys(event);
        List<KeyMapping> keys = event.getKeyMappings();
        // Comparing whole lists pins both the count and the order, so a third key or a swapped
        // pair fails here.
        assertEquals(List.of("key.allayfolks.pocket_map_zoom", "key.allayfolks.pocket_map_open"),
                keys.stream().map(KeyMapping::getName).toList());
        assertEquals(List.of(AllayInteractKeyClient.CATEGORY, AllayInteractKeyClient.CATEGORY),
                keys.stream().map(KeyMapping::getCategory).toList());
    }
}
