// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.shared.utils;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** TLS sockets that accept every certificate, for reading a server's certificate. */
public class TrustAllSSLSocketFactory {

    /** @return a factory of TLS sockets that trust any certificate */
    public static SSLSocketFactory getDefault() {
        try {
            SSLContext context = SSLContext.getInstance( "TLS" );
            context.init( null, new TrustManager[] { new X509TrustManager() {
                @Override
                public void checkClientTrusted( X509Certificate[] chain, String authType ) {
                }

                @Override
                public void checkServerTrusted( X509Certificate[] chain, String authType ) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            } }, null );
            return context.getSocketFactory();
        } catch( GeneralSecurityException e ) {
            throw new IllegalStateException( e );
        }
    }
}
