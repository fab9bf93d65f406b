// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.config;

/** A configuration key; its value comes from the system property "config." + key. */
public class ConfigKey {

    public static final ConfigKey SERVER_URL = new ConfigKey( "serverurl" );

    private final String key;

    private ConfigKey( String key ) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
