// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.lib.io;

import java.io.ByteArrayOutputStream;

/** Unsynchronized byte array output. */
public class FastByteArrayOutputStream extends ByteArrayOutputStream {
}
