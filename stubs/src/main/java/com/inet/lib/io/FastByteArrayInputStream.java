// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.lib.io;

import java.io.ByteArrayInputStream;

/** Unsynchronized byte array input. */
public class FastByteArrayInputStream extends ByteArrayInputStream {

    public FastByteArrayInputStream( byte[] data ) {
        super( data );
    }
}
