/*
 * Integration tests that drive the dashboard server through HostClient, a host that
 * AbstractHostTest starts once per class. They check the results in the saved files under
 * HostClient.DATA, in service responses and in messages pushed over a client socket. Saves go
 * through host.save, other calls through host.call, and host.callError returns the error text.
 * Socket tests send dashboard.connect or dashboard.init and then await a named message. All tests
 * share one host and one data folder, so the assertions filter by name or by ID to stay clear of
 * dashboards saved by other tests.
 */
package com.inet.dashboard;

import static com.inet.dashboard.HostClient.EDITORS_GROUP;
import static com.inet.dashboard.HostClient.WRITER;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inet.dashboard.api.DashboardIntegrationKey;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * Dashboards saved, listed, opened, deleted, exported and imported through the host, with their
 * permissions.
 */
public class DashboardsTest extends AbstractHostTest {

    /**
     * Permission fragment that gives the EDITORS_GROUP group write access; it is inserted after a
     * comma inside a dashboard object.
     */
    private static final String TEAM_WRITES = "\"permissions\":[{\"id\":\"" + EDITORS_GROUP + "\",\"type\":\"group\",\"canwrite\":true}]";


    /**
     * Path of the saved file of a dashboard: a private one of user X lies under users/X, a shared
     * one under global, named by the ID plus .dashboard.
     */
    private static Path file( String folder, String id ) {
        return HostClient.DATA.resolve( "dashboards" ).resolve( folder ).resolve( id + ".dashboard" );
    }

    /**
     * Collects, in order, the names in the tree that start with prefix, so dashboards saved by
     * other tests do not disturb the expected order.
     */
    private static List<String> names( JsonElement tree, String prefix ) {
        List<String> names = new ArrayList<>();
        tree.getAsJsonArray().forEach( d -> {
            String name = d.getAsJsonObject().get( "name" ).getAsString();
            if( name.startsWith( prefix ) ) {
                names.add( name );
            }
        } );
        return names;
    }

    @Test
    void aDashboardIsPrivateOrSharedByItsPermissions() throws Exception {
        // A save without any permissions lands in the saving user's own folder.
        String own = host.save( "writer", "{\"name\":\"Own notes\"}" );
        assertTrue( Files.exists( file( "users/" + WRITER, own ) ) );
        // With a group permission, the same kind of save lands in the global folder instead.
        String team = host.save( "manager", "{\"name\":\"Team board\"," + TEAM_WRITES + ",\"ownerSelection\":\"me\"}" );
        assertTrue( Files.exists( file( "global", team ) ) );
        assertFalse( Files.exists( file( "global", own ) ) );
    }

    @Test
    void permissionRulesOfSaving() throws Exception {
        // An empty permission list and a list without any write permission are both rejected, each
        // with its own message.
        assertEquals( "At least one user or group must have access to the dashboard.",
                      host.callError( "manager", "dashboard.save", "{\"name\":\"x\",\"permissions\":[]}" ) );
        assertEquals( "At least one user or group must have write permission for the dashboard.", host.callError( "manager", "dashboard.save",
                       "{\"name\":\"x\",\"permissions\":[{\"id\":\"" + EDITORS_GROUP + "\",\"type\":\"group\",\"canwrite\":false}]}" ) );
        // a changed owner needs the admin permission of users and groups
        String custom = ",\"ownerSelection\":\"custom\",\"ownerId\":{\"value\":\"" + WRITER + "\"}}";
        assertEquals( "Only an administrator of users and groups may change the owner of a dashboard.",
                      host.callError( "manager", "dashboard.save", "{\"name\":\"x\"," + TEAM_WRITES + custom ) );
        // Admin passes the owner check that rejected the manager above, naming writer as the
        // custom owner.
        String owned = host.save( "admin", "{\"name\":\"Owned\",\"permissions\":[{\"id\":\"" + EDITORS_GROUP + "\",\"type\":\"group\",\"canwrite\":true},"
            + "{\"id\":\"" + HostClient.ADMIN + "\",\"type\":\"user\",\"canwrite\":true}]" + custom );
        try( HostClient.Socket socket = host.socket( "writer" ) ) {
            socket.send( "dashboard.connect", '"' + owned + '"' );
            JsonObject structure = socket.await( "dashboard.structure" ).getAsJsonObject();
            // Writer is the stored owner, so writer sees me rather than custom.
            assertEquals( "me", structure.get( "ownerSelection" ).getAsString() );
            assertTrue( structure.get( "canwrite" ).getAsBoolean() );
        }
    }

    @Test
    void writeAccessComesFromTheDashboardPermissionAndTheGroups() throws Exception {
        // Without ownerSelection in the request, the structure later reports current.
        String team = host.save( "manager", "{\"name\":\"Shared\"," + TEAM_WRITES + "}" );
        // editor is in Reporting, whose parent group Editors may write
        host.save( "editor", "{\"id\":\"" + team + "\",\"name\":\"Shared renamed\"}" );
        // viewer sees it through Editors, but has no dashboard permission
        assertEquals( "You have no write permission for this dashboard.",
                      host.callError( "viewer", "dashboard.save", "{\"id\":\"" + team + "\",\"name\":\"x\"}" ) );
        // Deleting needs the same write permission as saving, and fails with the same message.
        assertEquals( "You have no write permission for this dashboard.",
                      host.callError( "viewer", "dashboard.delete", "{\"id\":\"" + team + "\"}" ) );
    }

    @Test
    void theBackgroundImageIsReadFromAPublicAddressOnlyAndServed() throws Exception {
        // The bytes the image server returns, read from a bundled PNG so that the served image can
        // be compared byte for byte.
        byte[] png = Files.readAllBytes( Path.of( getClass().getResource( "/com/inet/dashboard/images/dashboard_32.png" ).toURI() ) );
        // Records each request path the image server receives; the server's thread writes to it
        // while the test thread reads it, hence the copy-on-write list.
        List<String> asked = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back later through getAddress.
        HttpServer images = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        images.createContext( "/bg.png", exchange -> {
            asked.add( exchange.getRequestURI().toString() );
            exchange.sendResponseHeaders( 200, png.length );
            exchange.getResponseBody().write( png );
            exchange.close();
        } );
        images.start();
        // 203.0.113.7 is a documentation address that is never reached: the image server answers for it as proxy
        System.setProperty( "http.proxyHost", "127.0.0.1" );
        System.setProperty( "http.proxyPort", String.valueOf( images.getAddress().getPort() ) );
        try {
            String id = host.save( "writer", "{\"name\":\"Picture\",\"bgImageUrl\":\"http://203.0.113.7/bg.png\"}" );
            // The served image keeps the PNG content type and exactly the fetched bytes.
            HttpResponse<byte[]> image = host.get( "writer", "/dashboard?method=dashboard.bgimage&id=" + id );
            assertEquals( "image/png", image.headers().firstValue( "Content-Type" ).orElse( "" ) );
            assertArrayEquals( png, image.body() );

            // A loopback address is refused: its bgimage response is empty, and asked, which holds
            // only the public URL, shows the server never received that request.
            String inside = host.save( "writer", "{\"name\":\"Inside\",\"bgImageUrl\":\"http://127.0.0.1:" + images.getAddress().getPort() + "/bg.png\"}" );
            assertEquals( 0, host.get( "writer", "/dashboard?method=dashboard.bgimage&id=" + inside ).body().length );
            assertEquals( List.of( "http://203.0.113.7/bg.png" ), asked );

            // the open dashboard equals its reloaded image, so a change of another one does not send it again
            try( HostClient.Socket socket = host.socket( "writer" ) ) {
                socket.send( "dashboard.connect", '"' + id + '"' );
                socket.await( "dashboard.structure" );
                // Saving another dashboard must not push this open dashboard's structure again
                // within the wait of 1500 given to receives.
                host.save( "writer", "{\"name\":\"Other\"}" );
                assertFalse( socket.receives( "dashboard.structure", 1500 ) );
            }
        } finally {
            System.clearProperty( "http.proxyHost" );
            System.clearProperty( "http.proxyPort" );
            images.stop( 0 );
        }
    }

    @Test
    void theTreeIsSortedByGroupThenNameAndSentAgainOnChanges() throws Exception {
        host.save( "writer", "{\"name\":\"tree b\",\"group\":{\"value\":\"g2\"}}" );
        host.save( "writer", "{\"name\":\"tree A\",\"group\":{\"value\":\"g2\"}}" );
        host.save( "writer", "{\"name\":\"tree z\",\"group\":{\"value\":\"G1\"}}" );
        host.save( "writer", "{\"name\":\"tree c\"}" );
        try( HostClient.Socket socket = host.socket( "writer" ) ) {
            socket.send( "dashboard.init", "null" );
            // Expected order: the ungrouped tree c first, then group G1 with tree z, then group g2
            // with tree A before tree b.
            assertEquals( List.of( "tree c", "tree z", "tree A", "tree b" ), names( socket.await( "dashboard.tree" ), "tree " ) );
            // Each save and each delete pushes a fresh tree to the open socket without another
            // init.
            String id = host.save( "writer", "{\"name\":\"tree d\"}" );
            assertEquals( List.of( "tree c", "tree d", "tree z", "tree A", "tree b" ), names( socket.await( "dashboard.tree" ), "tree " ) );
            host.call( "writer", "dashboard.delete", "{\"id\":\"" + id + "\"}" );
            assertEquals( List.of( "tree c", "tree z", "tree A", "tree b" ), names( socket.await( "dashboard.tree" ), "tree " ) );
        }
    }

    @Test
    void openingADashboardSendsItsStructureAndThenTheWidgetData() throws Exception {
        String id = host.save( "writer", "{\"name\":\"Open me\"}" );
        // newwidget answers with the new widget's ID in its id field.
        String memo = host.call( "writer", "dashboard.newwidget", "{\"dashboardId\":\"" + id + "\",\"extensionName\":\"memo\",\"x\":1,\"y\":2,\"width\":3,\"height\":4}" )
                          .getAsJsonObject().get( "id" ).getAsString();
        host.call( "writer", "dashboard.widget.save", "{\"dashboardId\":\"" + id + "\",\"widgetId\":\"" + memo + "\",\"values\":{\"memotext\":\"*hi*\",\"title\":\"Note\"}}" );
        try( HostClient.Socket socket = host.socket( "writer" ) ) {
            socket.send( "dashboard.connect", '"' + id + '"' );
            JsonObject structure = socket.await( "dashboard.structure" ).getAsJsonObject();
            assertEquals( "Open me", structure.get( "name" ).getAsString() );
            assertEquals( "current", structure.get( "ownerSelection" ).getAsString() );
            JsonObject widget = structure.getAsJsonArray( "widgets" ).get( 0 ).getAsJsonObject();
            assertEquals( "dashboard-widget-memo", widget.get( "renderer" ).getAsString() );
            assertEquals( "Note", widget.getAsJsonObject( "rendererOptions" ).get( "title" ).getAsString() );
            // The position comes back exactly as it was given to newwidget.
            assertEquals( JsonParser.parseString( "{\"x\":1,\"y\":2,\"width\":3,\"height\":4}" ), widget.get( "position" ) );
            // The widget data follows the structure on the same socket; the memo text *hi* arrives
            // as HTML with emphasis.
            assertEquals( "<p><em>hi</em></p>\n", socket.widget( "dashboard.widgetdata", memo ).getAsString() );

            // An unknown ID is answered with dashboard.notfound carrying that same ID.
            socket.send( "dashboard.connect", "\"unknown1\"" );
            assertEquals( "unknown1", socket.await( "dashboard.notfound" ).getAsString() );
        }
    }

    @Test
    void exportAndImportAsNewOrReplacingTheWidgets() throws Exception {
        String id = host.save( "manager", "{\"name\":\"Sales Q1/Q2\"," + TEAM_WRITES + "}" );
        String widget = host.call( "manager", "dashboard.newwidget", "{\"dashboardId\":\"" + id + "\",\"extensionName\":\"time\",\"x\":0,\"y\":0,\"width\":2,\"height\":1}" )
                            .getAsJsonObject().get( "id" ).getAsString();
        JsonObject export = host.call( "manager", "dashboard.export", "{\"id\":\"" + id + "\"}" ).getAsJsonObject();
        // The file name is the lower-cased name with the space and the slash each replaced by an
        // underscore: Sales Q1/Q2 gives sales_q1_q2.dashboard.
        assertEquals( "sales_q1_q2.dashboard", export.get( "fileName" ).getAsString() );
        String config = export.get( "config" ).getAsString();
        JsonObject exported = JsonParser.parseString( config ).getAsJsonObject();
        // The export leaves out permissions, active integrations and the description, but keeps
        // the widget IDs.
        assertFalse( exported.has( "permissions" ) || exported.has( "activeIntegrations" ) || exported.has( "description" ), config );
        assertEquals( widget, exported.getAsJsonArray( "widgets" ).get( 0 ).getAsJsonObject().get( "id" ).getAsString() );

        JsonObject request = new JsonObject();
        request.addProperty( "config", config );
        // Without replace, the import creates a new dashboard in the importing user's own folder;
        // it keeps the widget key time but gives the widget a new ID.
        String copy = host.call( "writer", "dashboard.import", request.toString() ).getAsJsonObject().get( "id" ).getAsString();
        assertNotEquals( id, copy );
        assertTrue( Files.exists( file( "users/" + WRITER, copy ) ) );
        String copyJson = Files.readString( file( "users/" + WRITER, copy ) );
        assertTrue( copyJson.contains( "\"key\":\"time\"" ) && !copyJson.contains( widget ), copyJson );

        String target = host.save( "writer", "{\"name\":\"Target\"}" );
        // With replace and a target ID, the target keeps its own name but takes the exported
        // widgets, including their original IDs.
        request.addProperty( "replace", true );
        request.addProperty( "id", target );
        assertEquals( target, host.call( "writer", "dashboard.import", request.toString() ).getAsJsonObject().get( "id" ).getAsString() );
        String targetJson = Files.readString( file( "users/" + WRITER, target ) );
        assertTrue( targetJson.contains( "\"name\":\"Target\"" ) && targetJson.contains( widget ), targetJson );

        // A config that cannot be parsed gives this error text.
        assertEquals( "The dashboard configuration is not valid.", host.callError( "writer", "dashboard.import", "{\"config\":\"{nonsense\"}" ) );
    }

    @Test
    void groupChoicesAreTheUsersGroupsThatMatchAndTheTerm() throws Exception {
        host.save( "writer", "{\"name\":\"g1\",\"group\":{\"value\":\"Sales\"}}" );
        host.save( "writer", "{\"name\":\"g2\",\"group\":{\"value\":\"Support\"}}" );
        host.save( "writer", "{\"name\":\"g3\",\"group\":{\"value\":\"Finance\"}}" );
        // For the term s, the term itself is the first choice, followed by the existing groups
        // that contain it regardless of case, so Support matches as well as Sales, while Finance
        // does not.
        JsonObject result = host.call( "writer", "options.dashboardgroup", "{\"searchTerm\":\"s\",\"currentSize\":0,\"chunkSize\":10}" ).getAsJsonObject();
        List<String> values = new ArrayList<>();
        result.getAsJsonArray( "options" ).forEach( o -> values.add( o.getAsJsonObject().get( "value" ).getAsString() ) );
        assertEquals( "s", values.get( 0 ) );
        assertTrue( values.containsAll( List.of( "Sales", "Support" ) ) && !values.contains( "Finance" ), values.toString() );
    }

    @Test
    void usersAndGroupsAreSearchedForPermissions() throws Exception {
        // The requestNumber is echoed back as responseNumber; entries are keyed as type:id, and
        // the Editors group comes before the matching users.
        JsonObject result = host.call( "manager", "dashboard_getusersandgroups", "{\"searchTerm\":\"edit\",\"targetSize\":10,\"requestNumber\":7}" ).getAsJsonObject();
        assertEquals( 7, result.get( "responseNumber" ).getAsInt() );
        JsonArray ordered = result.getAsJsonArray( "orderedList" );
        assertEquals( "group:" + EDITORS_GROUP, ordered.get( 0 ).getAsString() );
        assertTrue( ordered.toString().contains( "user:" + HostClient.EDITOR ), ordered.toString() );
        JsonObject editor = result.getAsJsonObject( "details" ).getAsJsonObject( "user:" + HostClient.EDITOR );
        assertEquals( "Eddie Editor", editor.get( "displayName" ).getAsString() );
        // The editor user is reported with the dashboard permission.
        assertTrue( editor.get( "hasDashboardPermission" ).getAsBoolean() );
    }

    @Test
    void settingsListTheRegisteredIntegrations() throws Exception {
        // The key is registered in the live plugin manager and is not removed again during the
        // test.
        ServerPluginManager.getInstance().register( DashboardIntegrationKey.class, new DashboardIntegrationKey() {
            @Override
            public String getExtensionName() {
                return "wall";
            }

            @Override
            public String getDisplayName() {
                return "Wall display";
            }

            @Override
            public String getDescription() {
                return "Shows dashboards on a wall";
            }
        } );
        JsonArray integrations = host.call( "writer", "dashboard.getsettings", "{}" ).getAsJsonObject().getAsJsonArray( "integrations" );
        // The list holds exactly this one entry, so the settings contain no other integration key.
        assertEquals( JsonParser.parseString( "[{\"key\":\"wall\",\"displayName\":\"Wall display\",\"description\":\"Shows dashboards on a wall\"}]" ),
                      integrations );
    }

    @Test
    void deletedUsersAndGroupsAreCleanedFromTheDashboards() throws Exception {
        try {
            // ID of the leaver user, used both in the folder path and in the permission list.
            String leaver = "usrleaver0000000000000000";
            String own = host.save( "leaver", "{\"name\":\"Leaving\"}" );
            String shared = host.save( "manager", "{\"name\":\"Kept\",\"permissions\":[{\"id\":\"" + leaver
                + "\",\"type\":\"user\",\"canwrite\":true},{\"id\":\"" + EDITORS_GROUP + "\",\"type\":\"group\",\"canwrite\":true}]}" );
            String groupOnly = host.save( "manager", "{\"name\":\"Leavers only\",\"permissions\":[{\"id\":\"grpleavers000000000000000\",\"type\":\"group\",\"canwrite\":true},"
                + "{\"id\":\"" + HostClient.MANAGER + "\",\"type\":\"user\",\"canwrite\":false}]}" );

            // Deleting the user removes that user's private dashboards and drops the user from the
            // permissions of shared ones, which keep their other entries.
            assertEquals( 200, host.post( "admin", "/host/users/delete?id=" + leaver, "" ).statusCode() );
            assertFalse( Files.exists( file( "users/" + leaver, own ) ) );
            String kept = Files.readString( file( "global", shared ) );
            assertTrue( !kept.contains( leaver ) && kept.contains( EDITORS_GROUP ), kept );

            // The group was the only write permission of groupOnly, whose manager entry is
            // read-only, and groupOnly is removed; shared still has Editors and stays.
            assertEquals( 200, host.post( "admin", "/host/groups/delete?id=grpleavers000000000000000", "" ).statusCode() );
            assertFalse( Files.exists( file( "global", groupOnly ) ) );
            assertTrue( Files.exists( file( "global", shared ) ) );
        } finally {
            // Runs even when an assertion fails, reloading the users and groups after the
            // deletions above.
            UsersAndGroups.load();
        }
    }
}
