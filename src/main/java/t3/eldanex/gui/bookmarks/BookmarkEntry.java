package t3.eldanex.gui.bookmarks;

import com.google.gson.Gson;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;
import t3.eldanex.gui.aggregation.query.AggregationQueryType;
import t3.eldanex.gui.script.ScriptQueryType;
import t3.eldanex.gui.target.QueryTarget;
import t3.model.ResourceMetadata;
import t3.resources.QueryKind;
import t3.resources.QueryMetadata;
import t3.resources.ResourceDetails;
import t3.resources.TreeItem;
import t3.sharing.ResourceItem;
import t3.utils.gui.icons.IconType;
import t3.utils.time.DateFormats;
import t3.utils.sql.SqlQueryType;

/**
 * A saved query or a folder of the bookmark tree: its id, the folder it lies in, its name, its
 * date, the query text and the connection and namespace it runs on. Two entries are equal when all
 * of these but the date are.
 */
public abstract class BookmarkEntry implements ResourceMetadata, ResourceItem {
    /**
     * A new entry gets a random id; fromMap overwrites it, with null when the map has none.
     */
    private UUID id = UUID.randomUUID();
    private UUID parentId;
    private String name;
    private Instant date;
    private final String text;
    private UUID connectionId;
    private String namespace;
    private ResourceItem resource;

    protected BookmarkEntry(String name, String text, Instant date) {
        this.name = name;
        this.text = text;
        this.date = date;
    }

    /**
     * Reads an entry written by {@link #toMap()}; a missing id or date stays null.
     *
     * @throws IllegalArgumentException when the map names no kind of entry
     */
    public static BookmarkEntry fromMap(Map map) {
        String text = (String) map.get("text");
        // The date is kept in the form of Instant.toString; text in another form throws
        // DateTimeParseException.
        Instant date = map.get("date") == null ? null : Instant.parse((String) map.get("date"));
        // A missing type becomes the text "null", which valueOf refuses with
        // IllegalArgumentException as well.
        BookmarkEntry entry = switch (QueryKind.valueOf(String.valueOf(map.get("type")))) {
            // A folder has no text; its name is set below, as for every kind.
            case FOLDER -> new Folder(null, date);
            case SQL_QUERY -> new SqlQueryType(text, date);
            case SCRIPT -> new ScriptQueryType(text, date);
            case AGGREGATION -> new AggregationQueryType(text, date);
            default -> throw new IllegalArgumentException("Not a kind of saved query: " + map.get("type"));
        };
        entry.id = uuid(map.get("id"));
        entry.parentId = uuid(map.get("parentId"));
        entry.name = (String) map.get("name");
        entry.connectionId = uuid(map.get("connectionId"));
        entry.namespace = (String) map.get("namespace");
        return entry;
    }

    private static UUID uuid(Object value) {
        // A value that is no string or no valid UUID throws.
        return value == null ? null : UUID.fromString((String) value);
    }

    public Map toMap() {
        // A LinkedHashMap keeps the keys in this order in the JSON of toJsonString.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", getItemType().name());
        map.put("id", Objects.toString(id, null));
        map.put("parentId", Objects.toString(parentId, null));
        map.put("name", name);
        // Written in the form that fromMap reads back with Instant.parse.
        map.put("date", Objects.toString(date, null));
        map.put("text", text);
        map.put("connectionId", Objects.toString(connectionId, null));
        map.put("namespace", namespace);
        return map;
    }

    @Override
    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    /**
     * @return the folder it lies in
     */
    public UUID getParentId() {
        return parentId;
    }

    public void setParentId(UUID parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * When it was saved last; the newest come first.
     */
    @Override
    public Instant getDate() {
        return date;
    }

    public void setDate(Instant date) {
        this.date = date;
    }

    /**
     * Dates the entry now, as changed.
     */
    public void markChanged() {
        date = Instant.now();
    }

    public boolean isFolder() {
        return getItemType() == QueryKind.FOLDER;
    }

    /**
     * Whether its registry holds it.
     */
    public boolean isPersisted() {
        // An entry read without an id is never persisted.
        return id != null && getRegistry().containsId(id);
    }

    public ResourceRegistry getRegistry() {
        return ResourceRegistry.registryFor(getItemType());
    }

    @Override
    public QueryMetadata getQueryMetadata() {
        // Throws NullPointerException when the id is null.
        return new QueryMetadata(new ResourceDetails(id.toString(), Objects.toString(parentId, null), getItemType(), date), name, this);
    }

    /**
     * @return the saved connection it runs on, or null when none is set or it was deleted
     */
    public ConnectionConfig getConnectionTarget() {
        return connectionId == null ? null : ConnectionManager.getInstance().findConnection(connectionId);
    }

    /**
     * @return the namespace ("database.collection") it runs on, or null
     */
    public String getCollectionTarget() {
        return namespace;
    }

    public void setTarget(QueryTarget target) {
        // A target without a connection clears the connection id.
        connectionId = target.getConnection() == null ? null : target.getConnection().getId();
        namespace = target.getNamespace();
    }

    @Override
    public String getUuid() {
        return Objects.toString(id, null);
    }

    @Override
    public String getParentUuid() {
        return Objects.toString(parentId, null);
    }

    @Override
    public QueryKind getKind() {
        return getItemType();
    }

    @Override
    public TreeItem getType() {
        return TreeItem.BOOKMARK;
    }

    @Override
    public TreeItem getDisplayType() {
        return getType();
    }

    /**
     * The icon of the loaded resource it was linked to, otherwise that of its kind.
     */
    @Override
    public IconType getIcon() {
        // An entry linked to itself falls back to the icon of its kind rather than calling itself
        // again.
        if (resource != null && resource != this) {
            return resource.getIcon();
        }
        return isFolder() ? IconType.Folder : IconType.Bookmark;
    }

    @Override
    public void setResource(ResourceItem resource) {
        this.resource = resource;
    }

    @Override
    public Instant getLastModified() {
        return date;
    }

    @Override
    public String getLastModifiedText() {
        return date == null ? "" : DateFormats.format(date);
    }

    @Override
    public String getContent() {
        return toString();
    }

    @Override
    public String toJsonString() {
        return new Gson().toJson(toMap());
    }

    /**
     * The same entry under a new id.
     */
    public Object copy() {
        // The copy goes through the map, so the link to a loaded resource is not carried over.
        BookmarkEntry copy = fromMap(toMap());
        copy.id = UUID.randomUUID();
        return copy;
    }

    /**
     * The same entry with the same id, to be saved in place of this one.
     */
    public Object copyForMove() {
        // As with copy, the resource link is not carried over.
        return fromMap(toMap());
    }

    @Override
    public boolean equals(Object other) {
        // Only the exact same class matches, so entries of two kinds never equal each other.
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        Map mine = toMap();
        Map theirs = ((BookmarkEntry) other).toMap();
        // The date is left out, so saving an entry again does not change whether it equals
        // another.
        mine.remove("date");
        theirs.remove("date");
        return mine.equals(theirs);
    }

    @Override
    public int hashCode() {
        // Equal entries share the id, so they hash alike; changing the id of an entry held in a
        // hash set loses it there.
        return Objects.hashCode(id);
    }

    /**
     * The query text; a folder's name.
     */
    @Override
    public String toString() {
        return text == null ? name : text;
    }
}
