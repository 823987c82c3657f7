/*
 * Ties one source database and collection to a collection mapping and the settings shared by every
 * unit of a migration. From these it derives the server table name, the script file name and the
 * SQL type registry, checks itself before a run, and round-trips through a map of plain values.
 * The file name depends on the unit's position in the settings' unit list, so reordering the units
 * renames their scripts. getTypeRegistry gives a registry only after bindRegistries has supplied a
 * map with an entry for the settings' current format.
 */
package utils.sqlexport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import app.utils.connman.ConnectionEnvironment;
import t3.sqlnosql.SqlFormat;
import t3.utils.export.SqlColumnMapping;
import t3.utils.export.fieldtree.SqlFieldTreeEntry;
import t3.utils.sqlexport.mongomappings.CollectionMapping;

/**
 * One collection of a migration to SQL and the table it becomes.
 */
public class ExportUnit {
    /**
     * A fresh random id is made on each construction; fromMap replaces it with the stored id, and
     * regenerateId gives a new random one.
     */
    private UUID id = UUID.randomUUID();
    private final MigrationToSqlSettings settings;
    private final String database;
    private final String collection;
    private final CollectionMapping mapping;
    /**
     * An empty immutable map until bindRegistries runs, so before then getTypeRegistry finds no
     * registry and returns null.
     */
    private Map<SqlFormat, SqlTypeRegistry> registries = Map.of();

    public ExportUnit(MigrationToSqlSettings settings, String database, String collection, CollectionMapping mapping) {
        this.settings = settings;
        this.database = database;
        this.collection = collection;
        this.mapping = mapping;
    }

    public UUID getId() {
        return id;
    }

    public String getDatabase() {
        return database;
    }

    public String getCollection() {
        return collection;
    }

    public CollectionMapping getMapping() {
        return mapping;
    }

    public String getSourceName() {
        return database + "." + collection;
    }

    /**
     * The table the unit writes on the SQL server.
     */
    public String getServerTarget() {
        return mapping.getTableName();
    }

    /**
     * The script file the unit writes, e.g. "shop.items_1.sql" for the first unit.
     */
    public String getFileTarget() {
        // The unit's 1-based position in the settings' list becomes the suffix, e.g. the third
        // unit gives "3". indexOf compares with equals, which this class does not override, so it
        // finds this very object, and a unit that is not in the list gets "0".
        return MigrationToSqlSettings.buildFileName(getSourceName(), String.valueOf(settings.getExportUnits().indexOf(this) + 1));
    }

    /**
     * Whether the unit has a column to write.
     */
    public boolean isRunnable() {
        // Only checked field entries count, so a mapping whose fields are all unchecked is not
        // runnable.
        return !mapping.getFields().getCheckedEntries().isEmpty();
    }

    public List<ValidationMessage> validate(ConnectionEnvironment environment) {
        List<ValidationMessage> messages = new ArrayList<>();
        // Passing a null environment skips the check against the server; otherwise every
        // collection name of the database is fetched to look for this one.
        if (environment != null
                && !environment.getDatabase(database).listCollectionNames().into(new ArrayList<>()).contains(collection)) {
            messages.add(new ValidationMessage("Source collection not found", "The collection " + getSourceName() + " does not exist."));
        }
        if (StringUtils.isBlank(mapping.getTableName())) {
            messages.add(new ValidationMessage("No table name", "Please enter the name of the table for " + getSourceName() + "."));
        }
        // Names are compared lowercased, so "Id" after "id" counts as used twice; each repeat
        // after the first adds its own message.
        Set<String> names = new HashSet<>();
        for (Object entry : mapping.getFields().getCheckedEntries()) {
            SqlColumnMapping column = ((SqlFieldTreeEntry) entry).getColumnMapping();
            // isBlank comes first, so a null name is reported before toLowerCase could be called
            // on it.
            if (StringUtils.isBlank(column.name) || !names.add(column.name.toLowerCase())) {
                messages.add(new ValidationMessage("Invalid column name", "The column name '" + column.name + "' of "
                        + getSourceName() + " is empty or used twice."));
            }
        }
        // An empty list means the unit passed every check.
        return messages;
    }

    public void regenerateId() {
        id = UUID.randomUUID();
    }

    /**
     * Keeps the registries of SQL types; the unit offers the types of the settings' format.
     */
    public void bindRegistries(Map<SqlFormat, SqlTypeRegistry> registries) {
        this.registries = registries;
    }

    public SqlTypeRegistry getTypeRegistry() {
        // The format is read from the settings on each call, so changing the target format
        // switches the registry without binding again.
        return registries.get(settings.getTargetSqlFormat());
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id.toString());
        map.put("database", database);
        map.put("collection", collection);
        map.put("mapping", mapping.toMap());
        return map;
    }

    public static ExportUnit fromMap(MigrationToSqlSettings settings, Map<String, Object> map) {
        // The mapping is rebuilt for the settings' current target format, not for any format
        // stored with it.
        ExportUnit unit = new ExportUnit(settings, (String) map.get("database"), (String) map.get("collection"),
                CollectionMapping.fromMap((Map<String, Object>) map.get("mapping"), settings.getTargetSqlFormat()));
        // The stored "id" must be present and a valid UUID string, or UUID.fromString throws and
        // no unit is returned.
        unit.id = UUID.fromString((String) map.get("id"));
        return unit;
    }
}
