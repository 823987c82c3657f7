package t3.utils;

/**
 * The kind of shell a script runs in: the legacy mongo shell or mongosh.
 */
public enum ServerEdition {
    MONGO,
    MONGOSH
}
