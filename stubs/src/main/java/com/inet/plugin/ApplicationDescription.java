// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.plugin;

import com.inet.shared.utils.Version;

/** The running application; the setting "host.version" gives its version. */
public class ApplicationDescription {

    private static final ApplicationDescription INSTANCE = new ApplicationDescription();

    public static ApplicationDescription get() {
        return INSTANCE;
    }

    public Version getVersion() {
        return new Version( System.getProperty( "host.version", "26.10" ) );
    }
}
