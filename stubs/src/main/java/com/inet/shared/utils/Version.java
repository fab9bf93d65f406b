// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.shared.utils;

/** A dotted version number such as 26.4.269. */
public class Version {

    private final int[] parts;

    private final String text;

    public Version( String text ) {
        this.text = text.trim();
        String[] split = this.text.split( "\\." );
        parts = new int[split.length];
        for( int i = 0; i < split.length; i++ ) {
            parts[i] = Integer.parseInt( split[i].replaceAll( "\\D.*", "" ) );
        }
    }

    /**
     * @param other another version; missing parts count as 0
     * @return true if this version is the same as or newer than the other
     */
    public boolean isHigherOrEquals( Version other ) {
        for( int i = 0; i < Math.max( parts.length, other.parts.length ); i++ ) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if( a != b ) {
                return a > b;
            }
        }
        return true;
    }

    /** @return the technical suffix of the running build, from the setting "version.buildsuffix", empty when unset */
    public static String getTechnicalBuildSuffix() {
        return System.getProperty( "version.buildsuffix", "" );
    }

    @Override
    public String toString() {
        return text;
    }
}
