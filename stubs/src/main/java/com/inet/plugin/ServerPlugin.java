// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.plugin;

/** A plug-in of the server. */
public interface ServerPlugin {

    void registerHelp( HelpProviderContainer container );

    void init( ServerPluginManager spm );

    void registerExtension( ServerPluginManager spm );

    void reset();

    void restart();
}
