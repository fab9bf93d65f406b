// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.usersandgroups;

import com.google.gson.Gson;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Users, groups and their permissions, read from the users file: the file the setting "host.users" names, else
 * users.json of stubs/.
 */
public class UsersAndGroups {

    public static final GUID GROUPID_ALLUSERS = new GUID( "sys0allusers0000000000000" );

    public static final GUID GROUPID_ADMIN = new GUID( "sys09dlmeidonrthlu42m0jcc" );

    public static final Permission PERMISSION_USERS_AND_GROUPS_MANAGER = new Permission( "usersandgroups.manager" );

    public static final Permission PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN = new Permission( "usersandgroups.manageradmin" );

    private static final Map<GUID, UserAccount> USERS = new ConcurrentHashMap<>();

    private static final Map<GUID, UserGroupInfo> GROUPS = new ConcurrentHashMap<>();

    private record FileUser(String id, String login, String name, String password, List<String> groups, List<String> permissions) {
    }

    private record FileGroup(String id, String name, String parent) {
    }

    private record UsersFile(List<FileUser> users, List<FileGroup> groups) {
    }

    /**
     * Reads the users file again, replacing what was read before.
     */
    public static synchronized void load() {
        String setting = System.getProperty( "host.users" );
        try( InputStream in = setting != null ? Files.newInputStream( Path.of( setting ) ) : UsersAndGroups.class.getResourceAsStream( "/users.json" ) ) {
            UsersFile file = new Gson().fromJson( new InputStreamReader( in, StandardCharsets.UTF_8 ), UsersFile.class );
            USERS.clear();
            GROUPS.clear();
            for( FileGroup g : file.groups() ) {
                GROUPS.put( new GUID( g.id() ), new UserGroupInfo( new GUID( g.id() ), g.parent() == null ? null : new GUID( g.parent() ), g.name() ) );
            }
            for( FileUser u : file.users() ) {
                HashSet<GUID> groups = new HashSet<>();
                u.groups().forEach( g -> groups.add( new GUID( g ) ) );
                USERS.put( new GUID( u.id() ), new UserAccount( new GUID( u.id() ), u.login(), u.name(), u.password(), groups, new HashSet<>( u.permissions() ) ) );
            }
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }

    /** @return the live users, read on first use */
    public static Map<GUID, UserAccount> users() {
        if( GROUPS.isEmpty() ) {
            load();
        }
        return USERS;
    }

    /** @return the live groups, read on first use */
    public static Map<GUID, UserGroupInfo> groups() {
        if( GROUPS.isEmpty() ) {
            load();
        }
        return GROUPS;
    }

    /**
     * @param group a group
     * @return its name with the names of its parents
     */
    public static String getFullGroupDisplayName( UserGroupInfo group ) {
        return UserGroupManager.getInstance().getFullDisplayName( group );
    }
}
