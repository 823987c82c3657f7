package app.utils.connman;

/**
 * Plain mutable flag; false until setEnabled is called.
 */
public class ToggleState {

    private boolean enabled;

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
