/*
 * Lists the ways a connection can sign in, each with the title shown for it.
 */
package app.utils.connman;

/**
 * How a connection signs in to the server.
 */
public enum AuthMechanism {
    /**
     * NONE is the only mechanism for which getAuthDatabase gives an empty database.
     */
    NONE("None"),
    SHA1("SCRAM-SHA-1"),
    SHA256("SCRAM-SHA-256"),
    X509("X.509 (MONGODB-X509)"),
    LDAP("LDAP (PLAIN)"),
    KERBEROS("Kerberos (GSSAPI)"),
    MONGODB_AWS("AWS IAM (MONGODB-AWS)"),
    MONGODB_OIDC("OpenID Connect (MONGODB-OIDC)");

    private final String title;

    AuthMechanism(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
