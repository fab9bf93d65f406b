// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.http.websocket;

import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/** Knows the connected WebSocket clients and sends to them. */
public class WebSocketEventHandler {

    private static final WebSocketEventHandler INSTANCE = new WebSocketEventHandler();

    private static final Logger LOGGER = LogManager.getLogger( "WebSocket" );

    private final Map<String, WebsocketConnection> connections = new ConcurrentHashMap<>();

    private final List<WebSocketConnectionListener> listeners = new CopyOnWriteArrayList<>();

    public static WebSocketEventHandler getInstance() {
        return INSTANCE;
    }

    public void addConnectionListener( WebSocketConnectionListener listener ) {
        listeners.add( listener );
    }

    /**
     * Sends to one client. The data is computed only if that client is connected.
     * @param pollingID the client
     * @param data computes the message
     */
    public void sendEvent( String pollingID, Supplier<WebSocketEventData> data ) {
        WebsocketConnection connection = connections.get( pollingID );
        if( connection == null ) {
            return;
        }
        try {
            WebSocketEventData event = data.get();
            connection.send( new Json().toJson( event ) );
        } catch( Exception e ) {
            LOGGER.error( "Sending to " + pollingID + " failed", e );
        }
    }

    /** @param connection a client that connected */
    public void connectionOpened( WebsocketConnection connection ) {
        connections.put( connection.getPollingID(), connection );
        listeners.forEach( l -> l.connectionOpened( connection.getPollingID() ) );
    }

    /** @param pollingID a client that disconnected */
    public void connectionClosed( String pollingID ) {
        connections.remove( pollingID );
        listeners.forEach( l -> l.connectionClosed( pollingID ) );
    }
}
