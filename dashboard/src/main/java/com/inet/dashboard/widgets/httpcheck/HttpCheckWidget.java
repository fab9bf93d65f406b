package com.inet.dashboard.widgets.httpcheck;

import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.DashboardWidget;
import com.inet.dashboard.api.WidgetsUtils;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.http.ClientMessageException;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIGroup;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Server-side implementation of the HTTP check widget.
 * <p>
 * The widget checks the configured URL in a background thread. The status is
 * <ul>
 * <li>green, when the GET request is successful, the
 * response code is {@code 200}</li>
 * <li>yellow, when the GET request is successful, the
 * response code is not {@code 200}</li>
 * <li>red, when the URL cannot be reached or an error
 * occurs</li>
 * </ul>
 * The last HTTP status is shown as widget note.
 * <p>
 * URL checks are performed periodically (once an hour). A single timer checks
 * each distinct URL once and updates all widget instances registered for it.
 */
public class HttpCheckWidget implements DashboardWidget
{

  /**
   * Maps each widget instance to its parsed URL. Several keys may share one URL.
   */
  private final Map<@Nonnull ClientWidgetKey, @Nonnull URL> keyUrls = new HashMap<>();

  /**
   * Null while no widget is registered.
   */
  private DefaultTimerTask refreshTask;

  /**
   * @return Returns the internal name used in the dashboard widget JSON.
   */
  @Nonnull
  @Override
  public String getExtensionName()
  {
    return "httpCheck";
  }

  /**
   * @return Returns the category "System" in which the widget is listed in the
   *         Add-Widget wizard.
   */
  @Nonnull
  @Override
  public String getCategory()
  {
    return WidgetsUtils.MSG.getMsg("category.system");
  }

  /**
   * @return Returns the translated name of the widget.
   */
  @Nonnull
  @Override
  public String getDisplayName()
  {
    return WidgetsUtils.MSG.getMsg("httpCheck.name");
  }

  /**
   * @return Returns the translated description of the widget.
   */
  @Nonnull
  @Override
  public String getDescription()
  {
    return WidgetsUtils.MSG.getMsg("httpCheck.description");
  }

  /**
   * @return Returns the icon of the widget.
   */
  @Override
  public URL getIcon()
  {
    return getClass().getResource("httpcheck.svg");
  }

  /**
   * @return Returns the client renderer. The "traffic light" widget is reused
   *         and displays the HTTP status as colored light with a note.
   */
  @Nonnull
  @Override
  public String getRenderer(@Nonnull Map<String, Object> settings)
  {
    return "dashboard-widget-trafficlight";
  }

  /**
   * Register a widget instance. The URL group is scheduled hourly and
   * additionally checked immediately once.
   */
  @Override
  public void register(@Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition)
  {
    final ClientWidgetKey key = new ClientWidgetKey(clientID, definition.getID());
    URL url;
    try
    {
      url = parseUrl((String)definition.getSettings().get("url"));
    }
    catch (ClientMessageException e)
    {
      // missing or invalid URL, show the message on client side
      sendError(key, e.getMessage());
      return;
    }
    // This lock guards both keyUrls and refreshTask, because the timer thread reads the map while
    // register and unregister change it.
    synchronized (keyUrls)
    {
      keyUrls.put(key, url);
      if (refreshTask == null)
      {
        refreshTask = new DefaultTimerTask()
        {
          @Override
          public void runImpl() throws Throwable
          {
            // Each distinct URL is requested once per run. For example, three widgets on two URLs
            // cause two requests.
            for (var entry : groupByUrl().entrySet())
            {
              checkAndSend(entry.getKey(), entry.getValue());
            }
          }
        };
        // Delay and period are 3600000 ms, one hour, so the first timed check runs an hour after
        // the first registration.
        DefaultTimer.getInstance().schedule(refreshTask, 3600000L, 3600000L);
      }
    }

    // check the URL once to show a value also if the hourly timer did not
    // trigger yet
    ForkJoinPool.commonPool().execute(() -> checkAndSend(url, List.of(key)));
  }

  /**
   * Unregister a widget instance.
   */
  @Override
  public void unregister(@Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition)
  {
    synchronized (keyUrls)
    {
      keyUrls.remove(new ClientWidgetKey(clientID, definition.getID()));
      // The shared timer is cancelled only when the last widget instance is gone; the next
      // register then creates a new task.
      if (keyUrls.isEmpty() && refreshTask != null)
      {
        refreshTask.cancel();
        refreshTask = null;
      }
    }
  }

  /**
   * Settings: only the URL, no period.
   */
  @Nullable
  @Override
  public UIBuilder getSettingsUI()
  {
    UIBuilder uiBuilder = new UIBuilder(WidgetsUtils.MSG, "httpCheck.");
    appendBaseSettings(uiBuilder);
    UIGroup group = uiBuilder.group("group");
    group.input().text("url");
    // Uses the same parsing as register, so a URL accepted here is also accepted at registration.
    uiBuilder.validator(settings -> parseUrl(settings.get("url")));
    return uiBuilder;
  }

  /**
   * Checking URLs is a admin feature.
   */
  @Override
  public boolean isAvailable()
  {
    // The widget is offered only to users with the CONFIGURATION permission.
    return SystemPermissionChecker.checkAccess(Permission.CONFIGURATION);
  }

  @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Only admins can set the widget URL")
  private void checkAndSend(@Nonnull URL url, @Nonnull List<@Nonnull ClientWidgetKey> clientWidgetKeys)
  {
    HttpURLConnection connection = null;
    try
    {
      connection = (HttpURLConnection)url.openConnection();
      // The connect and read timeouts are each 5000 ms, so one unreachable URL holds the timer for
      // at most about 10 s.
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(5000);
      connection.setRequestMethod("GET");
      // This sends the request. Any code other than 200, including 204 or an unfollowed redirect,
      // gives yellow. A network failure throws IOException and gives red.
      int responseCode = connection.getResponseCode();

      // All widgets registered for this URL share one supplier, so one request serves them all.
      var status = (Supplier<Object>)() -> statusData(//
                                                                       responseCode == HttpURLConnection.HTTP_OK
                                                                           ? "green"
                                                                           : "yellow", //
                                                                       WidgetsUtils.MSG.getMsg("httpCheck.status",
                                                                                               responseCode)//
      );
      for (var widget : clientWidgetKeys)
      {
        sendData(widget, status);
      }
    }
    catch (IOException e)
    {
      var status = (Supplier<Object>)()
          -> statusData("red",
                        WidgetsUtils.MSG.getMsg("httpCheck.networkError",
                                                StringFunctions.getUserFriendlyErrorMessage(e)));
      for (var widget : clientWidgetKeys)
      {
        sendData(widget, status);
      }
    }
    finally
    {
      if (connection != null)
      {
        // Runs after success and failure alike. Only a throwing openConnection leaves connection
        // null.
        connection.disconnect();
      }
    }
  }

  private static @Nonnull HashMap<String, String> statusData(@Nonnull String status, @Nonnull String note)
  {
    HashMap<String, String> statusData = new HashMap<>();
    statusData.put("color", status);
    statusData.put("note", note);
    return statusData;
  }

  private @Nonnull URL parseUrl(@Nullable String url)
  {
    if (url == null)
    {
      throw new ClientMessageException(WidgetsUtils.MSG.getMsg("httpCheck.invalidUrl"));
    }

    try
    {
      // Surrounding whitespace is trimmed first. Any failure from URI parsing or toURL becomes the
      // invalid-URL message.
      URL urlObj = new URI(url.trim()).toURL();
      String protocol = urlObj.getProtocol();
      // Only http and https pass; ftp: or file: URLs are rejected with the same message.
      if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol))
      {
        throw new ClientMessageException(WidgetsUtils.MSG.getMsg("httpCheck.invalidUrl"));
      }
      return urlObj;
    }
    catch (ClientMessageException ex)
    {
      // Rethrown unchanged so the generic catch below does not wrap it a second time.
      throw ex;
    }
    catch (Throwable ex)
    {
      throw new ClientMessageException(WidgetsUtils.MSG.getMsg("httpCheck.invalidUrl"), ex);
    }
  }

  @SuppressWarnings("javadoc")
  private Map<@Nonnull URL, @Nonnull List<@Nonnull ClientWidgetKey>> groupByUrl()
  {
    Map<ClientWidgetKey, URL> current;
    synchronized (keyUrls)
    {
      // The map is copied under the lock so the slow HTTP requests run without holding it, and
      // register and unregister are not blocked.
      current = new HashMap<>(keyUrls);
    }
    Map<URL, List<ClientWidgetKey>> byUrl = new HashMap<>();
    for (var entry : current.entrySet())
    {
      byUrl.computeIfAbsent(entry.getValue(), u -> new ArrayList<>()).add(entry.getKey());
    }
    return byUrl;
  }
}
