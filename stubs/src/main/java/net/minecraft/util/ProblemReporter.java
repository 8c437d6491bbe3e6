// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.util;

import org.slf4j.Logger;

import java.util.ArrayList;
import java.util.List;

/** Collects problems met while reading saved data, with the path where each was met. */
public class ProblemReporter {
    /** Drops every problem reported. */
    public static final ProblemReporter DISCARDING = new ProblemReporter();

    /** Where in the saved data a problem was found. */
    public interface PathElement {
        String get();
    }

    public record EntityPathElement(net.minecraft.world.entity.Entity entity) implements PathElement {
        @Override
        public String get() {
            return entity.toString();
        }
    }

    public void report(String problem) {
    }

    /** Keeps the problems and logs them when closed. */
    public static class ScopedCollector extends ProblemReporter implements AutoCloseable {
        private final PathElement path;
        private final Logger logger;
        private final List<String> problems;

        public ScopedCollector(PathElement path, Logger logger) { this(path, logger, new ArrayList<>()); }
        private ScopedCollector(PathElement path, Logger logger, List<String> problems) {
            this.path = path;
            this.logger = logger;
            this.problems = problems;
        }
        @Override
        public void report(String problem) { problems.add(path.get() + ": " + problem); }
        public boolean isEmpty() { return problems.isEmpty(); }
        public String getTreeReport() { return String.join("\n", problems); }
        @Override
        public void close() {
            if (!problems.isEmpty() && logger != null) logger.warn("[{}] Serialization errors:\n{}", path.get(), getTreeReport());
        }
    }
}
