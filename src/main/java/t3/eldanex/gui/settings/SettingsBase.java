/*
 * Keeps change listeners and hands each of them the object that describes a change.
 */
package t3.eldanex.gui.settings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Settings that tell their listeners which setting changed.
 */
public abstract class SettingsBase {
    /**
     * Copy-on-write, so a listener can be added during a notification without breaking the loop.
     */
    private final List<Consumer<Object>> listeners = new CopyOnWriteArrayList<>();

    public void addChangeListener(Consumer<Object> listener) {
        listeners.add(listener);
    }

    protected void notifyChange(Object change) {
        listeners.forEach(listener -> listener.accept(change));
    }
}
