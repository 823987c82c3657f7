/*
 * Unchecked exception with no message or fields, for cursor failures.
 */
package t3.history.storage;

public class CursorException extends RuntimeException {
}
