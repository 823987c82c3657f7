package t3.team;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bson.types.ObjectId;

import t3.common.account.AccountDetails;

/**
 * A shared folder that resources are shared to: its id on the sharing service, its name, the
 * account that made it, whether the signed-in account may change what it holds, and the resources
 * still to be added to it.
 */
public class ShareTarget {
    private final ObjectId id;
    private final String name;
    private final AccountDetails owner;
    private final boolean writable;
    /**
     * Not part of equality: two instances with the same id are equal whatever resources they hold.
     */
    private final List<ResourceItem> resources = new ArrayList<>();

    public ShareTarget(ObjectId id, String name, AccountDetails owner, boolean writable) {
        this.id = id;
        this.name = name;
        this.owner = owner;
        this.writable = writable;
    }

    public ObjectId getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public AccountDetails getOwner() {
        return owner;
    }

    public boolean isWritable() {
        return writable;
    }

    /**
     * The resources to add to the folder; the list is changed in place.
     */
    public List<ResourceItem> getResources() {
        // The live list; ResourceMapping adds to it directly.
        return resources;
    }

    @Override
    public boolean equals(Object other) {
        // Only the id counts, and two folders without ids are equal. getFolders keys its map on
        // this.
        return other instanceof ShareTarget && Objects.equals(id, ((ShareTarget) other).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
