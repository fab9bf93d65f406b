/*
 * Answers a dashboard search for active user groups and users whose names contain a search term,
 * and builds one response that lists groups first and then users. Groups come from the group
 * search engine, are filtered to active ones and sorted by full display name. Users come from a
 * user search capped at the requested target size. The client sends the last modification times it
 * already knows, and full details are sent only for entries that are new or have changed. Every
 * listed entry still gets its current timestamp, so the client can tell which cached details are
 * still current.
 */
package com.inet.dashboard.server.handler;

import com.inet.annotations.JsonData;
import com.inet.dashboard.server.DashboardModule;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fields.values.MemberChild;
import com.inet.usersandgroups.api.ui.fields.values.MemberParent;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Returns the groups and users matching a search term, together with their last modification times
 * and the details of all entries the client does not know in their current state yet.
 */
public class GetUserAndGroups extends ServiceMethod<GetUserAndGroups.GetUserAndGroupsRequest, GetUserAndGroups.GetUserAndGroupsResponse>
{

    @Override
    public String getMethodName() {
        // This name is also the first part of the search ID built in getUsersAndGroups, which
        // keeps this method's user searches apart from those of other service methods.
        return "dashboard_getusersandgroups";
    }

    /**
     * Builds the response in two passes: first every matching active group, then at most
     * targetSize users. Both passes fill the same orderedList, responseLastModifieds and details
     * maps, so the order of the passes fixes the order the client sees.
     */
    public GetUserAndGroupsResponse getUsersAndGroups( @Nonnull HttpServletRequest req,
                                                       @Nonnull HttpServletResponse resp,
                                                       GetUserAndGroupsRequest data ) throws IOException
    {
        String searchTerm = data.getSearchTerm( );
        if ( searchTerm == null )
        {
            // An absent term becomes an empty string so that neither search gets a null term.
            searchTerm = "";
        }

        // A target size of zero or less falls back to 50 users, for example a request with
        // targetSize 0 or -3 gets at most 50 users.
        int targetSize = data.getTargetSize( ) > 0 ? data.getTargetSize( ) : 50;
        // May be null when the client knows nothing yet; both lookups below treat that as "nothing
        // known" and send full details.
        HashMap<Hash, Long> lastModifieds = data.getKnownLastModifieds( );
        ArrayList<Hash> orderedList = new ArrayList<>( );
        HashMap<Hash, Long> responseLastModifieds = new HashMap<>( );
        HashMap<Hash, Details> details = new HashMap<>( );
        // The ID joins the method name, the HTTP session ID and the optional client search ID, for
        // example "dashboard_getusersandgroups_" + session + "a1". Each session and client search
        // therefore gets its own search ID.
        SearchID searchID = new SearchID( getMethodName( ) + "_" + req.getSession( ).getId( ) + ( data.getSearchID( ) != null ? data.getSearchID( ) : "" ) );
        // Counts only the users actually added to the response, not the raw search hits.
        int userCount = 0;
        boolean hasMore = false;

        UserGroupManager userGroupManager = UserGroupManager.getInstance( );
        UserManager userManager = UserManager.getInstance( );

        // Search for groups containing the given search term
        SearchCommand searchCommand = new SearchCommand( "groupname", SearchCondition.SearchTermOperator.Contains, searchTerm );
        // Only group names are matched here; all active matches are included, because targetSize
        // limits users only.
        Set<GUID> groupIds = userGroupManager.getSearchEngine( ).simpleSearch( searchCommand );

        List<UserGroupInfo> groups = new ArrayList<>( );

        // Collect all valid (active) groups matching the search
        groupIds.stream( ).forEach( id -> {
            // An ID from the search may no longer resolve to a group, so null and inactive groups
            // are dropped before sorting.
            UserGroupInfo group = userGroupManager.getGroup( id );
            if ( group != null && group.isActive( ) )
            {
                groups.add( group );
            }
        } );

        // Sort groups alphabetically by their full display name (case-insensitive)
        groups.sort( ( a, b ) -> String.CASE_INSENSITIVE_ORDER.compare( UsersAndGroups.getFullGroupDisplayName( a ), UsersAndGroups.getFullGroupDisplayName( b ) ) );

        // Process each group for response details
        groups.forEach( group -> {

            if ( group != null && group.isActive( ) )
            {
                // Create a hash for the group
                Hash groupHash = new Hash( Type.group, group.getID( ) );
                // The list position is the display order, and groups are added before any user.
                orderedList.add( groupHash );

                long lastModified = group.getLastModified( );
                // Each listed entry gets its timestamp here, whether or not its details are sent
                // below.
                responseLastModifieds.put( groupHash, lastModified );

                // Check if details for this group are already known
                Long knownLastModified = lastModifieds == null ? null : lastModifieds.get( groupHash );
                // The Long is unboxed for the comparison; this line is reached only when it is
                // non-null. A group whose timestamp equals the known one gets no Details entry.
                if ( knownLastModified == null || knownLastModified != lastModified )
                {
                    // Extract group type and level (parentID != null increases level)
                    GroupType groupType = group.getType( );
                    // The level is 0 for a top-level group and 1 for any group that has a parent,
                    // whatever the nesting depth.
                    int level = group.getParentID( ) == null ? 0 : 1;

                    // Create and store details for this group
                    Details groupDetail = new Details( group.getDisplayName( ), null, lastModified, groupType.getName( ), level );
                    String fullDisplayName = UsersAndGroups.getFullGroupDisplayName( group );
                    groupDetail.setFullDisplayName( fullDisplayName );
                    details.put( groupHash, groupDetail );
                }
            }
        } );

        // Search for users as long as the target size is not reached
        if ( userCount < targetSize )
        {
            // One more entry than still needed is requested so that an overflow can be detected.
            // With targetSize 50 and userCount 0, up to 51 entries are asked for.
            List<SearchResultEntry> entries = userManager.searchAsUser( searchTerm, Collections.emptyList( ),
                                                                        Collections.emptyList( ),
                                                                        targetSize - userCount + 1, searchID ).getEntries( );
            // If 51 entries come back while 50 are still needed, limitExceeded is true, hasMore
            // becomes true and only the first 50 entries are looked at.
            boolean limitExceeded = entries.size( ) > targetSize - userCount;
            hasMore = hasMore || limitExceeded;
            int max = limitExceeded ? targetSize - userCount : entries.size( );

            // Process each user for response details
            for ( int i = 0; i < max; i++ )
            {
                SearchResultEntry entry = entries.get( i );
                // The user search returns GUIDs as entry IDs, which this cast relies on.
                GUID id = (GUID)entry.getId( );

                UserAccount userAccount = userManager.getUserAccount( id );
                // Inactive and temporary accounts are skipped but still use up one of the max
                // slots, so fewer than max users can end up in the list.
                if ( userAccount != null && userAccount.isActive( ) && userAccount.getAccountType( ) != UserAccountType.Temp )
                {
                    Hash usersHash = new Hash( Type.user, id );
                    orderedList.add( usersHash );

                    long lastModified = userAccount.getLastModified( );
                    responseLastModifieds.put( usersHash, lastModified );

                    // Check if details for this user are already known
                    Long knownLastModified = lastModifieds == null ? null : lastModifieds.get( usersHash );
                    // Here the boxed timestamp is compared with equals, which boxes lastModified,
                    // with the same result as the unboxed check used for groups.
                    if ( knownLastModified == null || !knownLastModified.equals( lastModified ) )
                    {
                        // Extract user type; users always have level 0
                        UserAccountType userType = userAccount.getAccountType( );
                        int level = 0;

                        // Create and store details for this user
                        Details userDetail = new Details( entry.getFirstResultLine( ), entry.getSecondResultLine( ), lastModified, userType.name( ),
                                                          level );
                        userDetail.setFullDisplayName( entry.getFirstResultLine( ) );
                        // The dashboard administration permission is checked only for users whose
                        // details are being sent.
                        userDetail.setHasDashboardPermission( SystemPermissionChecker.hasAnyPermission( id, new Permission[] { DashboardModule.ADMINISTRATION_PERMISSION } ) );
                        details.put( usersHash, userDetail );
                    }
                    userCount++;
                }
            }
        }

        // Return the response containing the collected data
        return new GetUserAndGroupsResponse( data.getRequestNumber( ), hasMore, false, orderedList, responseLastModifieds, details );
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public GetUserAndGroupsResponse invoke(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, GetUserAndGroupsRequest data) throws IOException
    {
        // All the work is done in getUsersAndGroups, which receives the same arguments.
        return getUsersAndGroups( req, resp, data );
    }

    @JsonData
    public static class GetUserAndGroupsResponse
    {
        private int responseNumber;

        private boolean hasMore;

        private boolean limitExceeded;

        private ArrayList<Hash> orderedList;

        /**
         * Holds the current timestamp for every entry in orderedList.
         */
        private HashMap<Hash, Long> lastModifieds;

        /**
         * Holds only the entries whose timestamp differs from the one the client knows, or that
         * the client did not know.
         */
        private HashMap<Hash, Details> details;

        @SuppressWarnings("unused")
        private GetUserAndGroupsResponse()
        {
        }

        public GetUserAndGroupsResponse( int responseNumber,
                                         boolean hasMore,
                                         boolean limitExceeded,
                                         ArrayList<Hash> orderedList,
                                         HashMap<Hash, Long> lastModifieds,
                                         HashMap<Hash, Details> details )
        {
            this.responseNumber = responseNumber;
            this.hasMore = hasMore;
            this.limitExceeded = limitExceeded;
            this.orderedList = orderedList;
            this.lastModifieds = lastModifieds;
            this.details = details;
        }
    }

    @JsonData
    public static class GetUserAndGroupsRequest
    {
        private int requestNumber;

        /**
         * Maps each known group or user hash to the last modification time whose details the
         * client already has.
         */
        private HashMap<Hash, Long> knownLastModifieds;

        private String searchTerm;

        /**
         * Maximum number of users to return; zero or less means 50.
         */
        private int targetSize;

        /**
         * Optional part that is appended to the server-side search ID.
         */
        private String searchID;

        // For the request
        @SuppressWarnings("unused")
        GetUserAndGroupsRequest( int requestNumber,
                                 HashMap<Hash, Long> knownLastModifieds,
                                 String searchTerm,
                                 int targetSize,
                                 String searchID )
        {
            this.requestNumber = requestNumber;
            this.knownLastModifieds = knownLastModifieds;
            this.searchTerm = searchTerm;
            this.targetSize = targetSize;
            this.searchID = searchID;
        }

        @SuppressWarnings("unused")
        public GetUserAndGroupsRequest()
        {
        }

        public int getRequestNumber()
        {
            return requestNumber;
        }

        public HashMap<Hash, Long> getKnownLastModifieds()
        {
            return knownLastModifieds;
        }

        public String getSearchTerm()
        {
            return searchTerm;
        }

        public int getTargetSize()
        {
            return targetSize;
        }

        public String getSearchID()
        {
            return searchID;
        }
    }

    @JsonData
    public static class Details
    {
        private String displayName;

        private String fullDisplayName;

        private long lastModified;

        /**
         * For groups this holds the group type name and for users the account type name.
         */
        private String groupType;

        /**
         * 0 for users and top-level groups, 1 for groups that have a parent.
         */
        private int level;

        /**
         * Not set by getUsersAndGroups; only setParents fills it.
         */
        private List<MemberParent> parents;

        private List<MemberChild> children;

        /**
         * Null for groups; for users it is the second line of the search result.
         */
        private String secondLine;

        private boolean hasDashboardPermission;

        @SuppressWarnings("unused")
        private Details()
        {
        }

        public void setHasDashboardPermission( boolean hasDashboardPermission )
        {
            this.hasDashboardPermission = hasDashboardPermission;
        }

        public Details( String displayName, String secondLine, long lastModified, String groupType, int level )
        {
            this.displayName = displayName;
            this.secondLine = secondLine;
            this.lastModified = lastModified;
            this.groupType = groupType;
            this.level = level;
        }

        @SuppressWarnings("unused")
        public String getDisplayName()
        {
            return displayName;
        }

        public void setDisplayName( String displayName )
        {
            this.displayName = displayName;
        }

        public void setParents( List<MemberParent> parents )
        {
            this.parents = parents;
        }

        public void setChildren( List<MemberChild> children )
        {
            this.children = children;
        }

        public void setFullDisplayName( String fullDisplayName )
        {
            this.fullDisplayName = fullDisplayName;
        }
    }

}
