/*
 * Exercises the dashboard widgets end to end: listing them, adding them at grid positions, reading
 * and saving their settings, moving and deleting them over the WebSocket, serving their icons, and
 * the live data each kind sends once its dashboard is opened. Most tests make a fresh private
 * dashboard of the admin and place widgets of 2 by 2 cells at distinct positions. They adjust the
 * values with configure, then open a socket and hand each widget's first data message to a check.
 * Saved state is read straight from the admin's store file, and some tests start local HTTP or
 * HTTPS servers for widgets that contact an address.
 */
package com.inet.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inet.dashboard.api.WidgetValidators;
import com.inet.http.ClientMessageException;
import com.inet.lib.ui.UIBuilder;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

/**
 * The widget list, adding, configuring, moving and deleting widgets, their icons, and the data each
 * widget sends while its dashboard is open.
 */
public class WidgetsTest extends AbstractHostTest {

    /** A private dashboard of the admin. */
    private static String dashboard() throws Exception {
        // Each call creates a new dashboard whose only permission is the admin's write entry, so
        // it is stored in the admin's user folder that stored() reads, and tests never share
        // widget positions.
        return host.save( "admin", "{\"name\":\"Widgets\",\"permissions\":[{\"id\":\"" + HostClient.ADMIN + "\",\"type\":\"user\",\"canwrite\":true}]}" );
    }

    /**
     * Every widget added here is 2 by 2 cells, so callers step x or y by 2 to keep widgets apart;
     * returns the ID the service assigns.
     */
    private static String add( String dashboard, String key, int x, int y ) throws Exception {
        return host.call( "admin", "dashboard.newwidget", "{\"dashboardId\":\"" + dashboard + "\",\"extensionName\":\"" + key + "\",\"x\":" + x + ",\"y\":" + y
            + ",\"width\":2,\"height\":2}" ).getAsJsonObject().get( "id" ).getAsString();
    }

    private static String ids( String dashboard, String widget ) {
        // Returns the two ID members without braces, so callers wrap them or append further
        // members.
        return "\"dashboardId\":\"" + dashboard + "\",\"widgetId\":\"" + widget + "\"";
    }

    private static JsonObject settings( String dashboard, String widget ) throws Exception {
        return host.call( "admin", "dashboard.getwidgetsettings", "{" + ids( dashboard, widget ) + "}" ).getAsJsonObject();
    }

    /** Saves the widget's current values with the given ones put over them. */
    private static String configure( String dashboard, String widget, String values ) throws Exception {
        // Starts from the values the service reports now and puts each given key over them, so
        // keys not named keep their current values.
        JsonObject merged = settings( dashboard, widget ).getAsJsonObject( "values" );
        JsonParser.parseString( values ).getAsJsonObject().entrySet().forEach( e -> merged.add( e.getKey(), e.getValue() ) );
        host.call( "admin", "dashboard.widget.save", "{" + ids( dashboard, widget ) + ",\"values\":" + merged + "}" );
        // Returning the widget ID lets calls be nested around add.
        return widget;
    }

    private static String stored( String dashboard ) throws Exception {
        // Reads the file on disk, so assertions see what was persisted rather than what a service
        // answers.
        return Files.readString( HostClient.DATA.resolve( "dashboards/users/" + HostClient.ADMIN + "/" + dashboard + ".dashboard" ) );
    }

    private static List<String> propertyKeys( JsonObject settings, String group ) {
        // Collects the property keys of every UI group with that key; the list is empty when no
        // group matches.
        List<String> keys = new ArrayList<>();
        for( JsonElement g : settings.getAsJsonArray( "uiGroups" ) ) {
            if( g.getAsJsonObject().get( "key" ).getAsString().equals( group ) ) {
                g.getAsJsonObject().getAsJsonArray( "properties" ).forEach( p -> keys.add( p.getAsJsonObject().get( "key" ).getAsString() ) );
            }
        }
        return keys;
    }

    /** Opens the dashboard on a new socket of the admin and gives each widget's first data to the check. */
    private static void open( String dashboard, Map<String, Consumer<JsonElement>> checks ) throws Exception {
        // try-with-resources sends the normal close when the checks end or fail.
        try( HostClient.Socket socket = host.socket( "admin" ) ) {
            // The data of dashboard.connect is a JSON string, so the ID is put in quotes.
            socket.send( "dashboard.connect", '"' + dashboard + '"' );
            // The structure is awaited first; widget data that arrives meanwhile is kept by await
            // and found by the widget lookups below.
            socket.await( "dashboard.structure" );
            for( Map.Entry<String, Consumer<JsonElement>> check : checks.entrySet() ) {
                // Each lookup matches by widget ID, so the unordered Map.of does not have to
                // follow the order in which data arrives.
                check.getValue().accept( socket.widget( "dashboard.widgetdata", check.getKey() ) );
            }
        }
    }

    @Test
    void theWidgetListIsGroupedByCategoryAndFiltered() throws Exception {
        // An empty filter lists everything: the System category holds 10 widgets for the admin,
        // and the first and last display names fix where they appear.
        JsonArray all = host.call( "admin", "dashboard.getwidgetlist", "{\"filter\":\"\"}" ).getAsJsonObject().getAsJsonObject( "widgets" ).getAsJsonArray( "System" );
        assertEquals( 10, all.size() );
        assertEquals( "Active users", all.get( 0 ).getAsJsonObject().get( "displayName" ).getAsString() );
        assertEquals( "Traffic light", all.get( 9 ).getAsJsonObject().get( "displayName" ).getAsString() );
        // The same category holds only 7 for the writer, here requested with no filter member at
        // all.
        assertEquals( 7, host.call( "writer", "dashboard.getwidgetlist", "{}" ).getAsJsonObject().getAsJsonObject( "widgets" ).getAsJsonArray( "System" ).size() );
        // The filter MARKDOWN finds the memo through its description despite the different case,
        // and requestNumber comes back unchanged in the answer.
        JsonObject memo = host.call( "writer", "dashboard.getwidgetlist", "{\"filter\":\"MARKDOWN\",\"requestNumber\":3}" ).getAsJsonObject();
        assertEquals( 3, memo.get( "requestNumber" ).getAsInt() );
        assertEquals( JsonParser.parseString( "{\"System\":[{\"extensionName\":\"memo\",\"displayName\":\"Memo\",\"description\":\"A note written in Markdown.\",\"category\":\"System\"}]}" ),
                      memo.get( "widgets" ) );
    }

    @Test
    void aNewWidgetGetsItsDefaultsAndMayNotStartOnAnother() throws Exception {
        String dashboard = dashboard();
        // The traffic light at 2,2 with size 2 covers columns and rows 2 and 3, and its default
        // colour green is stored at once.
        add( dashboard, "trafficlight", 2, 2 );
        assertTrue( stored( dashboard ).contains( "\"color\":\"green\"" ), stored( dashboard ) );
        // Starting exactly at 2,2 is refused as an occupied position.
        assertEquals( "There is already a widget at this position.",
                      host.callError( "admin", "dashboard.newwidget", "{\"dashboardId\":\"" + dashboard + "\",\"extensionName\":\"memo\",\"x\":2,\"y\":2,\"width\":1,\"height\":1}" ) );
        // Starting at 3,3 is refused too, since that cell lies inside the 2 by 2 block.
        assertEquals( "The widget would start inside another widget.",
                      host.callError( "admin", "dashboard.newwidget", "{\"dashboardId\":\"" + dashboard + "\",\"extensionName\":\"memo\",\"x\":3,\"y\":3,\"width\":1,\"height\":1}" ) );
        // x 4 is the first free column (2 plus the width 2), so this add succeeds.
        add( dashboard, "memo", 4, 2 );
    }

    @Test
    void settingsAreShownAndValidatedBeforeTheyAreStored() throws Exception {
        String dashboard = dashboard();
        String cpu = add( dashboard, "cpuUsage", 0, 0 );
        JsonObject cpuSettings = settings( dashboard, cpu );
        assertEquals( "CPU usage", cpuSettings.get( "widgetName" ).getAsString() );
        assertEquals( "value", cpuSettings.getAsJsonObject( "values" ).get( "representation" ).getAsString() );
        List<String> representation = propertyKeys( cpuSettings, "settings.representation.units" );
        // The representation group of the CPU widget offers highlights but no max_value, and the
        // RAM widget below lacks max_value as well.
        assertTrue( representation.contains( "highlights" ) && !representation.contains( "max_value" ), representation.toString() );
        assertFalse( propertyKeys( settings( dashboard, add( dashboard, "ramUsage", 2, 0 ) ), "settings.representation.units" ).contains( "max_value" ) );

        String image = add( dashboard, "image", 4, 0 );
        // A save with only the url member is rejected for the ftp scheme, and the next assertion
        // checks that nothing of it reached the file.
        assertEquals( "The image address must be a http, https or data URL.",
                      host.callError( "admin", "dashboard.widget.save", "{" + ids( dashboard, image ) + ",\"values\":{\"url\":\"ftp://127.0.0.1/a.png\"}}" ) );
        assertFalse( stored( dashboard ).contains( "ftp://" ) );
        // Through configure the full current values are sent, and http and then data URLs are
        // accepted and stored.
        configure( dashboard, image, "{\"url\":\"http://127.0.0.1/a.png\"}" );
        assertTrue( stored( dashboard ).contains( "http://127.0.0.1/a.png" ) );
        configure( dashboard, image, "{\"url\":\"data:image/png;base64,iVBORw0KGgo=\"}" );
        assertTrue( stored( dashboard ).contains( "data:image/png;base64,iVBORw0KGgo=" ) );

        String http = add( dashboard, "httpCheck", 6, 0 );
        assertEquals( "The address must be a http or https URL.",
                      host.callError( "admin", "dashboard.widget.save", "{" + ids( dashboard, http ) + ",\"values\":{\"url\":\"file:/etc\"}}" ) );
        String certificate = add( dashboard, "certificateExpiration", 8, 0 );
        assertEquals( "The server must be a https URL or host:port.",
                      host.callError( "admin", "dashboard.widget.save", "{" + ids( dashboard, certificate ) + ",\"values\":{\"endpoint\":\"127.0.0.1\"}}" ) );
        String disk = add( dashboard, "diskSpace", 0, 2 );
        assertEquals( "The drive does not exist or cannot be read.",
                      host.callError( "admin", "dashboard.widget.save", "{" + ids( dashboard, disk ) + ",\"values\":{\"root\":\"/no/such/folder\"}}" ) );
        // Sent without configure, the empty values object carries no root at all, which has its
        // own message.
        assertEquals( "No drive is chosen.", host.callError( "admin", "dashboard.widget.save", "{" + ids( dashboard, disk ) + ",\"values\":{}}" ) );

        // The validator is tested on a bare UIBuilder: 0 fails the greater-than-zero rule, a
        // missing key fails with its own message, and 3 passes without throwing.
        UIBuilder limits = new UIBuilder();
        WidgetValidators.addValidatorIntegerMustBePositive( limits, "limit", "Limit", true );
        assertEquals( "Limit must be a number greater than 0.",
                      org.junit.jupiter.api.Assertions.assertThrows( ClientMessageException.class, () -> limits.validate( Map.of( "limit", 0 ) ) ).getMessage() );
        assertEquals( "Limit is missing.",
                      org.junit.jupiter.api.Assertions.assertThrows( ClientMessageException.class, () -> limits.validate( Map.of() ) ).getMessage() );
        limits.validate( Map.of( "limit", 3 ) );
    }

    @Test
    void widgetsAreMovedAndDeletedByThoseWhoMayWrite() throws Exception {
        String dashboard = dashboard();
        String memo = add( dashboard, "memo", 0, 0 );
        try( HostClient.Socket socket = host.socket( "admin" ) ) {
            // A position update sent before connecting still reaches the store; the structure sent
            // after connecting shows the new position and size.
            socket.send( "dashboard.widgetposition.update", "{" + ids( dashboard, memo ) + ",\"pos\":{\"x\":5,\"y\":6,\"width\":2,\"height\":3}}" );
            socket.send( "dashboard.connect", '"' + dashboard + '"' );
            JsonObject widget = socket.await( "dashboard.structure" ).getAsJsonObject().getAsJsonArray( "widgets" ).get( 0 ).getAsJsonObject();
            assertEquals( JsonParser.parseString( "{\"x\":5,\"y\":6,\"width\":2,\"height\":3}" ), widget.get( "position" ) );
            // Deleting over the socket is answered with a fresh structure that has no widgets
            // left.
            socket.send( "dashboard.widget.delete", "{" + ids( dashboard, memo ) + "}" );
            assertEquals( 0, socket.await( "dashboard.structure" ).getAsJsonObject().getAsJsonArray( "widgets" ).size() );
        }
        // A global dashboard of the manager, with write permission for the editors group only.
        String shared = host.save( "manager", "{\"name\":\"Shared\",\"permissions\":[{\"id\":\"" + HostClient.EDITORS_GROUP + "\",\"type\":\"group\",\"canwrite\":true}]}" );
        String kept = host.call( "manager", "dashboard.newwidget", "{\"dashboardId\":\"" + shared + "\",\"extensionName\":\"memo\",\"x\":0,\"y\":0,\"width\":1,\"height\":1}" )
                          .getAsJsonObject().get( "id" ).getAsString();
        try( HostClient.Socket socket = host.socket( "viewer" ) ) {
            // The viewer's delete is answered by an error event, and the file still names the
            // widget afterwards.
            socket.send( "dashboard.widget.delete", "{" + ids( shared, kept ) + "}" );
            assertEquals( "You have no write permission for this dashboard.", socket.await( "error" ).getAsJsonObject().get( "message" ).getAsString() );
        }
        assertTrue( Files.readString( HostClient.DATA.resolve( "dashboards/global/" + shared + ".dashboard" ) ).contains( kept ) );
    }

    @Test
    void widgetIconsAndColourPaletteIcons() throws Exception {
        // The icon is requested as a GET with the method in the query and comes back as SVG.
        HttpResponse<byte[]> icon = host.get( "writer", "/dashboard?method=getWidgetIcon&extensionname=memo" );
        assertEquals( "image/svg+xml", icon.headers().firstValue( "Content-Type" ).orElse( "" ) );
        assertTrue( new String( icon.body() ).startsWith( "<svg" ) );
        // The colour list mixes a bare hex value and one with a URL-encoded # (%23); with stripes
        // at 16 pixels, the left edge is opaque red and the right edge opaque blue in ARGB.
        HttpResponse<byte[]> palette = host.get( "writer", "/dashboard?method=colorrenderer_geticon&color=ff0000,%230000ff&size=16&stripes=true" );
        BufferedImage image = ImageIO.read( new ByteArrayInputStream( palette.body() ) );
        assertEquals( 16, image.getWidth() );
        assertEquals( 0xffff0000, image.getRGB( 0, 0 ) );
        assertEquals( 0xff0000ff, image.getRGB( 15, 0 ) );
        // A colour name instead of a hex value is answered with 400.
        assertEquals( 400, host.get( "writer", "/dashboard?method=colorrenderer_geticon&color=red" ).statusCode() );
    }

    @Test
    void singleValueRepresentationsOfTheCpuAndMemory() throws Exception {
        String dashboard = dashboard();
        // Five CPU widgets side by side on the first row, one per representation, and a RAM widget
        // on the row below.
        String value = add( dashboard, "cpuUsage", 0, 0 );
        String gauge = configure( dashboard, add( dashboard, "cpuUsage", 2, 0 ), "{\"representation\":\"gauge\"}" );
        String progress = configure( dashboard, add( dashboard, "cpuUsage", 4, 0 ), "{\"representation\":\"progress\"}" );
        // The traffic light range starts at 101, above any percentage, and the check expects
        // green.
        String light = configure( dashboard, add( dashboard, "cpuUsage", 6, 0 ),
                                  "{\"representation\":\"trafficlight\",\"trafficlight_range\":{\"lower\":101,\"upper\":102}}" );
        String rating = configure( dashboard, add( dashboard, "cpuUsage", 8, 0 ), "{\"representation\":\"rating\"}" );
        String ram = add( dashboard, "ramUsage", 0, 2 );
        // The value text is a number followed by a percent sign, and the RAM text is a number with
        // MB or GB.
        open( dashboard, Map.of( value, data -> assertTrue( data.getAsJsonObject().get( "text" ).getAsString().matches( "[\\d.,]+ %" ), data.toString() ),
                                 gauge, data -> assertEquals( "gauge", data.getAsJsonObject().getAsJsonArray( "series" ).get( 0 ).getAsJsonObject().get( "type" ).getAsString() ),
                                 progress, data -> assertEquals( 100, data.getAsJsonObject().get( "maxValue" ).getAsInt() ),
                                 light, data -> assertEquals( "green", data.getAsJsonObject().get( "color" ).getAsString() ),
                                 rating, data -> assertTrue( data.getAsJsonObject().has( "displayValue" ), data.toString() ),
                                 ram, data -> assertTrue( data.getAsJsonObject().get( "text" ).getAsString().matches( "[\\d.,]+ [MG]B" ), data.toString() ) ) );
    }

    @Test
    void diskSpaceAsValueAndCharts() throws Exception {
        String dashboard = dashboard();
        // The data folder is used as the drive root; backslashes are doubled so a Windows path
        // stays valid inside the JSON string, and the object is left open for more members.
        String root = "{\"root\":\"" + HostClient.DATA.toString().replace( "\\", "\\\\" ) + "\"";
        String value = configure( dashboard, add( dashboard, "diskSpace", 0, 0 ), root + "}" );
        String pie = configure( dashboard, add( dashboard, "diskSpace", 2, 0 ), root + ",\"representation\":\"pie\"}" );
        String doughnut = configure( dashboard, add( dashboard, "diskSpace", 4, 0 ), root + ",\"representation\":\"doughnut\"}" );
        String bar = configure( dashboard, add( dashboard, "diskSpace", 6, 0 ), root + ",\"representation\":\"bar\"}" );
        String table = configure( dashboard, add( dashboard, "diskSpace", 8, 0 ), root + ",\"representation\":\"table\",\"table_transpose\":false}" );
        // The two table widgets differ only in table_transpose, so both layouts can be compared.
        String transposed = configure( dashboard, add( dashboard, "diskSpace", 2, 2 ), root + ",\"representation\":\"table\",\"table_transpose\":true}" );
        String line = configure( dashboard, add( dashboard, "diskSpace", 0, 2 ), root + ",\"representation\":\"line\"}" );
        open( dashboard, Map.of( value, data -> assertTrue( data.getAsJsonObject().get( "text" ).getAsString().matches( "[\\d.,]+ GB of [\\d.,]+ GB used" ), data.toString() ),
                                 pie, data -> {
                                     JsonObject serie = data.getAsJsonObject().getAsJsonArray( "series" ).get( 0 ).getAsJsonObject();
                                     assertEquals( "pie", serie.get( "type" ).getAsString() );
                                     assertSliceNames( serie );
                                 },
                                 doughnut, data -> data.getAsJsonObject().getAsJsonArray( "series" ).get( 0 ).getAsJsonObject().get( "radius" ).getAsJsonArray(),
                                 line, data -> assertEquals( "line", data.getAsJsonObject().getAsJsonArray( "series" ).get( 0 ).getAsJsonObject().get( "type" ).getAsString() ),
                                 bar, data -> {
                                     // The bar chart puts the two categories on the x axis in the
                                     // order Free, Used.
                                     assertEquals( "[\"Free\",\"Used\"]", data.getAsJsonObject().getAsJsonObject( "xAxis" ).get( "data" ).toString() );
                                     assertEquals( "bar", data.getAsJsonObject().getAsJsonArray( "series" ).get( 0 ).getAsJsonObject().get( "type" ).getAsString() );
                                 },
                                 table, data -> {
                                     // a header row of the categories, then one row per named row, its name first
                                     assertEquals( "[\"\",\"Free\",\"Used\"]", data.getAsJsonObject().get( "category" ).toString() );
                                     // The first row is the disk space row, its name repeated as
                                     // the first cell of its values.
                                     JsonObject row = data.getAsJsonObject().getAsJsonArray( "rows" ).get( 0 ).getAsJsonObject();
                                     assertEquals( "Disk space", row.get( "name" ).getAsString() );
                                     assertEquals( "Disk space", row.getAsJsonArray( "values" ).get( 0 ).getAsJsonObject().get( "value" ).getAsString() );
                                 },
                                 transposed, data -> {
                                     // transposed: a header row of the row names, then one row per category
                                     assertEquals( "[\"\",\"Disk space\"]", data.getAsJsonObject().get( "category" ).toString() );
                                     JsonArray rows = data.getAsJsonObject().getAsJsonArray( "rows" );
                                     // Here the first row is the Free category with its name in
                                     // the first cell, and the second row holds a GB figure.
                                     assertEquals( "Free", rows.get( 0 ).getAsJsonObject().getAsJsonArray( "values" ).get( 0 ).getAsJsonObject().get( "value" ).getAsString() );
                                     assertTrue( rows.get( 1 ).toString().contains( " GB" ), rows.toString() );
                                 } ) );
    }

    private static void assertSliceNames( JsonObject serie ) {
        // Slices must be named Free then Used, in that order.
        JsonArray slices = serie.getAsJsonArray( "data" );
        assertEquals( "Free", slices.get( 0 ).getAsJsonObject().get( "name" ).getAsString() );
        assertEquals( "Used", slices.get( 1 ).getAsJsonObject().get( "name" ).getAsString() );
    }

    @Test
    void httpCheckShowsTheStatusOfItsAddress() throws Exception {
        // Port 0 lets the system choose a free port; the server answers /ok with 200 and /fail
        // with 500.
        HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        server.createContext( "/ok", exchange -> {
            // A length of -1 sends no body.
            exchange.sendResponseHeaders( 200, -1 );
            exchange.close();
        } );
        server.createContext( "/fail", exchange -> {
            exchange.sendResponseHeaders( 500, -1 );
            exchange.close();
        } );
        server.start();
        int closedPort;
        // A port is taken from a socket that is closed right away, so nothing of this test listens
        // on it when the check runs.
        try( ServerSocket free = new ServerSocket( 0 ) ) {
            closedPort = free.getLocalPort();
        }
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            String dashboard = dashboard();
            String ok = configure( dashboard, add( dashboard, "httpCheck", 0, 0 ), "{\"url\":\"" + base + "/ok\"}" );
            String fail = configure( dashboard, add( dashboard, "httpCheck", 2, 0 ), "{\"url\":\"" + base + "/fail\"}" );
            String down = configure( dashboard, add( dashboard, "httpCheck", 4, 0 ), "{\"url\":\"http://127.0.0.1:" + closedPort + "/\"}" );
            // Status 200 maps to green, 500 to yellow, and a refused connection to red with a note
            // that begins with Not reachable.
            open( dashboard, Map.of( ok, data -> assertEquals( JsonParser.parseString( "{\"color\":\"green\",\"note\":\"HTTP status 200\"}" ), data ),
                                     fail, data -> assertEquals( JsonParser.parseString( "{\"color\":\"yellow\",\"note\":\"HTTP status 500\"}" ), data ),
                                     down, data -> {
                                         assertEquals( "red", data.getAsJsonObject().get( "color" ).getAsString() );
                                         assertTrue( data.getAsJsonObject().get( "note" ).getAsString().startsWith( "Not reachable: " ), data.toString() );
                                         } ) );
        } finally {
            // Stopped with no delay in finally, so the server ends even when a check fails.
            server.stop( 0 );
        }
    }

    @Test
    void certificateExpirationCountsTheDaysOfTheServersCertificate() throws Exception {
        Path store = Files.createTempDirectory( "tls" ).resolve( "server.p12" );
        Process keytool = new ProcessBuilder( Path.of( System.getProperty( "java.home" ), "bin", "keytool" ).toString(), "-genkeypair", "-alias", "server",
                                              "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "30", "-storetype", "PKCS12", "-keystore",
                                              store.toString(), "-storepass", "changeit" ).inheritIO().start();
        // Exit code 0 means the store was written before it is read.
        assertEquals( 0, keytool.waitFor() );
        KeyStore keys = KeyStore.getInstance( "PKCS12" );
        try( FileInputStream in = new FileInputStream( store.toFile() ) ) {
            keys.load( in, "changeit".toCharArray() );
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
        managers.init( keys, "changeit".toCharArray() );
        SSLContext tls = SSLContext.getInstance( "TLS" );
        // Only key managers are given; with no trust managers or random source, the defaults
        // apply.
        tls.init( managers.getKeyManagers(), null, null );
        // No context is created: the widget is given only host:port, and the test expects its day
        // count from the certificate.
        HttpsServer server = HttpsServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        server.setHttpsConfigurator( new HttpsConfigurator( tls ) );
        server.start();
        try {
            String dashboard = dashboard();
            String widget = configure( dashboard, add( dashboard, "certificateExpiration", 0, 0 ), "{\"endpoint\":\"127.0.0.1:" + server.getAddress().getPort() + "\"}" );
            // Both 29 and 30 are accepted, because the count may round down once time has passed
            // since the key was made.
            open( dashboard, Map.of( widget, data -> assertTrue( data.getAsJsonObject().get( "text" ).getAsString().matches( "(29|30) days" ), data.toString() ) ) );
        } finally {
            server.stop( 0 );
        }
    }

    @Test
    void timeTrafficLightImageAndActiveUsersSendTheirSettingsData() throws Exception {
        // A request as leaver before the dashboard opens; the active users widget set to a group
        // below expects exactly 1.
        host.get( "leaver", "/dashboard" );
        String dashboard = dashboard();
        String time = configure( dashboard, add( dashboard, "time", 0, 0 ), "{\"timezone\":\"UTC\",\"format\":\"date_short\"}" );
        String light = configure( dashboard, add( dashboard, "trafficlight", 2, 0 ), "{\"color\":\"red\",\"note\":\"Build\",\"note_red\":\"Failing\"}" );
        String image = configure( dashboard, add( dashboard, "image", 4, 0 ), "{\"url\":\"http://127.0.0.1/a.png\"}" );
        String users = configure( dashboard, add( dashboard, "activeUser", 6, 0 ), "{\"usergroup\":\"grpleavers000000000000000\"}" );
        // Today in UTC, in the short date style of the default locale, matches the time zone and
        // the date_short format given above.
        String today = java.time.LocalDate.now( java.time.ZoneOffset.UTC ).format( java.time.format.DateTimeFormatter.ofLocalizedDate( java.time.format.FormatStyle.SHORT ) );
        // The traffic light note joins note and note_red with a newline for the red colour; the
        // image address comes back with an extra query parameter, so only its prefix is checked.
        open( dashboard, Map.of( time, data -> assertEquals( today, data.getAsJsonObject().get( "text" ).getAsString() ),
                                 light, data -> assertEquals( JsonParser.parseString( "{\"color\":\"red\",\"note\":\"Build\\nFailing\"}" ), data ),
                                 image, data -> assertTrue( data.getAsString().startsWith( "http://127.0.0.1/a.png?__widget_cb_9f2d4c__=" ), data.toString() ),
                                 users, data -> assertEquals( 1, data.getAsJsonObject().get( "text" ).getAsInt() ) ) );
    }

    @Test
    void aMediumFormatChosenInTurkishIsShown() throws Exception {
        Locale locale = Locale.getDefault();
        Locale turkish = Locale.forLanguageTag( "tr" );
        // the locale of the WebSocket, where the widget registers
        Locale.setDefault( turkish );
        try {
            String dashboard = dashboard();
            String time = add( dashboard, "time", 0, 0 );
            // The format options are requested with the tr language header.
            String options = host.call( "admin", "dashboard.getwidgetsettings", "{" + ids( dashboard, time ) + "}", "Accept-Language", "tr" ).toString();
            // The leading (?s).* is greedy, so the last value that starts with date_m is taken; if
            // none exists, replaceAll returns the whole text and the save would send that as the
            // format.
            String medium = options.replaceAll( "(?s).*\"value\":\"(date_m[^\"]*)\".*", "$1" );
            configure( dashboard, time, "{\"timezone\":\"UTC\",\"format\":\"" + medium + "\"}" );
            // The expected text uses the medium date style in Turkish, in UTC like the saved time
            // zone.
            String today = java.time.LocalDate.now( java.time.ZoneOffset.UTC )
                                              .format( java.time.format.DateTimeFormatter.ofLocalizedDate( java.time.format.FormatStyle.MEDIUM ).withLocale( turkish ) );
            open( dashboard, Map.of( time, data -> assertEquals( today, data.getAsJsonObject().get( "text" ).getAsString() ) ) );
        } finally {
            // The default locale is global to the JVM, so it is put back in finally for the tests
            // that follow.
            Locale.setDefault( locale );
        }
    }

    @Test
    void closingTheDashboardStopsTheData() throws Exception {
        String dashboard = dashboard();
        String time = add( dashboard, "time", 0, 0 );
        try( HostClient.Socket socket = host.socket( "admin" ) ) {
            socket.send( "dashboard.connect", '"' + dashboard + '"' );
            // Two data messages for the same widget show that it sends repeatedly while open.
            socket.widget( "dashboard.widgetdata", time );
            socket.widget( "dashboard.widgetdata", time );
            // A connect with null leaves the dashboard, which should stop its data.
            socket.send( "dashboard.connect", "null" );
            // The pause and the short drain remove data that was already under way; after that,
            // none may arrive for 2.5 s.
            Thread.sleep( 300 );
            // receives reads the queue directly, so messages it skips are dropped rather than
            // kept.
            socket.receives( "dashboard.widgetdata", 100 );
            assertFalse( socket.receives( "dashboard.widgetdata", 2500 ) );
        }
    }
}
