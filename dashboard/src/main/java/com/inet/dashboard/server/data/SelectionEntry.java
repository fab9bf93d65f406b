package com.inet.dashboard.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.ui.Type;

/**
 * This class is used to send and get a selected user or group from the user interface
 *
 */
@JsonData
public class SelectionEntry
{
    private GUID id;

    private Type type;

    private boolean canwrite;

    private String displayname;

    private boolean haspermission;

    /**
     * Create a new object
     */
    public SelectionEntry()
    {
    }

    /**
     * create a new entry with the given values
     * 
     * @param id id of user or group
     * @param type type of entry
     * @param displayname the current name of the user or group
     * @param canwrite grant write access
     * @param hasPermission if a permission to table is granted
     */
    public SelectionEntry( GUID id, Type type, String displayname, boolean canwrite, boolean hasPermission )
    {
        // Note the parameter order: displayname comes before canwrite.
        this.id = id;
        this.type = type;
        this.canwrite = canwrite;
        this.displayname = displayname;
        this.haspermission = hasPermission;
    }

    /**
     * create entry for hash id.
     * 
     * @param hash hash id
     * @param displayName the current name of the hash user or group if known
     * @param canwrite grant write access
     * @param hasPermission if a permission to table is already granted
     */
    public SelectionEntry( Hash hash, String displayName, boolean canwrite, boolean hasPermission )
    {
        // Id and type are taken from the hash, so a null hash throws NullPointerException.
        this.id = hash.getId();
        this.type = hash.getType();
        this.displayname = displayName;
        this.haspermission = hasPermission;
        this.canwrite = canwrite;
    }

    /**
     * Get the hash id form the internal data
     * 
     * @return a hash of the id and type
     */
    public Hash getHash()
    {
        // Any type other than group, including null, is treated as a user. An entry built from a
        // group hash returns a group hash again.
        if( type != null && type.equals( Type.group ) )
        {
            return Hash.forGroup( id );
        }
        return Hash.forUser( id );
    }

    /**
     * The id in the database
     * 
     * @return the id
     */
    public GUID getId()
    {
        return id;
    }

    /**
     * Set the id
     * 
     * @param id the id
     */
    public void setId( GUID id )
    {
        this.id = id;
    }

    /**
     * The database type
     * 
     * @return the type
     */
    public Type getType()
    {
        return type;
    }

    /**
     * Set the type
     * 
     * @param type the type
     */
    public void setType( Type type )
    {
        this.type = type;
    }

    /**
     * If a dashboard is allowed to be written
     * 
     * @return true if it can be written, false otherwise
     */
    public boolean isCanWrite()
    {
        return canwrite;
    }

    /**
     * Set if a dashboard is allowed to be written
     * 
     * @param canwrite true if it can be written
     */
    public void setCanWrite( boolean canwrite )
    {
        this.canwrite = canwrite;
    }

    /**
     * Get the display name
     * 
     * @return current display name
     */
    public String getDisplayname()
    {
        return displayname;
    }

    /**
     * Set the display name
     * 
     * @param displayname the display name
     */
    public void setDisplayname( String displayname )
    {
        this.displayname = displayname;
    }

    /**
     * Current state of usage of this entry
     * 
     * @return true if the entry is granted to access a table
     */
    public boolean hasPermission()
    {
        return haspermission;
    }

    /**
     * set the granted state
     * 
     * @param hasPermission true if a grant to access table exists
     */
    public void setPermission( boolean hasPermission )
    {
        this.haspermission = hasPermission;
    }
}
