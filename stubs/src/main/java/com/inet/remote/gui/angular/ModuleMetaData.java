// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.remote.gui.angular;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** What a module page shows: template, name, description and scripts. */
public class ModuleMetaData {

    private final String path;

    private final URL template;

    private String name;

    private String description;

    private final List<String> jsPaths = new ArrayList<>();

    public ModuleMetaData( String path, URL template ) {
        this.path = path;
        this.template = template;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public void setDescription( String description ) {
        this.description = description;
    }

    public void addJsPath( String jsPath ) {
        jsPaths.add( jsPath );
    }

    /** The stand-in serves no progressive web app; the flag is not used. */
    public void setPWAEnabled( boolean enabled ) {
    }

    /** The stand-in serves no progressive web app; the flag is not used. */
    public void setShowPwaPrompt( boolean show ) {
    }

    public String getPath() {
        return path;
    }

    public URL getTemplate() {
        return template;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getJsPaths() {
        return jsPaths;
    }
}
