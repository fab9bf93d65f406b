package com.inet.dashboard.widgets.user;

import com.inet.authentication.LoginListener;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.dashboard.api.AbstractSingleValueDashboardWidget;
import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.WidgetsUtils;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.http.ExpandableHttpSessionListener;
import com.inet.id.GUID;
import com.inet.lib.ui.UIBuilder;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpSession;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A dashboard widget that shows the number of users that have been active
 * within the last 3 minutes (approximately).
 * <p>A HTTP session is considered active, as long as it has been accessed less than 3 minutes (which is hardcoded)
 * ago, and a active user might have multiple active HTTP sessions.
 */
public class ActiveUserWidget extends AbstractSingleValueDashboardWidget
{
  private static final GUID adminGroupId = GUID.valueOf( "sys09dlmeidonrthlu42m0jcc" );

  /**
   * A registered widget.
   *
   * @param groupId the ID of the group whose active users should be counted
   * @param settings the widget settings
   */
  private record WidgetEntry( @Nonnull GUID groupId, @Nonnull Map<String, Object> settings )
  {
  }

  /**
   * Guarded by synchronizing on this map. refreshTask is only changed while holding that lock.
   */
  @Nonnull
  private final Map<@Nonnull ClientWidgetKey, @Nonnull WidgetEntry> widgetsByKey = new HashMap<>();

  /**
   * The timer used to frequently update the active user count, due to sessions becoming gradually inactive
   * in intervals.
   */
  private DefaultTimerTask refreshTask;

  /**
   * @param pluginManager Needed to register a {@link LoginListener}.
   */
  public ActiveUserWidget( @Nonnull ServerPluginManager pluginManager )
  {
    super( "activeUser", WidgetsUtils.MSG, "activeUser." );

    pluginManager.register( LoginListener.class, new LoginListener()
    {
      @Override
      public void userLoggedIn( @Nonnull UserAccount user, @Nonnull LoginProcessor loginProcessor )
      {
        // The whole map is passed, so every registered widget is refreshed on login and logout.
        updateActiveUsers( widgetsByKey, user.getID(), null );
      }

      @Override
      public void userLoggedOut( @Nonnull UserAccount user )
      {
        updateActiveUsers( widgetsByKey, null, user.getID() );
      }

    } );
  }

  @Override
  public @Nonnull String getCategory()
  {
    return WidgetsUtils.MSG.getMsg( "category.system" );
  }

  @Override
  public @Nonnull String getDisplayName()
  {
    return WidgetsUtils.MSG.getMsg( "activeUser.name" );
  }

  @Override
  public @Nonnull String getDescription()
  {
    return WidgetsUtils.MSG.getMsg( "activeUser.description" );
  }

  @Override
  public URL getIcon()
  {
    return getClass().getResource( "activeuser.svg" );
  }

  /**
   * Determines whether this widget can be shown.
   *
   * @return {@code true} if user has the {@link UsersAndGroups#PERMISSION_USERS_AND_GROUPS_MANAGER} permission
   */
  @Override
  public boolean isAvailable()
  {
    return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
  }

  /**
   * Creates a default title, which is the group name.
   */
  @Nonnull
  @Override
  public String getDefaultLabel( @Nonnull Map<String, Object> settings )
  {
    GUID groupId = GUID.valueOf( (String)settings.get( "usergroup" ) );
    if( groupId == null )
    {
      groupId = UsersAndGroups.GROUPID_ALLUSERS;
    }

    UserGroupManager groupManager = UserGroupManager.getInstance();
    UserGroupInfo group = groupManager.getGroup( groupId );
    // Falls back to an empty label when the configured group no longer exists.
    return group != null ? groupManager.getFullDisplayName( group ) : "";
  }

  @Override
  public void register( @Nonnull String clientID, @Nonnull DashboardWidgetDefinition widgetDefinition )
  {
    Map<String, Object> config = widgetDefinition.getSettings();
    GUID groupId = GUID.valueOf( (String)config.get( "usergroup" ) );
    // If no group ID results from the setting, all users are counted.
    if( groupId == null )
    {
      groupId = UsersAndGroups.GROUPID_ALLUSERS;
    }

    GUID widgetId = widgetDefinition.getID();
    var entry = new WidgetEntry( groupId, config );
    ClientWidgetKey key = new ClientWidgetKey( clientID, widgetId );

    // The put and the timer start share one lock, so concurrent registrations create only one
    // timer.
    synchronized( widgetsByKey )
    {
      widgetsByKey.put( key, entry );

      /*
       * Start the timer when the first widget is registered. The timer periodically
       * updates the widget values.
       */
      if( refreshTask == null )
      {
        refreshTask = new DefaultTimerTask()
        {
          @Override
          public void runImpl() throws Throwable
          {
            updateActiveUsers( widgetsByKey, null, null );
          }
        };
        // Sessions drop out of the 3-minute window without any event, so the count is refreshed
        // every 60 s. The displayed value can therefore lag by up to about a minute.
        DefaultTimer.getInstance().schedule( refreshTask, 60_000L, 60_000L );
      }
    }

    // ensure that this widget gets a value by running the task for this widget once
    updateActiveUsers( Map.of( key, entry ), null, null );
  }

  @Override
  public void unregister( @Nonnull String clientID, @Nonnull DashboardWidgetDefinition widgetDefinition )
  {
    synchronized( widgetsByKey )
    {
      widgetsByKey.remove( new ClientWidgetKey( clientID, widgetDefinition.getID() ) );
      // The timer stops with the last widget; a later register starts a new one.
      if( widgetsByKey.size() == 0 && refreshTask != null )
      {
        refreshTask.cancel();
        refreshTask = null;
      }
    }
  }

  @Override
  protected void appendSetting( @Nonnull UIBuilder ui )
  {
    ui.defaultValue( ui.group( "selection.group" ).select().filter( "usergroup", "options.usergroup" ), UsersAndGroups.GROUPID_ALLUSERS.toString() );
  }

  /**
   * Counts the users of the HTTP sessions that have been accessed within the last three minutes
   * in a thread pool task and sends the count per group to the given widgets.
   */
  void updateActiveUsers( @Nonnull Map<@Nonnull ClientWidgetKey, @Nonnull WidgetEntry> widgetsByKey,
                          @Nullable GUID loggingInUserId, @Nullable GUID loggingOutUserId )
  {
    // The count runs on the common pool, so login, logout and register callers never wait for the
    // session scan. Values are sent from a pool thread.
    ForkJoinPool.commonPool().execute( () -> {
      // find all defined groups and their widget entries
      UserGroupManager groupManager = UserGroupManager.getInstance();
      Map<UserGroupInfo, List<Entry<ClientWidgetKey, WidgetEntry>>> widgetEntriesByGroup = new HashMap<>();
      // Only the widget snapshot is taken under the lock; the session scan and the sending run
      // without holding it.
      synchronized( widgetsByKey )
      {
        for( Entry<ClientWidgetKey, WidgetEntry> e : widgetsByKey.entrySet() )
        {
          // A group that no longer exists resolves to null. HashMap accepts a null key, so all
          // widgets of deleted groups end up under that key and get an error instead of a count.
          widgetEntriesByGroup.computeIfAbsent( groupManager.getGroup( e.getValue().groupId ),
                                                k -> new ArrayList<>() ).add( e );
        }
      }

      /*
       * Compute the active user count
       */
      long activeTimestamp = System.currentTimeMillis() - 180_000; // 3 minutes
      // Copied because it is cleared after the first matching session. Only one session of a
      // logging-out user is skipped, so the user still counts as active while another of their
      // sessions was accessed within the window.
      GUID finalLoggingOutUserId = loggingOutUserId;
      Collection<HttpSession> activeSessions = ExpandableHttpSessionListener.getActiveSessions();
      HashSet<GUID> activeUsers = new HashSet<>();

      for( HttpSession session : activeSessions )
      {
        // Example: at 1,000,000 ms the cut-off is 820,000 ms, and a session last accessed at
        // 819,999 ms is ignored.
        if( session.getLastAccessedTime() < activeTimestamp )
        {
          continue;
        }
        LoginProcessor loginProcessor = LoginManager.getLoginProcessor( session );
        if( loginProcessor != null )
        {
          GUID userAccountId = loginProcessor.getUserAccountID();
          if( userAccountId != null )
          {
            if( userAccountId.equals( finalLoggingOutUserId ) )
            {
              // if the user logged out, make sure not to include his session as active
              finalLoggingOutUserId = null;
              continue;
            }
            activeUsers.add( userAccountId );
          }
        }
      }
      // The set ignores duplicates, so the new user is counted once even if one of their sessions
      // was already found.
      if( loggingInUserId != null )
      {
        // the user who just logged in counts as active
        activeUsers.add( loggingInUserId );
      }

      /*
       * Count the active users per group
       */
      for( Entry<UserGroupInfo, List<Entry<ClientWidgetKey, WidgetEntry>>> e : widgetEntriesByGroup.entrySet() )
      {
        UserGroupInfo groupInfo = e.getKey();
        if( groupInfo == null )
        {
          // group was deleted
          for( Entry<ClientWidgetKey, WidgetEntry> l : e.getValue() )
          {
            sendError( l.getKey(), WidgetsUtils.MSG.getMsg( "activeUser.groupdeleted" ) );
          }
          continue;
        }
        GUID groupId = groupInfo.getID();

        int activeUserCount;
        if( UsersAndGroups.GROUPID_ALLUSERS.equals( groupId ) )
        {
          activeUserCount = activeUsers.size();
        }
        else if( adminGroupId.equals( groupId ) )
        {
          // For this group, each active user's group list is checked instead of the group's member
          // IDs. That costs one lookup per active user.
          activeUserCount = 0;
          for( GUID userId : activeUsers )
          {
            if( groupManager.getGroupsForUser( userId ).stream().anyMatch( g -> g.getID().equals( groupInfo.getID() ) ) )
            {
              activeUserCount++;
            }
          }
        }
        else
        {
          // For other groups, the group's member IDs are intersected with the active set.
          activeUserCount = (int)groupInfo.getMemberIDs().stream().filter( activeUsers::contains ).count();
        }

        for( Entry<ClientWidgetKey, WidgetEntry> l : e.getValue() )
        {
          // Widgets of the same group get the same count, each with its own settings.
          sendValue( l.getKey(), activeUserCount, l.getValue().settings );
        }
      }
    } );
  }
}
