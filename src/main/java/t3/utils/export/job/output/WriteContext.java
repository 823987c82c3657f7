package t3.utils.export.job.output;

/**
 * Where a document is written in the run of an export job.
 */
public interface WriteContext {
}
