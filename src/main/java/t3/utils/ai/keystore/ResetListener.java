package t3.utils.ai.keystore;

/**
 * Told when the key store was reset, once the new key is active.
 */
public interface ResetListener {
    /**
     * Carries no details of the reset, only that it happened.
     */
    void onEvent();
}
