// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.http.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLConnection;

/** MIME type detection. */
public class MimeTypes {

    /**
     * @param data the content
     * @return its MIME type from the leading bytes, application/octet-stream if unknown
     */
    public static String getMimeTypeFromData( byte[] data ) {
        try {
            String type = URLConnection.guessContentTypeFromStream( new ByteArrayInputStream( data ) );
            if( type != null ) {
                return type;
            }
        } catch( IOException e ) {
            // unknown
        }
        String start = new String( data, 0, Math.min( data.length, 256 ), java.nio.charset.StandardCharsets.UTF_8 ).trim();
        return start.startsWith( "<svg" ) || start.startsWith( "<?xml" ) ? "image/svg+xml" : "application/octet-stream";
    }
}
