// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.lib.json;

/** Thrown when JSON cannot be read or written. */
public class JsonException extends RuntimeException {

    public JsonException( Throwable cause ) {
        super( cause.getMessage(), cause );
    }
}
