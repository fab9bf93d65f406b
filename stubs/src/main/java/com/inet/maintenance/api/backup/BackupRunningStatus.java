// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.maintenance.api.backup;

/** The state of a running backup. */
public class BackupRunningStatus {
}
