// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.classloader;

import com.inet.http.servlet.ClientLocale;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Texts of a resource bundle with MessageFormat arguments; a missing bundle or key gives the key. */
public class I18nMessages {

    private final String bundleName;

    private final ClassLoader loader;

    public I18nMessages( String bundleName, Class<?> anchor ) {
        this.bundleName = bundleName;
        this.loader = anchor.getClassLoader();
    }

    private String lookup( Locale locale, String key ) {
        try {
            return ResourceBundle.getBundle( bundleName, locale, loader ).getString( key );
        } catch( MissingResourceException e ) {
            return null;
        }
    }

    public String getMsg( String key, Object... args ) {
        return getMsg( ClientLocale.getThreadLocale(), key, args );
    }

    public String getMsg( Locale locale, String key, Object... args ) {
        String text = lookup( locale, key );
        if( text == null ) {
            return key;
        }
        return args == null || args.length == 0 ? text : new MessageFormat( text, locale ).format( args );
    }

    public boolean hasMsg( String key, Locale locale ) {
        return lookup( locale, key ) != null;
    }
}
