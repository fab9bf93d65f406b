// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.usersandgroups.api.ui;

/** The kind of a principal. */
public enum Type {
    user, group
}
