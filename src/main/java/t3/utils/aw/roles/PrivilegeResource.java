/*
 * Describes what a privilege applies to: the whole cluster, any resource, or a database and
 * collection pair. The factory methods and setters keep these targets exclusive. Turning a flag on
 * clears the other flag and blanks both names, and a non-empty name clears both flags.
 * toShortString renders whichever target is active.
 */
package t3.utils.aw.roles;

public class PrivilegeResource implements Cloneable {

    public static PrivilegeResource createCluster() {
        final PrivilegeResource res = new PrivilegeResource();
        res.setCluster(true);
        return res;
    }

    public static PrivilegeResource createAnyResource() {
        final PrivilegeResource res = new PrivilegeResource();
        res.setAnyResource(true);
        return res;
    }

    public static PrivilegeResource create(String database, String collection) {
        final PrivilegeResource res = new PrivilegeResource();
        res.setDatabase(database);
        res.setCollection(collection);
        return res;
    }

    /**
     * Private, so instances come only from the factory methods or from clone.
     */
    private PrivilegeResource() {

    }

    protected boolean cluster = false;
    protected boolean anyResource = false;
    protected String database = "";
    protected String collection = "";

    public boolean isCluster() {
        return cluster;
    }

    public void setCluster(boolean cluster) {
        this.cluster = cluster;
        if (this.cluster) {
            this.anyResource = false;
            this.database = "";
            this.collection = "";
        }
    }

    public boolean isAnyResource() {
        return anyResource;
    }

    public void setAnyResource(boolean anyResource) {
        this.anyResource = anyResource;
        if (this.anyResource) {
            this.cluster = false;
            this.database = "";
            this.collection = "";
        }
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String s) {
        // Null is stored as the empty string, so getDatabase never returns null. An empty name
        // leaves both flags as they are.
        database = s != null ? s : "";
        if (database.length() > 0) {
            cluster = false;
            anyResource = false;
        }
    }

    public String getCollection() {
        return collection;
    }

    public void setCollection(String s) {
        collection = s != null ? s : "";
        if (collection.length() > 0) {
            cluster = false;
            anyResource = false;
        }
    }

    public String toShortString() {
        if (isCluster()) return "Cluster";
        if (isAnyResource()) return "anyResource";
        // The flags are checked first. For database "db1" and collection "" this gives DB: "db1"
        // Coll: "".
        return String.format("DB: \"%s\" Coll: \"%s\"", database, collection);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies the two booleans and the String references, and since Strings are
        // immutable the copy is independent.
        return super.clone();
    }
}
