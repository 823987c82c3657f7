/*
 * Checks the types of geospatial index options in a command subdocument and reports the first
 * problem as a message. validateOptions examines min, max, bits, 2dsphereIndexVersion and
 * bucketSize in that order. It returns an Optional holding the first failing option's message, or
 * an empty Optional when every present option passes. The message helpers give each check its
 * wording.
 */
package t3.eldanex.gui.index;

import java.util.Optional;

import app.utils.document.CommandField;
import app.utils.document.CommandSubdocument;

public class GeoIndexValidator {

	public static final String MIN = "min";
	public static final String MAX = "max";
	public static final String BITS = "bits";
	public static final String SPHERE_INDEX_VERSION = "2dsphereIndexVersion";
	public static final String BUCKET_SIZE = "bucketSize";

	private GeoIndexValidator() {

	}

	/**
	 * Absent options are never errors: a null document or a missing child is skipped. Checks test
	 * the exact boxed type, so a min given as Integer 5 fails while 5.0 passes.
	 */
	public static Optional validateOptions(CommandSubdocument optionsDoc) {

		if (optionsDoc == null)
            return Optional.empty();

		CommandField minField = optionsDoc.getChild(MIN);
		if (minField != null)
			if (!(minField.getValue() instanceof Double))
                return Optional.of(lowerBoundMessage());

		CommandField maxField = optionsDoc.getChild(MAX);
		if (maxField != null)
			if (!(maxField.getValue() instanceof Double))
                return Optional.of(upperBoundMessage());

		CommandField bitsField = optionsDoc.getChild(BITS);
		if (bitsField != null)
			if (!(bitsField.getValue() instanceof Integer))
                return Optional.of(bitPrecisionMessage());

		CommandField versionField = optionsDoc.getChild(SPHERE_INDEX_VERSION);
		if (versionField != null) {
			if (!(versionField.getValue() instanceof Integer))
                return Optional.of(sphereVersionMessage());
			// The instanceof check above guarantees this cast succeeds. Versions 1, 2 and 3 pass;
			// 0 or 4 produce the sphere version message.
			var val = (Integer) versionField.getValue();
			if (val != 1 && val != 2 && val != 3)
                return Optional.of(sphereVersionMessage());
		}

		CommandField bucketSizeField = optionsDoc.getChild(BUCKET_SIZE);
		if (bucketSizeField != null)
			if (!(bucketSizeField.getValue() instanceof Double))
                return Optional.of(bucketSizeMessage());
		return Optional.empty();

    }

	public static String bucketSizeMessage() {
        return formatMessage("bucket size", "double");
	}

	public static String bitPrecisionMessage() {
        return formatMessage("bit precision", "integer");
	}

	public static String upperBoundMessage() {
        return formatMessage("upper bound (2D Max)", "double");
	}

	public static String lowerBoundMessage() {
        return formatMessage("lower bound (2D Min)", "double");
	}

    static String sphereVersionMessage() {

        return "The sphere version provided is not valid. Expected integer "
                + "values of '1', '2', or '3'.";

	}

	/**
	 * For example, ("bucket size", "double") gives "The bucket size provided is not valid.
	 * Expected double value."
	 */
	private static String formatMessage(String parameter, String errorMsg) {
        return String.format("The %s provided is not valid. Expected %s value.", parameter, errorMsg);
	}
}
