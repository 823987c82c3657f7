/*
 * Describes a connection to a SQL server and opens it: open() builds the JDBC URL from the
 * format's prefix with host, port and database, then asks DriverManager for a connection with the
 * user and the password taken out of its SecureString. The name is derived once in the constructor
 * as user@host:port/database, e.g. sa@db1:5432/sales.
 */
package t3.sqlnosql.connection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.UUID;

import t3.sqlnosql.SqlFormat;
import t3.utils.security.secret.SecureString;

/**
 * A saved connection to a SQL server: its kind, where it is, the database and the login; the
 * password is kept encrypted.
 */
public class SqlConnectionConfig {
    private final UUID id;
    private String name;
    private SqlFormat format;
    private String host;
    private int port;
    private String database;
    private String user;
    /**
     * Wrapped at construction; getPassword and open each reveal it as plain text on every call.
     */
    private SecureString password;

    public SqlConnectionConfig(UUID id, SqlFormat format, String host, int port, String database, String user, String password) {
        this.id = id;
        this.format = format;
        this.host = host;
        this.port = port;
        this.database = database;
        this.user = user;
        this.password = new SecureString(password);
        name = user + "@" + host + ":" + port + "/" + database;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public SqlFormat getFormat() {
        return format;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getDatabase() {
        return database;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password.reveal();
    }

    /**
     * Throws SQLException when no registered driver accepts the URL or the server refuses the
     * login.
     */
    public Connection open() throws SQLException {
        return DriverManager.getConnection(format.jdbcUrl(host, port, database), user, password.reveal());
    }
}
