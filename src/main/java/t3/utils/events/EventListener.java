/*
 * Callback that ProgressTracker invokes with each ProgressEvent it marks.
 */
package t3.utils.events;

public interface EventListener {
  void receive(ProgressEvent progressEvent);
}
