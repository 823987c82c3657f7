/*
 * The operating systems DefaultEnvironment tells apart, with Unknown for any other.
 */
package app.platform;

public enum OsType {
    Windows,
    Linux,
    Mac,
    Unknown
}
