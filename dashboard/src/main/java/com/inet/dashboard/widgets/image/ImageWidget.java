package com.inet.dashboard.widgets.image;

import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.DashboardWidget;
import com.inet.dashboard.api.WidgetsUtils;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIGroup;
import com.inet.lib.util.StringFunctions;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * This is a simple widget to show an image.
 * <p>
 * The source can be
 * <ul>
 * <li>an image from a HTTP(S) server
 * <li>an embedded image (data:)
 * </ul>
 * It is possible to control how the image is scaled inside the widget area.
 */
public class ImageWidget implements DashboardWidget
{

  private final Map<GUID, ImageRefresher> refreshers = new ConcurrentHashMap<>();
  /**
   * Keyed by definition ID. The sets are concurrent because the timer thread reads them while
   * clients change them.
   */
  private final Map<GUID, Set<ClientWidgetKey>> clientKeys = new ConcurrentHashMap<>();

  /**
   * Internal name used in the dashboard widget json.
   */
  @Nonnull
  @Override
  public String getExtensionName()
  {
    return "image";
  }

  /**
   * Name of the widget
   */
  @Nonnull
  @Override
  public String getDisplayName()
  {
    return WidgetsUtils.MSG.getMsg("image.name");
  }

  /**
   * Description of widget
   */
  @Nonnull
  @Override
  public String getDescription()
  {
    return WidgetsUtils.MSG.getMsg("image.description");
  }

  /**
   * Icon of widget
   */
  @Override
  public URL getIcon()
  {
    return getClass().getResource("image.svg");
  }

  /**
   * The client renderer.
   */
  @Nonnull
  @Override
  public String getRenderer(@Nonnull Map<String, Object> settings)
  {
    return "dashboard-widget-image";
  }

  /**
   * This Method required to add a listener or send initial data to the client.
   */
  @Override
  public void register(@Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition)
  {
    final ClientWidgetKey clientWidget = new ClientWidgetKey(clientID, definition.getID());
    String url = (String)definition.getSettings().get("url");
    if (StringFunctions.isEmpty(url))
    {
      // no URL configured, show the error message on client side
      sendError(clientWidget, WidgetsUtils.MSG.getMsg("image.invaliurl"));
      return;
    }
    // The interval is a period in milliseconds as text, or "never", which is the default and
    // schedules no timer.
    String refresh = (String)definition.getSettings().getOrDefault("interval", "never");
    // Register and unregister hold this lock, so one refresher is made per definition and a
    // client added here is never dropped together with a set that unregister empties.
    synchronized (refreshers)
    {
      clientKeys.computeIfAbsent(definition.getID(), id -> ConcurrentHashMap.newKeySet()).add(clientWidget);
      // Only the first client of a definition creates the refresher. Later clients reuse its URL and
      // interval.
      ImageRefresher refresher = refreshers.get(definition.getID());
      if (refresher == null)
      {
        var newRefresher = new ImageRefresher(url, refresh);
        newRefresher.schedule(new DefaultTimerTask()
        {

          @Override
          public void runImpl() throws Throwable
          {
            // The set is copied so sending iterates a snapshot while clients register or unregister.
            var clients = new HashSet<>(clientKeys.getOrDefault(definition.getID(), Set.of()));
            var currentRefresher = refreshers.get(definition.getID());
            if (currentRefresher == null)
            {
              // the last client left while this run was due
              return;
            }
            // One timestamp per run, so every client of this definition receives the same URL.
            String cacheBustedUrl = cacheBustedUrl(currentRefresher.getSource());
            for (var key : clients)
            {
              sendData(key, () -> cacheBustedUrl);
            }
          }
        });
        refreshers.put(definition.getID(), newRefresher);
      }
    }
    // Sent at once because a timed refresh comes only after one full interval, or never.
    sendData(clientWidget, () -> cacheBustedUrl(url));
  }

  private String cacheBustedUrl(String url)
  {
    if (StringFunctions.isEmpty(url))
    {
      return "";
    }
    // data: URLs are returned unchanged, because appended text would become part of the embedded
    // data.
    if (url.toLowerCase().startsWith("data:"))
    {
      return url;
    }
    return url + (url.contains("?") ? "&" : "?") + "__widget_cb_9f2d4c__=" + System.currentTimeMillis();
  }

  /**
   * Sets additional parameters for the client renderer.
   * 
   * @see DashboardWidget#getRendererOptions(Map)
   * @param settings instance settings
   * @return the map with additional parameters. Can be empty if there any are
   *         not required.
   */
  @Nonnull
  @Override
  public Map<String, Object> getRendererOptions(@Nonnull Map<String, Object> settings)
  {
    Map<String, Object> options = DashboardWidget.super.getRendererOptions(settings);
    options.put("scale", (String)settings.getOrDefault("scale", "contain"));
    return options;
  }

  /**
   * If this method is called, the client is no longer registered. The refresh
   * timer is stopped when no client of the widget remains.
   */
  @Override
  public void unregister(@Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition)
  {
    ClientWidgetKey clientWidget = new ClientWidgetKey(clientID, definition.getID());
    synchronized (refreshers)
    {
      Set<ClientWidgetKey> clients = clientKeys.get(definition.getID());
      if (clients != null)
      {
        clients.remove(clientWidget);
        // Once the last client of a definition leaves, its refresher is stopped and dropped. The
        // next register builds one from the current settings.
        if (clients.isEmpty())
        {
          clientKeys.remove(definition.getID());
          ImageRefresher remove = refreshers.remove(definition.getID());
          if (remove != null)
          {
            remove.stop();
          }
        }
      }
    }
  }

  /**
   * Get the UIBuilder for the settings view: the interface to edit the URL,
   * the scaling and the refresh interval.
   */
  @Override
  public UIBuilder getSettingsUI()
  {
    // create the settings interface
    UIBuilder uiBuilder = new UIBuilder(WidgetsUtils.MSG, "image.");
    DashboardWidget.super.appendBaseSettings(uiBuilder);
    UIGroup group = uiBuilder.group("imagegroup");
    group.input().text("url");

    uiBuilder.validator((m) -> {
      String url = m.get("url");
      if (url == null || url.isEmpty())
      {
        throw new ClientMessageException(WidgetsUtils.MSG.getMsg("image.invaliurl"));
      }
      try
      {
        // The scheme is read from the URI, because a data: URI has no URL handler. Besides http and
        // https, data: is accepted here for embedded images.
        String protocol = new URI(url).getScheme();
        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)
            && !"data".equalsIgnoreCase(protocol))
        {
          throw new ClientMessageException(WidgetsUtils.MSG.getMsg("image.invaliurl"));
        }
      }
      catch (URISyntaxException ex)
      {
        throw new ClientMessageException(WidgetsUtils.MSG.getMsg("image.invaliurl"));
      }
    });
    // Scaling options, with contain as the default, which matches getRendererOptions.
    uiBuilder.defaultValue(group.select().optionsFromKeys("scale",
                                                          Arrays.asList("none", "fill", "contain", "cover")),
                           "contain");
    // Intervals in ms: 1 min, 10 min, 30 min, 1 h, 2 h and 24 h. The largest, 86400000, fits in an
    // int.
    uiBuilder.defaultValue(group
                                .select()
                                .optionsFromKeys("interval",
                                                 Arrays.asList("never", "60000", "600000", "1800000", "3600000", "7200000",
                                                         "86400000")),
                           "never");
    return uiBuilder;
  }

  @Nonnull
  @Override
  public String getCategory()
  {
    return WidgetsUtils.MSG.getMsg("category.system");
  }

  /**
   * Holds the source URL and interval fixed at creation for one widget definition.
   */
  private static class ImageRefresher
  {

    private final String interval;

    private final String source;

    private DefaultTimerTask refreshTask;

    public ImageRefresher(String url, String interval)
    {
      super();
      this.source = url;
      this.interval = interval;

    }

    /**
     * Any earlier task is cancelled first. With "never" no task is kept, so stop has nothing to
     * cancel.
     */
    private void schedule(DefaultTimerTask refresherTask)
    {
      if (refreshTask != null)
      {
        refreshTask.cancel();
      }
      if (!"never".equals(interval))
      {
        this.refreshTask = refresherTask;
        int period = Integer.parseInt(interval);
        // Delay equals period, so the first refresh comes one full interval after scheduling.
        DefaultTimer.getInstance().schedule(refresherTask, period, period);
      }
      else
      {
        this.refreshTask = null;
      }
    }

    public String getSource()
    {
      return source;
    }

    /**
     * Can be called repeatedly; after the first call refreshTask is null.
     */
    private void stop()
    {
      if (refreshTask != null)
      {
        refreshTask.cancel();
        refreshTask = null;
      }
    }

  }
}
