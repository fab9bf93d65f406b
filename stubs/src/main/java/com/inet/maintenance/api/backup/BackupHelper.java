// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.maintenance.api.backup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Zips folders for backups and extracts them again. */
public class BackupHelper {

    /**
     * @param folder the folder whose content is zipped; a missing folder gives an empty zip
     * @param zipFile the zip to write
     * @param progress told the percentage and the count of files done
     * @throws IOException if reading or writing fails
     */
    public void createZipFromFolderContent( Path folder, Path zipFile, FileProgress progress ) throws IOException {
        List<Path> files;
        if( Files.isDirectory( folder ) ) {
            try( Stream<Path> walk = Files.walk( folder ) ) {
                files = walk.filter( Files::isRegularFile ).sorted().toList();
            }
        } else {
            files = List.of();
        }
        try( OutputStream out = Files.newOutputStream( zipFile ); ZipOutputStream zip = new ZipOutputStream( out ) ) {
            int done = 0;
            for( Path file : files ) {
                zip.putNextEntry( new ZipEntry( folder.relativize( file ).toString().replace( '\\', '/' ) ) );
                Files.copy( file, zip );
                zip.closeEntry();
                done++;
                progress.progressUpdate( done * 100 / files.size(), done );
            }
        }
    }

    /**
     * @param zipFile the zip to read
     * @param folder the target folder
     * @param clear true to remove the folder's content first
     * @param progress told the percentage and the count of files done
     * @throws IOException if reading or writing fails
     */
    public void extractZipIntoFolder( Path zipFile, Path folder, boolean clear, FileProgress progress ) throws IOException {
        if( clear && Files.isDirectory( folder ) ) {
            try( Stream<Path> walk = Files.walk( folder ) ) {
                for( Path p : walk.sorted( Comparator.reverseOrder() ).toList() ) {
                    Files.delete( p );
                }
            }
        }
        Files.createDirectories( folder );
        int done = 0;
        try( InputStream in = Files.newInputStream( zipFile ); ZipInputStream zip = new ZipInputStream( in ) ) {
            for( ZipEntry entry; ( entry = zip.getNextEntry() ) != null; ) {
                Path target = folder.resolve( entry.getName() );
                Files.createDirectories( target.getParent() );
                Files.copy( zip, target );
                progress.progressUpdate( 100, ++done );
            }
        }
    }
}
