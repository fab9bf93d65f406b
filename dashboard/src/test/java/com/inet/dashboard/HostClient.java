package com.inet.dashboard;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import stubhost.Host;

/**
 * Test helper: starts the stand-in host on a free port of 127.0.0.1 with a data folder of its own, and talks to it
 * as a user of the users file, over HTTP and WebSocket.
 */
public class HostClient {

    /** The data folder of this test run; set before anything reads it. */
    public static final Path DATA;

    static {
        try {
            DATA = Files.createTempDirectory( "dashboard-data" );
        } catch( IOException e ) {
            throw new IllegalStateException( e );
        }
        System.setProperty( "host.data", DATA.toString() );
    }

    public static final String ADMIN = "usradmin00000000000000000";

    public static final String MANAGER = "usrmanager000000000000000";

    public static final String WRITER = "usrwriter0000000000000000";

    public static final String EDITOR = "usreditor0000000000000000";

    public static final String EDITORS_GROUP = "grpeditors000000000000000";

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private final Host host = new Host();

    private int port;

    /** Starts the host. */
    public HostClient start() throws Exception {
        port = host.start( 0 );
        return this;
    }

    public void stop() throws Exception {
        host.stop();
    }

    public String url( String path ) {
        return "http://127.0.0.1:" + port + path;
    }

    private static String auth( String login ) {
        return "Basic " + Base64.getEncoder().encodeToString( ( login + ":" + login ).getBytes( StandardCharsets.UTF_8 ) );
    }

    /** A GET as the user whose login and password is the given name, null for none. */
    public HttpResponse<byte[]> get( String login, String path ) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( url( path ) ) );
        if( login != null ) {
            request.header( "Authorization", auth( login ) );
        }
        return HTTP.send( request.build(), HttpResponse.BodyHandlers.ofByteArray() );
    }

    /** A POST of a body as the user, with further headers given as name, value, name, value... */
    public HttpResponse<String> post( String login, String path, String body, String... headers ) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( url( path ) ) ).header( "Authorization", auth( login ) )
                                                 .POST( HttpRequest.BodyPublishers.ofString( body ) );
        for( int i = 0; i < headers.length; i += 2 ) {
            request.header( headers[i], headers[i + 1] );
        }
        return HTTP.send( request.build(), HttpResponse.BodyHandlers.ofString() );
    }

    /** Calls a service method of type 1 and returns its JSON answer; fails unless the status is 200. */
    public JsonElement call( String login, String method, String body, String... headers ) throws Exception {
        HttpResponse<String> response = post( login, "/dashboard?method=" + method, body, headers );
        if( response.statusCode() != 200 ) {
            throw new AssertionError( method + " answered " + response.statusCode() + ": " + response.body() );
        }
        return JsonParser.parseString( response.body() );
    }

    /** Calls a service method that must fail, and returns the error message. */
    public String callError( String login, String method, String body ) throws Exception {
        HttpResponse<String> response = post( login, "/dashboard?method=" + method, body );
        if( response.statusCode() == 200 ) {
            throw new AssertionError( method + " did not fail: " + response.body() );
        }
        return JsonParser.parseString( response.body() ).getAsJsonObject().get( "error" ).getAsString();
    }

    /** Saves a dashboard and returns its ID. */
    public String save( String login, String request ) throws Exception {
        return call( login, "dashboard.save", request ).getAsJsonObject().get( "id" ).getAsString();
    }

    /** Opens a WebSocket as the user. */
    public Socket socket( String login ) throws Exception {
        Socket socket = new Socket();
        socket.ws = HTTP.newWebSocketBuilder().header( "Authorization", auth( login ) )
                        .buildAsync( URI.create( "ws://127.0.0.1:" + port + "/ws" ), socket ).get( 10, TimeUnit.SECONDS );
        return socket;
    }

    /** A WebSocket client that keeps what it receives. */
    public static class Socket implements WebSocket.Listener, AutoCloseable {
        private final BlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();

        private final List<JsonObject> kept = new ArrayList<>();

        private final StringBuilder partial = new StringBuilder();

        private WebSocket ws;

        @Override
        public CompletionStage<?> onText( WebSocket webSocket, CharSequence data, boolean last ) {
            partial.append( data );
            if( last ) {
                received.add( JsonParser.parseString( partial.toString() ).getAsJsonObject() );
                partial.setLength( 0 );
            }
            webSocket.request( 1 );
            return null;
        }

        /** Sends {"event": event, "data": data}; data is JSON text. */
        public void send( String event, String data ) {
            ws.sendText( "{\"event\":\"" + event + "\",\"data\":" + data + "}", true ).join();
        }

        /** Waits up to 10 s for a message of the event that matches and takes it; returns its data. Others are kept. */
        public JsonElement await( String event, Predicate<JsonElement> match ) throws InterruptedException {
            Predicate<JsonObject> matches = message -> message.get( "event" ).getAsString().equals( event ) && match.test( message.get( "data" ) );
            for( JsonObject message : kept ) {
                if( matches.test( message ) ) {
                    kept.remove( message );
                    return message.get( "data" );
                }
            }
            long end = System.nanoTime() + Duration.ofSeconds( 10 ).toNanos();
            for( JsonObject message; ( message = received.poll( end - System.nanoTime(), TimeUnit.NANOSECONDS ) ) != null; ) {
                if( matches.test( message ) ) {
                    return message.get( "data" );
                }
                kept.add( message );
            }
            throw new AssertionError( "No " + event + " in " + kept );
        }

        public JsonElement await( String event ) throws InterruptedException {
            return await( event, data -> true );
        }

        /** Waits for the data of the widget: the payload of dashboard.widgetdata or dashboard.widgeterror. */
        public JsonElement widget( String event, String widgetId ) throws InterruptedException {
            return await( event, data -> data.getAsJsonObject().get( "id" ).getAsString().equals( widgetId ) ).getAsJsonObject().get( "data" );
        }

        /** @return true if a message of the event comes within the time */
        public boolean receives( String event, long millis ) throws InterruptedException {
            long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos( millis );
            for( JsonObject message; ( message = received.poll( end - System.nanoTime(), TimeUnit.NANOSECONDS ) ) != null; ) {
                if( message.get( "event" ).getAsString().equals( event ) ) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void close() {
            ws.sendClose( WebSocket.NORMAL_CLOSURE, "" ).join();
        }
    }
}
