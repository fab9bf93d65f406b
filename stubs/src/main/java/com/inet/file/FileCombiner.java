// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.file;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Combines files into one. */
public class FileCombiner {

    /** One combined file: a MIME type and its parts in order. */
    public static class CombinedFile {
        private final String mimeType;

        private final List<URL> parts;

        public CombinedFile( String mimeType, URL[] urls ) {
            this.mimeType = mimeType;
            this.parts = new ArrayList<>( Arrays.asList( urls ) );
        }

        /**
         * @param anchor the class whose loader finds the resource
         * @param resource the resource path
         * @return this
         */
        public CombinedFile add( Class<?> anchor, String resource ) {
            URL url = anchor.getResource( resource );
            if( url == null ) {
                throw new IllegalArgumentException( "Missing resource " + resource );
            }
            parts.add( url );
            return this;
        }

        public String getMimeType() {
            return mimeType;
        }

        public List<URL> getParts() {
            return parts;
        }
    }
}
