package com.renronix.allayfolks.event;

import java.io.OutputStream;
import java.io.PrintStream;
import standin.Launcher;

/**
 * The stand-in server with its player, started once for these tests.
 */
final class Started {
    private static Launcher launcher;

    private Started() {
    }

    static synchronized Launcher launcher() {
        if (launcher == null) {
            launcher = Launcher.start(new PrintStream(OutputStream.nullOutputStream()));
        }
        return launcher;
    }
}
