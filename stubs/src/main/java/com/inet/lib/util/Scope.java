// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.lib.util;

/** A state that lasts until it is closed. */
public interface Scope extends AutoCloseable {

    @Override
    void close();
}
