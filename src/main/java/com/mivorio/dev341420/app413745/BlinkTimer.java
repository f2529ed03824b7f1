/*
 * Calls a given Runnable on the main thread every 500 ms while started. The step Runnable runs the
 * tick and then reposts itself, and stop() removes the pending post.
 */
package com.mivorio.dev341420.app413745;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the UI thread every half second between start() and stop(). */
public class BlinkTimer
{
    private static final long PERIOD_MILLIS = 500;

    /**
     * Bound to the main looper, so ticks run on the UI thread whichever thread calls start().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable step = new Runnable()
    {
        @Override
        public void run()
        {
            tick.run();
            // The next tick is posted only after this one returns, so the gap counts from the end
            // of the tick.
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick)
    {
        this.tick = tick;
    }

    /** Starts ticking; a timer that is already running keeps its one schedule. */
    public void start()
    {
        if (!running)
        {
            running = true;
            // The first tick comes one full period after start(), not at once.
            handler.postDelayed(step, PERIOD_MILLIS);
        }
    }

    public void stop()
    {
        running = false;
        // Dropping the pending step ends the chain. A later start() begins a fresh chain because
        // running is false again.
        handler.removeCallbacks(step);
    }
}
