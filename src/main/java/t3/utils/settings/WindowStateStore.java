/*
 * Keeps per-window layout state in a map keyed by window id plus a fixed suffix, for example
 * "main" plus "_size" gives "main_size". Sizes and locations are stored as "x,y" strings, sash
 * weights as a bracketed list, flags as booleans and expanded groups as one '|'-joined string.
 * config stays null until load() reads it from a JSON file or a save creates it. Each persisting
 * save rewrites the whole file, but only after load() has set configPath. tempConfig holds sizes
 * and locations that are never written. All public methods synchronize on the instance, which
 * guards both maps.
 */
package t3.utils.settings;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.swt.graphics.Point;
import org.pmw.tinylog.Logger;

import t3.utils.AppDirectories;
import t3.utils.JsonFileStorage;
import t3.utils.settings.debug.ConfigLogging;

/**
 * Stores window sizes, locations, sash weights and related shell state per id.
 */
public class WindowStateStore {

  /**
   * Null means nothing has been loaded or saved yet; the loaders then return their default.
   */
  private Map config = null;
  /**
   * Kept in memory only; nothing writes it to disk, so its values last only as long as this
   * instance.
   */
  private Map tempConfig = new HashMap();

  /**
   * While this is null, saves still update config but skip the file write.
   */
  private Path configPath = null; // until load() is called

  // for each app window we need to persist size, position and
  // positions of the foldable panels
  private static String sizeSuffix = "_size";
  private static String locationSuffix = "_location";
  private static String sashWeightsSuffix = "_sash_weights";
  private static String maximizedSuffix = "_maximized";
  private static String fullscreenSuffix = "_fullscreen";
  private static String collapsedSuffix = "_collapsed";
  private static String expandedConnGroupsSuffix = "_expanded_conn_groups";

  /**
   * Package-private, so instances are created only by code in this package.
   */
  WindowStateStore() {
  }

  /**
   * Saves maximized state of an ID (this should be a window name)
   */
  public synchronized void saveMaximized(String id, boolean isMaximized) {
    logConsider(id, "consider moving {0}.saveMaximized to application state");

    // Creating the map here lets state be kept before load(); load() later replaces config with
    // the file contents, which drops anything saved before it.
    if (config == null) config = new HashMap();
    config.put(id + maximizedSuffix, isMaximized ? "true" : "false");

    if (configPath == null) return; // we are not persisting temporary maximized state (but at least we have it in the config)

    // Writes the entire map, not just this key.
    JsonFileStorage.getInstance().write(configPath, config);
  }

  /**
   * Loads maximized state of an ID (this should be a window name)
   */
  public synchronized boolean loadMaximized(String id, boolean defaultValue) {
    logConsider(id, "consider moving {0}.loadMaximized to application state");
    if (config == null) return defaultValue;
    Object value = config.get(id + maximizedSuffix);
    try {
      if (value == null) return defaultValue;
      // parseBoolean never throws and gives false for anything other than "true" (in any case), so
      // a stored "yes" loads as false, not as the default.
      return Boolean.parseBoolean(value.toString());
    } catch (Exception e) {
      Logger.error("Maximized state of " + id + " not found: " + e + " saved object: " + value);
      return defaultValue;
    }
  }

  /**
   * Saves fullscreen state of an ID (this should be a window name)
   */
  public synchronized void saveFullscreen(String id, boolean fullscreen) {
    logConsider(id, "consider moving {0}.saveFullscreen to application state");
    if (config == null) config = new HashMap();
    config.put(id + fullscreenSuffix, fullscreen ? "true" : "false");

    if (configPath == null) return; // we are not persisting temporary fullscreen state (but at least we have it in the config)

    JsonFileStorage.getInstance().write(configPath, config);
  }

  /**
   * Loads fullscreen state of an ID (this should be a window name)
   */
  public synchronized boolean loadFullscreen(String id, boolean defaultValue) {
    logConsider(id, "consider moving {0}.loadFullscreen to application state");
    if (config == null) return defaultValue;
    Object value = config.get(id + fullscreenSuffix);
    try {
      if (value == null) return defaultValue;
      return Boolean.parseBoolean(value.toString());
    } catch (Exception e) {
      Logger.error("Fullscreen state of " + id + " not found: " + e + " saved object: " + value);
      return defaultValue;
    }
  }

  public synchronized Point loadSize(String id, Point defaultValue) {
    logConsider(id, "consider moving {0}.loadSize to application state");
    if (config == null) return defaultValue;

    Object saved = config.get(id + sizeSuffix);
    try {
      // Missing and non-string values give the default; a string without a comma or a number makes
      // parsePoint throw, which the catch below handles.
      if (!(saved instanceof String)) return defaultValue;
      Point toLoad = parsePoint((String) saved);
      // Clamped to at least 100 by 100: a stored "50,700" loads as (100, 700).
      return clampSize(toLoad, 100, 100);
    } catch (Exception e) {
      Logger.error(e, "size for id: {0} not found. Value was {1}", id, saved);
      return defaultValue;
    }
  }

  public synchronized void saveSize(String id, Point size) {
    logConsider(id, "consider moving {0}.saveSize to application state");

    if (config == null) config = new HashMap();
    config.put(id + sizeSuffix, formatPoint(size));

    if (configPath == null) return; // we are not persisting temporary size settings (but at least we have it in the config)

    JsonFileStorage.getInstance().write(configPath, config);
  }

  public synchronized Point loadTempSize(String id, Point defaultValue) {
    logConsider(id, "consider moving {0}.loadTempSize to application state");
    // Same parsing and clamping as loadSize, but reads tempConfig, so it also works before load().
    Object saved = tempConfig.get(id + sizeSuffix);
    try {
      if (!(saved instanceof String)) return defaultValue;
      Point toLoad = parsePoint((String) saved);
      return clampSize(toLoad, 100, 100);
    } catch (Exception e) {
      Logger.error(e, "size for id: {0} not found. Value was {1}", id, saved);
      return defaultValue;
    }
  }

  public synchronized void saveTempSize(String id, Point size) {
    logConsider(id, "consider moving {0}.saveTempSize to application state");
    tempConfig.put(id + sizeSuffix, formatPoint(size));
  }

  public synchronized Point loadLocation(String id, Point defaultValue) {
    logConsider(id, "consider moving {0}.loadLocation to application state");
    if (config == null) return defaultValue;
    Object saved = config.get(id + locationSuffix);
    try {
      if (!(saved instanceof String)) return defaultValue;
      // Locations are not clamped, so negative coordinates load unchanged.
      return parsePoint((String) saved);
    } catch (Exception e) {
      Logger.error("location of " + id + " not found: " + e + " saved object: " + saved);
      return defaultValue;
    }
  }

  public synchronized void saveLocation(String id, Point location) {
    logConsider(id, "consider moving {0}.saveLocation to application state");

    if (config == null) config = new HashMap();
    config.put(id + locationSuffix, formatPoint(location));

    if (configPath == null) return; // we are not persisting temporary location settings (but at least we have it in the config)

    JsonFileStorage.getInstance().write(configPath, config);
  }

  public synchronized Point loadTempLocation(String id, Point defaultValue) {
    logConsider(id, "consider moving {0}.loadTempLocation to application state");
    Object saved = tempConfig.get(id + locationSuffix);
    try {
      if (!(saved instanceof String)) return defaultValue;
      return parsePoint((String) saved);
    } catch (Exception e) {
      Logger.error("location of " + id + " not found: " + e + " saved object: " + saved);
      return defaultValue;
    }
  }

  public synchronized void saveTempLocation(String id, Point location) {
    tempConfig.put(id + locationSuffix, formatPoint(location));
  }

  public synchronized int[] loadWeights(String id, int[] defaultValue) {
    logConsider(id, "consider moving {0}.loadWeights to application state");
    if (config == null) return defaultValue;
    Object weightsList = config.get(id + sashWeightsSuffix);
    try {
      // A missing entry makes toString throw, and the catch turns that into the default.
      String weightsString = weightsList.toString();
      // Strips the brackets added by List.toString: "[30, 70]" becomes "30, 70", then {30, 70}
      // after splitting and trimming. An empty list saved as "[]" leaves one empty piece, which
      // fails parseInt and gives the default.
      String[] weightsStringArray = weightsString.substring(1, weightsString.length() - 1).split(",");
      int[] result = new int[weightsStringArray.length];
      for (int i = 0; i < weightsStringArray.length; i++) {
        result[i] = Integer.parseInt(weightsStringArray[i].trim());
      }
      return result;
    } catch (Exception e) {
      Logger.error("weights of " + id + " not found: " + e + " saved object: " + weightsList);
      return defaultValue;
    }
  }

  public synchronized void saveWeights(String id, int[] weights) {
    logConsider(id, "consider moving {0}.saveWeights to application state");

    if (config == null) config = new HashMap();
    List weightsList = Arrays.stream(weights).boxed().collect(Collectors.toList());
    Logger.debug(weightsList);
    // Stored in List.toString form, so weights {30, 70} become "[30, 70]", which loadWeights
    // parses back.
    config.put(id + sashWeightsSuffix, weightsList.toString());

    if (configPath == null) return;

    JsonFileStorage.getInstance().write(configPath, config);
  }

  /**
   * @param id       - unique identifier for caller
   * @param fallback - fallback value
   * @return - collapsed state persisted if found, otherwise value of {code fallback}
   */
  public synchronized boolean loadCollapsed(String id, boolean fallback) {
    logConsider(id, "consider moving {0}.loadCollapsed to application state");
    if (config == null) return fallback;
    Object value = config.get(id + collapsedSuffix);
    try {
      if (value == null) return fallback;
      // saveCollapsed stores a Boolean rather than a string; toString is what lets both stored
      // forms be read.
      return Boolean.parseBoolean(value.toString());
    } catch (Exception e) {
      Logger.error("Collapsed state of " + id + " not found: " + e + " saved object: " + value);
      return fallback;
    }
  }

  public synchronized void saveCollapsed(String id, boolean collapsed) {
    logConsider(id, "consider moving {0}.saveCollapsed to application state");
    if (config == null) config = new HashMap();
    config.put(id + collapsedSuffix, collapsed);

    if (configPath == null) return;
    JsonFileStorage.getInstance().write(configPath, config);
  }

  public synchronized void saveExpandedConnectionGroups(String id, Set expandedGroups) {
    logConsider(id, "consider moving {0}.saveExpandedConnectionGroups to application state");
    if (config == null) config = new HashMap();

    StringBuilder sb = new StringBuilder();
    boolean first = true;
    // Elements must be strings, since the loop casts each one.
    for (String uuid : (Set<String>) expandedGroups) {
      if (first) {
        first = false;
      }
      else {
        sb.append('|');
      }
      sb.append(uuid);
    }
    // Joined with '|', so {a, b} is stored as "a|b" in the set's iteration order; an empty set
    // stores "", which loads back as an empty set.
    config.put(id + expandedConnGroupsSuffix, sb.toString());

    if (configPath == null) return;

    JsonFileStorage.getInstance().write(configPath, config);
  }

  /**
   * @return null if nothing was saved
   */
  public synchronized Set loadExpandedConnectionGroups(String id) {
    logConsider(id, "consider moving {0}.loadExpandedConnectionGroups to application state");
    // Three possible results: null when nothing is loaded or stored, an empty set for "" or for a
    // non-string value, and otherwise the split ids.
    if (config == null) return null;
    Set expandedGroups = new HashSet();
    Object value = config.get(id + expandedConnGroupsSuffix);
    if (value instanceof String) {
      String uuids = ((String) value);
      String[] uuidArray = uuids.split("\\|");
      // The empty string needs its own check because splitting "" yields one empty element, which
      // would otherwise be added as an id.
      if (value.equals("")) {
        return expandedGroups;
      }
      for (String uuidString : uuidArray) {
        try {
          String uuid = uuidString;
          expandedGroups.add(uuid);
        } catch (Exception e) {
          Logger.error("Couldn't read UUID for " + id + ": " + uuidString);
        }
      }
    }
    return value == null ? null : expandedGroups;

  }

  private static void logConsider(String id, String message) {
    // Logs only when ConfigLogging has debug enabled; most load and save methods call this with
    // their id.
    if (ConfigLogging.getInstance().isDebugEnabled()) {
      Logger.debug(message, id);
    }
  }

  public synchronized void clearExpandedConnectionGroups(String id) {
    if (config == null) return;
    // Removes only the group list; after this, loadExpandedConnectionGroups returns null for the
    // id.
    config.remove(id + expandedConnGroupsSuffix);
    JsonFileStorage.getInstance().write(configPath, config);
  }

  public synchronized void clearLayout(String id) {
    if (config == null) return;
    // Resets size, location and sash weights only; the maximized, fullscreen, collapsed and group
    // state stay stored.
    config.remove(id + sizeSuffix);
    config.remove(id + locationSuffix);
    config.remove(id + sashWeightsSuffix);
    JsonFileStorage.getInstance().write(configPath, config);
  }

  public synchronized void load() {
    // Setting configPath here is what enables file writes in every later save.
    configPath = AppDirectories.getFile("shell-size-position.settings");
    config = JsonFileStorage.getInstance().read(configPath);
    // Logs the loaded keys and values through toString.
    Logger.debug(this);
  }

  //////////////////////////// helpers to convert points to and from their stored "x,y" form:

  protected static String formatPoint(Point value) {
    return value.x + "," + value.y;
  }

  protected static Point parsePoint(String value) {
    String[] splitted = value.split(",");
    // Expects "x,y", so "800,600" gives (800, 600). A missing part throws an index exception and a
    // non-number throws NumberFormatException; the loaders catch both.
    return new Point(Integer.valueOf(splitted[0]), Integer.valueOf(splitted[1]));
  }

  protected Point clampSize(Point value, int minX, int minY) {
    // Raises each axis to its own minimum separately; larger values pass through unchanged.
    return new Point(Math.max(value.x, minX), Math.max(value.y, minY));
  }

  @Override
  public String toString() {
    if (config == null) {
      return getClass() + " no config loaded";
    }
    StringBuilder sb = new StringBuilder(getClass().toString());
    config.forEach((k, v) -> {
      sb.append("\n\t" + k + ": " + v);
    });
    return sb.toString();
  }

}
