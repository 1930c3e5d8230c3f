/*
 * Replacement of the maker's smalltools library, which is not served: only the members acilia
 * calls, written from those calls.
 */
package com.velbetec.smalltools.tools;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorsTools {

    /**
     * One shared pool whose threads are created on demand and never keep the JVM alive.
     */
    private static final ExecutorService cachedDaemonThreadPool = Executors.newCachedThreadPool(runnable -> {
        var thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    });

    public static ExecutorService getCachedDaemonThreadPool() {
        return cachedDaemonThreadPool;
    }

}
