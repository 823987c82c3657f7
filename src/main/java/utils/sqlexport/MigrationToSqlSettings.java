/*
 * Holds a Migration to SQL configuration: source and target connection ids, the choice between
 * file and server output, the target SQL format, an ordered list of export units, and one SQL type
 * registry per migration format. Mutators report what changed through notifyChange from
 * SettingsBase. validate collects messages about missing or stale connections, paths and units,
 * and confirmDropTables asks once before destructive drop modes are used. toMap and fromMap
 * convert the persisted fields to and from a plain map, and copy reuses that round trip, so fields
 * that are not in the map are not copied.
 */
package utils.sqlexport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.settings.SettingsBase;
import t3.common.FileVersionException;
import t3.sqlnosql.SqlFormat;
import t3.sqlnosql.connection.SqlConnectionConfig;
import t3.utils.Feature;
import t3.utils.FeatureGuard;
import t3.utils.ListMover;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionEnvironment;
import app.utils.connman.ConnectionManager;
import app.utils.connman.SqlConnectionManager;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.sqlexport.mongomappings.DropMode;

public class MigrationToSqlSettings extends SettingsBase
{
    /**
     * Persisted as "version"; fromMap rejects any other value.
     */
    private static final int VERSION = 1;
    private UUID id;
    private UUID sourceConnectionId;
    private boolean exportToServer;
    private UUID targetConnectionId;
    private String targetDirectoryPath;
    /**
     * Set from outside when a chosen path fails a check. Only validate reads it, and it is neither
     * persisted nor reported through notifyChange.
     */
    private Optional<String> invalidTargetPath = Optional.empty();
    private SqlFormat targetSqlFormat;
    public boolean showIncrementalExecutionOptions = true;
    /**
     * Resolved connection objects kept next to the ids; toMap does not persist them.
     */
    private ConnectionConfig sourceConnection=null;
    private SqlConnectionConfig targetConnection=null;
    /**
     * Once true, confirmDropTables stops asking. It is persisted, so the answer survives
     * reloading.
     */
    private boolean acceptedDropTableWarning = false;

    /**
     * Order matters: describe lists units in this order, and the move methods rearrange it in
     * place.
     */
    private final List<ExportUnit> exportUnits;

    /**
     * Keyed by format. The constructor and fromMap each fill it with one registry for every
     * migration export format.
     */
    private Map<SqlFormat, SqlTypeRegistry> sqlTypeRegistries;

    public MigrationToSqlSettings()
    {
        // A new settings object starts with a random id, MySQL as the target format, and a fresh
        // default registry for each migration export format.
        this.exportUnits = new ArrayList<>();
        id = UUID.randomUUID();
        targetSqlFormat = SqlFormat.MYSQL;
        sqlTypeRegistries = new HashMap<>();
        List<SqlFormat> formats = SqlFormat.availableMigrationExportFormats();

        for(SqlFormat format: formats){
            sqlTypeRegistries.put(format, new SqlTypeRegistry(format));
        }
    }


    public Map<SqlFormat, SqlTypeRegistry> getSqlTypeRegistries(){
        return sqlTypeRegistries;
    }

    public List<ExportUnit> getExportUnits()
    {
        // Callers get a read-only view, so changes must go through the add, insert, remove and
        // move methods.
        return Collections.unmodifiableList(exportUnits);
    }

    public List<ExportUnit> getUnitsToRun()
    {
        // Returns a new list holding only the runnable units, in list order.
        return this.exportUnits.stream()
            .filter(ExportUnit::isRunnable)
            .collect(Collectors.toList());
    }

    /**
     * The add and insert methods change the list without calling notifyChange, while remove and
     * the move methods do call it.
     */
    public void addExportUnit(ExportUnit unit)
    {
        this.exportUnits.add(unit);
    }

    public void insertExportUnit(ExportUnit unit, int index)
    {
        // index follows List.add rules: 0 up to size inclusive, otherwise
        // IndexOutOfBoundsException.
        this.exportUnits.add(index,unit);
    }

    public void insertExportUnits(List<ExportUnit> units, int index)
    {
        this.exportUnits.addAll(index,units);
    }

    public void removeExportUnit(ExportUnit unit){
        // List.remove uses equals and removes only the first match. A unit that is not in the list
        // leaves it unchanged but still triggers the notification.
        this.exportUnits.remove(unit);
        notifyChange(SettingChange.ExportUnits);
    }


    public void moveExportUnitsBefore(List<ExportUnit> units, ExportUnit target)
    {
        ListMover.moveBefore(this.exportUnits, units, target);
        notifyChange(SettingChange.ExportUnits);
    }

    public void moveExportUnitsAfter(List<ExportUnit> units, ExportUnit target)
    {
        ListMover.moveAfter(this.exportUnits, units, target);
        notifyChange(SettingChange.ExportUnits);
    }

    public UUID getSourceConnectionId() {
        return sourceConnectionId;
    }

    public void setSourceConnectionId(UUID sourceConnectionId) {
        this.sourceConnectionId = sourceConnectionId;
        notifyChange(SettingChange.SourceConnectionId);
    }

    public boolean isExportToServer() {
        return exportToServer;
    }

    public void setExportToServer(boolean exportToServer) {
        this.exportToServer = exportToServer;
        notifyChange(SettingChange.ExportToServer);
    }

    public UUID getTargetConnectionId() {
        return targetConnectionId;
    }

    public void setTargetConnectionId(UUID targetConnectionId) {
        this.targetConnectionId = targetConnectionId;
        notifyChange(SettingChange.TargetConnectionId);
    }

    public String getTargetDirectoryPath() {
        return targetDirectoryPath;
    }

    /**
     * A null path clears the stored path, just as clearInvalidTargetPath does.
     */
    public void setInvalidTargetPath(String invalidPath){
        this.invalidTargetPath = Optional.ofNullable(invalidPath);
    }

    public void clearInvalidTargetPath(){
        this.invalidTargetPath = Optional.empty();
    }

    public void setTargetDirectoryPath(String targetDirectoryPath) {
        this.targetDirectoryPath = targetDirectoryPath;
        notifyChange(SettingChange.TargetDirectoryPath);
    }
    
    public SqlFormat getTargetSqlFormat() {
        return targetSqlFormat;
    }

    public void setTargetSqlFormat(SqlFormat targetSqlFormat) {
        this.targetSqlFormat = targetSqlFormat;

        // Pushes the new format into every current unit's mapping so the units match the settings;
        // units added later are not updated by this call.
        for(ExportUnit unit : this.exportUnits){
            unit.getMapping().getTargetSettings().getSqlOptions().getFormatSettings().setFormat(targetSqlFormat);
        }

        notifyChange(SettingChange.TargetSqlFormat);
    }

    public ConnectionConfig getSourceConnection() {
        return sourceConnection;
    }

    /**
     * These setters store resolved configs without notifying listeners.
     */
    public void setSourceConnection(ConnectionConfig sourceConnection) {
        this.sourceConnection = sourceConnection;
    }

    public SqlConnectionConfig getTargetConnection() {
        return targetConnection;
    }

    public void setTargetConnection(SqlConnectionConfig targetConnection) {
        this.targetConnection = targetConnection;
    }

    public boolean isAcceptedDropTableWarning() {
        return acceptedDropTableWarning;
    }

    public void setAcceptedDropTableWarning(boolean acceptedDropTableWarning) {
        this.acceptedDropTableWarning = acceptedDropTableWarning;
    }

    public boolean isShowIncrementalExecutionOptions(){return showIncrementalExecutionOptions;}

    public void setShowIncrementalExecutionOptions(boolean showIncrementalExecutionOptions)
    {
        this.showIncrementalExecutionOptions = showIncrementalExecutionOptions;
    }

    /**
     * Collects every problem instead of stopping at the first; an empty result means none was
     * found. Source checks always run, target connection checks only when exporting to a server,
     * and the directory check only when writing files. The units checked are the ones passed in,
     * not getUnitsToRun.
     */
    public List<ValidationMessage> validate(ConnectionEnvironment environment, List<ExportUnit> unitsToRun){
        List<ValidationMessage> vals = new ArrayList<>();

        if (this.getSourceConnectionId() == null) {
            ValidationMessage noSource = new ValidationMessage("No source connection provided", "Please select a MongoDB source connection");
            vals.add(noSource);
        } else if (ConnectionManager.getInstance().getConnection(this.getSourceConnectionId()) == null) {
            ValidationMessage noSource = new ValidationMessage("Source connection no longer exists", "The source connection set for this Migration to SQL operation is no longer saved in the Connection Manager. Please select a valid MongoDB source connection.");
            vals.add(noSource);
        }

        if(this.exportToServer) {
            if (this.getTargetConnectionId() == null) {
                ValidationMessage noTarget = new ValidationMessage("No target connection provided", "Please select a SQL target connection");
                vals.add(noTarget);
            } else if(SqlConnectionManager.getInstance().getConnection(this.getTargetConnectionId()) == null){
                ValidationMessage noTarget = new ValidationMessage("Target connection no longer exists", "The target connection set for this Migration to SQL operation is no longer saved in the SQL Connection Manager. Please select a valid SQL target connection.");
                vals.add(noTarget);
            }
        }

        if (!this.exportToServer && StringUtils.isBlank(this.getTargetDirectoryPath())) {
            ValidationMessage noPath = new ValidationMessage("No target directory path provided", "Please select a target directory path");
            vals.add(noPath);
        }

        // With no units only one message is added; otherwise each unit's own messages are appended
        // in order.
        if (unitsToRun.isEmpty()) {
            ValidationMessage noUnits = new ValidationMessage("No export units", "There are no export units to be run");
            vals.add(noUnits);
        } else {
            for(ExportUnit unit : unitsToRun){
                List<ValidationMessage> unitValidation = unit.validate(environment);
                vals.addAll(unitValidation);
            }
        }

        // Reported whether or not exportToServer is set.
        this.invalidTargetPath.ifPresent(path -> {
            vals.add(new ValidationMessage("Target path is not valid", "The path ["+path+"] is not considered as a valid path"));
        });

        return vals;
    }

    /**
     * Returns true to proceed straight away if the warning was accepted before, or if no unit,
     * runnable or not, uses a drop mode other than NO_DROP. Otherwise it shows a Yes/No dialog.
     * Choosing label index 0, Yes, records acceptance so later calls skip the dialog; any other
     * result returns false.
     */
    public boolean confirmDropTables(Shell shell){
        if(!this.isAcceptedDropTableWarning()) {
            boolean shouldAskFor = false;
            for (ExportUnit unit : this.getExportUnits()) {
                if (!unit.getMapping().getDropMode().equals(DropMode.NO_DROP)) {
                    shouldAskFor = true;
                    break;
                }

            }
            if (shouldAskFor) {
                String[] labels = {"Yes", "No"};
                int result = MessageDialogs.showQuestion(shell, "Caution!", "One of the export units has either the '" + DropMode.DROP.getDescription() + "' or '" + DropMode.DROP_CASCADE.getDescription() + "' option enabled. These options can be destructive!\n\n"
                        + DropMode.DROP.getDescription() + ": If the result of the export will create a table \"X\", then before starting it will try to drop any table named \"X\" that already exists in the target database.\n\n"
                        + DropMode.DROP_CASCADE.getDescription() + ": If the result of the export will create a table \"X\", then before starting it will try to drop any table named \"X\" that already exists in the target database. Additionally, any other table that references table \"X\" will lose this reference and data may be left in inconsistent state.\n\n"
                        + "Double check which tables are being dropped to ensure that no information of value will be lost. Are you sure you want to continue?", 4, "migration_to_sql_drop_tables", labels, 0, 1);
                if (result == 0) {
                    this.setAcceptedDropTableWarning(true);
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } else {
            return true;
        }
    }


    /**
     * UUIDs are stored as strings or null, and registries as a list of their own maps.
     * invalidTargetPath and the resolved connection objects are left out.
     */
    public Map toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", uuidToString(this.id));
        map.put("version", VERSION);
        map.put("sourceConnectionId", uuidToString(this.sourceConnectionId));
        map.put("targetConnectionId", uuidToString(this.targetConnectionId));
        map.put("targetDirectoryPath", this.targetDirectoryPath);
        map.put("targetSqlFormat", this.targetSqlFormat.name());
        map.put("exportToServer", this.exportToServer);
        map.put("exportUnits", exportUnits.stream().map((unit) -> unit.toMap()).collect(Collectors.toList()));
        map.put("acceptedDropTableWarning", this.acceptedDropTableWarning);
        map.put("sqlTypeRegistries", this.sqlTypeRegistries.values().stream().map(SqlTypeRegistry::toMap).collect(Collectors.toList()));
        map.put("showIncrementalExecutionOptions", this.showIncrementalExecutionOptions);
        return map;
    }

    /**
     * version, exportToServer and exportUnits must be present: a missing version or exportToServer
     * fails on the primitive cast, and a missing exportUnits list fails when streamed. Other keys
     * are optional and keep the constructor defaults when absent, except id, which gets a new
     * random value.
     */
    public static MigrationToSqlSettings fromMap(Map<String, Object> map) {
        int version = (int)map.get("version");
        if(version != VERSION) {
            throw new FileVersionException("MigrationToSqlJob: invalid file version: " + version);
        } else {
            MigrationToSqlSettings settings = new MigrationToSqlSettings();
            if(map.containsKey("id")) {
                String uuid = (String)map.get("id");
                settings.id = parseUuid(uuid);
            } else {
                settings.id = UUID.randomUUID();
            }

            settings.sourceConnectionId = parseUuid((String)map.get("sourceConnectionId"));
            settings.targetConnectionId = parseUuid((String)map.get("targetConnectionId"));
            settings.targetDirectoryPath = (String)map.get("targetDirectoryPath");
            List<SqlFormat> availableFormats = SqlFormat.availableExportFormats();
            // The stored name is checked against availableExportFormats. An unknown or missing
            // name falls back to the first SqlFormat constant, not to MySQL.
            boolean formatUnknown = availableFormats.stream().noneMatch((f) -> f.name().equals(map.get("targetSqlFormat")));

            if (formatUnknown) {
                settings.targetSqlFormat = SqlFormat.values()[0];
            } else {
                settings.targetSqlFormat = SqlFormat.valueOf((String)map.get("targetSqlFormat"));
            }

            settings.exportToServer = (boolean)map.get("exportToServer");
            if(map.containsKey("acceptedDropTableWarning")) {
                settings.acceptedDropTableWarning = (boolean)map.get("acceptedDropTableWarning");
            }

            // For each migration export format, the first saved registry with that format is used,
            // and a fresh one fills any gap; saved registries for other formats are dropped. If
            // the map holds a registry for only one format, every other migration format gets a
            // new default registry.
            if(map.containsKey("sqlTypeRegistries")) {
                List<Map<String, Object>> registryList = (List<Map<String, Object>>) map.get("sqlTypeRegistries");
                List<SqlTypeRegistry> registries = registryList.stream().map(SqlTypeRegistry::fromMap).collect(Collectors.toList());
                Map<SqlFormat, SqlTypeRegistry> registryMap = new HashMap<>();
                List<SqlFormat> formats = SqlFormat.availableMigrationExportFormats();
                for(SqlFormat format : formats) {
                    boolean formatPresent = false;
                    for (SqlTypeRegistry registry : registries) {
                        if (registry.getFormat().equals(format)) {
                            registryMap.put(registry.getFormat(), registry);
                            formatPresent = true;
                            break;
                        }
                    }
                    if(!formatPresent){
                        registryMap.put(format, new SqlTypeRegistry(format));
                    }
                }
                settings.sqlTypeRegistries = registryMap;

            }
            
            if(map.containsKey("showIncrementalExecutionOptions"))
            {
                settings.showIncrementalExecutionOptions = (boolean)map.get("showIncrementalExecutionOptions");
            }
            
            // Units are built with a reference to this settings object. They are bound to the
            // registries only after all of them are loaded and added.
            List<Map<String,Object>> units = (List<Map<String,Object>>)map.get("exportUnits");
            List<ExportUnit> loadedUnits = units
                .stream()
                .map(m -> ExportUnit.fromMap(settings,m))
                .collect(Collectors.toList());
            
            settings.exportUnits.addAll(loadedUnits);

            for(ExportUnit unit : loadedUnits){
                unit.bindRegistries(settings.getSqlTypeRegistries());
            }

            return settings;
        }
    }

    private static String uuidToString(UUID uuid)
    {
        if(uuid == null) {
            return null;
        }
        return uuid.toString();
    }

    private static UUID parseUuid(String str)
    {
        if(str == null) {
            return null;
        }
        return UUID.fromString(str);
    }

    /**
     * Makes a deep copy through toMap and fromMap. The id stays the same, while invalidTargetPath
     * and the resolved connections go back to their defaults.
     */
    public MigrationToSqlSettings copy(){
        return MigrationToSqlSettings.fromMap(this.toMap());
    }

    /**
     * Gives the copy, and each of its units, new ids so they differ from the original's.
     */
    public MigrationToSqlSettings copyWithNewId(){
        MigrationToSqlSettings copy = this.copy();
        copy.regenerateIds();
        return copy;
    }

    public void regenerateIds(){
        this.id = UUID.randomUUID();
        for(ExportUnit unit : exportUnits){
            unit.regenerateId();
        }
    }

    public UUID getId(){
        return id;
    }

    /**
     * Looks up the connections by id; describe shows an id that no longer resolves as not found.
     */
    public String getDescription()
    {
        return this.describe(
            (ConnectionConfig) ConnectionManager.getInstance().getConnection(this.getSourceConnectionId()),
            (SqlConnectionConfig) SqlConnectionManager.getInstance().getConnection(this.getTargetConnectionId())
        );
    }

    public String describe(ConnectionConfig connectionConfig, SqlConnectionConfig targetConnectionConfig)
    {
        String description = "Migration to SQL";
        description += "\n\nSource connection (MongoDB):\n\t";
        description += connectionConfig == null ? "<Connection not found>" : connectionConfig.getName();
        description += "\n\n";
        if(this.exportToServer) {
            description += "Target connection (SQL):\n\t";
            description += targetConnectionConfig == null ? "<Connection not found>" : targetConnectionConfig.getName();
        } else {
            description += "Target directory:\n\t";
            description += StringUtils.trimToEmpty(this.targetDirectoryPath);
        }
        description += "\n\nConfiguration:\n";
        // Lists at most ten units, each on a tab-indented line as source → target, where the
        // target is the server or file target depending on exportToServer. With 12 units, 10 lines
        // are followed by "And more (total 12 exportUnits)".
        int showUnits = 10;
        description += this.exportUnits
                .stream()
                .limit(showUnits)
                .map((unit) -> String.format("%s \u2192 %s", unit.getSourceName(), this.exportToServer ? unit.getServerTarget() : unit.getFileTarget()))
                .map((line) -> "\t" + line)
                .collect(Collectors.joining("\n"));
        if(this.exportUnits.size() > showUnits){
            description += "\nAnd more (total " + this.exportUnits.size() + " exportUnits)";
        }
        return description;
    }

    /**
     * A format is unavailable only when it is Oracle, Sybase or DB2 and the matching feature is
     * not enabled; every other format is available.
     */
    public static boolean isFormatAvailable(SqlFormat format){
        if (format.isOracle() && !FeatureGuard.hasFeature(Feature.ORACLE_DB))
        {
            return false;
        }
        if (format.isSybase() && !FeatureGuard.hasFeature(Feature.SYBASE_DB))
        {
            return false;
        }
        if (format.isDB2() && !FeatureGuard.hasFeature(Feature.DB2))
        {
            return false;
        }
        return true;
    }

    /**
     * Joins the name and index with an underscore and appends .sql before sanitizing: "my coll"
     * and "3" give "my_coll_3.sql".
     */
    public static String buildFileName(String fromName, String index)
    {
        return sanitizeFileName(fromName + "_" + index + ".sql");
    }

    static String sanitizeFileName(String original)
    {
        // Every character other than an ASCII letter, digit, dot or hyphen becomes one underscore,
        // so the length stays the same.
        return original.replaceAll("[^a-zA-Z0-9.-]", "_");
    }
}
