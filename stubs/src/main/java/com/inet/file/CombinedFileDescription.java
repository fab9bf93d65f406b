// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.file;

/** Appends a combined file to a file of a plug-in, in the order of the priority. */
public class CombinedFileDescription {

    private final String pluginId;

    private final int priority;

    private final String fileName;

    private final FileCombiner.CombinedFile file;

    public CombinedFileDescription( String pluginId, int priority, String fileName, FileCombiner.CombinedFile file ) {
        this.pluginId = pluginId;
        this.priority = priority;
        this.fileName = fileName;
        this.file = file;
    }

    public String getPluginId() {
        return pluginId;
    }

    public int getPriority() {
        return priority;
    }

    public String getFileName() {
        return fileName;
    }

    public FileCombiner.CombinedFile getFile() {
        return file;
    }
}
