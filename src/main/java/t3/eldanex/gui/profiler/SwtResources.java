package t3.eldanex.gui.profiler;

import org.eclipse.swt.graphics.Resource;

/**
 * Frees graphics resources that the profiler creates.
 */
final class SwtResources {
    /**
     * Only static use; no instances.
     */
    private SwtResources() {
    }

    /**
     * Null and already freed resources are left alone.
     */
    static void dispose(Resource resource) {
        if (resource != null && !resource.isDisposed()) {
            resource.dispose();
        }
    }
}
