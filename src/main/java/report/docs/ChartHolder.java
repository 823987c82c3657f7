package report.docs;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.scene.layout.Region;

/**
 * One chart of a report entry: how to make it, how to add its image to the document, and the
 * step that places the image once it is added.
 */
class ChartHolder {
    Supplier<Optional<Region>> chartSupplier;
    /**
     * Takes the image bytes and returns the step that places the image, which can be kept in
     * placer.
     */
    Function<byte[], Runnable> imageWriter;
    Runnable placer;
}
