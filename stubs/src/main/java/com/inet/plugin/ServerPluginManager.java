// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Holds the extensions the plug-ins register, and knows which plug-ins are loaded. */
public class ServerPluginManager {

    /** True where the servlet API is there; the host sets it. */
    public static boolean IS_SERVLET_API = false;

    private static final ServerPluginManager INSTANCE = new ServerPluginManager();

    private final Map<Class<?>, List<Object>> extensions = new ConcurrentHashMap<>();

    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    public static ServerPluginManager getInstance() {
        return INSTANCE;
    }

    public <T> void register( Class<T> type, T extension ) {
        extensions.computeIfAbsent( type, t -> new CopyOnWriteArrayList<>() ).add( extension );
    }

    /**
     * @param type an extension type
     * @return a new list of the extensions registered for it
     */
    @SuppressWarnings( "unchecked" )
    public <T> List<T> get( Class<T> type ) {
        return new ArrayList<>( (List<T>)extensions.getOrDefault( type, List.of() ) );
    }

    /**
     * @param type an extension type of named extensions
     * @param name the name
     * @param required unused
     * @return the extension of that name, or null
     */
    public <T> T getSingleInstanceByName( Class<T> type, String name, boolean required ) {
        for( T extension : get( type ) ) {
            if( extension instanceof NamedExtension named && name.equals( named.getExtensionName() ) ) {
                return extension;
            }
        }
        return null;
    }

    /** @param pluginId a plug-in the host counts as loaded */
    public void setLoaded( String pluginId ) {
        loaded.add( pluginId );
    }

    /**
     * @param pluginId a plug-in
     * @param action runs only if that plug-in is loaded
     */
    public void runIfPluginLoaded( String pluginId, Runnable action ) {
        if( loaded.contains( pluginId ) ) {
            action.run();
        }
    }
}
