package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import android.os.Handler;

/**
 * Runs a tick again and again, every interval, while running is set. Posting task starts it;
 * removing task from handler and clearing running stops it.
 */
final class Blinker {
    /**
     * Created on the thread that creates the blinker, which runs the ticks.
     */
    final Handler handler = new Handler();
    final long interval = 500L;
    volatile boolean running;
    final Runnable task;

    Blinker(final Runnable tick) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    tick.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
