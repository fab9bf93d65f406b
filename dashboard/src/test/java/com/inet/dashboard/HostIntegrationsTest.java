/*
 * Checks the dashboard plug-in against host services: the event log it writes, the backup and
 * restore of dashboards, the restore version range and the sample dashboard the setup step
 * creates. Requests go through the shared host client of the base class as users of the users
 * file, and results are read from JSON answers or straight from the files under HostClient.DATA.
 * That folder is static and shared by every test in the run, so dashboards one test saves stay on
 * disk for the others. The backup test deletes a user and reloads users and groups afterwards.
 */
package com.inet.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inet.dashboard.maintenance.DashboardBackupTask;
import com.inet.shared.utils.Version;
import com.inet.usersandgroups.UsersAndGroups;

import java.io.ByteArrayInputStream;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

/**
 * The event log, backup and restore, and the sample dashboard of the setup step, through the host's
 * own parts.
 */
public class HostIntegrationsTest extends AbstractHostTest {

    /**
     * User ID given write permission in the backup test and then deleted, so the restored
     * dashboard must lose that entry.
     */
    private static final String LEAVER = "usrleaver0000000000000000";


    /**
     * Fetches the dashboard event log as the manager, decodes the bytes as UTF-8 and parses one
     * JSON object that holds the title and the rows.
     */
    private static JsonObject eventLog() throws Exception {
        return JsonParser.parseString( new String( host.get( "manager", "/host/eventlog?name=dashboard" ).body(), StandardCharsets.UTF_8 ) ).getAsJsonObject();
    }

    /**
     * Scans the rows in order and returns the first whose message cell equals the text exactly; if
     * none does, it fails with the whole log so the mismatch shows what was logged.
     */
    private static JsonObject row( JsonObject log, String message ) {
        for( JsonElement row : log.getAsJsonArray( "rows" ) ) {
            if( row.getAsJsonObject().getAsJsonObject( "statistics.entry.eventlog.message" ).get( "value" ).getAsString().equals( message ) ) {
                return row.getAsJsonObject();
            }
        }
        throw new AssertionError( "No entry " + message + " in " + log );
    }

    @Test
    void everyDashboardChangeIsLoggedWithItsColumns() throws Exception {
        // The editors entry is repeated in the second save, so the only permission change between
        // the two saves is the read entry for the writer, which gets its own log row.
        String editors = "{\"id\":\"" + HostClient.EDITORS_GROUP + "\",\"type\":\"group\",\"canwrite\":true}";
        String id = host.save( "manager", "{\"name\":\"Logged\",\"permissions\":[" + editors + "]}" );
        host.save( "manager", "{\"id\":\"" + id + "\",\"name\":\"Logged 2\",\"permissions\":[" + editors + ",{\"id\":\"" + HostClient.WRITER
            + "\",\"type\":\"user\",\"canwrite\":false}]}" );
        String widget = host.call( "manager", "dashboard.newwidget", "{\"dashboardId\":\"" + id + "\",\"extensionName\":\"memo\",\"x\":0,\"y\":0,\"width\":1,\"height\":1}" )
                            .getAsJsonObject().get( "id" ).getAsString();

        JsonObject log = eventLog();
        assertEquals( "Dashboards", log.get( "title" ).getAsString() );
        JsonObject added = row( log, "Dashboard \"Logged\" added" );
        // Copying keySet into a list compares the column order too, since Gson keeps the keys of a
        // JsonObject in insertion order.
        assertEquals( List.of( "statistics.entry.eventlog.time", "statistics.entry.eventlog.event", "statistics.entry.eventlog.user",
                               "statistics.entry.eventlog.message", "statistics.entry.eventlog.dashboardlog.dashboardid",
                               "statistics.entry.eventlog.dashboardlog.widgetid" ), new ArrayList<>( added.keySet() ) );
        assertEquals( "Mary Manager", added.getAsJsonObject( "statistics.entry.eventlog.user" ).get( "value" ).getAsString() );
        JsonObject dashboardCell = added.getAsJsonObject( "statistics.entry.eventlog.dashboardlog.dashboardid" );
        assertEquals( id, dashboardCell.get( "value" ).getAsString() );
        // While the dashboard exists, its cell carries a link to its page; after the delete below,
        // the same row keeps its value but the link becomes JSON null.
        assertEquals( com.inet.http.servlet.SessionStore.getRootURL() + "dashboard/d/" + id, dashboardCell.get( "link" ).getAsString() );
        row( log, "Dashboard \"Logged\" renamed to \"Logged 2\"" );
        row( log, "Dashboard \"Logged 2\": read permission added for Wendy Writer" );
        JsonObject widgetRow = row( log, "Widget \"Memo\" added to dashboard \"Logged 2\"" );
        assertEquals( widget, widgetRow.getAsJsonObject( "statistics.entry.eventlog.dashboardlog.widgetid" ).get( "value" ).getAsString() );

        host.call( "manager", "dashboard.delete", "{\"id\":\"" + id + "\"}" );
        log = eventLog();
        row( log, "Dashboard \"Logged 2\" deleted" );
        assertTrue( row( log, "Dashboard \"Logged\" added" ).getAsJsonObject( "statistics.entry.eventlog.dashboardlog.dashboardid" ).get( "link" ).isJsonNull() );
    }

    @Test
    void dashboardsAreBackedUpAndRestoredWithoutInvalidReferences() throws Exception {
        try {
            // A global dashboard shared with the editors group and with the user who is deleted
            // before the restore.
            String shared = host.save( "manager", "{\"name\":\"Backed up\",\"permissions\":[{\"id\":\"" + HostClient.EDITORS_GROUP
                + "\",\"type\":\"group\",\"canwrite\":true},{\"id\":\"" + LEAVER + "\",\"type\":\"user\",\"canwrite\":true}]}" );
            Path file = HostClient.DATA.resolve( "dashboards/global/" + shared + ".dashboard" );
            // The backup is taken before the delete, so it still holds the dashboard and the
            // permission for the user about to be removed.
            byte[] backup = host.get( "admin", "/host/backup" ).body();
            List<String> entries = new ArrayList<>();
            try( ZipInputStream zip = new ZipInputStream( new ByteArrayInputStream( backup ) ) ) {
                for( ZipEntry entry; ( entry = zip.getNextEntry() ) != null; ) {
                    entries.add( entry.getName() );
                }
            }
            // The dashboards travel as a nested archive named dashboards.zip inside the backup.
            assertTrue( entries.contains( "dashboards.zip" ), entries.toString() );

            host.call( "manager", "dashboard.delete", "{\"id\":\"" + shared + "\"}" );
            host.post( "admin", "/host/users/delete?id=" + LEAVER, "" );
            // Both removals happen before the restore, so the file can only reappear from the
            // backup.
            assertFalse( Files.exists( file ) );

            // Built by hand because HostClient.post only sends a String body, while the backup is
            // raw bytes.
            HttpRequest restore = HttpRequest.newBuilder( java.net.URI.create( host.url( "/host/restore" ) ) )
                                             .header( "Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString( "admin:admin".getBytes() ) )
                                             .POST( HttpRequest.BodyPublishers.ofByteArray( backup ) ).build();
            assertEquals( 200, java.net.http.HttpClient.newHttpClient().send( restore, java.net.http.HttpResponse.BodyHandlers.ofString() ).statusCode() );
            String restored = Files.readString( file );
            // The name must come back, while the ID of the deleted user must not appear anywhere
            // in the restored file.
            assertTrue( restored.contains( "Backed up" ) && !restored.contains( LEAVER ), restored );
            // The export file name is derived from the dashboard name: "Backed up" becomes
            // backed_up.dashboard.
            assertEquals( "backed_up.dashboard", host.call( "manager", "dashboard.export", "{\"id\":\"" + shared + "\"}" ).getAsJsonObject().get( "fileName" ).getAsString() );
        } finally {
            // Runs even on failure, so later tests work on users and groups loaded afresh after
            // the user delete.
            UsersAndGroups.load();
        }
    }

    @Test
    void onlyBackupsFrom26_4UpToTheRunningVersionAreRestored() {
        // The bounds are tested on both sides: 26.4 and 26.10 pass, while 26.3.9 just below and
        // 26.11 just above fail. Since 26.10 passes even though as text it sorts before 26.4, the
        // parts are compared as numbers.
        DashboardBackupTask task = new DashboardBackupTask();
        assertTrue( task.isVersionSupportedForRestore( new Version( "26.4" ) ) );
        assertTrue( task.isVersionSupportedForRestore( new Version( "26.10" ) ) );
        assertFalse( task.isVersionSupportedForRestore( new Version( "26.3.9" ) ) );
        assertFalse( task.isVersionSupportedForRestore( new Version( "26.11" ) ) );
    }

    @Test
    void theSampleDashboardIsMadeOnceByTheSetupStep() throws Exception {
        String sample = "inetdashboardserverstatus";
        // The setup step leaves a version marker file in the data folder next to the sample it
        // wrote.
        assertEquals( "26.10.216", Files.readString( HostClient.DATA.resolve( "setupwizard/dashboard.sample.version" ) ) );
        // read from the store: opening it would make its widgets contact the example server
        JsonObject stored = JsonParser.parseString( Files.readString( HostClient.DATA.resolve( "dashboards/global/" + sample + ".dashboard" ) ) ).getAsJsonObject();
        assertEquals( "Server Status", stored.get( "name" ).getAsString() );
        assertEquals( "Samples", stored.get( "group" ).getAsString() );
        // Permissions are stored as a map from "group:" plus the group ID to a boolean; only the
        // admin group is listed.
        assertEquals( JsonParser.parseString( "{\"group:" + UsersAndGroups.GROUPID_ADMIN + "\":true}" ), stored.get( "permissions" ) );
        List<String> keys = new ArrayList<>();
        for( JsonElement widget : stored.getAsJsonArray( "widgets" ) ) {
            keys.add( widget.getAsJsonObject().get( "key" ).getAsString() );
            if( widget.getAsJsonObject().get( "key" ).getAsString().equals( "diskSpace" ) ) {
                assertEquals( "/", widget.getAsJsonObject().getAsJsonObject( "settings" ).get( "root" ).getAsString() );
            }
        }
        // The list also fixes the order in which the widgets are stored.
        assertEquals( List.of( "cpuUsage", "activeUser", "ramUsage", "diskSpace", "threadcpu", "errorlog", "certificateExpiration", "time", "httpCheck",
                               "memo" ), keys );

        host.call( "admin", "dashboard.delete", "{\"id\":\"" + sample + "\"}" );
        // A second host on the same static data folder runs the setup step again; with the marker
        // still in place, it must not recreate the deleted sample.
        HostClient second = new HostClient().start();
        second.stop();
        assertFalse( Files.exists( HostClient.DATA.resolve( "dashboards/global/" + sample + ".dashboard" ) ) );
    }
}
