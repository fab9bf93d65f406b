// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.plugin;

/** An extension known by name. */
public interface NamedExtension {

    String getExtensionName();
}
