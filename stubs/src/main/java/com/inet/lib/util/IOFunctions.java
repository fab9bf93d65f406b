// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.lib.util;

import java.io.IOException;
import java.io.InputStream;

/** Stream helpers. */
public class IOFunctions {

    /**
     * @param in the stream, read to its end
     * @return all its bytes
     * @throws IOException if reading fails
     */
    public static byte[] readBytes( InputStream in ) throws IOException {
        return in.readAllBytes();
    }
}
