/*
 * Checks what the host sees after loading the dashboard plug-in: its registered extensions, the
 * page and scripts it serves, its module entry and icons, its styles in both themes and its help
 * entry. Extensions are read from ServerPluginManager, and the rest goes through HTTP as the
 * admin, the viewer or no user. Permission checks therefore show up as status codes or as empty
 * lists.
 */
package com.inet.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inet.dashboard.api.DashboardWidget;
import com.inet.dashboard.server.DashboardModule;
import com.inet.file.CombinedFileDescription;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.lib.ui.UISelectOptions;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.plugin.NamedExtension;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.shared.statistics.eventlog.EventLogDescription;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The plug-in as the host loads it, its page, its stylesheets and its help.
 */
public class PluginAndPageTest extends AbstractHostTest {

    /**
     * Maps each extension of the type to its name: the extension name if it is a NamedExtension,
     * else the method name of a ServiceMethod, else the event name after a cast to WebSocketEvent,
     * so any other extension would throw a ClassCastException. Collecting into a set makes the
     * checks ignore order and duplicates.
     */
    private static Set<String> names( Class<?> type ) {
        return ServerPluginManager.getInstance().get( type ).stream().map( e -> e instanceof NamedExtension n ? n.getExtensionName()
                        : e instanceof ServiceMethod<?, ?> m ? m.getMethodName() : ( (WebSocketEvent<?>)e ).getEventName() ).collect( Collectors.toSet() );
    }

    @Test
    void loadingThePluginRegistersEveryPart() {
        assertEquals( Set.of( "activeUser", "certificateExpiration", "httpCheck", "diskSpace", "cpuUsage", "ramUsage", "image", "memo", "time",
                              "trafficlight" ), names( DashboardWidget.class ) );
        assertEquals( Set.of( "dashboard.init", "dashboard.connect", "dashboard.widgetposition.update", "dashboard.widget.delete" ),
                      names( WebSocketEvent.class ) );
        assertEquals( Set.of( "dashboard.getwidgetlist", "dashboard.newwidget", "dashboard.widget.save", "dashboard.getwidgetsettings",
                              "dashboard.getsettings", "dashboard.delete", "dashboard.save", "dashboard.export", "dashboard.import",
                              "dashboard.bgimage", "getWidgetIcon", "colorrenderer_geticon", "dashboard_getusersandgroups" ),
                      names( ServiceMethod.class ) );
        // Only membership is checked for the select options, so other names in that list do not
        // fail the test.
        assertTrue( names( UISelectOptions.class ).contains( "options.dashboardgroup" ) );
        assertEquals( Set.of( "dashboard" ), names( EventLogDescription.class ) );
        // The counts pin exactly one setup step and two combined file descriptions, and the first
        // backup task must use the key dashboards.
        assertEquals( 1, ServerPluginManager.getInstance().get( AutoSetupStep.class ).size() );
        assertEquals( "dashboards", ServerPluginManager.getInstance().get( BackupTask.class ).get( 0 ).getKey() );
        assertEquals( 2, ServerPluginManager.getInstance().get( CombinedFileDescription.class ).size() );
    }

    @Test
    void thePageIsServedWithItsScriptsToUsersWithThePermission() throws Exception {
        HttpResponse<byte[]> page = host.get( "admin", "/dashboard" );
        assertEquals( 200, page.statusCode() );
        String html = new String( page.body(), StandardCharsets.UTF_8 );
        assertTrue( html.contains( "<title>Dashboard</title>" ), html );
        assertTrue( html.contains( "Dashboards with widgets that show the state of the server." ), html );
        assertTrue( html.contains( "<script src=\"/dashboard/dashboard-i18n.js\">" ) && html.contains( "<script src=\"/dashboard/dashboard-angular.js\">" ), html );
        assertTrue( new String( host.get( "admin", "/dashboard/dashboard-i18n.js" ).body(), StandardCharsets.UTF_8 ).contains( "\"dashboard.page.new\":\"New dashboard\"" ) );
        assertTrue( new String( host.get( "admin", "/dashboard/dashboard-angular.js" ).body(), StandardCharsets.UTF_8 ).contains( "dashboard.connect" ) );
        // A deep link under /dashboard/d/ gets the page too, here with an ID that was never saved
        // in this test.
        assertEquals( 200, host.get( "admin", "/dashboard/d/abc" ).statusCode() );
        // Without credentials the answer is 401; the viewer is authenticated but lacks the
        // permission, hence 403.
        assertEquals( 401, host.get( null, "/dashboard" ).statusCode() );
        assertEquals( 403, host.get( "viewer", "/dashboard" ).statusCode() );
    }

    @Test
    void theModuleDescribesItself() throws Exception {
        // Takes the first module of the list, so the dashboard must come first in the host's
        // answer.
        JsonObject module = JsonParser.parseString( new String( host.get( "admin", "/host/modules" ).body(), StandardCharsets.UTF_8 ) ).getAsJsonArray()
                                      .get( 0 ).getAsJsonObject();
        assertEquals( "Dashboard", module.get( "name" ).getAsString() );
        assertEquals( "/dashboard", module.get( "path" ).getAsString() );
        assertEquals( "#4c0759", module.get( "color" ).getAsString() );
        assertEquals( "dashboard.administration", module.get( "permission" ).getAsString() );
        DashboardModule icons = new DashboardModule();
        // The cases pin the icon choice: 0 gets 32, 40 gets 48, 100 gets 128, exactly 256 stays
        // 256 and 257 goes up to 512, so a size between two icons takes the larger one.
        assertTrue( icons.getBigIconUrl( 0 ).getPath().endsWith( "dashboard_32.png" ) );
        assertTrue( icons.getBigIconUrl( 40 ).getPath().endsWith( "dashboard_48.png" ) );
        assertTrue( icons.getBigIconUrl( 100 ).getPath().endsWith( "dashboard_128.png" ) );
        assertTrue( icons.getBigIconUrl( 256 ).getPath().endsWith( "dashboard_256.png" ) );
        assertTrue( icons.getBigIconUrl( 257 ).getPath().endsWith( "dashboard_512.png" ) );
    }

    @Test
    void bothThemesHoldTheDashboardStylesBeforeTheSprites() throws Exception {
        for( String theme : new String[] { "/remotegui/defaulttheme.css", "/theme/defaulttheme.css" } ) {
            String css = new String( host.get( "admin", theme ).body(), StandardCharsets.UTF_8 );
            // indexOf finds the first occurrence; requiring sprites to be greater than a
            // non-negative styles index also proves the sprite rules exist.
            int styles = css.indexOf( ".dashboard-page" );
            int sprites = css.indexOf( ".dashboard-icon" );
            assertTrue( styles >= 0 && sprites > styles, theme + ": " + css );
        }
    }

    @Test
    void helpIsListedOnlyForUsersWithTheDashboardPermission() throws Exception {
        JsonArray admin = JsonParser.parseString( new String( host.get( "admin", "/host/help" ).body(), StandardCharsets.UTF_8 ) ).getAsJsonArray();
        // The admin's first help entry must belong to the dashboard plug-in, while the viewer,
        // lacking the permission, gets an empty array.
        assertEquals( 9238, admin.get( 0 ).getAsJsonObject().get( "helpId" ).getAsInt() );
        assertEquals( "dashboard", admin.get( 0 ).getAsJsonObject().get( "plugin" ).getAsString() );
        assertEquals( 0, JsonParser.parseString( new String( host.get( "viewer", "/host/help" ).body(), StandardCharsets.UTF_8 ) ).getAsJsonArray().size() );
    }
}
