// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.maintenance.api.backup;

/** Takes the progress of a task. */
public interface ProgressUpdater {

    void updateProgress( int percent );
}
