package t3.resources;

/**
 * The kinds of saved resources.
 */
public enum TreeItem {
    MONGODB_CONNECTION,
    SQL_CONNECTION,
    BOOKMARK
}
