package com.renronix.allayfolks.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renronix.allayfolks.client.model.CapTextures;

import net.minecraft.world.item.DyeColor;
import org.junit.jupiter.api.Test;

/** The mushroom allay's skin is read by path to build each dye's cap texture. */
class MushroomSkinFileTest {

    @Test
    void aDyedCapIsBuiltFromTheSkin() {
        // Built from the skin, the cap gets its own texture; an unreadable skin would fall back
        // to the skin itself.
        assertEquals("allayfolks:dynamic/mushroom_cap_red", CapTextures.get(DyeColor.RED).toString());
    }
}
