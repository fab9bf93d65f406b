/*
 * Creates or updates a dashboard from the settings form. invoke checks login and write access,
 * then carries over the widgets, the owner and, optionally, the background image of an existing
 * dashboard. It may download a new background image from an http or https URL. Permissions and
 * owner are resolved according to the caller's user-management rights, and a newly built
 * definition is saved under the same id. The response id is filled only when the current user can
 * still read the saved dashboard.
 */
package com.inet.dashboard.server.handler;

import com.inet.annotations.JsonData;
import com.inet.dashboard.DashboardServerPlugin;
import com.inet.dashboard.api.manager.DashboardManager;
import com.inet.dashboard.api.model.DashboardDefinition;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.dashboard.server.data.DashboardStructureData;
import com.inet.dashboard.server.data.SelectionEntry;
import com.inet.error.BaseErrorCode;
import com.inet.field.SelectOption;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Request handler used to save a dashboard.
 */
@JsonData
public class SaveDashboard extends ServiceMethod<SaveDashboard.SaveDashboardRequest, SaveDashboard.SaveDashboardResponse>
{
    @JsonData
    public static class SaveDashboardRequest
    {
        /**
         * Empty for a new dashboard, which then gets a freshly generated GUID; otherwise it is
         * parsed as a GUID.
         */
        private String id;

        private String name;

        private String description;

        private SelectOption group;

        private String fgcolor;

        private String bgcolor;

        /**
         * A non-zero value keeps an existing stored image and its hash, unless the URL handling
         * below replaces them.
         */
        private long bgimagehash;

        /**
         * Takes one of three forms. The literal "data:UPLOADED" leaves the image chosen so far
         * untouched, null removes the image, and any other value is a URL to download the image
         * from.
         */
        private String bgImageUrl;

        private List<SelectionEntry> permissions;

        /**
         * Decides how the owner is derived: me, current or custom. The value of ownerId survives
         * only for custom.
         */
        private DashboardStructureData.OWNERSELECTION ownerSelection;

        private SelectOption ownerId;

        private Set<@Nonnull String> activeIntegrations;
    }

    @JsonData
    public static class SaveDashboardResponse
    {
        private String id;
    }

    @Override
    public String getMethodName()
    {
        return "dashboard.save";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Only public hosts are read, without redirects, and the bytes are returned as image." )
    public SaveDashboardResponse invoke( @Nonnull HttpServletRequest req,
                                         @Nonnull HttpServletResponse resp,
                                         SaveDashboardRequest request ) throws IOException
    {
        DashboardManager dmg = DashboardManager.getInstance();

        DashboardDefinition existingDashboard = null;

        byte[] bgImage = null;
        long bgHashCode = 0L;

        GUID initialOwner = null;
        List<DashboardWidgetDefinition> widgets = new ArrayList<>();

        GUID currentUserId = UserManager.getInstance().getCurrentUserAccountID();
        if( currentUserId == null )
        {
            throw new AccessDeniedException( BaseErrorCode.UserLoginRequired, "" );
        }

        GUID id;

        if( StringFunctions.isEmpty( request.id ) )
        {
            id = GUID.generateNew();
        }
        else
        {
            id = GUID.valueOf( request.id );

            // An id the current user cannot load is treated like a new dashboard. No widgets,
            // owner or image are carried over, and the dashboard is saved under the given id.
            existingDashboard = dmg.getDashboard( currentUserId, id );
            if( existingDashboard != null )
            {
                if( !DashboardManager.userHasWriteAccess( currentUserId, existingDashboard ) )
                {
                    throw new ClientMessageException( DashboardServerPlugin.MSG.getMsg(
                        "dashboard.settings.usersandgroups.nowritepermissionforcurrentuser" ) );
                }

                initialOwner = existingDashboard.getOwnerId();

                // Widgets are not part of the request, so they are copied from the stored
                // dashboard; a new dashboard starts with none.
                widgets.addAll( existingDashboard.getWidgets() );

                if( request.bgimagehash != 0 )
                {
                    // may be kept
                    bgImage = existingDashboard.getBgImage();
                    bgHashCode = existingDashboard.getBgHashCode();
                }
            }
        }

        if( !("data:UPLOADED".equals( request.bgImageUrl )) )
        {
            if( request.bgImageUrl == null )
            {
                bgImage = null;
                bgHashCode = 0L;
            }
            else
            {
                try
                {
                    URI uri = new URI( request.bgImageUrl );
                    String scheme = uri.getScheme();
                    if( !"http".equalsIgnoreCase( scheme ) && !"https".equalsIgnoreCase( scheme ) )
                    {
                        throw new IOException( "Unsupported URL scheme for background image: " + scheme );
                    }
                    // Only public hosts are read, and redirects are not followed, so no internal address is reached.
                    for( InetAddress address : InetAddress.getAllByName( uri.getHost() ) )
                    {
                        // Every address the host name resolves to is checked. Loopback, wildcard,
                        // link-local, site-local, multicast and IPv6 unique-local addresses reject
                        // the URL; unique-local means a first byte of fc or fd, matched by masking
                        // with 0xfe.
                        if( address.isLoopbackAddress() || address.isAnyLocalAddress() || address.isLinkLocalAddress()
                            || address.isSiteLocalAddress() || address.isMulticastAddress()
                            || (address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc) )
                        {
                            throw new IOException( "Background image URL points to an internal host: " + uri.getHost() );
                        }
                    }
                    HttpURLConnection connection = (HttpURLConnection)uri.toURL().openConnection();
                    connection.setInstanceFollowRedirects( false );
                    // Any 3xx status aborts the download instead of following the Location header;
                    // for example, 302 / 100 = 3.
                    if( connection.getResponseCode() / 100 == 3 )
                    {
                        throw new IOException( "Background image URL redirects: " + request.bgImageUrl );
                    }
                    try( InputStream in = connection.getInputStream() )
                    {
                        bgImage = IOFunctions.readBytes( in );
                        // A downloaded image gets hash 0, while a kept stored image keeps its
                        // stored hash.
                        bgHashCode = 0L;
                    }
                }
                catch( Throwable e )
                {
                    // Any failure is only logged, including a bad URI, a rejected host or an HTTP
                    // error. bgImage then keeps its earlier value: the stored image when it was
                    // kept above, otherwise null.
                    DashboardServerPlugin.LOGGER.error( e );
                }
            }
        }

        Map<Hash, Boolean> permissions = new HashMap<>();

        // Users without the users-and-groups manager permission cannot change permissions. An
        // existing dashboard keeps its map, and a new one grants write access to the creator
        // alone.
        if( !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) )
        {
            // keep existing permissions or set default permissions

            if( existingDashboard != null )
            {
                permissions.putAll( existingDashboard.getPermissions() );
            }
            else
            {
                permissions.put( new Hash( Type.user, currentUserId ), Boolean.TRUE );
            }
        }
        else
        {
            // Set new permissions but new permissions has to be valid.

            if( request.permissions == null || request.permissions.isEmpty() )
            {
                throw new ClientMessageException(
                    DashboardServerPlugin.MSG.getMsg( "dashboard.settings.usersandgroups.nopermissionholder" ) );
            }

            // Managers must submit at least one entry, and at least one of them must have write
            // access, so this branch never saves a dashboard without a writer.
            boolean found = false;
            for( SelectionEntry entry : request.permissions )
            {
                if( entry.isCanWrite() )
                {
                    found = true;
                }

                Hash hash = new Hash( entry.getType(), entry.getId() );
                // Each entry maps its user or group hash to true for write access or false for
                // read-only.
                permissions.put( hash, entry.isCanWrite() );
            }

            if( !found )
            {
                throw new ClientMessageException(
                    DashboardServerPlugin.MSG.getMsg( "dashboard.settings.usersandgroups.nowritepermission" ) );
            }
        }

        DashboardStructureData.OWNERSELECTION ownerSelection = request.ownerSelection;

        GUID owner = null;
        SelectOption option = request.ownerId;
        if( option != null )
        {

            String value = option.getValue();
            if( !StringFunctions.isEmpty( value ) )
            {
                owner = GUID.valueOf( value );
            }
        }

        // The value from ownerId is replaced by the current user for me and cleared for current;
        // only custom keeps it.
        if( ownerSelection == DashboardStructureData.OWNERSELECTION.me )
        {
            owner = currentUserId;
        }
        else if( ownerSelection == DashboardStructureData.OWNERSELECTION.current )
        {
            owner = null;
        }

        if( ownerSelection == DashboardStructureData.OWNERSELECTION.custom )
        {
            // Changing the owner needs the admin permission. For a new dashboard the initial owner
            // is null, so any non-null custom owner counts as a change. Keeping the stored owner,
            // or null on a new dashboard, needs no admin right.
            if( !Objects.equals( owner, initialOwner ) )
            {
                // owner has changed
                if( !SystemPermissionChecker
                    .checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN ) )
                {
                    throw new ClientMessageException(
                        DashboardServerPlugin.MSG.getMsg( "dashboard.settings.usersandgroups.nouseradmin" ) );
                }
            }
        }

        DashboardDefinition def = new DashboardDefinition( id,
                                                           request.name,
                                                           request.description,
                                                           (request.group != null ? request.group.getValue() : null),
                                                           request.bgcolor,
                                                           request.fgcolor,
                                                           widgets,
                                                           permissions,
                                                           owner,
                                                           request.activeIntegrations );

        // Image and hash are set together, so a removed image is saved with hash 0.
        def.setBgImage( bgImage, bgHashCode );

        dmg.save( def );

        SaveDashboardResponse response = new SaveDashboardResponse();

        // The dashboard is reloaded with the current user's id after saving. If the new
        // permissions or owner no longer let this user see it, the response id stays null.
        DashboardDefinition dashboard = dmg.getDashboard( currentUserId, id );

        if( dashboard != null )
        {
            response.id = id.toString();
        }

        return response;
    }

}
