package t3.utils.settings;

import t3.utils.mongo.ConnectionType;
import t3.utils.mongo.ConnectionTypes;
import t3.utils.mongo.MongoDriverKind;

public class MongoSettings {

  private final Settings settings;

  public MongoSettings(Settings settings) {
    this.settings = settings;
  }

  public ConnectionType getMongoType() {
    MongoDriverKind type = MongoDriverKind.fromPropertiesKey((String) settings.getTypes().get("mongo"));
    if (type == null) {
      type = MongoDriverKind.BUNDLED;
      settings.getTypes().put("mongo", type.getPropertiesKey());
    }
    return getTypeFor(type);
  }

  ConnectionType getTypeFor(MongoDriverKind type) {
    ConnectionType result = ConnectionTypes.parseKey((String) settings.getValues().get(ConnectionType.keyFor(type)), false);
    if (result == null) {
      result = ConnectionTypes.getDefault();
    }
    return result;
  }

  public void saveType(ConnectionType target, boolean markActiveType) {
    settings.getValues().put(target.getKey(), target.toConfigString());
    if (markActiveType) {
      settings.getTypes().put("mongo", target.getDriverKind().getPropertiesKey());
    }
  }

}
