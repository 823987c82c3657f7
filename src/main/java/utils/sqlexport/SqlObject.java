package utils.sqlexport;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import t3.sqlnosql.tosql.SqlType;
import t3.sqlnosql.tosql.SqlTypeMapping;

/**
 * An entry of a SQL type registry: a type columns can be given, with its id and whether it is one
 * of the format's own types or one the user added.
 */
public class SqlObject {
    private final SqlTypeMapping mapping;
    private final UUID id;
    private final boolean isDefault;

    public SqlObject(SqlTypeMapping mapping, UUID id, boolean isDefault) {
        this.mapping = mapping;
        this.id = id;
        this.isDefault = isDefault;
    }

    public SqlTypeMapping getMapping() {
        return mapping;
    }

    public UUID getId() {
        return id;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id.toString());
        // Only the type's name is stored; fromMap rebuilds the mapping from the type alone.
        map.put("type", mapping.getType().name());
        map.put("isDefault", isDefault);
        return map;
    }

    public static SqlObject fromMap(Map<String, Object> map) {
        // A type name SqlType does not know makes valueOf throw; a missing isDefault throws on
        // unboxing.
        return new SqlObject(new SqlTypeMapping(SqlType.valueOf((String) map.get("type"))),
                UUID.fromString((String) map.get("id")), (Boolean) map.get("isDefault"));
    }
}
