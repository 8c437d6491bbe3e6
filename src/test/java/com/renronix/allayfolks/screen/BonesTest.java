/*
 * Checks how Bones reads and poses GeckoLib bones. A Pose wraps a bone's snapshot for the frame
 * and reports rotation as the bone's base rotation plus the snapshot's part. Setting a value
 * stores only the difference in the snapshot. With no snapshot, the reads give the bone's base
 * values, and pose gives null. Hiding a pose hides the bone and its children, and only
 * CuboidGeoBone has cubes.
 */
package com.renronix.allayfolks.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.GeoQuad;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.geckolib.renderer.base.BoneSnapshots;
import com.renronix.allayfolks.client.renderer.Bones;

import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The layers read and pose bones through Bones: base rotation plus this frame's snapshot. */
class BonesTest {
    /**
     * Its fourth float is a base X rotation of 0.5, as the sums below show.
     */
    private static final GeoBone ARM = new GeoBone(null, "left_arm", 0F, 0F, 0F, 0.5F, 0F, 0F);

    @Test
    void aPoseReadsAndWritesRotationsIncludingTheBaseRotation() {
        BoneSnapshot snapshot = new BoneSnapshot(ARM);
        snapshot.setRotX(0.25F);
        Bones.Pose pose = Bones.pose(new BoneSnapshots(Map.of("left_arm", snapshot)), "left_arm");
        // The snapshot's 0.25 plus the base 0.5 gives 0.75.
        assertEquals(0.75F, pose.getRotX(), 1e-6F);
        // Writing 1.0 stores 1.0 − 0.5 = 0.5 in the snapshot, so reading the pose back still gives
        // 1.0.
        pose.setRotX(1.0F);
        // The snapshot keeps only the animated part.
        assertEquals(0.5F, snapshot.getRotX(), 1e-6F);
        assertEquals(1.0F, pose.getRotX(), 1e-6F);
    }

    @Test
    void aBoneWithoutASnapshotShowsItsBasePose() {
        GeoBone bone = new GeoBone(null, "body", 0F, 0F, 0F, 0F, 0.3F, 0F);
        // The sixth float is the base Y rotation, 0.3. With no snapshot the scale reads 1, the
        // position reads 0 and the bone is not hidden.
        assertEquals(0.3F, Bones.rotY(bone), 1e-6F);
        assertEquals(1.0F, Bones.scaleX(bone));
        assertEquals(0.0F, Bones.posZ(bone));
        assertFalse(Bones.hidden(bone));
        // pose gives null when the map has no snapshot under that name, so callers must check for
        // it.
        assertNull(Bones.pose(new BoneSnapshots(Map.of()), "body"));
    }

    @Test
    void hidingAPoseHidesTheWholeSubtreeAndShowingShowsItAgain() {
        BoneSnapshot snapshot = new BoneSnapshot(ARM);
        Bones.Pose pose = Bones.pose(new BoneSnapshots(Map.of("left_arm", snapshot)), "left_arm");
        pose.setHidden(true);
        // One call sets both the bone's own hidden flag and its children's flag, and false clears
        // both.
        assertTrue(snapshot.isHidden() && snapshot.areChildrenHidden());
        pose.setHidden(false);
        assertFalse(snapshot.isHidden() || snapshot.areChildrenHidden());
    }

    @Test
    void onlyCuboidBonesHaveCubes() {
        // A cube with no quads is enough, since the list is compared by its elements.
        GeoCube cube = new GeoCube(new GeoQuad[0], Vec3.ZERO, Vec3.ZERO, new Vec3(6, 12, 3));
        CuboidGeoBone body = new CuboidGeoBone(null, "body", 0F, 0F, 0F, 0F, 0F, 0F, new GeoCube[] {cube});
        assertEquals(List.of(cube), Bones.cubes(body));
        // A plain GeoBone gives an empty list, not null.
        assertTrue(Bones.cubes(ARM).isEmpty());
    }
}
