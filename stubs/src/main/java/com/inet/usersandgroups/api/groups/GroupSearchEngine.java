// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.usersandgroups.api.groups;

import com.inet.id.GUID;
import com.inet.search.command.SearchCommand;
import com.inet.usersandgroups.UsersAndGroups;

import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/** Searches the groups by name. */
public class GroupSearchEngine {

    /**
     * @param command the search; its term is matched against the group names, "" matches all
     * @return the IDs of the matching groups
     */
    public Set<GUID> simpleSearch( SearchCommand command ) {
        String term = command.getTerm().toLowerCase( Locale.ROOT );
        return UsersAndGroups.groups().values().stream().filter( g -> g.getDisplayName().toLowerCase( Locale.ROOT ).contains( term ) )
                             .map( UserGroupInfo::getID ).collect( Collectors.toSet() );
    }
}
