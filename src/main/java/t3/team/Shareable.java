package t3.team;

import t3.resources.TreeItem;

/**
 * Something the user can quick-share with other accounts.
 */
public interface Shareable {
    /**
     * SharingApi.quickShare sends only QueryTreeItem nodes that have an entry; any other Shareable
     * is reported as a failure without a request.
     */
    TreeItem getResourceType();

    Object getResourceId();

    String getName();

    /**
     * What a share request is made from.
     */
    Shareable getShareSource();
}
