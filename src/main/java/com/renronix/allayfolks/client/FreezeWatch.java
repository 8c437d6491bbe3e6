package com.renronix.allayfolks.client;

import com.renronix.allayfolks.AllayFolks;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/**
 * When no frame has been drawn for ten seconds, logs a dump of every thread,
 * with the locks they wait on and hold. Outside production only.
 *
 * <p>A background thread checks the time since the last frame once a second.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class FreezeWatch {

    /**
     * Silence needed for the first dump; any shorter gap since the last frame counts as the freeze
     * being over.
     */
    private static final long FIRST_MS = 10_000L;
    /** One dump at the start of a freeze, then one more once it has lasted half a minute. */
    private static final long AGAIN_MS = 30_000L;

    /**
     * Volatile because frame events write it and the watcher thread reads it. It starts at class
     * load, so the first check measures from then.
     */
    private static volatile long lastFrame = System.currentTimeMillis();
    private static Thread watcher;

    private FreezeWatch() {
    }

    /** Notes the time of each frame and starts the watcher on the first one. */
    @SubscribeEvent
    static void onFrame(RenderFrameEvent.Pre event) {
        if (FMLEnvironment.isProduction()) {
            return;
        }
        lastFrame = System.currentTimeMillis();
        if (watcher == null) {
            watcher = new Thread(FreezeWatch::watch, "allayfolks freeze watch");
            // A daemon thread, so it never keeps the game from exiting.
            watcher.setDaemon(true);
            watcher.start();
        }
    }

    private static void watch() {
        int dumps = 0;
        long frozenSince = 0L;
        for (;;) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                // An interrupt ends the watcher for good. The watcher field stays set, so onFrame
                // does not start another.
                return;
            }
            // Read once so the gap and the start of the freeze agree.
            long seen = lastFrame;
            long frozen = System.currentTimeMillis() - seen;
            if (frozen < FIRST_MS) {
                if (dumps > 0) {
                    // Measured from the last frame before the freeze, so it includes the ten
                    // seconds before the first dump.
                    AllayFolks.LOGGER.warn("allayfolks freeze: over, frames again after {} s",
                            (System.currentTimeMillis() - frozenSince) / 1000L);
                }
                dumps = 0;
                continue;
            }
            if (dumps == 0) {
                frozenSince = seen;
            }
            // At most two dumps per freeze: one at 10 s and another once the same freeze reaches
            // 30 s. After that there are none until frames return.
            if (dumps != 0 && (dumps != 1 || frozen < AGAIN_MS)) {
                continue;
            }
            dumps++;
            dump(frozen);
        }
    }

    private static void dump(long frozenMs) {
        StringBuilder out = new StringBuilder();
        out.append("allayfolks freeze: no frame drawn for ").append(frozenMs / 1000L).append(" s - every thread:\n");
        // Both flags ask for held monitors and synchronizers; without them getLockedMonitors would
        // be empty.
        ThreadInfo[] threads = ManagementFactory.getThreadMXBean().dumpAllThreads(true, true);
        // The render and server threads are written first, then the rest.
        for (int pass = 0; pass < 2; pass++) {
            for (ThreadInfo info : threads) {
                boolean main = info.getThreadName().equals("Render thread")
                        || info.getThreadName().equals("Server thread");
                if (main == (pass == 0)) {
                    write(out, info);
                }
            }
        }
        // Logged as one message so other log lines cannot interleave with the dump.
        AllayFolks.LOGGER.warn(out.toString());
    }

    private static void write(StringBuilder out, ThreadInfo info) {
        out.append("allayfolks freeze: \"").append(info.getThreadName()).append("\" ").append(info.getThreadState());
        LockInfo lock = info.getLockInfo();
        if (lock != null) {
            out.append(" waiting on ").append(lock);
            if (info.getLockOwnerName() != null) {
                out.append(" held by \"").append(info.getLockOwnerName()).append('"');
            }
        }
        out.append('\n');
        StackTraceElement[] stack = info.getStackTrace();
        MonitorInfo[] monitors = info.getLockedMonitors();
        // The render and server threads get their whole stack; the others are cut at 25 frames.
        int shown = info.getThreadName().equals("Render thread") || info.getThreadName().equals("Server thread")
                ? stack.length : Math.min(stack.length, 25);
        for (int i = 0; i < shown; i++) {
            out.append("    at ").append(stack[i]).append('\n');
            // Each held monitor is listed under the frame that took it. Monitors taken in frames
            // past the cut are not shown.
            for (MonitorInfo monitor : monitors) {
                if (monitor.getLockedStackDepth() == i) {
                    out.append("      - holds ").append(monitor).append('\n');
                }
            }
        }
        if (shown < stack.length) {
            out.append("    ... ").append(stack.length - shown).append(" more\n");
        }
    }
}
