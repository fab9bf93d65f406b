// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.remote.gui.angular.filechooser;

/** A file or folder of a file system. */
public class FSFile {

    private final String path;

    private final String label;

    private final String iconid;

    public FSFile( String path, String label, String iconid ) {
        this.path = path;
        this.label = label;
        this.iconid = iconid;
    }

    public String getPath() {
        return path;
    }

    public String getLabel() {
        return label;
    }

    public String getIconid() {
        return iconid;
    }
}
