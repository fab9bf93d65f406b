/*
 * Backs up the "dashboards" folder of the recovery-enabled persistence as a single zip in the
 * backup temp directory, and restores it from there. execute zips the folder, reporting the file
 * count as a task detail and the percent as progress. restore unpacks the same zip into the folder
 * and then has the dashboard manager clean up invalid references. isVersionSupportedForRestore
 * limits restores to backups from version 26.4 up to the running application's version.
 */
package com.inet.dashboard.maintenance;

import com.inet.dashboard.DashboardServerPlugin;
import com.inet.dashboard.api.manager.DashboardManager;
import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupHelper;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.api.backup.FileProgress;
import com.inet.maintenance.api.backup.ProgressUpdater;
import com.inet.persistence.Persistence;
import com.inet.plugin.ApplicationDescription;
import com.inet.shared.utils.Version;

import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Backup task that stores and restores the dashboards folder of the persistence.
 */
public class DashboardBackupTask implements BackupTask {

    @Override
    public String getKey() {
        // This key also labels the task details written during execute.
        return "dashboards";
    }

    @Override
    public String getTitle() {
        return DashboardServerPlugin.MSG.getMsg("backup.task.dashboards.title");
    }

    @Override
    public String getDescription() {
        return DashboardServerPlugin.MSG.getMsg("backup.task.dashboards.description");
    }

    @Override
    public URL getIconURL() {
        return DashboardBackupTask.class.getResource("/com/inet/dashboard/images/dashboard_48.png");
    }

    @Override
    public void execute(Path tempDir, BackupRunningStatus runningStatus, final BackupContentInformation contentInformation, ProgressUpdater progressUpdater) throws Throwable {
        BackupHelper backupHelper = new BackupHelper();
        Persistence persistence = Persistence.getRecoveryEnabledInstance();
        Path dashboardFolder = persistence.resolve("dashboards").toPath();

        // The zip name must match the one restore reads back.
        backupHelper.createZipFromFolderContent(dashboardFolder, tempDir.resolve("dashboards.zip"), new FileProgress() {
            @Override
            public void progressUpdate(int percent, int fileCount) {
                String detailText = DashboardServerPlugin.MSG.getMsg("backup.task.dashboards.taskdetail", fileCount);
                // Each update replaces the detail list with one entry holding only the latest file
                // count.
                contentInformation.putTaskDetails(DashboardBackupTask.this.getKey(), new ArrayList<>(List.of(detailText)));
                progressUpdater.updateProgress(percent);
            }
        });
        // Forces the final state to 100 even if the last zip callback reported less.
        progressUpdater.updateProgress(100);
    }

    @Override
    public void restore(Path tempDir, BackupRunningStatus runningStatus, ProgressUpdater progressUpdater, @Nonnull Version backupVersion) throws Throwable {
        BackupHelper backupHelper = new BackupHelper();
        Persistence persistence = Persistence.getRecoveryEnabledInstance();
        Path dashboardFolder = persistence.resolve("dashboards").toPath();

        // The extraction callback passes only the percent on and drops the file count.
        backupHelper.extractZipIntoFolder(tempDir.resolve("dashboards.zip"), dashboardFolder, true, (progress, count) -> progressUpdater.updateProgress(progress));

        // Runs after extraction so the cleanup sees the restored dashboard data.
        DashboardManager.getInstance().cleanupInvalidReferences();

        progressUpdater.updateProgress(100);
    }

    @Override
    public boolean isVersionSupportedForRestore(@Nonnull Version backupVersion) {
        // Both bounds are inclusive: a 26.4 backup restores on a 26.4 application, while an older
        // backup or one newer than the running application is rejected.
        return backupVersion.isHigherOrEquals(new Version("26.4")) && ApplicationDescription.get().getVersion().isHigherOrEquals(backupVersion);
    }

}
