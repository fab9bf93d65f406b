/*
 * Imports a dashboard from a JSON configuration, either as a new dashboard or by replacing the
 * widgets of an existing one. Both paths need a logged-in user and a non-empty configuration, and
 * both parse it with parseDashboardDefinition, where any parse failure counts as an invalid
 * configuration. The replace path loads the target dashboard for the current user, checks write
 * access and swaps in only the imported widget list. The create path builds a fresh dashboard with
 * new IDs and gives access only to the importing user. Both paths save through the dashboard
 * manager and return the dashboard ID as a string.
 */
package com.inet.dashboard.server.handler;

import com.inet.annotations.JsonData;
import com.inet.dashboard.DashboardServerPlugin;
import com.inet.dashboard.api.manager.DashboardManager;
import com.inet.dashboard.api.model.DashboardDefinition;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.error.BaseErrorCode;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Import a new dashboard from a config json string or replace an existing one
 *
 */
@SuppressWarnings({"serial"})
@JsonData
public class ImportDashboard extends ServiceMethod<ImportDashboard.ImportDashboardRequest, ImportDashboard.ImportDashboardResponse>
{
    @Override
    public ImportDashboardResponse invoke( @Nonnull HttpServletRequest req,
                                           @Nonnull HttpServletResponse resp,
                                           ImportDashboardRequest importRequest ) throws IOException
    {
        GUID identifier = UserManager.getInstance( ).getCurrentUserAccountID( );
        if ( identifier == null )
        {
            // Import is tied to a user account because the dashboard is looked up for that
            // account, or its access is granted to it.
            throw new AccessDeniedException( BaseErrorCode.UserLoginRequired, "" );
        }

        if ( importRequest == null || StringFunctions.isEmpty( importRequest.config ) )
        {
            throw new ClientMessageException( DashboardServerPlugin.MSG.getMsg( "dashboard.import.invalidconfig" ) );
        }

        // In replace mode, id names the dashboard to change; otherwise id is ignored.
        if ( importRequest.replace )
        {
            //Overwrite existing DashboardDefinition
            DashboardDefinition dashboardDefinition = DashboardManager.getInstance( ).getDashboard( identifier, GUID.valueOf( importRequest.id ) );

            if ( dashboardDefinition == null )
            {
                // A dashboard that the current user cannot get returns null instead of an error.
                return null;
            }

            if ( !DashboardManager.userHasWriteAccess( identifier, dashboardDefinition ) )
            {
                throw new ClientMessageException( DashboardServerPlugin.MSG.getMsg( "dashboard.settings.usersandgroups.nowritepermissionforcurrentuser" ) );
            }

            DashboardDefinition importedDefinition = parseDashboardDefinition( importRequest.config );
            if ( importedDefinition == null || importedDefinition.getWidgets( ) == null )
            {
                throw new ClientMessageException( DashboardServerPlugin.MSG.getMsg( "dashboard.import.invalidconfig" ) );
            }

            // Only the widgets are replaced; the name, colors and permissions of the existing
            // dashboard stay as they are, and the imported widgets keep the IDs from the
            // configuration.
            dashboardDefinition.setWidgets( importedDefinition.getWidgets( ) );

            DashboardManager.getInstance( ).save( dashboardDefinition );
            return new ImportDashboardResponse( dashboardDefinition.getID( ).toString( ) );
        }

        //Create new DashboardDefinition
        DashboardDefinition importedDefinition = parseDashboardDefinition( importRequest.config );
        if ( importedDefinition == null || importedDefinition.getWidgets( ) == null )
        {
            throw new ClientMessageException( DashboardServerPlugin.MSG.getMsg( "dashboard.import.invalidconfig" ) );
        }

        List<DashboardWidgetDefinition> widgetDefinitions = importedDefinition.getWidgets( );
        List<DashboardWidgetDefinition> newWidgetDefinitions = new ArrayList<>( );
        // Each widget gets a new GUID and a copy of its settings map, so that imported IDs cannot
        // collide with widgets of existing dashboards.
        for ( DashboardWidgetDefinition widgetDefinition : widgetDefinitions )
        {
            Map<String, Object> widgetSettings = new HashMap<>( widgetDefinition.getSettings( ) );
            DashboardWidgetDefinition newWidgetDefinition = new DashboardWidgetDefinition( GUID.generateNew( ),
                                                                                           widgetDefinition.getWidgetKey( ),
                                                                                           widgetDefinition.getPosition( ),
                                                                                           widgetSettings );
            newWidgetDefinitions.add( newWidgetDefinition );
        }

        // The only permission entry grants the importing user access, with the boolean set to
        // true; any permissions in the imported configuration are not used.
        Map<Hash, Boolean> newPermissions = Map.of( Hash.forUser( identifier ), true );
        String name = importedDefinition.getName( );
        if ( StringFunctions.isEmpty( name ) )
        {
            // The fallback name is used when the configuration has an empty or missing name.
            name = "Imported Dashboard";
        }
        DashboardDefinition newdashboardDefinition = new DashboardDefinition( GUID.generateNew( ), name,
                                                                              importedDefinition.getDescription( ), importedDefinition.getGroup( ),
                                                                              importedDefinition.getBgColor( ), importedDefinition.getFgColor( ),
                                                                              newWidgetDefinitions, newPermissions, null,
                                                                              importedDefinition.getActiveIntegrations() );

        // The background image and its hash code are not part of the constructor and are set
        // separately before saving.
        newdashboardDefinition.setBgImage( importedDefinition.getBgImage(), importedDefinition.getBgHashCode() );

        DashboardManager.getInstance( ).save( newdashboardDefinition );
        return new ImportDashboardResponse( newdashboardDefinition.getID( ).toString( ) );
    }

    // Parses the UTF-8 bytes of the configuration as a DashboardDefinition. Any Throwable is
    // logged at debug level and gives null, which both callers report as an invalid configuration.
    private DashboardDefinition parseDashboardDefinition( String config )
    {
        DashboardDefinition importedDefinition = null;
        byte[] data = config.getBytes( StandardCharsets.UTF_8 );
        try (FastByteArrayInputStream stream = new FastByteArrayInputStream( data ))
        {
            Json json = new Json( );
            importedDefinition = (DashboardDefinition)json.fromJson( stream, DashboardDefinition.class, Json.NULL_MAP, null );
        }
        catch ( Throwable e )// NOSONAR
        {
            DashboardServerPlugin.LOGGER.debug( e );
        }
        return importedDefinition;
    }

    @Override
    public String getMethodName()
    {
        return "dashboard.import";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * The request sent from the client
     */
    @SuppressWarnings({"serial", "unused"})
    @JsonData
    public static class ImportDashboardRequest
    {
        // The dashboard configuration as a JSON string.
        private String config;
        // If true, the widgets of the dashboard with the given id are replaced instead of a new
        // dashboard being created.
        private boolean replace;
        private String id;
    }

    /**
     * Response Object
     */
    @SuppressWarnings({"serial", "unused"})
    @JsonData
    public static class ImportDashboardResponse
    {
        private String id;

        public ImportDashboardResponse( String id )
        {
            this.id = id;
        }

    }
}
