package t3.utils;

/**
 * The features that only a licence grants; see {@link FeatureGuard}.
 */
public enum Feature {
    /**
     * The titles are shown to the user in the licence message from
     * FeatureGuard.isFeatureAvailable.
     */
    AI_HELPER_PLUS("AI Helper Plus"),
    DATA_MASKING("Data Masking"),
    DB2("Migration to DB2"),
    ENTERPRISE_URI("Enterprise connection URIs"),
    ORACLE_DB("Migration to Oracle"),
    QUERY_PROFILER("Query Profiler"),
    READ_ONLY_LOCK("Read-only connection lock"),
    SAVED_QUERIES_AND_HISTORY("Saved queries and history"),
    SYBASE_DB("Migration to Sybase"),
    TEAM_SHARING("Team Sharing"),
    USERS_TAB("User and role management");

    private final String title;

    Feature(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Whether the installed licence grants the feature; see {@link FeatureGuard#hasFeature(Feature)}.
     */
    public boolean isEnabled() {
        // Always false, because FeatureGuard.hasFeature refuses every feature.
        return FeatureGuard.hasFeature(this);
    }
}
