// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.usersandgroups.api.ui.fields.values;

/** A group membership entry. */
public class MemberParent {
}
