// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.permissions;

/** A system permission, known by its name, as the users file names it. */
public final class Permission {

    public static final Permission CONFIGURATION = new Permission( "configuration" );

    private final String name;

    public Permission( String name ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof Permission other && name.equals( other.name );
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
