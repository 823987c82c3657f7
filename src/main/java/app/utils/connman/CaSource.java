package app.utils.connman;

/**
 * Which certificates a TLS connection trusts for the server.
 */
public enum CaSource {
    /**
     * Trusts any server certificate. Hostname checks are the separate allowInvalidHostnames
     * setting.
     */
    ALLOW_INVALID("Any certificate (allow invalid certificates)"),
    FROM_FILE("The CA file"),
    FROM_OS("The system's trusted certificates");

    private final String title;

    CaSource(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
