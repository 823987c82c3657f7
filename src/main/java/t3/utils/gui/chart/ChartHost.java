package t3.utils.gui.chart;

import java.io.ByteArrayOutputStream;

import javafx.scene.Scene;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

import t3.utils.gui.charts.fx.swt.embed.EmbeddedComposite;

/**
 * Draws JavaFX charts to PNG images, through an embedded composite that takes no room in its
 * parent.
 */
public class ChartHost {
    private final ZeroSizeComposite composite;

    public ChartHost(Composite parent) {
        composite = new ZeroSizeComposite(this, parent, SWT.NONE);
        // Excluded from a grid layout so the composite takes no cell. In other layouts it gets no
        // layout data.
        if (parent.getLayout() instanceof GridLayout) {
            final GridData data = new GridData();
            data.exclude = true;
            composite.setLayoutData(data);
        }
    }

    public Composite getComposite() {
        return composite;
    }

    /**
     * The scene at its own size as PNG bytes; call on the SWT thread.
     */
    public byte[] toPng(Scene scene) {
        final ImageLoader loader = new ImageLoader();
        // With null, JavaFX makes a new image at the scene's own size.
        loader.data = new ImageData[] { EmbeddedComposite.toImageData(scene.snapshot(null)) };
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        loader.save(out, SWT.IMAGE_PNG);
        return out.toByteArray();
    }
}
