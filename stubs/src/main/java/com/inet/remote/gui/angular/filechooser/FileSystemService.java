// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.remote.gui.angular.filechooser;

import com.inet.plugin.NamedExtension;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The file system of this machine, under a protocol name. */
public class FileSystemService implements NamedExtension {

    private final String name;

    public FileSystemService( String name ) {
        this.name = name;
    }

    @Override
    public String getExtensionName() {
        return name;
    }

    /** @return a new list of the file system roots */
    public List<FSFile> getRoots() {
        List<FSFile> roots = new ArrayList<>();
        for( File root : File.listRoots() ) {
            roots.add( new FSFile( root.getPath(), root.getPath(), "drive" ) );
        }
        return roots;
    }

    /**
     * @param path a folder path
     * @return the folder, null if it is none
     */
    public FSFile getFolder( String path ) {
        File folder = new File( path );
        return folder.isDirectory() ? new FSFile( folder.getAbsolutePath(), folder.getAbsolutePath(), "folder" ) : null;
    }
}
