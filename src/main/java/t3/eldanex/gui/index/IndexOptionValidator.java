/*
 * Validates the key and option subdocuments of an index definition. validateFields requires at
 * least one key and checks each key's value against the index types allowed for the given server
 * version. validateOptions type-checks unique, sparse, hidden, expireAfterSeconds and background.
 * Both return the message for the first problem found, or an empty Optional.
 */
package t3.eldanex.gui.index;

import java.util.Optional;

import t3.utils.connman.version.ServerVersion;
import app.utils.document.CommandField;
import app.utils.document.CommandSubdocument;

public class IndexOptionValidator {
    public static final String UNIQUE = "unique";
	public static final String SPARSE = "sparse";
	public static final String HIDDEN = "hidden";
	public static final String EXPIRE_AFTER_SECONDS = "expireAfterSeconds";
	public static final String BACKGROUND = "background";


	private IndexOptionValidator() {

	}

	/**
	 * A null or empty key document fails first. Keys are then checked in document order, and the
	 * first invalid one decides the message, which lists the valid types for currentVer. A null
	 * currentVer makes every key invalid, because IndexType reports no type as available for it.
	 */
	public static Optional validateFields(CommandSubdocument fieldsDoc, ServerVersion currentVer) {
		if (fieldsDoc == null || fieldsDoc.isEmpty())
            return Optional.of(fieldsNotEmptyMessage());
		
		for (CommandField field : fieldsDoc.getChildren())
			if (IndexType.fromValue(field.getValue(), currentVer) == null)
                return Optional.of(IndexType.invalidIndexTypeError(field.getName(), currentVer));

		return Optional.empty();
	}

	static String fieldsNotEmptyMessage() {
		return "Fields must be non-empty object field.";
	}

	public static Optional validateOptions(CommandSubdocument optionsDoc) {
		if (optionsDoc == null)
            return Optional.empty();

		CommandField uniqueField = optionsDoc.getChild(UNIQUE);
		if (uniqueField != null)
			if (!(uniqueField.getValue() instanceof Boolean))
                return Optional.of(uniqueMessage());

		CommandField sparseField = optionsDoc.getChild(SPARSE);
		if (sparseField != null)
			if (!(sparseField.getValue() instanceof Boolean))
                return Optional.of(sparseMessage());

		CommandField hiddenField = optionsDoc.getChild(HIDDEN);
		if (hiddenField != null)
			if (!(hiddenField.getValue() instanceof Boolean))
                return Optional.of(hiddenMessage());

		// Any Number type is accepted, so 3600, 3600L and 3600.0 all pass. longValue truncates
		// before the sign check, so 3600.5 is judged as 3600, and -1 is rejected.
		CommandField expireField = optionsDoc.getChild(EXPIRE_AFTER_SECONDS);
		if (expireField != null) {
			if (!(expireField.getValue() instanceof Number))
                return Optional.of(expireAfterSecondsMessage());
			if (((Number) expireField.getValue()).longValue() < 0)
                return Optional.of(expireAfterSecondsMessage());
		}

		CommandField backgroundField = optionsDoc.getChild(BACKGROUND);
		if (backgroundField != null)
			if (!(backgroundField.getValue() instanceof Boolean))
                return Optional.of(backgroundMessage());

		return Optional.empty();
	}

    static String uniqueMessage() {
		return booleanMessage(UNIQUE);
	}

    static String sparseMessage() {
		return booleanMessage(SPARSE);
	}

    static String hiddenMessage() {
		return booleanMessage(HIDDEN);
	}

    public static String expireAfterSecondsMessage() {
		return String.format(
				"The input expire after (\"%s\") is invalid. Expected to get a non-negative Long value.",
				EXPIRE_AFTER_SECONDS);
	}

    static String backgroundMessage() {
		return booleanMessage(BACKGROUND);
	}

	/**
	 * For example, "unique" gives: Value of "unique" must be Boolean.
	 */
	private static String booleanMessage(String name) {
        return String.format("Value of \"%s\" must be Boolean.", name);
	}

}
