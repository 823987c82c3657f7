package t3.utils.shortcuts;

/**
 * The quick-connect shortcut slots, one to nine.
 */
public enum QuickConnectSlot {
    /**
     * The ordinal is the slot number minus one, so QUICK_CONNECT_1 has ordinal 0.
     */
    QUICK_CONNECT_1,
    QUICK_CONNECT_2,
    QUICK_CONNECT_3,
    QUICK_CONNECT_4,
    QUICK_CONNECT_5,
    QUICK_CONNECT_6,
    QUICK_CONNECT_7,
    QUICK_CONNECT_8,
    QUICK_CONNECT_9
}
