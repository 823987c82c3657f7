package t3.utils.widgets;

/**
 * A control whose settings a listener acts on.
 */
interface SettingsOwner {
}
