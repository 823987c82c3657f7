/*
 * For one SQL format, keeps a default SqlObject for each SqlType plus an editable list of custom
 * objects, and converts both to and from plain maps. fromMap rebuilds the defaults by pairing the
 * saved list of type names with the saved list of objects by position.
 */
package utils.sqlexport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import t3.sqlnosql.SqlFormat;
import t3.sqlnosql.tosql.SqlType;
import t3.sqlnosql.tosql.SqlTypeMapping;

public class SqlTypeRegistry {

    private final SqlFormat format;
    /**
     * The format-only constructor fills this with exactly one entry per SqlType.
     */
    private final Map<SqlType, SqlObject> defaultObjects;
    private final List<SqlObject> customObjects;

    public SqlTypeRegistry(SqlFormat format){
        this.format = format;
        this.customObjects = new ArrayList<>();

        defaultObjects = new HashMap<>();

        List<SqlType> defaultTypes = Arrays.asList(SqlType.values());

        for(SqlType type : defaultTypes){
            // Each default gets a fresh random id, so two registries for the same format do not
            // share ids; true is passed for every default object.
            SqlObject object = new SqlObject(new SqlTypeMapping(type), UUID.randomUUID(), true);
            defaultObjects.put(type, object);
        }
    }

    public SqlTypeRegistry(SqlFormat format, Map<SqlType, SqlObject> defaultObjects, List<SqlObject> customObjects){
        this.format = format;
        this.defaultObjects = defaultObjects;
        this.customObjects = customObjects;
    }

    public SqlFormat getFormat() {
        return format;
    }

    public SqlObject getDefaultObject(SqlType type){
        return defaultObjects.get(type);
    }
    public List<SqlObject> getDefaultObjects() {
        return new ArrayList<>(defaultObjects.values());
    }

    public List<SqlObject> getCustomObjects() {
        // Returns the live list, so callers can change it directly; getDefaultObjects and
        // getAllObjects return new lists instead.
        return customObjects;
    }
    
    public List<SqlObject> getAllObjects() {
        List<SqlObject> allObjects = new ArrayList<>(defaultObjects.values());
        allObjects.addAll(customObjects);
        return allObjects;
    }

    public void addCustomObject(SqlObject object){
        customObjects.add(object);
    }

    public void removeCustomObject(SqlObject object){
        customObjects.remove(object);
    }

    public Map toMap(){
        Map<String, Object> map = new HashMap<>();
        map.put("sqlFormat", format.name());
        // Type names and objects come from keySet and values of the same unchanged HashMap, which
        // iterate in matching order, so position i in both lists belongs together.
        map.put("defaultTypes", defaultObjects.keySet().stream().map(SqlType::name).collect(Collectors.toList()));
        map.put("defaultObjects", defaultObjects.values().stream().map(SqlObject::toMap).collect(Collectors.toList()));
        map.put("customObjects", customObjects.stream().map(SqlObject::toMap).collect(Collectors.toList()));
        return map;
    }

    public static SqlTypeRegistry fromMap(Map map){
        SqlFormat format = SqlFormat.fromString((String)map.get("sqlFormat"));

        List<String> typeNames = (List<String>) map.get("defaultTypes");
        List<SqlType> types = typeNames.stream().map(SqlType::valueOf).collect(Collectors.toList());
        List<Map<String,Object>> objectData = (List<Map<String,Object>>) map.get("defaultObjects");
        List<SqlObject> objects = objectData.stream().map(SqlObject::fromMap).collect(Collectors.toList());

        Map<SqlType, SqlObject> defaultObjects = new HashMap<>();
        int count = 0;
        // A type whose position has no object throws IndexOutOfBoundsException, extra objects are
        // ignored, and an unknown type name fails earlier in SqlType.valueOf.
        for(SqlType type : types){
            defaultObjects.put(type, objects.get(count));
            count++;
        }

        List<Map<String,Object>> customData = (List<Map<String,Object>>) map.get("customObjects");
        List<SqlObject> customObjects = customData.stream().map(SqlObject::fromMap).collect(Collectors.toList()) ;

        return new SqlTypeRegistry(format, defaultObjects, customObjects);
    }

}
