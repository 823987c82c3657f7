package t3.sharing;

import java.time.Instant;

import t3.resources.TreeItem;
import t3.utils.gui.icons.IconType;

/**
 * A resource as loaded from a shared container or from this machine: what it is, its content and
 * when it last changed.
 */
public interface ResourceItem {
    /**
     * ShareContext.fromJson and SharingApi.toSharedItem cast resource metadata to this type, so
     * metadata that reaches them must implement it or the cast throws ClassCastException.
     */
    String getName();

    boolean isFolder();

    IconType getIcon();

    /**
     * @return when it last changed, as shown to the user; empty when that is not known
     */
    String getLastModifiedText();

    Instant getLastModified();

    TreeItem getType();

    String getUuid();

    TreeItem getDisplayType();

    /**
     * The content that is shared, such as the text of a saved query.
     */
    String getContent();
}
