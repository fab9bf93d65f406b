// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.lib.ui;

import java.util.Map;

/** The values a validator checks. */
public class UIValues {

    private final Map<String, Object> values;

    UIValues( Map<String, Object> values ) {
        this.values = values;
    }

    /**
     * @param key a setting key
     * @return its value, as the type the caller takes
     */
    @SuppressWarnings( "unchecked" )
    public <T> T get( String key ) {
        return (T)values.get( key );
    }
}
