// Stand-in for the platform: the short host start that loads the plug-in and serves it on this machine.
package stubhost;

import com.inet.http.ExpandableHttpSessionListener;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.ui.UISelectOptions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.filechooser.FileSystemService;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;

import jakarta.websocket.server.ServerEndpointConfig;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.websocket.jakarta.server.config.JakartaWebSocketServletContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Loads the plug-in as the platform would and serves it over HTTP and WebSocket on 127.0.0.1. Settings (system
 * properties): host.port (default 8080, 0 for any free port), host.data (the data folder, default "data"), host.users
 * (a users file, default users.json of stubs/), host.plugin (the plug-in class).
 */
public class Host {

    private static final Logger LOGGER = LogManager.getLogger( "Host" );

    /** The optional plug-ins the dashboard plug-in integrates with; the host counts them as loaded. */
    private static final String[] LOADED_PLUGINS = { "remotegui", "theme", "statistics", "setupwizard", "maintenance" };

    static final HelpProviderContainer HELP = new HelpProviderContainer();

    private static String pluginId;

    private static String pluginVersion;

    private Server server;

    public static void main( String[] args ) throws Exception {
        Host host = new Host();
        host.start( Integer.getInteger( "host.port", 8080 ) );
        System.out.println( "Dashboard host running at " + SessionStore.getRootURL() + "dashboard" );
        host.server.join();
    }

    /**
     * Loads the plug-in once, runs its pending setup steps and starts serving.
     * @param port the port, 0 for any free one
     * @return the port served
     * @throws Exception if starting fails
     */
    public synchronized int start( int port ) throws Exception {
        loadPlugin();
        runSetupSteps();
        server = new Server();
        ServerConnector connector = new ServerConnector( server );
        connector.setHost( "127.0.0.1" );
        connector.setPort( port );
        server.addConnector( connector );
        ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
        context.setContextPath( "/" );
        context.addEventListener( new ExpandableHttpSessionListener() );
        context.addServlet( new ServletHolder( new HostServlet( pluginId ) ), "/*" );
        JakartaWebSocketServletContainerInitializer.configure( context, ( servletContext, container ) -> container.addEndpoint(
                        ServerEndpointConfig.Builder.create( HostSocket.class, "/ws" ).configurator( new HostSocket.Handshake() ).build() ) );
        server.setHandler( context );
        server.start();
        int actual = connector.getLocalPort();
        SessionStore.setRootURL( "http://127.0.0.1:" + actual + "/" );
        return actual;
    }

    /**
     * Stops serving.
     * @throws Exception if stopping fails
     */
    public synchronized void stop() throws Exception {
        server.stop();
    }

    /**
     * @param extension a service method or WebSocket event
     * @return the type its request data is read as: its first type argument
     */
    static Type requestType( Object extension ) {
        Class<?> type = extension.getClass();
        while( !( type.getGenericSuperclass() instanceof ParameterizedType ) ) {
            type = type.getSuperclass();
        }
        return ( (ParameterizedType)type.getGenericSuperclass() ).getActualTypeArguments()[0];
    }

    private static synchronized void loadPlugin() throws ReflectiveOperationException {
        if( pluginId != null ) {
            return;
        }
        ServerPluginManager spm = ServerPluginManager.getInstance();
        ServerPluginManager.IS_SERVLET_API = true;
        for( String id : LOADED_PLUGINS ) {
            spm.setLoaded( id );
        }
        spm.register( FileSystemService.class, new FileSystemService( "file" ) );
        spm.register( UISelectOptions.class, new UserGroupOptions() );
        ServerPlugin plugin = (ServerPlugin)Class.forName( System.getProperty( "host.plugin", "com.inet.dashboard.DashboardServerPlugin" ) )
                                                 .getConstructor().newInstance();
        PluginInfo info = plugin.getClass().getAnnotation( PluginInfo.class );
        spm.setLoaded( info.id() );
        plugin.registerExtension( spm );
        plugin.init( spm );
        plugin.registerHelp( HELP );
        pluginVersion = info.version();
        pluginId = info.id();
    }

    /** Runs each setup step with pending tasks, in the order of their priority, and remembers that it ran. */
    private static void runSetupSteps() {
        ServerPluginManager.getInstance().get( AutoSetupStep.class ).stream().sorted( Comparator.comparingInt( s -> s.getPriority().getValue() ) )
                           .filter( AutoSetupStep::hasPendingTasks ).forEach( step -> {
                               try {
                                   step.execute( new EmptyStepConfig(), new HashMap<>() );
                                   step.setLastMigratedVersion( pluginVersion );
                               } catch( Exception e ) {
                                   LOGGER.error( "Setup step " + step.stepKey().getKey() + " failed", e );
                               }
                           } );
    }
}
