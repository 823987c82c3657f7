/*
 * Supplies merge defaults: squash arrays, checks enabled, unless overridden.
 */
package app.utils.document;

public interface MergeOptions {

  default ArrayMergeMode getMergeMode() {
    return ArrayMergeMode.SQUASH;
  }

  default boolean isCheckEnabled() {
    return true;
  }

}
