/*
 * Replacement of the maker's smalltools library, which is not served: only the members acilia
 * calls, written from those calls.
 */
package com.velbetec.smalltools.tools;

public class TimeExecutionTools {

    /**
     * Runs the action and gives its wall time in milliseconds.
     */
    public static long measureInMs(Runnable action) {
        var start = System.nanoTime();
        action.run();
        return (System.nanoTime() - start) / 1_000_000;
    }

}
