// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.http;

/** An error whose message is shown to the client. */
public class ClientMessageException extends RuntimeException {

    public ClientMessageException( String message ) {
        super( message );
    }

    public ClientMessageException( String message, Throwable cause ) {
        super( message, cause );
    }
}
