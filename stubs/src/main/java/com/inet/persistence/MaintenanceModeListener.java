// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.persistence;

/** Hears when maintenance mode ends. */
public interface MaintenanceModeListener {

    void finish();
}
