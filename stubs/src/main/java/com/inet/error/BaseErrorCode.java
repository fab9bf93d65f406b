// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.error;

/** Error codes. */
public enum BaseErrorCode {
    UserLoginRequired
}
