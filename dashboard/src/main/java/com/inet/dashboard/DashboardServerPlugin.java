/*
 * Registers the dashboard plugin's parts with the server plugin manager: help, the built-in
 * widgets, websocket event handlers, a combined stylesheet and hooks into other plugins. All
 * registration happens in registerExtension, while init, reset and restart do nothing. Hooks into
 * optional plugins are created only when runIfPluginLoaded finds the named plugin. The GUI module
 * also needs the servlet API flag. The static message bundles and logger are shared with other
 * classes; for example, the widget validators read MSG.
 */
package com.inet.dashboard;

import com.inet.classloader.I18nMessages;
import com.inet.dashboard.api.DashboardWidget;
import com.inet.dashboard.server.DashboardModule;
import com.inet.dashboard.server.event.DashboardConnectEvent;
import com.inet.dashboard.server.event.DashboardInitEvent;
import com.inet.dashboard.server.event.DeleteWidget;
import com.inet.dashboard.server.event.WidgetPositionUpdate;
import com.inet.dashboard.widgets.certificate.CertificateExpirationWidget;
import com.inet.dashboard.widgets.cpu.CpuUsageWidget;
import com.inet.dashboard.widgets.diskspace.DiskSpaceWidget;
import com.inet.dashboard.widgets.httpcheck.HttpCheckWidget;
import com.inet.dashboard.widgets.image.ImageWidget;
import com.inet.dashboard.widgets.memo.MemoWidget;
import com.inet.dashboard.widgets.memory.RamUsageWidget;
import com.inet.dashboard.widgets.time.TimeWidget;
import com.inet.dashboard.widgets.trafficlight.TrafficLightWidget;
import com.inet.dashboard.widgets.user.ActiveUserWidget;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

import java.net.URL;

/**
 * The server part of the plugin.
 */
@PluginInfo(id = "dashboard", version = "26.10.216", //
        group = "administration;applications", //
        dependencies = "remotegui", //
        optionalDependencies = "theme;statistics;setupwizard;maintenance", //
        internal = "", //
        packages = "com.inet.dashboard.api", //
        icon = "com/inet/dashboard/images/dashboard_48.png")
public class DashboardServerPlugin implements ServerPlugin {

    /**
     * The plugin id
     */
    public static final String PLUGIN_ID = "dashboard";

    /**
     * The plugin logger
     */
    public static final Logger LOGGER = LogManager.getLogger("Dashboard");

    /**
     * Structure messages
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.dashboard.structure.i18n.ConfigStructure", DashboardServerPlugin.class);

    /**
     * Client messages
     */
    public static final I18nMessages CLIENT_MSG = new I18nMessages("com.inet.dashboard.client.i18n.LanguageResources", DashboardServerPlugin.class);

    /**
     * The constructor for the server plugin without any parameters
     */
    public DashboardServerPlugin() {
        // nothing to do
    }

    @Override
    public void registerHelp(HelpProviderContainer container) {
        // The help entry is tied to the dashboard administration permission. The empty braces
        // create an anonymous subclass of HelpProviderImpl.
        container.add(new HelpProviderImpl(PLUGIN_ID, 9238, true, new Permission[] { DashboardModule.ADMINISTRATION_PERMISSION }) {});
    }

    @Override
    public void init(ServerPluginManager spm) {
        // nothing to do
    }

    @Override
    public void registerExtension(ServerPluginManager spm) {

        // Each widget is registered as its own DashboardWidget extension. Only the active-user
        // widget receives the plugin manager.
        spm.register(DashboardWidget.class, new ActiveUserWidget(spm));
        spm.register(DashboardWidget.class, new CertificateExpirationWidget());
        spm.register(DashboardWidget.class, new HttpCheckWidget());
        spm.register(DashboardWidget.class, new DiskSpaceWidget());
        spm.register(DashboardWidget.class, new CpuUsageWidget());
        spm.register(DashboardWidget.class, new RamUsageWidget());
        spm.register(DashboardWidget.class, new ImageWidget());
        spm.register(DashboardWidget.class, new MemoWidget());
        spm.register(DashboardWidget.class, new TimeWidget());
        spm.register(DashboardWidget.class, new TrafficLightWidget());
        // These handlers are registered under WebSocketEvent so that the websocket layer can
        // dispatch incoming dashboard events to them.
        spm.register(WebSocketEvent.class, new DashboardInitEvent());
        spm.register(WebSocketEvent.class, new DashboardConnectEvent());
        spm.register(WebSocketEvent.class, new WidgetPositionUpdate());
        spm.register(WebSocketEvent.class, new DeleteWidget());

        // The remote GUI module is built only in a servlet API environment, and only if the
        // remotegui plugin is loaded.
        if (ServerPluginManager.IS_SERVLET_API) {
            spm.runIfPluginLoaded("remotegui", () -> new DashboardGuiModule(spm));
        }
        // The theme integration is optional and is constructed only when the theme plugin is
        // present.
        spm.runIfPluginLoaded("theme", () -> new DefaultThemeIntegration(spm));
        // The CSS combiner starts with no URLs. The two dashboard stylesheets are then added in
        // this order, so sprite rules come after the base rules.
        FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile("text/css", new URL[0]);
        combinedFile.add(getClass(), "/com/inet/dashboard/client/css/dashboard.css");
        combinedFile.add(getClass(), "/com/inet/dashboard/client/css/dashboard-sprites.css");
        // The combined CSS is attached to the remotegui plugin's defaulttheme.css, so the
        // dashboard styles load as part of that theme file.
        spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 110, "defaulttheme.css", combinedFile));

        // Each of these optional dependencies gets its integration object only when its plugin is
        // loaded. Without them the plugin still registers its widgets and events.
        spm.runIfPluginLoaded("statistics", () -> new DashboardStatisticsProviders(spm));
        spm.runIfPluginLoaded("setupwizard", () -> new DashboardSetupWizardIntegration(spm));
        spm.runIfPluginLoaded("maintenance", () -> new DashboardMaintenanceProvider(spm));
    }

    @Override
    public void reset() {
        // nothing to do
    }

    @Override
    public void restart() {
        // nothing to do
    }

}
