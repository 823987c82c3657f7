/*
 * Builds a keyed document that shares another's name, key name, root, value and dirty flag,
 * stamped with its creation time for time-to-live checks.
 */
package app.utils.document;

import java.util.Date;

/**
 * A copy of a {@link KeyedDocument} that records when it was created.
 */
public class TimestampedNode extends KeyedDocument {

  private final Date createdAt;

  public TimestampedNode(KeyedDocument document) {
    super(document.getName(), document.getKeyName());
    this.root = document.root;
    this.value = document.value;
    this.dirty = document.dirty;
    this.createdAt = new Date();
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  public boolean isExpired(int ttlInMillis) {
    Date nodeCreationTimestamp = this.getCreatedAt();
    Date now = new Date();
    // Inclusive bound: created at 1000 ms, checked at 1500 ms with ttl 500, it counts as expired.
    return (now.getTime() - nodeCreationTimestamp.getTime()) >= ttlInMillis;
  }
}
