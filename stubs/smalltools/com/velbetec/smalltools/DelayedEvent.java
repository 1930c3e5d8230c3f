/*
 * Replacement of the maker's smalltools library, which is not served: only the members acilia
 * calls, written from those calls.
 */
package com.velbetec.smalltools;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs the action once after the delay, on a daemon timer thread, unless cancelled first.
 */
public class DelayedEvent {

    private final Timer timer = new Timer(true);

    public DelayedEvent(long delayInMs, Runnable action) {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                action.run();
                timer.cancel();
            }
        }, delayInMs);
    }

    public void cancel() {
        timer.cancel();
    }

}
