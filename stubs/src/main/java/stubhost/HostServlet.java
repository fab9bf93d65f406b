// Stand-in for the platform: the HTTP part of the host.
package stubhost;

import com.inet.authentication.LoginListener;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.file.CombinedFileDescription;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.ui.SelectOptionsRequest;
import com.inet.lib.ui.UISelectOptions;
import com.inet.lib.util.Scope;
import com.inet.lib.util.StringFunctions;
import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupHelper;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.persistence.MaintenanceMode;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.remote.gui.AngularModule;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.shared.statistics.eventlog.EventLogDescription;
import com.inet.shared.utils.Version;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

/**
 * Every request needs a user of the users file (HTTP Basic, then the session). It serves the service methods and
 * select options at ?method=name, the module pages at their paths with their scripts, the combined files at
 * /plugin/file, and the host's own parts under /host/.
 */
class HostServlet extends HttpServlet {

    private final String pluginId;

    HostServlet( String pluginId ) {
        this.pluginId = pluginId;
    }

    /**
     * @param header an Authorization header, may be null
     * @return the user whose login and password it carries, or null
     */
    static GUID checkBasic( String header ) {
        if( header == null || !header.startsWith( "Basic " ) ) {
            return null;
        }
        String[] pair = new String( Base64.getDecoder().decode( header.substring( 6 ) ), StandardCharsets.UTF_8 ).split( ":", 2 );
        UserAccount account = UserManager.getInstance().getUserAccountByName( pair[0] );
        return account != null && pair.length == 2 && account.checkPassword( pair[1] ) ? account.getID() : null;
    }

    /**
     * @param session an HTTP session
     * @return the user signed in there, or null
     */
    static GUID sessionUser( HttpSession session ) {
        LoginProcessor login = LoginManager.getLoginProcessor( session );
        return login != null && UserManager.getInstance().getUserAccount( login.getUserAccountID() ) != null ? login.getUserAccountID() : null;
    }

    private static GUID authenticate( HttpServletRequest req ) {
        GUID user = checkBasic( req.getHeader( "Authorization" ) );
        HttpSession session = req.getSession( false );
        if( user == null ) {
            return session == null ? null : sessionUser( session );
        }
        if( session == null || !user.equals( sessionUser( session ) ) ) {
            LoginProcessor login = new LoginProcessor( user );
            req.getSession( true ).setAttribute( LoginManager.SESSION_ATTRIBUTE, login );
            UserAccount account = UserManager.getInstance().getUserAccount( user );
            ServerPluginManager.getInstance().get( LoginListener.class ).forEach( l -> l.userLoggedIn( account, login ) );
        }
        return user;
    }

    /**
     * Unlike the default HttpServlet.service, which sends each HTTP method to its own doGet,
     * doPost and so on, this override handles every method, HEAD and OPTIONS included, in the same
     * way: it checks the user, then routes by path and query alone.
     */
    @Override
    protected void service( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
        GUID user = authenticate( req );
        if( user == null ) {
            resp.setHeader( "WWW-Authenticate", "Basic realm=\"dashboard host\"" );
            resp.sendError( HttpServletResponse.SC_UNAUTHORIZED );
            return;
        }
        UserManager.setCurrentUserAccountID( user );
        try( Scope scope = ClientLocale.scope( req.getLocale() ) ) {
            route( req, resp );
        } catch( ClientMessageException e ) {
            error( resp, HttpServletResponse.SC_BAD_REQUEST, e );
        } catch( AccessDeniedException e ) {
            error( resp, HttpServletResponse.SC_FORBIDDEN, e );
        } catch( Throwable e ) {
            error( resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e );
        } finally {
            UserManager.setCurrentUserAccountID( null );
        }
    }

    private static void error( HttpServletResponse resp, int status, Throwable e ) throws IOException {
        if( !resp.isCommitted() ) {
            resp.reset();
            resp.setStatus( status );
            json( resp, Map.of( "error", StringFunctions.getUserFriendlyErrorMessage( e ) ) );
        }
    }

    private static void json( HttpServletResponse resp, Object value ) throws IOException {
        resp.setContentType( "application/json; charset=UTF-8" );
        resp.getOutputStream().write( new Json().toJson( value ).getBytes( StandardCharsets.UTF_8 ) );
    }

    private static Object body( HttpServletRequest req, Type type ) throws IOException {
        String text = new String( req.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
        return type == Void.class || text.isBlank() ? null : new Json().fromJson( new StringReader( text ), type );
    }

    private void route( HttpServletRequest req, HttpServletResponse resp ) throws Throwable {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        String path = req.getRequestURI();
        // from the query alone: a form body must stay unread for the service method
        String method = null;
        for( String pair : req.getQueryString() == null ? new String[0] : req.getQueryString().split( "&" ) ) {
            if( pair.startsWith( "method=" ) ) {
                method = URLDecoder.decode( pair.substring( 7 ), StandardCharsets.UTF_8 );
            }
        }
        if( method != null ) {
            for( ServiceMethod<Object, Object> service : (List<ServiceMethod<Object, Object>>)(List)spm.get( ServiceMethod.class ) ) {
                if( service.getMethodName().equals( method ) ) {
                    if( service.getMethodType() == 1 ) {
                        json( resp, service.invoke( req, resp, body( req, Host.requestType( service ) ) ) );
                    } else {
                        service.invoke( req, resp, null );
                    }
                    return;
                }
            }
            UISelectOptions options = spm.getSingleInstanceByName( UISelectOptions.class, method, false );
            if( options != null ) {
                SelectOptionsRequest request = (SelectOptionsRequest)body( req, SelectOptionsRequest.class );
                json( resp, options.getSelectValues( request != null ? request : new SelectOptionsRequest() ) );
                return;
            }
        } else if( path.startsWith( "/host/" ) ) {
            host( path.substring( 6 ), req, resp );
            return;
        } else {
            if( combined( path, resp ) ) {
                return;
            }
            for( AngularApplicationServlet servlet : spm.get( AngularApplicationServlet.class ) ) {
                if( path.equals( servlet.getPath() ) || path.startsWith( servlet.getPath() + "/" ) ) {
                    module( servlet, path.substring( servlet.getPath().length() ), req, resp );
                    return;
                }
            }
        }
        resp.sendError( HttpServletResponse.SC_NOT_FOUND );
    }

    /** Serves a module page, or a script of the plug-in's client folder below the module path. */
    private void module( AngularApplicationServlet servlet, String rest, HttpServletRequest req, HttpServletResponse resp ) throws IOException {
        if( rest.endsWith( ".js" ) ) {
            URL script = servlet.getClass().getResource( "/com/inet/" + pluginId + "/client/js" + rest.substring( rest.lastIndexOf( '/' ) ) );
            if( script == null && rest.endsWith( "-i18n.js" ) ) {
                // the texts of the plug-in's client bundle, as window.i18n
                ResourceBundle bundle = ResourceBundle.getBundle( "com.inet." + pluginId + ".client.i18n.LanguageResources", req.getLocale(),
                                                                  servlet.getClass().getClassLoader() );
                Map<String, String> texts = new TreeMap<>();
                bundle.keySet().forEach( key -> texts.put( key, bundle.getString( key ) ) );
                resp.setContentType( "text/javascript; charset=UTF-8" );
                resp.getOutputStream().write( ( "window.i18n = " + new Json().toJson( texts ) + ";\n" ).getBytes( StandardCharsets.UTF_8 ) );
                return;
            }
            AngularContentService.serveStaticContent( req, resp, script, rest, false );
            return;
        }
        for( AngularModule module : ServerPluginManager.getInstance().get( AngularModule.class ) ) {
            if( module.getPath().equals( servlet.getPath() ) && module.getRequiredPermission() != null
                && !SystemPermissionChecker.checkAccess( module.getRequiredPermission() ) ) {
                throw new AccessDeniedException( null, "No permission for " + module.getName() );
            }
        }
        HashMap<String, String> segments = new HashMap<>();
        String[] parts = rest.split( "/" );
        for( int i = 1; i + 1 < parts.length; i += 2 ) {
            segments.put( parts[i], parts[i + 1] );
        }
        servlet.handleGet( req, resp, req.getSession( true ).getId(), segments );
    }

    /** Serves /plugin/file: the parts of every combined file for it, in the order of their priority. */
    private static boolean combined( String path, HttpServletResponse resp ) throws IOException {
        List<CombinedFileDescription> files = ServerPluginManager.getInstance().get( CombinedFileDescription.class ).stream()
                                                                 .filter( f -> path.equals( "/" + f.getPluginId() + "/" + f.getFileName() ) )
                                                                 .sorted( Comparator.comparingInt( CombinedFileDescription::getPriority ) ).toList();
        if( files.isEmpty() ) {
            return false;
        }
        resp.setContentType( files.get( 0 ).getFile().getMimeType() + "; charset=UTF-8" );
        for( CombinedFileDescription file : files ) {
            for( URL part : file.getFile().getParts() ) {
                try( InputStream in = part.openStream() ) {
                    in.transferTo( resp.getOutputStream() );
                }
                resp.getOutputStream().write( '\n' );
            }
        }
        return true;
    }

    /** The host's own parts: modules, help, event log, backup and restore, deleting users and groups. */
    private static void host( String part, HttpServletRequest req, HttpServletResponse resp ) throws Throwable {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        switch( part ) {
            case "modules" -> {
                List<Map<String, Object>> modules = new ArrayList<>();
                for( AngularModule m : spm.get( AngularModule.class ) ) {
                    modules.add( Map.of( "name", m.getName(), "description", m.getDescription(), "path", m.getPath(), "color", m.getColor(),
                                         "permission", String.valueOf( m.getRequiredPermission() ), "icon48", String.valueOf( m.getBigIconUrl( 48 ) ) ) );
                }
                json( resp, modules );
            }
            case "help" -> {
                List<Map<String, Object>> help = new ArrayList<>();
                for( HelpProviderImpl entry : Host.HELP.getEntries( UserManager.getInstance().getCurrentUserAccountID() ) ) {
                    help.add( Map.of( "plugin", entry.getPluginId(), "helpId", entry.getHelpId() ) );
                }
                json( resp, help );
            }
            case "eventlog" -> {
                EventLogDescription log = spm.getSingleInstanceByName( EventLogDescription.class, req.getParameter( "name" ), false );
                if( log == null ) {
                    resp.sendError( HttpServletResponse.SC_NOT_FOUND );
                    return;
                }
                Map<String, Object> table = new LinkedHashMap<>();
                table.put( "title", log.getTitle() );
                table.put( "rows", log.getTable() );
                json( resp, table );
            }
            case "backup" -> backup( resp );
            case "restore" -> restore( req, resp );
            case "users/delete" -> UserManager.getInstance().deleteUserAccount( GUID.valueOf( req.getParameter( "id" ) ) );
            case "groups/delete" -> UserGroupManager.getInstance().deleteGroup( GUID.valueOf( req.getParameter( "id" ) ) );
            default -> resp.sendError( HttpServletResponse.SC_NOT_FOUND );
        }
    }

    /** Runs every backup task into one folder and sends it as one zip, with the running version in version.txt. */
    private static void backup( HttpServletResponse resp ) throws Throwable {
        Path dir = Files.createTempDirectory( "backup" );
        BackupContentInformation info = new BackupContentInformation();
        for( BackupTask task : ServerPluginManager.getInstance().get( BackupTask.class ) ) {
            task.execute( dir, new BackupRunningStatus(), info, percent -> {
            } );
        }
        Files.writeString( dir.resolve( "version.txt" ), ApplicationDescription.get().getVersion().toString() );
        Path zip = Files.createTempFile( "backup", ".zip" );
        new BackupHelper().createZipFromFolderContent( dir, zip, ( percent, count ) -> {
        } );
        resp.setContentType( "application/zip" );
        Files.copy( zip, resp.getOutputStream() );
    }

    /** Restores a zip made by backup with every task that supports its version, in maintenance mode. */
    private static void restore( HttpServletRequest req, HttpServletResponse resp ) throws Throwable {
        Path dir = Files.createTempDirectory( "restore" );
        Path zip = Files.createTempFile( "restore", ".zip" );
        Files.write( zip, req.getInputStream().readAllBytes() );
        new BackupHelper().extractZipIntoFolder( zip, dir, false, ( percent, count ) -> {
        } );
        Version version = new Version( Files.readString( dir.resolve( "version.txt" ) ) );
        List<BackupTask> tasks = ServerPluginManager.getInstance().get( BackupTask.class );
        for( BackupTask task : tasks ) {
            if( !task.isVersionSupportedForRestore( version ) ) {
                throw new ClientMessageException( "The backup version " + version + " cannot be restored by " + task.getKey() );
            }
        }
        MaintenanceMode.start();
        try {
            for( BackupTask task : tasks ) {
                task.restore( dir, new BackupRunningStatus(), percent -> {
                }, version );
            }
        } finally {
            MaintenanceMode.finish();
        }
        json( resp, tasks.stream().map( BackupTask::getKey ).toList() );
    }
}
