// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.pathfinder;

/** Finds paths with a node evaluator, visiting at most so many nodes. */
public class PathFinder {
    private final NodeEvaluator nodeEvaluator;
    private final int maxVisitedNodes;

    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) {
        this.nodeEvaluator = nodeEvaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }
}
