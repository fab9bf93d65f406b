// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.lib.json;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Reader for stored JSON; this stand-in reads plain UTF-8, as EncodedWriter and UTF8StreamWriter write it. */
public class EncodedReader extends InputStreamReader {

    public EncodedReader( InputStream in ) {
        super( in, StandardCharsets.UTF_8 );
    }
}
