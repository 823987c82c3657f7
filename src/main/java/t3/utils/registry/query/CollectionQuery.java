/*
 * Holds a target database, a collection and an ordered list of named options for one collection
 * query. Slot 0 of the list is the command option, and every later entry is a modifier:
 * getCommandOption reads slot 0, while streamOptions skips it. Every add, remove or replace calls
 * validate(), which throws a RuntimeException when isValid() returns false. The base isValid
 * accepts everything, so subclasses supply the rules. Copies go through copy(), which clone() also
 * calls.
 */
package t3.utils.registry.query;

import java.util.stream.Stream;

public class CollectionQuery implements Cloneable {

    private String database;
    private String collection;
    private QueryOptions options;

    public CollectionQuery(final String database, final String collection, final QueryOptions options) {
        // The list is created before the loop because addOption, which a subclass may override,
        // appends to it.
        this.options = new QueryOptions();
        this.database = database;
        this.collection = collection;
        if (options != null) {
            // Each supplied option is re-added one at a time, so a subclass override of addOption
            // sees them in their original order.
            for (final QueryOption option : (Iterable<QueryOption>) options) {
                addOption(option);
            }
        }
    }

    public void setDatabaseAndCollection(final String db, final String col) {
        database = db;
        collection = col;
    }

    public CollectionQuery option(final String name, final Object... args) {
        return addOption(new QueryOption(name, args));
    }

    public CollectionQuery removeOption(final String name) {
        options.removeNamed(name);
        validate();
        return this;
    }

    public CollectionQuery addOption(final QueryOption option) {
        options.append(option);
        validate();
        return this;
    }

    /**
     * Puts the option in place of the command option, before the modifiers.
     */
    protected CollectionQuery replaceCommandOption(final QueryOption option) {
        // Overwrites slot 0 rather than inserting, so the option count stays the same.
        options.setAt(0, option);
        validate();
        return this;
    }

    public QueryOption getOption(final String name) {
        return options.getNamed(name);
    }

    public Object getOptionValue(final String name, final int index, final Class clazz) {
        final QueryOption option = getOption(name);
        return option == null ? null : option.getValue(index, clazz);
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabaseIfAbsent(final String db) {
        if (database == null) {
            database = db;
        }
    }

    public String getCollection() {
        return collection;
    }

    public QueryOption getCommandOption() {
        // Null when the list is empty; otherwise whatever option sits in slot 0, whatever its
        // name.
        return hasNoOptions() ? null : options.getAt(0);
    }

    public boolean hasNoOptions() {
        return options.isEmpty();
    }

    public int optionCount() {
        return options.size();
    }

    public Stream<QueryOption> streamOptions() {
        // Yields nothing when there are zero or one options.
        return options.stream().skip(1);
    }

    protected boolean isValid() {
        return true;
    }

    protected void validate() {
        if (!isValid()) {
            throw new RuntimeException("invalid state for " + this);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final CollectionQuery that = (CollectionQuery) o;

        // A null database equals only another null database.
        if (database != null ? !database.equals(that.database) : that.database != null) {
            return false;
        }
        if (!collection.equals(that.collection)) {
            return false;
        }
        return options.equals(that.options);
    }

    @Override
    public int hashCode() {
        int result = database != null ? database.hashCode() : 0;
        // Combines the same three fields that equals compares, so equal queries hash equally.
        result = 31 * result + collection.hashCode();
        result = 31 * result + options.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return (database != null ? database : "<database not set>") + "." + collection + "." + options;
    }

    protected CollectionQuery copy() throws CloneNotSupportedException {
        // super.clone() copies the fields one by one; options is then reassigned from duplicate().
        final CollectionQuery clone = (CollectionQuery) super.clone();
        clone.options = options.duplicate();
        return clone;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Goes through copy(), so a subclass that overrides copy also controls clone().
        return copy();
    }

}
