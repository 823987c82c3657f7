package t3.utils.registry;

import java.lang.reflect.Constructor;

import org.pmw.tinylog.Logger;

/**
 * Rebuilds components from their saved state through their (state, NamedArguments)
 * constructor.
 */
public final class ComponentRegistry {
    /**
     * Shared across threads. It is read and written only through the synchronized methods.
     */
    private static Class<?> restoring;

    private ComponentRegistry() {
    }

    /**
     * The type of the editor being rebuilt from its saved state, or null when none is; an editor
     * marks no unsaved changes in its title while it is rebuilt.
     */
    public static synchronized Class<?> currentEditor() {
        return restoring;
    }

    /**
     * @return the rebuilt component, or null when no state is saved or the type has no such
     *         constructor
     */
    public static Object restore(Class<?> type, StateMap state, NamedArguments args) {
        if (state == null) {
            return null;
        }
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            // The first declared constructor that matches wins, private ones included. It must
            // take something this state is an instance of, then exactly NamedArguments.
            if (parameters.length == 2 && parameters[0].isInstance(state) && parameters[1] == NamedArguments.class) {
                try {
                    // Lets a private or package-private constructor be called.
                    constructor.setAccessible(true);
                    setRestoring(type);
                    return constructor.newInstance(state, args);
                } catch (ReflectiveOperationException e) {
                    Logger.error(e, "Could not restore {0}", type.getName());
                    return null;
                } finally {
                    // Cleared on success and on failure alike, so a failed rebuild leaves no
                    // editor marked as being restored.
                    setRestoring(null);
                }
            }
        }
        Logger.warn("{0} cannot be restored from {1}", type.getName(), state.getClass().getName());
        return null;
    }

    private static synchronized void setRestoring(Class<?> type) {
        restoring = type;
    }
}
