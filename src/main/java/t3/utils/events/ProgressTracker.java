/*
 * Shared singleton where code reports progress; each mark method forwards one fixed ProgressEvent
 * to whichever listener setListener stored last.
 */
package t3.utils.events;

public enum ProgressTracker {
  INSTANCE;

  private EventListener listener;

  public void setListener(EventListener listener) {
    this.listener = listener;
  }

  private void mark(ProgressEvent progressEvent) {
    // The listener is called directly, so setListener must run before any mark call or a
    // NullPointerException follows.
    listener.receive(progressEvent);
  }

  public void markBulkUpdate() {
    mark(ProgressEvent.BULK_UPDATE);
  }

  public void markQueryCodeGenerated() {
    mark(ProgressEvent.QUERY_CODE_GENERATED);
  }

  public void markQuerySearchInExecuted() {
    mark(ProgressEvent.SEARCH_IN_EXECUTED);
  }
}
