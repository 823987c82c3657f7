/*
 * Holds one resource from a shared container: its database id, a stored name and type, the loaded
 * resource (resolution) once available, its metadata and a cached content hash. Name and type come
 * from the loaded resource when it is set and fall back to the stored fields otherwise.
 * setMetadata and setResolution keep the metadata pointing at the current resolution whichever is
 * set first. fromJson fills an instance from a container's JSON, and toJson writes name, type,
 * metadata and Base64 content.
 */
package app.sharing;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.Optional;
import java.util.UUID;

import org.bson.types.ObjectId;

import t3.sharing.ResourceItem;
import t3.library.tree.nodes.QueryTreeItem;
import t3.model.ResourceMetadata;
import t3.resources.TreeItem;
import t3.sharing.ui.tree.SharedEntry;
import t3.utils.NumberFormats;
import t3.utils.JsonUtils;
import t3.utils.gui.icons.IconType;

/**
 * A class holding data of a resource from shared container.
 */
public class SharedResourceItem {
    private ObjectId id;
    private String name;
    /**
     * Used only while no resolution is set.
     */
    private TreeItem fallbackType;
    private ResourceItem resolution;
    private ResourceMetadata metadata;
    private Integer contentHash;

    public ObjectId getId() { return id; }

    /**
     * An ObjectId embeds its creation time in seconds since the epoch, so the creation time needs
     * no separate field; null when there is no id.
     */
    public Instant getCreatedAt() { return id == null ? null : Instant.ofEpochSecond(id.getTimestamp());}

    public void setId(ObjectId id) { this.id = id; }

    public String getName() {
        if (resolution != null) { return resolution.getName(); }
        else { return name; }
    }
    public String getSafeName() { return NumberFormats.toSafeName(getName()); }

    public void setName(String name) { this.name = name; }

    public TreeItem getType() {
        if (resolution != null) { return resolution.getType(); }
        else { return fallbackType; }
    }

    public IconType getIcon() {
        IconType result = (metadata == null) ? null : metadata.getIcon();
        // The metadata's icon wins; otherwise the type's default icon is used.
        return (result == null) ? getType().getIcon() : result;
    }

    public void setType(TreeItem type) { this.fallbackType = type; }

    public ResourceMetadata getMetadata() { return metadata; }

    public UUID getResourceUuid() {
        if (metadata == null) { return null; }
        String result = metadata.getUuid();
        // Missing metadata or UUID gives null; a string that is not a UUID makes UUID.fromString
        // throw IllegalArgumentException.
        return (result == null) ? null : UUID.fromString(result);
    }

    public UUID getParentUuid() {
        if (metadata == null) {  return null; }
        String result = metadata.getParentUuid();
        return (result == null) ? null : UUID.fromString(result);
    }

    public void setMetadata(ResourceMetadata metadata) {
        this.metadata = metadata;
        // Links the metadata to the resolution even when the resolution was set first.
        if (metadata != null) { metadata.setResource(resolution); }
    }

    public ResourceItem getResolution() { return resolution; }

    public void setResolution(ResourceItem resolution) {
        this.resolution = resolution;
        if (metadata != null) { metadata.setResource(resolution); }
    }

    public Integer getContentHash() {
        // Computed once, on the first call made while a resolution exists, then cached; a later
        // setResolution does not recompute it.
        if (contentHash == null && resolution != null) {
            contentHash = ResourceMetadata.hashContent(getResolution().getContent());
        }

        return contentHash;
    }

    public SharedEntry createEntry(QueryTreeItem parent) {
        return new SharedEntry(this,null,parent);
    }

    public JsonObject toJson() {
        JsonObject obj = new JsonObject();
        obj.addProperty("name",getName());
        obj.addProperty("type",getType().getJsonType());
        // Metadata is written as a JSON string inside a property, not as a nested object, and
        // getMetadata must be non-null here.
        obj.addProperty("metadata",getMetadata().toJsonString());
        if (getResolution() != null) {
            // Content is Base64 of the UTF-8 bytes and is written only when a resolution is
            // loaded; the id is not written.
            obj.addProperty("content", Base64.getEncoder().encodeToString(
                    getResolution().getContent().getBytes(StandardCharsets.UTF_8)
            ));
        }
        return obj;
    }

    /**
     * Any missing key leaves that field null. The given instance is filled and returned, so a
     * subclass instance can be passed in.
     */
    protected static SharedResourceItem fromJson(SharedResourceItem result,JsonObject container) {
        result.setId(Optional.ofNullable(JsonUtils.getElement(container,"id"))
                .map(JsonElement::getAsString).map(ObjectId::new).orElse(null));
        result.setName(Optional.ofNullable(JsonUtils.getElement(container,"name"))
                .map(JsonElement::getAsString).orElse(null));
        result.setType(Optional.ofNullable(JsonUtils.getElement(container,"type"))
                .map(JsonElement::getAsString).map(TreeItem::fromJsonString).orElse(null));
        // Metadata is set last, and setMetadata links it to whatever resolution the instance
        // already holds.
        result.setMetadata(Optional.ofNullable(JsonUtils.getElement(container,"metadata"))
                .map(JsonElement::getAsString).map(ResourceMetadata::fromJsonString).orElse(null));
        return result;
    }
}
