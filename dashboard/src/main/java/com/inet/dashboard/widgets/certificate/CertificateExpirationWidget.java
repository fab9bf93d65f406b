/*
 * Shows, for each registered client widget, how many whole days remain before the TLS certificate
 * of a configured host and port expires. register parses the endpoint and stores it with the
 * widget settings, keyed by client and widget id. The first registration starts one shared hourly
 * timer task, and each registration also triggers an immediate check on the common pool;
 * unregister cancels the timer once no registrations remain. A check opens an SSL socket, reads
 * the expiry date of the peer certificate and sends either the day count or an error message. When
 * no endpoint is set, the configured server URL serves as the default, but only if it starts with
 * https.
 */
package com.inet.dashboard.widgets.certificate;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.dashboard.api.AbstractSingleValueDashboardWidget;
import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.WidgetsUtils;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.http.ClientMessageException;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIGroup;
import com.inet.lib.util.StringFunctions;
import com.inet.shared.utils.TrustAllSSLSocketFactory;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;

import java.net.InetSocketAddress;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

/**
 * Displays the number of days until the certificate of the configured endpoint expires.
 */
public class CertificateExpirationWidget extends AbstractSingleValueDashboardWidget {

  private static final ConfigValue<String> DEFAULT_ENDPOINT = new ConfigValue<>(ConfigKey.SERVER_URL) {

    protected String validateServerUrl(@Nonnull String value) throws IllegalArgumentException {
      String serverUrl = (String)super.convert(value);
      return serverUrl != null && serverUrl.startsWith("https://") ? serverUrl : null;
    }

    @Override
    protected Object convert(@Nonnull String value) throws IllegalArgumentException {
      return validateServerUrl(value);
    }
  };

  /**
   * Guarded by synchronizing on the map itself; refreshTask is likewise read and written only
   * while holding this lock.
   */
  private final Map<@Nonnull ClientWidgetKey, @Nonnull Registration> registrations = new HashMap<>();

  private DefaultTimerTask refreshTask;

  /**
   * Creates a new instance.
   */
  public CertificateExpirationWidget() {
    super("certificateExpiration", WidgetsUtils.MSG, "certificateExpiration.");
  }

  @Override
  public @Nonnull String getCategory() {
    return WidgetsUtils.MSG.getMsg("category.system");
  }

  @Override
  public @Nonnull String getDisplayName() {
    return WidgetsUtils.MSG.getMsg("certificateExpiration.name");
  }

  @Override
  public @Nonnull String getDescription() {
    return WidgetsUtils.MSG.getMsg("certificateExpiration.description");
  }

  @Override
  public URL getIcon() {
    return getClass().getResource("certificate.svg");
  }

  @Override
  public @Nonnull String getDefaultLabel(@Nonnull Map<String, Object> settings) {
    try {
      // DEFAULT_ENDPOINT.get() is evaluated on every call, even when an endpoint is set; an
      // endpoint key present with a null value also ends in an empty label.
      String endpoint = (String)settings.getOrDefault("endpoint", DEFAULT_ENDPOINT.get());
      return endpoint != null ? endpoint : "";
    } catch (ClientMessageException e) {
      return "";
    }
  }

  @Override
  public void register(@Nonnull String clientID, @Nonnull DashboardWidgetDefinition widget) {
    ClientWidgetKey widgetKey = new ClientWidgetKey(clientID, widget.getID());
    Endpoint endpoint;
    try {
      // An invalid endpoint sends the error to this client and returns before registering, so no
      // check or refresh ever runs for the widget.
      endpoint = parseEndpoint((String)widget.getSettings().get("endpoint"));
    } catch (ClientMessageException e) {
      sendError(widgetKey, StringFunctions.getUserFriendlyErrorMessage(e));
      return;
    }
    Registration registration = new Registration(endpoint, widget.getSettings());
    synchronized (registrations) {
      // Registering the same client and widget again replaces the earlier registration.
      registrations.put(widgetKey, registration);
      if (refreshTask == null) {
        refreshTask = new DefaultTimerTask() {
          @Override
          public void runImpl() throws Throwable {
            Set<Map.Entry<ClientWidgetKey, Registration>> widgets;
            synchronized (registrations) {
              // Entries are copied under the lock and checked outside it, so slow network checks
              // never block register or unregister.
              widgets = new HashSet<>(registrations.entrySet());
            }
            for (Map.Entry<ClientWidgetKey, Registration> entry : widgets) {
              checkCertificate(entry.getKey(), entry.getValue());
            }
          }
        };
        // First run after one hour, then once every hour (3,600,000 ms).
        DefaultTimer.getInstance().schedule(refreshTask, 3_600_000, 3_600_000);
      }
    }
    // The immediate check on the common ForkJoinPool gives the client a value without waiting for
    // the first timer run.
    ForkJoinPool.commonPool().execute(() -> checkCertificate(widgetKey, registration));
  }

  @Override
  public void unregister(@Nonnull String clientID, @Nonnull DashboardWidgetDefinition widget) {
    synchronized (registrations) {
      registrations.remove(new ClientWidgetKey(clientID, widget.getID()));
      // The timer is cancelled and cleared when the last registration goes, so the next register
      // creates a fresh one.
      if (registrations.isEmpty() && refreshTask != null) {
        refreshTask.cancel();
        refreshTask = null;
      }
    }
  }

  @Override
  protected void appendSetting(@Nonnull UIBuilder builder) {
    final UIGroup configGroup = builder.group("certificate.group");
    String defaultEndpoint = DEFAULT_ENDPOINT.get();
    if (StringFunctions.isEmpty(defaultEndpoint)) {
      defaultEndpoint = WidgetsUtils.MSG.getMsg("certificateExpiration.endpoint.placeholder");
    }
    configGroup.input().text("endpoint",
                             WidgetsUtils.MSG.getMsg("certificateExpiration.endpoint"),
                             WidgetsUtils.MSG.getMsg("certificateExpiration.endpoint.tooltip"),
                             defaultEndpoint);
    // The validator reuses parseEndpoint, so the settings dialog rejects exactly the values that
    // register would reject, with the same message.
    builder.validator(settings -> parseEndpoint(settings.get("endpoint")));
  }

  private void checkCertificate(@Nonnull ClientWidgetKey widgetKey,
                                @Nonnull Registration registration) {
    try {
      Endpoint endpoint = registration.endpoint;
      InetSocketAddress address = new InetSocketAddress(endpoint.host, endpoint.port);
      try (SSLSocket socket = (SSLSocket)TrustAllSSLSocketFactory.getDefault().createSocket()) {
        // Both the connect and the read timeout are 5 seconds, so an unreachable host fails the
        // check instead of stalling the timer thread.
        socket.connect(address, 5_000);
        socket.setSoTimeout(5_000);
        socket.startHandshake();
        // Only the first X509 certificate in the peer chain is used, which in TLS is the server's
        // own certificate. DAYS.between truncates to whole days: 36 hours left gives 1, and an
        // expired certificate gives a negative number.
        for (Certificate certificate : socket.getSession().getPeerCertificates()) {
          if (certificate instanceof X509Certificate x509Certificate) {
            Instant expires = x509Certificate.getNotAfter().toInstant();
            sendValue(widgetKey,
                      ChronoUnit.DAYS.between(Instant.now(), expires),
                      WidgetsUtils.MSG.getMsg("certificateExpiration.format"),
                      registration.settings);
            return;
          }
        }
        // Routes a chain without any X509 certificate into the catch below, so it is reported like
        // any other failed check.
        throw new SSLHandshakeException("No X509 certificate");
      }
    } catch (Exception e) {
      // Timeouts, handshake errors and parse problems all become one message built from the
      // endpoint as entered and the exception text.
      sendError(widgetKey, WidgetsUtils.MSG.getMsg("certificateExpiration.checkFailed",
                                                                                registration.endpoint.originalEndpoint,
                                                                                e.getMessage()));
    }
  }

  private @Nonnull Endpoint parseEndpoint(@Nullable String value) {
    if (StringFunctions.isEmpty(value)) {
      value = DEFAULT_ENDPOINT.get();
    }
    if (value == null) {
      throw new ClientMessageException(WidgetsUtils.MSG.getMsg("certificateExpiration.invalidEndpoint"));
    }
    try {
      String endpoint = value.trim();
      boolean hasProtocol = endpoint.contains("://");
      if (!hasProtocol) {
        endpoint = "https://" + endpoint;
      }
      URL url = new URL(endpoint);
      String host = url.getHost();
      int port = url.getPort();
      if (port < 0) {
        if (!hasProtocol) {
          throw new ClientMessageException(WidgetsUtils.MSG.getMsg("certificateExpiration.invalidEndpoint"));
        }
        port = url.getDefaultPort();
      }
      if (StringFunctions.isEmpty(host) || port <= 0) {
        throw new ClientMessageException(WidgetsUtils.MSG.getMsg("certificateExpiration.invalidEndpoint"));
      }
      return new Endpoint(host, port, value);
    } catch (ClientMessageException e) {
      throw e;
    } catch (Exception e) {
      throw new ClientMessageException(WidgetsUtils.MSG.getMsg("certificateExpiration.invalidEndpoint"));
    }
  }

  /**
   * originalEndpoint keeps the untrimmed input, or the default URL, and is used only in error
   * messages.
   */
  private record Endpoint(@Nonnull String host, int port, @Nonnull String originalEndpoint) {
  }

  private record Registration(@Nonnull Endpoint endpoint, @Nonnull Map<String, Object> settings) {
  }
}
