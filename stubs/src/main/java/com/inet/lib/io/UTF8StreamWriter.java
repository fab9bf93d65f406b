// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.lib.io;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/** A UTF-8 writer. */
public class UTF8StreamWriter extends OutputStreamWriter {

    public UTF8StreamWriter( OutputStream out ) {
        super( out, StandardCharsets.UTF_8 );
    }
}
