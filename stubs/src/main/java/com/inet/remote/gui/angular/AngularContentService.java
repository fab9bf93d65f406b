// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.remote.gui.angular;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/** Writes pages and files to the response. */
public class AngularContentService {

    /**
     * Writes the module's HTML template with its name as title, its description and a script tag per script, all put
     * before the template's "&lt;/head&gt;".
     */
    public static void serveTemplate( HttpServletRequest req, HttpServletResponse res, Object options, ModuleMetaData data ) throws IOException {
        String html;
        try( InputStream in = data.getTemplate().openStream() ) {
            html = new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        }
        StringBuilder head = new StringBuilder();
        head.append( "<title>" ).append( escape( data.getName() ) ).append( "</title>\n" );
        head.append( "<meta name=\"description\" content=\"" ).append( escape( data.getDescription() ) ).append( "\">\n" );
        for( String js : data.getJsPaths() ) {
            head.append( "<script src=\"" ).append( data.getPath() ).append( '/' ).append( js ).append( "\"></script>\n" );
        }
        byte[] page = html.replace( "</head>", head + "</head>" ).getBytes( StandardCharsets.UTF_8 );
        res.setContentType( "text/html; charset=UTF-8" );
        res.setContentLength( page.length );
        res.getOutputStream().write( page );
    }

    /** Writes the content of a stream. */
    public static void serveStaticContent( HttpServletRequest req, HttpServletResponse res, InputStream in, long lastModified, String mimeType,
                                           boolean cache ) throws IOException {
        byte[] data = in.readAllBytes();
        res.setContentType( mimeType );
        res.setDateHeader( "Last-Modified", lastModified );
        res.setHeader( "Cache-Control", cache ? "private, max-age=3600" : "no-cache" );
        res.setContentLength( data.length );
        res.getOutputStream().write( data );
    }

    /** Writes a resource; its type comes from the resource's file name. */
    public static void serveStaticContent( HttpServletRequest req, HttpServletResponse res, URL resource, String name, boolean cache ) throws IOException {
        if( resource == null ) {
            res.sendError( HttpServletResponse.SC_NOT_FOUND, name );
            return;
        }
        String path = resource.getPath();
        String type = path.endsWith( ".svg" ) ? "image/svg+xml" : path.endsWith( ".js" ) ? "text/javascript" : path.endsWith( ".css" ) ? "text/css"
                        : URLConnection.guessContentTypeFromName( path );
        try( InputStream in = resource.openStream() ) {
            serveStaticContent( req, res, in, System.currentTimeMillis(), type == null ? "application/octet-stream" : type, cache );
        }
    }

    private static String escape( String text ) {
        return text == null ? "" : text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( "\"", "&quot;" );
    }
}
