// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.ai.village.poi;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

/** The points of interest of a level, by position, with how many claim each. */
public class PoiManager {
    /** Which points a search takes: free ones, claimed ones, or any. */
    public enum Occupancy {
        HAS_SPACE,
        IS_OCCUPIED,
        ANY
    }

    private record Poi(Holder<PoiType> type, int claimed) {
    }

    private final Map<BlockPos, Poi> points = new HashMap<>();

    public void add(BlockPos pos, Holder<PoiType> type) {
        points.put(pos.immutable(), new Poi(type, 0));
    }

    public void remove(BlockPos pos) {
        points.remove(pos);
    }

    /** The nearest point within radius (a square around pos) of a matching type, in the given occupancy. */
    public Optional<BlockPos> find(Predicate<Holder<PoiType>> type, Predicate<BlockPos> where, BlockPos pos, int radius,
            Occupancy occupancy) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (Map.Entry<BlockPos, Poi> e : points.entrySet()) {
            BlockPos p = e.getKey();
            Poi poi = e.getValue();
            if (Math.abs(p.getX() - pos.getX()) > radius || Math.abs(p.getZ() - pos.getZ()) > radius
                    || !type.test(poi.type()) || !where.test(p) || !fits(poi, occupancy)) {
                continue;
            }
            double d = p.distSqr(pos);
            if (d < bestDist) {
                bestDist = d;
                best = p;
            }
        }
        return Optional.ofNullable(best);
    }

    private static boolean fits(Poi poi, Occupancy occupancy) {
        return switch (occupancy) {
            case ANY -> true;
            case HAS_SPACE -> poi.claimed() < poi.type().value().maxTickets();
            case IS_OCCUPIED -> poi.claimed() > 0;
        };
    }
}
