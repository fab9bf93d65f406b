// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.usersandgroups.api;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.ui.Type;

import java.util.Objects;

/** A user or group reference; its text form "type:id" is also its JSON form. */
public final class Hash {

    private final Type type;

    private final GUID id;

    public Hash( Type type, GUID id ) {
        this.type = type;
        this.id = id;
    }

    public static Hash forUser( GUID id ) {
        return new Hash( Type.user, id );
    }

    public static Hash forGroup( GUID id ) {
        return new Hash( Type.group, id );
    }

    /**
     * @param text the form written by toString
     * @return the hash
     */
    public static Hash parse( String text ) {
        int colon = text.indexOf( ':' );
        return new Hash( Type.valueOf( text.substring( 0, colon ) ), GUID.valueOf( text.substring( colon + 1 ) ) );
    }

    public GUID getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof Hash other && type == other.type && Objects.equals( id, other.id );
    }

    @Override
    public int hashCode() {
        return Objects.hash( type, id );
    }

    @Override
    public String toString() {
        return type + ":" + id;
    }
}
