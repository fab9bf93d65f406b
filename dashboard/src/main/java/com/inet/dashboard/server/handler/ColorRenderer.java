/*
 * Renders a square PNG made of solid color bands from the color list in the request. invoke reads
 * the color, size and stripes parameters and normalizes them. It then looks up the PNG bytes in a
 * static cache, shared by all requests and keyed by the normalized values. On a miss,
 * renderPalette draws the image, expired entries are swept out and the new bytes are stored. Any
 * invalid color input ends in a 400 error and nothing is rendered.
 */
package com.inet.dashboard.server.handler;

import com.inet.annotations.JsonData;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.imageio.ImageIO;

@JsonData
public class ColorRenderer extends ServiceMethod<Void, Void> {

  /**
   * Accepts exactly six (RGB) or eight (RGBA) hex digits with an optional leading #, so short
   * forms such as #FFF are rejected.
   */
  private static final Pattern HEX_PATTERN = Pattern.compile("^#?(?:[0-9a-fA-F]{6}|[0-9a-fA-F]{8})$");

  private static final int DEFAULT_SIZE = 32;

  private static final int MIN_SIZE = 8;

  private static final int MAX_SIZE = 256;

  /**
   * Server-side entries live ten minutes, while the Cache-Control header tells clients they may
   * keep the image for five minutes (300 seconds).
   */
  private static final long CACHE_TTL_MILLIS = Duration.ofMinutes(10).toMillis();

  private static final int CACHE_CONTROL_SECONDS = (int)Duration.ofMinutes(5).getSeconds();

  /**
   * Keyed by size, colors and stripe flag. Expired entries are dropped when their key is looked up
   * again, and all of them whenever a new image is stored.
   */
  private static final ConcurrentHashMap<String, CacheEntry> CACHE = new ConcurrentHashMap<>();

  private static final class CacheEntry {

    private final byte[] data;

    private final long createdAt;

    CacheEntry(byte[] data) {
      this.data = data;
      this.createdAt = System.currentTimeMillis();
    }

    boolean isExpired() {
      return (System.currentTimeMillis() - createdAt) > CACHE_TTL_MILLIS;
    }
  }

  @Override
  public Void invoke(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, Void data)
      throws IOException {
    String colorParam = req.getParameter("color");
    if (colorParam == null || colorParam.isBlank()) {
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing color parameter");
      return null;
    }

    // Out-of-range sizes are clamped rather than rejected: "500" gives 256, "2" gives 8 and "abc"
    // falls back to 32.
    int size = normalizeSize(req.getParameter("size"));
    // Only the exact lower-case string true turns on vertical stripes; any other value gives
    // horizontal bands.
    boolean stripes = "true".equals(req.getParameter("stripes"));
    List<String> normalizedColors;
    try {
      normalizedColors = normalizeColors(colorParam);
    } catch (IllegalArgumentException ex) {
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
      return null;
    }

    if (normalizedColors.isEmpty()) {
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No valid colors provided");
      return null;
    }

    // Colors are upper-cased and stripped of #, so "#ff0000" and "FF0000" share one entry. For
    // size 32, red and green without stripes, the key is "32:FF0000-00FF00:false".
    String cacheKey = createCacheKey(size, normalizedColors, stripes);
    byte[] image = lookupCache(cacheKey);
    if (image == null) {
      image = renderPalette(size, normalizedColors, stripes);
      CACHE.values().removeIf(CacheEntry::isExpired);
      CACHE.put(cacheKey, new CacheEntry(image));
    }

    resp.setContentType("image/png");
    resp.setHeader("Cache-Control", "public, max-age=" + CACHE_CONTROL_SECONDS);
    resp.setContentLength(image.length);
    resp.getOutputStream().write(image);
    resp.flushBuffer();
    return null;
  }

  private static int normalizeSize(String param) {
    if (param == null || param.isBlank()) {
      return DEFAULT_SIZE;
    }
    try {
      int size = Integer.parseInt(param);
      return Math.max(MIN_SIZE, Math.min(MAX_SIZE, size));
    } catch (NumberFormatException ex) {
      return DEFAULT_SIZE;
    }
  }

  private static List<String> normalizeColors(String param) {
    List<String> result = new ArrayList<>();
    // Splits on dots, commas, semicolons and pipes and drops empty pieces. So "FF0000,,00ff00"
    // yields FF0000 and 00FF00, while "," yields an empty list that invoke rejects. The first
    // invalid piece aborts with an IllegalArgumentException, whose message invoke returns to the
    // client.
    Arrays.stream(param.split("[\\.,;|]"))
        .map(String::trim)
        .filter(s -> !s.isEmpty())
        .forEach(value -> {
          if (!HEX_PATTERN.matcher(value).matches()) {
            throw new IllegalArgumentException("Invalid color value: " + value);
          }
          String clean = value.startsWith("#") ? value.substring(1) : value;
          result.add(clean.toUpperCase(Locale.ROOT));
        });
    return result;
  }

  private static String createCacheKey(int size, List<String> normalizedColors, boolean stripes) {
    return size + ":" + String.join("-", normalizedColors) + ":" + stripes;
  }

  private static byte[] lookupCache(String cacheKey) {
    CacheEntry entry = CACHE.get(cacheKey);
    if (entry == null) {
      return null;
    }
    if (entry.isExpired()) {
      // The two-argument remove drops the mapping only if it still holds this expired entry, so a
      // fresh image stored meanwhile by another request is kept.
      CACHE.remove(cacheKey, entry);
      return null;
    }
    return entry.data;
  }

  private static byte[] renderPalette(int size, List<String> normalizedColors, boolean stripes) throws IOException {
    BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2 = image.createGraphics();
    try {
      if (!normalizedColors.isEmpty()) {
        int colors = normalizedColors.size();
        // Bands share the size evenly, and the first remainder bands get one extra pixel: size 32
        // with three colors gives bands of 11, 11 and 10. With more colors than pixels, each band
        // is one pixel wide and later bands fall outside the image.
        int bandWidth = Math.max(1, size / colors);
        int remainder = size - (bandWidth * colors);
        int position = 0;
        for (int i = 0; i < colors; i++) {
          int currentBand = bandWidth + (i < remainder ? 1 : 0);
          Color color = toColor(normalizedColors.get(i));
          g2.setColor(color);
          if (stripes) {
            g2.fillRect(position, 0, currentBand, size);
          } else {
            g2.fillRect(0, position, size, currentBand);
          }
          position += currentBand;
        }
      }
    } finally {
      g2.dispose();
    }

    ByteArrayOutputStream output = new ByteArrayOutputStream();
    ImageIO.write(image, "png", output);
    return output.toByteArray();
  }

  private static Color toColor(String hex) {
    String clean = hex.startsWith("#") ? hex.substring(1) : hex;
    if (clean.length() == 6) {
      clean = clean + "FF";
    }
    // Six-digit values get FF appended so they are opaque. The eight digits are then read as
    // RRGGBBAA, so FF8000 becomes red 255, green 128, blue 0, alpha 255.
    long value = Long.parseLong(clean, 16);
    int r = (int)((value >> 24) & 0xFF);
    int g = (int)((value >> 16) & 0xFF);
    int b = (int)((value >> 8) & 0xFF);
    int a = (int)(value & 0xFF);
    return new Color(r, g, b, a);
  }

  @Override
  public String getMethodName() {
    return "colorrenderer_geticon";
  }

  @Override
  public short getMethodType() {
    return 2;
  }
}
