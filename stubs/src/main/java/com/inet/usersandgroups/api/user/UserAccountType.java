// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.usersandgroups.api.user;

/** Kinds of user accounts. */
public enum UserAccountType {
    Standard, Temp
}
