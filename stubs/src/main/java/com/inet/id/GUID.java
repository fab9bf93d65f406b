// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.id;

import java.security.SecureRandom;

/** A unique ID held as its text. */
public final class GUID {

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final String DIGITS = "0123456789abcdefghijklmnopqrstuvwxyz";

    private final String id;

    /**
     * @param id the text of the ID, taken as it is
     */
    public GUID( String id ) {
        this.id = id;
    }

    /** @return a new random ID of 25 characters */
    public static GUID generateNew() {
        StringBuilder builder = new StringBuilder( 25 );
        for( int i = 0; i < 25; i++ ) {
            builder.append( DIGITS.charAt( RANDOM.nextInt( DIGITS.length() ) ) );
        }
        return new GUID( builder.toString() );
    }

    /**
     * @param text the text form, letters and digits only
     * @return the ID, or null for null or empty text
     * @throws IllegalArgumentException if the text is not an ID
     */
    public static GUID valueOf( String text ) {
        if( text == null || text.isEmpty() ) {
            return null;
        }
        if( !text.chars().allMatch( Character::isLetterOrDigit ) ) {
            throw new IllegalArgumentException( "Not a GUID: " + text );
        }
        return new GUID( text );
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof GUID other && id.equals( other.id );
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
