/*
 * The command-line options, spelled exactly, that the program passes to the database tools and
 * shells. Each constant holds one option text, and getFlag returns that text for the command line;
 * for example, USERNAME gives "--username". The TLS options and the SSL options are separate
 * constants.
 */
package app.cyretor;

/**
 * The command-line options of the database tools and shells that the program sets itself, as the
 * tools' "--help" lists them.
 */
public enum ToolFlag {
    HOST("--host"),
    VERSION("--version"),
    AUTHENTICATION_DATABASE("--authenticationDatabase"),
    AUTHENTICATION_MECHANISM("--authenticationMechanism"),
    USERNAME("--username"),
    PASSWORD("--password"),
    AWS_SESSION_TOKEN("--awsSessionToken"),
    TLS("--tls"),
    TLS_CA_FILE("--tlsCAFile"),
    TLS_ALLOW_INVALID_CERTIFICATES("--tlsAllowInvalidCertificates"),
    TLS_ALLOW_INVALID_HOSTNAMES("--tlsAllowInvalidHostnames"),
    TLS_CERTIFICATE_KEY_FILE("--tlsCertificateKeyFile"),
    TLS_CERTIFICATE_KEY_FILE_PASSWORD("--tlsCertificateKeyFilePassword"),
    TLS_INSECURE("--tlsInsecure"),
    SSL("--ssl"),
    SSL_CA_FILE("--sslCAFile"),
    SSL_ALLOW_INVALID_CERTIFICATES("--sslAllowInvalidCertificates"),
    SSL_ALLOW_INVALID_HOSTNAMES("--sslAllowInvalidHostnames"),
    SSL_PEM_KEY_FILE("--sslPEMKeyFile"),
    SSL_PEM_KEY_PASSWORD("--sslPEMKeyPassword");

    /**
     * The option as the tool expects it, with its leading double dash.
     */
    private final String flag;

    ToolFlag(String flag) {
        this.flag = flag;
    }

    public String getFlag() {
        return flag;
    }
}
