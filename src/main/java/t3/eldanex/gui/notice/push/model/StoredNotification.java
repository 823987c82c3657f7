package t3.eldanex.gui.notice.push.model;

import java.util.Objects;

/**
 * A notification the user has seen, as kept in the notification store; equal by id.
 */
public class StoredNotification {
    private String id;
    private String title;
    private String message;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Only the id counts: entries with the same id but another title or message are equal, and two
     * with null ids are equal too.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof StoredNotification other && Objects.equals(id, other.id);
    }

    /**
     * Kept in line with equals; a null id hashes to 0.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
