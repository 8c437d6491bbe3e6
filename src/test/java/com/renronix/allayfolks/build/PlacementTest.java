/*
 * Checks how Placement positions a pattern and when it refuses one. centredOn turns the pattern's
 * box and centres it on an anchor, world maps pattern coordinates into the world, and save and
 * load carry it through a CompoundTag. check reports OK, TOO_BIG, NO_AREA, OUTSIDE or
 * OTHER_DIMENSION against a size, an area centre, a distance limit and a dimension. load falls
 * back for a bad rotation and gives up without an origin.
 */
package com.renronix.allayfolks.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

class PlacementTest {
    /**
     * Every test uses this size; x and z differ, so a quarter turn shows in the spans.
     */
    private static final Vec3i SIZE = new Vec3i(5, 3, 4);

    @Test
    void aTurnedPatternIsCentredOnItsAnchorAndSavedBack() {
        BlockPos anchor = new BlockPos(100, 64, 200);
        Placement p = Placement.centredOn(anchor, SIZE, Rotation.CLOCKWISE_90, Mirror.NONE, Level.OVERWORLD);
        BoundingBox box = p.box(SIZE);
        // turned a quarter, the 5 x 4 footprint becomes 4 wide and 5 long, bottom at the anchor
        assertEquals(4, box.getXSpan());
        assertEquals(5, box.getZSpan());
        assertEquals(64, box.minY());
        // Integer halving fixes which cell counts as the centre: the x span of 4 gives 4 / 2 = 2,
        // so minX is 98 for an anchor at 100, and the z span of 5 gives minZ 198, so the box runs
        // z 198..202.
        assertEquals(anchor.getX(), box.minX() + box.getXSpan() / 2);
        assertEquals(anchor.getZ(), box.minZ() + box.getZSpan() / 2);
        // the pattern's +x runs along the world's +z
        assertEquals(p.world(BlockPos.ZERO).south(), p.world(new BlockPos(1, 0, 0)));

        // The loaded copy must equal the saved one, so everything equals compares has to come back
        // through the tag.
        assertEquals(p, Placement.load(p.save()));
    }

    @Test
    void checkRefusesBigFarHighAndForeignPlacements() {
        // Unturned at (10, 64, 10), the box spans x 10..14, y 64..66 and z 10..13; the centre's z
        // of 12 lies inside it, so only the x gap counts.
        Placement p = new Placement(new BlockPos(10, 64, 10), Rotation.NONE, Mirror.NONE, Level.OVERWORLD);
        BlockPos centre = new BlockPos(0, 64, 12);
        // the box spans x 10..14, so the centre is 10 away
        assertEquals(Placement.Check.OK, p.check(SIZE, centre, 10, Level.OVERWORLD));
        assertEquals(Placement.Check.OUTSIDE, p.check(SIZE, centre, 9, Level.OVERWORLD));
        // One block further below than FLOOR_UP is refused, even with no dimension given to
        // compare.
        assertEquals(Placement.Check.OUTSIDE, p.check(SIZE, centre.below(Placement.FLOOR_UP + 1), 10, null));
        assertEquals(Placement.Check.OK, p.check(SIZE, centre.below(Placement.FLOOR_UP), 10, null));
        assertEquals(Placement.Check.OTHER_DIMENSION, p.check(SIZE, centre, 10, Level.NETHER));
        // A null centre means no area to check against.
        assertEquals(Placement.Check.NO_AREA, p.check(SIZE, null, 10, null));
        // A 129-wide pattern gets TOO_BIG even with a null centre, so size is judged before the
        // area.
        assertEquals(Placement.Check.TOO_BIG, p.check(new Vec3i(129, 1, 1), null, 10, null));
    }

    @Test
    void loadFallsBackOrGivesUp() {
        CompoundTag tag = new Placement(BlockPos.ZERO, Rotation.CLOCKWISE_180, Mirror.FRONT_BACK, Level.OVERWORLD).save();
        // An unknown rotation name is not fatal: load uses NONE and still reads the mirror.
        tag.putString("Rotation", "sideways");
        assertEquals(Rotation.NONE, Placement.load(tag).rotation());
        assertEquals(Mirror.FRONT_BACK, Placement.load(tag).mirror());
        // Without "Origin" nothing can be placed, so load returns null.
        tag.remove("Origin");
        assertNull(Placement.load(tag));
    }
}
