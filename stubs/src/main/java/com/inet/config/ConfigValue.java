// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.config;

/**
 * A configuration value, converted from its text.
 * @param <T> the converted type
 */
public class ConfigValue<T> {

    private final ConfigKey key;

    public ConfigValue( ConfigKey key ) {
        this.key = key;
    }

    /** @return the converted value, null if none is configured */
    @SuppressWarnings( "unchecked" )
    public T get() {
        String text = System.getProperty( "config." + key.getKey() );
        return text == null || text.isEmpty() ? null : (T)convert( text );
    }

    protected Object convert( String value ) throws IllegalArgumentException {
        return value;
    }

    protected String validateServerUrl( String value ) throws IllegalArgumentException {
        return value;
    }
}
