package com.renronix.allayfolks.resources;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.block.AllayLanternBlockEntity;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** lantern/drips.json gives the dripping themes their drip points, under the lantern. */
class LanternDripsFileTest {

    @SuppressWarnings("unchecked")
    private static List<Vec3> points(String theme) throws Exception {
        // AllayLanternDrips is package-private, the helper of the lantern's block entity: reached
        // by reflection.
        Method points = Class.forName(AllayLanternBlockEntity.class.getPackageName() + ".AllayLanternDrips")
                .getDeclaredMethod("points", String.class);
        points.setAccessible(true);
        return (List<Vec3>) points.invoke(null, theme);
    }

    @Test
    void theDrippingThemesHavePointsAndTheOthersNone() throws Exception {
        for (String theme : new String[] { "bee", "slime" }) {
            List<Vec3> at = points(theme);
            assertFalse(at.isEmpty(), theme + " has no drip points");
            // Points are model pixels: within the block, and low on the lantern.
            for (Vec3 p : at) assertTrue(Math.abs(p.x) <= 8 && Math.abs(p.z) <= 8 && p.y >= 0 && p.y < 16, theme + " " + p);
        }
        assertTrue(points("basic").isEmpty(), "a theme without drips got points");
    }
}
