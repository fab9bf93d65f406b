// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.persistence;

import java.nio.file.Path;

/** A store of named entries in a folder of this machine; the setting "host.data" names the folder. */
public class Persistence {

    private static volatile Persistence instance;

    private final Path root;

    private Persistence( Path root ) {
        this.root = root;
    }

    public static Persistence getInstance() {
        Persistence p = instance;
        if( p == null ) {
            synchronized( Persistence.class ) {
                if( instance == null ) {
                    instance = new Persistence( Path.of( System.getProperty( "host.data", "data" ) ).toAbsolutePath() );
                }
                p = instance;
            }
        }
        return p;
    }

    public static Persistence getRecoveryEnabledInstance() {
        return getInstance();
    }

    /**
     * @param name the entry name, "/" separates levels
     * @return the entry, existing or not
     */
    public PersistenceEntry resolve( String name ) {
        return new PersistenceEntry( root.resolve( name ) );
    }
}
