package net.mivorio.dev524178.app498884;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop().
 */
final class BlinkTimer implements Runnable {

    private static final long INTERVAL_MILLIS = 500;

    private final Runnable tick;
    private final Handler handler = new Handler(Looper.getMainLooper());

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        handler.removeCallbacks(this);
        handler.postDelayed(this, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        tick.run();
        handler.postDelayed(this, INTERVAL_MILLIS);
    }
}
