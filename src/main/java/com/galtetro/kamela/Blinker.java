/*
 * Holds a repeating main-thread task built around one blink action.
 */
package com.galtetro.kamela;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step on the main thread every intervalMillis while running is set. The caller
 * posts task once and sets running; clearing running ends the repeats.
 */
class Blinker {
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    long intervalMillis = 500;
    final Runnable task;

    Blinker(final Runnable blink) {
        task = new Runnable() {
            @Override
            public void run() {
                blink.run();
                // running is checked after the blink, so clearing it still lets the current step
                // finish; intervalMillis is read again for each repost.
                if (running) handler.postDelayed(this, intervalMillis);
            }
        };
    }
}
