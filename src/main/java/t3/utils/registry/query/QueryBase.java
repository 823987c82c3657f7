package t3.utils.registry.query;

import com.mongodb.MongoExecutionTimeoutException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.MongoIterable;

import java.util.Set;

import org.bson.Document;

import app.utils.connman.ConnectionEnvironment;
import t3.utils.explain.ExplainOptions;
import t3.utils.explain.ExplainResult;

/**
 * A query that runs on a connection: subclasses build the driver cursor from their options
 * ({@link #applyOptions()}), count and explain.
 */
public abstract class QueryBase extends CollectionQuery {
    // no initial values: the CollectionQuery constructor already calls into subclasses that set
    // them, and an initialiser would run afterwards and overwrite them
    private ConnectionEnvironment connection;
    private String filterText;
    private MongoIterable iterable;
    /**
     * How many results of the query the cursor skips, e.g. for a page further down.
     */
    protected int offset;

    /**
     * The connection is assigned only after super returns, so while CollectionQuery's constructor
     * runs it is still null.
     */
    protected QueryBase(ConnectionEnvironment connection, String database, String collection, QueryOptions options) {
        super(database, collection, options);
        this.connection = connection;
    }

    public ConnectionEnvironment getConnection() {
        return connection;
    }

    public void setConnection(ConnectionEnvironment connection) {
        this.connection = connection;
    }

    public MongoDatabase getMongoDatabase() {
        // The database and collection are looked up on every call, so a setConnection takes effect
        // on the next call.
        return connection.getDatabase(getDatabase());
    }

    public MongoCollection<Document> getMongoCollection() {
        return getMongoDatabase().getCollection(getCollection());
    }

    /**
     * The query's filter as the user sees it.
     */
    public String getFilterText() {
        return filterText;
    }

    public void setFilterText(String filterText) {
        this.filterText = filterText;
    }

    public MongoIterable getIterable() {
        return iterable;
    }

    public void setIterable(MongoIterable iterable) {
        this.iterable = iterable;
    }

    /**
     * Builds the cursor for the results from the offset on; iterating it runs the query.
     */
    public MongoIterable open(int offset) {
        // The offset must be stored before applyOptions builds the cursor from it. open returns
        // whatever iterable holds afterwards, so applyOptions has to set it.
        this.offset = offset;
        applyOptions();
        return iterable;
    }

    public abstract String getFilterJson();

    public abstract Set getProjectionKeys();

    /**
     * Sets up the built cursor for a long read.
     */
    public abstract void configureIterable();

    protected abstract void applyOptions();

    /**
     * Throws MongoExecutionTimeoutException when counting takes longer than maxTimeMs.
     */
    public abstract long count(long maxTimeMs) throws MongoExecutionTimeoutException;

    public abstract ExplainResult explain(ExplainOptions options);

    /**
     * The copy of CollectionQuery, so that a subclass's copy can start from it.
     */
    protected QueryBase copyAsBase() throws CloneNotSupportedException {
        // If super.copy returns something other than a QueryBase, this cast throws
        // ClassCastException.
        return (QueryBase) super.copy();
    }
}
