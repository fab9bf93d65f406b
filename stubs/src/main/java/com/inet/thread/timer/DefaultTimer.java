// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.thread.timer;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.thread.NamedThreadFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Runs tasks again and again on daemon threads. */
public class DefaultTimer {

    private static final DefaultTimer INSTANCE = new DefaultTimer();

    private static final Logger LOGGER = LogManager.getLogger( "DefaultTimer" );

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool( 2, new NamedThreadFactory( "DefaultTimer" ) );

    public static DefaultTimer getInstance() {
        return INSTANCE;
    }

    /**
     * @param task the task
     * @param delay milliseconds before the first run
     * @param period milliseconds between runs
     */
    public void schedule( DefaultTimerTask task, long delay, long period ) {
        task.setFuture( executor.scheduleWithFixedDelay( () -> {
            if( task.isCancelled() ) {
                return;
            }
            try {
                task.runImpl();
            } catch( Throwable t ) {
                LOGGER.error( "Timer task failed", t );
            }
        }, delay, period, TimeUnit.MILLISECONDS ) );
    }
}
