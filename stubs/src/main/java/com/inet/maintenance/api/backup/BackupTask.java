// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.maintenance.api.backup;

import com.inet.shared.utils.Version;

import java.net.URL;
import java.nio.file.Path;

/** A part of the server backup. */
public interface BackupTask {

    String getKey();

    String getTitle();

    String getDescription();

    URL getIconURL();

    void execute( Path tempDir, BackupRunningStatus runningStatus, BackupContentInformation contentInformation, ProgressUpdater progressUpdater ) throws Throwable;

    void restore( Path tempDir, BackupRunningStatus runningStatus, ProgressUpdater progressUpdater, Version backupVersion ) throws Throwable;

    boolean isVersionSupportedForRestore( Version backupVersion );
}
