/*
 * Reports server CPU load as a percentage in a single-value dashboard widget. register and
 * unregister build a key from the client ID and widget ID and pass it to the one static poller,
 * which samples the load, smooths it and calls sendPercent or sendFailure on the registering
 * instance. Each unregister must use the same client and widget IDs as its register, because the
 * poller cancels its timer only when no key is left.
 */
package com.inet.dashboard.widgets.cpu;

import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.dashboard.api.AbstractSingleValueDashboardWidget;
import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.WidgetsUtils;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.lib.ui.UIBuilder;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Widget shows the overall server CPU usage.
 */
public class CpuUsageWidget extends AbstractSingleValueDashboardWidget {

    /**
     * Static, so all instances share one poller: one timer and one smoothed load.
     */
    private static final CpuUsagePoller sampler = new CpuUsagePoller();

    public CpuUsageWidget() {
        super("cpuUsage", WidgetsUtils.MSG, "cpuUsage.");
    }

    @Override
    public @Nonnull String getCategory() {
        return WidgetsUtils.MSG.getMsg("category.system");
    }

    @Override
    public @Nonnull String getDisplayName() {
        return WidgetsUtils.MSG.getMsg("cpuUsage.name");
    }

    @Override
    public @Nonnull String getDescription() {
        return WidgetsUtils.MSG.getMsg("cpuUsage.description");
    }

    @Override
    public URL getIcon() {
        return getClass().getResource("cpu_usage.svg");
    }

    @Override
    public @Nonnull String getDefaultLabel(@Nonnull Map<String, Object> settings) {
        return WidgetsUtils.MSG.getMsg("cpuUsage.title");
    }

    @Override
    protected void appendSetting(@Nonnull UIBuilder ui) {
        ui.defaultValue("valuesaspercent", Boolean.TRUE);
    }

    @Override
    public @Nonnull UIBuilder getSettingsUI() {
        UIBuilder result = super.getSettingsUI();
        // max_value is not offered because sendPercent supplies 100 whenever the settings lack it.
        result.group("settings.representation.units", null).getProperties().removeIf(property -> "max_value".equals(property.getKey()));
        return result;
    }

    @Override
    protected @Nullable List<UnitConfigProperty.@Nonnull Unit> getUnits() {
        // Factor 1.0 because the values sent are already percentages.
        return List.of(new UnitConfigProperty.Unit(1.0, "%"));
    }

    @Override
    public void register(@Nonnull String clientID, @Nonnull DashboardWidgetDefinition widget) {
        // Each client and widget ID pair is its own subscription, so one widget shown to two
        // clients is polled and sent to twice.
        ClientWidgetKey key = new ClientWidgetKey(clientID, widget.getID());
        // The poller reads and sends a first sample inside this call on the caller's thread. It
        // keeps this settings map and reuses it on every tick.
        sampler.register(this, key, widget.getSettings());
    }

    @Override
    public void unregister(@Nonnull String clientID, @Nonnull DashboardWidgetDefinition widget) {
        // The settings are not used here. When this removes the last key, the poller cancels its
        // timer and clears the smoothed average.
        sampler.unregister(new ClientWidgetKey(clientID, widget.getID()));
    }

    /**
     * Copies the settings so the caller's map stays unchanged. A max_value already in the settings
     * wins over the default of 100.
     */
    void sendPercent(@Nonnull ClientWidgetKey key, @Nonnull Map<String, Object> settings, double percent) {
        Map<String, Object> widgetSettings = new HashMap<>(settings);
        widgetSettings.putIfAbsent("max_value", 100d);
        sendValue(key, percent, WidgetsUtils.MSG.getMsg("cpuUsage.format.percent"), WidgetsUtils.MSG.getMsg("cpuUsage.format"), widgetSettings);
    }

    void sendFailure(@Nonnull ClientWidgetKey key) {
        // Called when no load source gives a value, so the widget shows the cpuUsage.error message
        // instead of a number.
        sendError(key, WidgetsUtils.MSG.getMsg("cpuUsage.error"));
    }
}
