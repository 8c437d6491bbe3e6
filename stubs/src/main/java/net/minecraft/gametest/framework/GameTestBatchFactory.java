// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

/** Groups test functions into batches by their batch name, in the order given. */
public class GameTestBatchFactory {
    public static Collection<GameTestBatch> fromTestFunction(Collection<TestFunction> functions, ServerLevel level) {
        Map<String, List<GameTestInfo>> byBatch = new LinkedHashMap<>();
        for (TestFunction function : functions) {
            byBatch.computeIfAbsent(function.batchName(), k -> new ArrayList<>())
                    .add(new GameTestInfo(function, level));
        }
        List<GameTestBatch> batches = new ArrayList<>();
        byBatch.forEach((name, infos) -> batches.add(new GameTestBatch(name, infos)));
        return batches;
    }
}
