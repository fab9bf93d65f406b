// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.thread.timer;

import java.util.concurrent.Future;

/** A task of the default timer. */
public abstract class DefaultTimerTask {

    private volatile boolean cancelled;

    private volatile Future<?> future;

    /** @throws Throwable what the task throws; it does not stop the timer */
    public abstract void runImpl() throws Throwable;

    /** Stops further runs; may be called from inside runImpl. */
    public boolean cancel() {
        cancelled = true;
        Future<?> f = future;
        return f == null || f.cancel( false );
    }

    boolean isCancelled() {
        return cancelled;
    }

    void setFuture( Future<?> future ) {
        this.future = future;
        if( cancelled ) {
            future.cancel( false );
        }
    }
}
