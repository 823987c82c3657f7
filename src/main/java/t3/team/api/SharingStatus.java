package t3.team.api;

/**
 * What happened to a shared item, as the sharing service reports it.
 */
public enum SharingStatus {
    /**
     * The order of declaration fixes ordinal() and compareTo between the statuses.
     */
    NEW,
    DELETED,
    EXPIRED
}
