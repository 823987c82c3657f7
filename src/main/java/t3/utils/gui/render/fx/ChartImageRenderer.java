package t3.utils.gui.render.fx;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javafx.scene.Scene;

import org.eclipse.swt.widgets.Composite;

import t3.utils.gui.chart.ChartHost;
import t3.utils.widgets.FutureUtils;

/**
 * Turns chart scenes into PNG images on the SWT thread, one at a time in the order asked.
 */
public class ChartImageRenderer {
    private final ChartHost host;

    public ChartImageRenderer(Composite composite) {
        host = new ChartHost(composite);
    }

    /**
     * The image of the supplied scene; null when there is no scene or when cancel is already done
     * by the time the scene would be drawn.
     */
    public CompletableFuture<byte[]> render(Supplier<Optional<Scene>> scene, CompletableFuture<?> cancel) {
        final CompletableFuture<byte[]> image = new CompletableFuture<>();
        // All the work runs on the SWT thread, and the future is completed there, not on the
        // caller's thread.
        FutureUtils.runOnDisplay(host.getComposite().getDisplay(), () -> {
            // Checked only when the task starts, so a cancel done later does not stop a drawing in
            // progress.
            if (cancel.isDone()) {
                image.complete(null);
                return;
            }
            try {
                image.complete(scene.get().map(host::toPng).orElse(null));
            } catch (RuntimeException e) {
                image.completeExceptionally(e);
            }
        });
        return image;
    }
}
