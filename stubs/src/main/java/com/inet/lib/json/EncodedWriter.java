// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.lib.json;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/** Writer for stored JSON; this stand-in writes plain UTF-8. */
public class EncodedWriter extends OutputStreamWriter {

    public EncodedWriter( OutputStream out ) {
        super( out, StandardCharsets.UTF_8 );
    }
}
