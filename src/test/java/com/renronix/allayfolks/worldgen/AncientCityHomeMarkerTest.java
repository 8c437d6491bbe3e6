/*
 * Saves an AncientCityHomeMarker as a tag with a serialization context taken from the overworld.
 * It checks the tag's id, loads the tag back through the registered piece type, and checks that
 * the result is a marker with a one-block box at the same spot.
 */
package com.renronix.allayfolks.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.registry.ModStructures;

import java.io.OutputStream;
import java.io.PrintStream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** The home marker piece is saved with the structure start and read back where it was. */
class AncientCityHomeMarkerTest {
    @Test
    void theMarkerIsReadBackAtItsSpot() {
        // The server's overworld supplies the context; Launcher's printing is discarded.
        ServerLevel level = Launcher.start(new PrintStream(OutputStream.nullOutputStream())).world().server().overworld();
        BlockPos spot = new BlockPos(120, -40, -300);
        // Both corners are the same spot, so the box is one block.
        AncientCityHomeMarker marker = new AncientCityHomeMarker(BoundingBox.fromCorners(spot, spot));
        StructurePieceSerializationContext context = StructurePieceSerializationContext.fromLevel(level);

        CompoundTag saved = marker.createTag(context);
        // getStringOr gives "" when the id is missing, so a missing id fails the comparison
        // instead of throwing.
        assertEquals("allayfolks:ancient_city_home_marker", saved.getStringOr("id", ""));
        // The piece is read through the registered type's load.
        StructurePiece back = ModStructures.ANCIENT_CITY_HOME_MARKER.get().load(context, saved);
        assertTrue(back instanceof AncientCityHomeMarker);
        assertTrue(back.getBoundingBox().isInside(spot));
        // A span product of 1 shows the box is still exactly one block, not merely one that
        // contains the spot.
        assertEquals(1, back.getBoundingBox().getXSpan() * back.getBoundingBox().getYSpan() * back.getBoundingBox().getZSpan());
    }
}
