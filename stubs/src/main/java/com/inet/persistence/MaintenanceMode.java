// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.persistence;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The maintenance mode state; the host's restore sets it while it runs. */
public class MaintenanceMode {

    public static final int OFF = 0;

    public static final int IN_PROGRESS = 1;

    private static volatile int state = OFF;

    private static final List<MaintenanceModeListener> LISTENERS = new CopyOnWriteArrayList<>();

    public static void addListener( MaintenanceModeListener listener ) {
        LISTENERS.add( listener );
    }

    public static int getState() {
        return state;
    }

    /** Starts maintenance. */
    public static void start() {
        state = IN_PROGRESS;
    }

    /** Ends maintenance and tells the listeners. */
    public static void finish() {
        state = OFF;
        LISTENERS.forEach( MaintenanceModeListener::finish );
    }
}
