/*
 * Supplies and stores per-type tool choices for the DriverSettingsProvider contract. The types map
 * holds the active ToolLocation for each tool type, and the values map holds one configuration
 * string per type and location, keyed by Tool.keyFor. getTool reads the location and then resolves
 * the tool through getTypeFor.
 */
package t3.utils.settings;

import app.cyretor.DriverSettingsProvider;
import t3.utils.executable.Tool;
import t3.utils.executable.ToolFactory;
import t3.utils.executable.ToolLocation;
import t3.utils.executable.ToolVersion;

public class ShellSettings implements DriverSettingsProvider {

  private static final String TOOL_VERSION = "toolVersion";

  private final Settings settings;

  public ShellSettings(Settings settings) {
    this.settings = settings;
  }

  @Override
  public Tool getTool(String type) {
    ToolLocation location = ToolLocation.fromPropertiesKey((String) settings.getTypes().get(type));
    // No stored location means BUNDLED, which is written back, so merely reading a type records a
    // default.
    if (location == null) {
      location = ToolLocation.BUNDLED;
      settings.getTypes().put(type, location.getPropertiesKey());
    }
    return getTypeFor(type, location);
  }

  /**
   * The version of the bundled tools to use; the default one unless the settings name another.
   */
  public ToolVersion getToolVersion() {
    String value = (String) settings.getValues().get(TOOL_VERSION);
    return value == null ? ToolVersion.DEFAULT : ToolVersion.getFromValueOrDefault(value);
  }

  public Tool getTypeFor(String type, ToolLocation location) {
    Tool result = ToolFactory.parseKey((String) settings.getValues().get(Tool.keyFor(type, location)), false);
    // A null parse result falls back to ToolFactory.resolve(type); the fallback is not stored.
    if (result == null) {
      result = ToolFactory.resolve(type);
    }
    return result;
  }

  public void saveTypeFor(String type, ToolLocation location, Tool target) {
    // Without a location there is no key to store under, so the call does nothing.
    if (location == null) return;
    settings.getValues().put(Tool.keyFor(type, location), target.toConfigString());
  }

  public void saveType(Tool target, boolean markActiveType) {
    settings.getValues().put(target.getKey(), target.toConfigString());
    if (markActiveType) {
      // Keyed by the tool's name, so getTool sees this location only when it is called with that
      // same name as its type.
      settings.getTypes().put(target.getName(), target.getLocation().getPropertiesKey());
    }
  }

}
