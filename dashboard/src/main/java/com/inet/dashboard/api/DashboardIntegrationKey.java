package com.inet.dashboard.api;

import com.inet.annotations.PublicApi;
import com.inet.plugin.NamedExtension;

import javax.annotation.Nonnull;

/**
 * Interface for an option item to include a integration into the Dashboard configuration page. This is for example to show license
 * requirements.
 */
@PublicApi
public interface DashboardIntegrationKey extends NamedExtension {

    /**
     * Gets the integration name that gets displayed in the configuration page.
     *
     * @return the display name of the integration
     */
    public @Nonnull String getDisplayName();

    /**
     * Gets the description of the integration that gets displayed in the configuration page.
     *
     * @return the description of the integration
     */
    public @Nonnull String getDescription();
}
