package t3.model;

import com.google.gson.Gson;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import t3.eldanex.gui.bookmarks.BookmarkEntry;
import t3.resources.QueryKind;
import t3.resources.QueryMetadata;
import t3.sharing.ResourceItem;
import t3.utils.gui.icons.IconType;

/**
 * A saved query or folder as the bookmark tree handles it, and as the metadata that goes with a
 * shared copy of it.
 */
public interface ResourceMetadata {
    UUID getId();

    QueryKind getItemType();

    Instant getDate();

    /**
     * What is known of it as a saved resource, with itself as the content.
     */
    QueryMetadata getQueryMetadata();

    String getUuid();

    /**
     * @return the id of the folder it lies in as text, or null
     */
    String getParentUuid();

    QueryKind getKind();

    IconType getIcon();

    /**
     * Links it to the loaded resource it describes.
     */
    void setResource(ResourceItem resource);

    String toJsonString();

    /**
     * Reads the metadata written by {@link #toJsonString()}.
     */
    static ResourceMetadata fromJsonString(String json) {
        // Gson reads the JSON into a generic map, which BookmarkEntry turns back into an entry.
        return BookmarkEntry.fromMap(new Gson().fromJson(json, Map.class));
    }

    /**
     * @return a hash of the content, or null for none
     */
    static Integer hashContent(String content) {
        // This is String.hashCode, so equal texts give equal values; for "ab" it is 97 * 31 + 98 =
        // 3105. Different texts can share a hash.
        return content == null ? null : content.hashCode();
    }
}
