/*
 * User actions reported through ProgressTracker, later mapped to features by QuickstartProgress.
 */
package t3.utils.events;

public enum ProgressEvent {
  SEARCH_IN_EXECUTED,
  QUERY_CODE_GENERATED,
  BULK_UPDATE
}
