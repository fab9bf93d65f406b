package com.inet.dashboard;

import com.inet.dashboard.server.DashboardEventLogDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.statistics.eventlog.EventLogDescription;

/**
 * Registers the dashboard event log with the statistics. Only created when "statistics" is loaded.
 */
public class DashboardStatisticsProviders {

    /**
     * @param spm the plugin manager to register with
     */
    public DashboardStatisticsProviders( ServerPluginManager spm ) {
        spm.register( EventLogDescription.class, new DashboardEventLogDescription() );
    }
}
