// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.persistence;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/** One entry of the store: a value (a file) and children (a folder). */
public class PersistenceEntry {

    private final Path path;

    PersistenceEntry( Path path ) {
        this.path = path;
    }

    public PersistenceEntry resolve( String name ) {
        return new PersistenceEntry( path.resolve( name ) );
    }

    public PersistenceEntry getParent() {
        return new PersistenceEntry( path.getParent() );
    }

    public boolean exists() {
        return Files.exists( path );
    }

    public String getName() {
        return path.getFileName().toString();
    }

    /** @return the folder of this entry on this machine */
    public Path toPath() {
        return path;
    }

    public List<PersistenceEntry> getChildren() {
        List<PersistenceEntry> children = new ArrayList<>();
        if( Files.isDirectory( path ) ) {
            try( Stream<Path> list = Files.list( path ) ) {
                list.sorted().forEach( p -> children.add( new PersistenceEntry( p ) ) );
            } catch( IOException e ) {
                throw new UncheckedIOException( e );
            }
        }
        return children;
    }

    /** @return the value, null if none is stored */
    public InputStream getInputStream() throws IOException {
        return Files.isRegularFile( path ) ? Files.newInputStream( path ) : null;
    }

    /** @return the value, null if none is stored */
    public byte[] getBytes() throws IOException {
        return Files.isRegularFile( path ) ? Files.readAllBytes( path ) : null;
    }

    public void setBytes( byte[] data ) throws IOException {
        Files.createDirectories( path.getParent() );
        Files.write( path, data );
    }

    public void deleteValue() {
        try {
            if( Files.isRegularFile( path ) ) {
                Files.delete( path );
            }
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }

    public void deleteTree() throws IOException {
        if( !Files.exists( path ) ) {
            return;
        }
        try( Stream<Path> walk = Files.walk( path ) ) {
            for( Path p : walk.sorted( Comparator.reverseOrder() ).toList() ) {
                Files.delete( p );
            }
        }
    }

    @Override
    public String toString() {
        return path.toString();
    }
}
