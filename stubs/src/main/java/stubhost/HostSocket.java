// Stand-in for the platform: the WebSocket endpoint of the host.
package stubhost;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpSession;
import jakarta.websocket.CloseReason;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.HandshakeResponse;
import jakarta.websocket.MessageHandler;
import jakarta.websocket.Session;
import jakarta.websocket.server.HandshakeRequest;
import jakarta.websocket.server.ServerEndpointConfig;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Messages are {"event": name, "data": ...} both ways. Each connection gets a polling ID; a message is handled as
 * the user who signed in for the upgrade request (HTTP Basic, or the HTTP session).
 */
public class HostSocket extends Endpoint {

    private static final String USER = "user";

    /** Finds the signed-in user of the upgrade request. */
    static class Handshake extends ServerEndpointConfig.Configurator {
        /**
         * The default Configurator.modifyHandshake leaves the handshake unchanged. This one also
         * puts the user found here into the config's user properties, where onOpen looks for it
         * and closes the connection if it is absent.
         */
        @Override
        public void modifyHandshake( ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response ) {
            List<String> auth = request.getHeaders().get( "Authorization" );
            GUID user = HostServlet.checkBasic( auth == null || auth.isEmpty() ? null : auth.get( 0 ) );
            if( user == null && request.getHttpSession() instanceof HttpSession session ) {
                user = HostServlet.sessionUser( session );
            }
            if( user != null ) {
                config.getUserProperties().put( USER, user );
            }
        }
    }

    @Override
    public void onOpen( Session session, EndpointConfig config ) {
        GUID user = (GUID)config.getUserProperties().get( USER );
        if( user == null ) {
            try {
                session.close( new CloseReason( CloseReason.CloseCodes.VIOLATED_POLICY, "login required" ) );
            } catch( IOException e ) {
                // already closed
            }
            return;
        }
        String pollingID = UUID.randomUUID().toString();
        WebsocketConnection connection = new WebsocketConnection() {
            @Override
            public String getPollingID() {
                return pollingID;
            }

            @Override
            public void send( String text ) throws IOException {
                synchronized( this ) {
                    session.getBasicRemote().sendText( text );
                }
            }
        };
        session.getUserProperties().put( "pollingID", pollingID );
        WebSocketEventHandler.getInstance().connectionOpened( connection );
        session.addMessageHandler( String.class, (MessageHandler.Whole<String>)text -> receive( connection, user, text ) );
    }

    private static void receive( WebsocketConnection connection, GUID user, String text ) {
        UserManager.setCurrentUserAccountID( user );
        try {
            JsonObject message = JsonParser.parseString( text ).getAsJsonObject();
            JsonElement data = message.get( "data" );
            String name = message.get( "event" ).getAsString();
            WebSocketEvent<?> event = ServerPluginManager.getInstance().get( WebSocketEvent.class ).stream().filter( e -> e.getEventName().equals( name ) )
                                                         .findFirst().orElseThrow( () -> new IllegalArgumentException( "Unknown event " + name ) );
            Type type = Host.requestType( event );
            Object value = data == null || data.isJsonNull() || type == Void.class ? null : new Json().fromJson( new StringReader( data.toString() ), type );
            event.handle( WebSocketEventHandler.getInstance(), connection, value );
        } catch( Exception e ) {
            try {
                connection.send( new Json().toJson( new WebSocketEventData( "error", Map.of( "message", StringFunctions.getUserFriendlyErrorMessage( e ) ) ) ) );
            } catch( IOException closed ) {
                // the client is gone
            }
        } finally {
            UserManager.setCurrentUserAccountID( null );
        }
    }

    @Override
    public void onClose( Session session, CloseReason reason ) {
        Object pollingID = session.getUserProperties().get( "pollingID" );
        if( pollingID != null ) {
            WebSocketEventHandler.getInstance().connectionClosed( (String)pollingID );
        }
    }
}
