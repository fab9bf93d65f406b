// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.permissions;

import com.inet.error.BaseErrorCode;

/** The current user may not do this. */
public class AccessDeniedException extends RuntimeException {

    public AccessDeniedException( BaseErrorCode code, String message ) {
        super( message == null || message.isEmpty() ? code.name() : message );
    }
}
