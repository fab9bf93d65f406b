package com.inet.dashboard;

import com.inet.dashboard.maintenance.DashboardBackupTask;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.plugin.ServerPluginManager;

/**
 * Registers the backup of the dashboards. Only created when "maintenance" is loaded.
 */
public class DashboardMaintenanceProvider {

    /**
     * @param spm the plugin manager to register with
     */
    public DashboardMaintenanceProvider( ServerPluginManager spm ) {
        spm.register( BackupTask.class, new DashboardBackupTask() );
    }
}
