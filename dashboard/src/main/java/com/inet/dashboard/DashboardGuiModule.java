/*
 * Hands one instance of each dashboard web class to the plugin manager, keyed by the extension
 * interface it serves: one Angular module, one application servlet, thirteen service methods and
 * one provider of select options. All of the registering happens inside the constructor, so
 * building the object is the whole job, and the class keeps no state afterwards.
 */
package com.inet.dashboard;

import com.inet.dashboard.server.DashboardModule;
import com.inet.dashboard.server.DashboardServlet;
import com.inet.dashboard.server.handler.ColorRenderer;
import com.inet.dashboard.server.handler.DashboardBgImage;
import com.inet.dashboard.server.handler.DashboardGroupOptions;
import com.inet.dashboard.server.handler.DeleteDashboard;
import com.inet.dashboard.server.handler.ExportDashboard;
import com.inet.dashboard.server.handler.GetDashboardSettings;
import com.inet.dashboard.server.handler.GetUserAndGroups;
import com.inet.dashboard.server.handler.GetWidgetList;
import com.inet.dashboard.server.handler.GetWidgetSettings;
import com.inet.dashboard.server.handler.ImportDashboard;
import com.inet.dashboard.server.handler.NewWidget;
import com.inet.dashboard.server.handler.SaveDashboard;
import com.inet.dashboard.server.handler.SaveWidget;
import com.inet.dashboard.server.handler.WidgetIconProvider;
import com.inet.lib.ui.UISelectOptions;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.AngularModule;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.ServiceMethod;

/**
 * Registers the dashboard module of the web interface: the module, its servlet, the service methods the client
 * calls and the choices of the dashboard group field. Only created when "remotegui" is loaded.
 */
public class DashboardGuiModule {

    /**
     * @param spm the plugin manager to register with
     */
    public DashboardGuiModule( ServerPluginManager spm ) {
        // The module and the servlet are registered under their own extension types, apart from
        // the request handlers below.
        spm.register( AngularModule.class, new DashboardModule() );
        spm.register( AngularApplicationServlet.class, new DashboardServlet() );
        // Thirteen handlers follow, all registered under ServiceMethod: first the widget ones,
        // then the dashboard-level ones such as save, delete, export and import, then the helpers
        // for images, icons, colors and the user search.
        spm.register( ServiceMethod.class, new GetWidgetList() );
        spm.register( ServiceMethod.class, new NewWidget() );
        spm.register( ServiceMethod.class, new SaveWidget() );
        spm.register( ServiceMethod.class, new GetWidgetSettings() );
        spm.register( ServiceMethod.class, new GetDashboardSettings() );
        spm.register( ServiceMethod.class, new DeleteDashboard() );
        spm.register( ServiceMethod.class, new SaveDashboard() );
        spm.register( ServiceMethod.class, new ExportDashboard() );
        spm.register( ServiceMethod.class, new ImportDashboard() );
        spm.register( ServiceMethod.class, new DashboardBgImage() );
        spm.register( ServiceMethod.class, new WidgetIconProvider() );
        spm.register( ServiceMethod.class, new ColorRenderer() );
        spm.register( ServiceMethod.class, new GetUserAndGroups() );
        // This one goes under UISelectOptions rather than ServiceMethod; the tests query the group
        // choices it supplies as options.dashboardgroup.
        spm.register( UISelectOptions.class, new DashboardGroupOptions() );
    }
}
