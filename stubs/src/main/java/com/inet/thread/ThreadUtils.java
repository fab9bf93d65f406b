// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.thread;

import java.util.HashMap;
import java.util.Map;

/** Thread helpers. */
public class ThreadUtils {

    private static final Map<Object, Semaphore> SEMAPHORES = new HashMap<>();

    /**
     * @param key a key
     * @return the lock object of the key, the same instance for equal keys while it is held
     */
    public static Semaphore getSemaphore( Object key ) {
        synchronized( SEMAPHORES ) {
            Semaphore semaphore = SEMAPHORES.computeIfAbsent( key, Semaphore::new );
            semaphore.holders++;
            return semaphore;
        }
    }

    /** A per-key lock object; close it when done. */
    public static final class Semaphore implements AutoCloseable {
        private final Object key;

        private int holders;

        private Semaphore( Object key ) {
            this.key = key;
        }

        @Override
        public void close() {
            synchronized( SEMAPHORES ) {
                if( --holders == 0 ) {
                    SEMAPHORES.remove( key );
                }
            }
        }
    }
}
