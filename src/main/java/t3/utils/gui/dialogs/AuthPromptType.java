package t3.utils.gui.dialogs;

/**
 * What a sign-in prompt asks for.
 */
public enum AuthPromptType {
    /** User name and password. */
    USER_AND_PASSWORD,
    /** AWS access key id and secret key. */
    MONGODB_AWS,
    /** The password of a client certificate. */
    CLIENT_CERTIFICATE
}
