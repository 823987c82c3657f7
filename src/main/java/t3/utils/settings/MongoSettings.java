/*
 * Reads and saves shell connection choices held in a Settings object. Its types map holds the
 * active driver kind under a "mongo" key, and its values map holds one stored connection string
 * per kind. getMongoType reads the kind and then resolves the connection through getTypeFor.
 */
package t3.utils.settings;

import t3.utils.shell.ConnectionType;
import t3.utils.shell.ConnectionTypes;
import t3.utils.shell.MongoDriverKind;
import t3.utils.shell.ShellVersion;

public class MongoSettings {

  private static final String SHELL_VERSION = "shellVersion";

  private final Settings settings;

  public MongoSettings(Settings settings) {
    this.settings = settings;
  }

  public ConnectionType getMongoType() {
    MongoDriverKind type = MongoDriverKind.fromPropertiesKey((String) settings.getTypes().get("mongo"));
    // When the stored key yields no kind, BUNDLED is used and written back, so this getter changes
    // the settings.
    if (type == null) {
      type = MongoDriverKind.BUNDLED;
      settings.getTypes().put("mongo", type.getPropertiesKey());
    }
    return getTypeFor(type);
  }

  /**
   * The version of the bundled shell to use; the default one unless the settings name another.
   */
  public ShellVersion getConfiguredShellVersion() {
    String value = (String) settings.getValues().get(SHELL_VERSION);
    return value == null ? ShellVersion.DEFAULT : ShellVersion.getFromValueOrDefault(value);
  }

  ConnectionType getTypeFor(MongoDriverKind type) {
    ConnectionType result = ConnectionTypes.parseShell((String) settings.getValues().get(ConnectionType.keyFor(type)), false);
    // When parsing the stored value yields null, chooseShell supplies the connection type instead;
    // that fallback is not saved.
    if (result == null) {
      result = ConnectionTypes.chooseShell();
    }
    return result;
  }

  public void saveType(ConnectionType target, boolean markActiveType) {
    settings.getValues().put(target.getKey(), target.getCacheKey());
    if (markActiveType) {
      settings.getTypes().put("mongo", target.getKind().getPropertiesKey());
    }
  }

}
