// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.shared.utils;

/** Takes three values. */
@FunctionalInterface
public interface TriConsumer<A, B, C> {

    void accept( A a, B b, C c );
}
