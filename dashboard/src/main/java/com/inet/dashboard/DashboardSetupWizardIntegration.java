package com.inet.dashboard;

import com.inet.dashboard.setup.SampleDashboardSetupStep;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.AutoSetupStep;

/**
 * Registers the setup step that creates the sample dashboard. Only created when "setupwizard" is loaded.
 */
public class DashboardSetupWizardIntegration {

    /**
     * @param spm the plugin manager to register with
     */
    public DashboardSetupWizardIntegration( ServerPluginManager spm ) {
        spm.register( AutoSetupStep.class, new SampleDashboardSetupStep() );
    }
}
