// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Makes named daemon threads. */
public class NamedThreadFactory implements ThreadFactory {

    private final String name;

    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory( String name ) {
        this.name = name;
    }

    @Override
    public Thread newThread( Runnable r ) {
        Thread thread = new Thread( r, name + "-" + count.incrementAndGet() );
        thread.setDaemon( true );
        return thread;
    }
}
