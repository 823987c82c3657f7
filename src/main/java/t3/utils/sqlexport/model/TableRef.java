/*
 * Identifies a table by its name alone, so equal names give equal refs and hash codes, and refs
 * work as map keys.
 */
package t3.utils.sqlexport.model;

import java.util.Objects;

/**
 * A table that a migration writes, by name.
 */
public class TableRef {
    private final String name;

    public TableRef(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Needs a non-null name on this ref, since the comparison is made on it.
        return o instanceof TableRef && ((TableRef) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
