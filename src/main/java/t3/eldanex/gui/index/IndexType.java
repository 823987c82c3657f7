/*
 * Enumerates the index key types an index field can take. Each type pairs the label shown to users
 * with the value written into the index key document, which is either an Integer or a String. An
 * optional version bound hides a type from servers at or above that version. fromValue and
 * fromDescription map stored values or labels back to constants, invalidIndexTypeError lists the
 * types a given server offers, and toFieldType picks the document field type for the stored value.
 */
package t3.eldanex.gui.index;

import java.util.Arrays;

import org.pmw.tinylog.Logger;

import t3.utils.connman.version.ServerVersion;
import app.utils.document.FieldType;

public enum IndexType {

	ASCENDING("1 (asc)", 1), //
	DESCENDING("-1 (desc)", -1), //
	HASHED("hashed", "hashed"), //
	TEXT("text", "text"), //
	SPHERE_2D("2dsphere", "2dsphere"), //
	D2("2d", "2d"), //
	/**
	 * GEOHAYSTACK is offered only to servers below 4.9.0; every other constant has no bound.
	 */
	GEOHAYSTACK("geoHaystack", "geoHaystack", ServerVersion.of(4, 9, 0));

	private final String description;
	private final Object value; // can be Integer or String
	/**
	 * The index type is available only if the current version of MongoDB Server
	 * is lower than this version.
	 * 
	 * <p>
	 * If this value is <code>null</code>, then this index type is available in
	 * every version.
	 */
	private final ServerVersion availableBeforeOfVersion;

	private IndexType(String description, Object value, ServerVersion v) {
		this.description = description;
		this.value = value;
		this.availableBeforeOfVersion = v;
	}

	private IndexType(String description, Object value) {
		this(description, value, null);
	}

	public String getDescription() {
		return description;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * Numbers are normalized before matching: 1.0 or 1L become Integer 1 and match ASCENDING, and
	 * -1.0 matches DESCENDING, while 1.5 has a fractional part and returns null. Strings must
	 * match exactly, and a match counts only if its type is available for v.
	 */
	public static IndexType fromValue(Object value, ServerVersion v) {
		if (value instanceof Number) {
            Number n = (Number) value;
            var hasFractional = (n.doubleValue() % 1) != 0;
            if (hasFractional)
                return null;
            else value = n.intValue();
		}
		for (IndexType type : IndexType.values())
			if (type.getValue().equals(value) && type.isAvailableInCurrentVersion(v))
				return type;
		return null;
	}

	public static IndexType fromDescription(String description) {
		for (IndexType type : IndexType.values())
			if (type.getDescription().equals(description))
				return type;
		return null;
	}

	/**
	 * A null version is logged and treated as unavailable for every type. Otherwise the bound is
	 * exclusive: with the bound 4.9.0, a 4.8 server passes and a 4.9.0 server does not.
	 */
	public boolean isAvailableInCurrentVersion(ServerVersion current) {
		if (current == null) {
            Logger.error("Unexpected error: mongo server version is null. No indexTypes are generated");
			return false;
		}

		return availableBeforeOfVersion == null || current.compareTo(availableBeforeOfVersion) < 0;
	}

	public static String invalidIndexTypeError(String fieldName, ServerVersion current) {
		var sb = new StringBuilder();
		sb.append(String.format("Field \"%s\" contains invalid index type.", fieldName)).append(System.lineSeparator());
		sb.append(System.lineSeparator());
		sb.append("Please choose a valid value from the following:").append(System.lineSeparator());
		sb.append(System.lineSeparator());

		var match = Arrays.stream(IndexType.values()).filter((m) -> m.isAvailableInCurrentVersion(current)).toList();

		// Each line pairs the value to type with its label, for example "1 for using 1 (asc)".
		match.forEach((m) -> sb.append(m.getValue()).append(" for using ").append(m.getDescription())
				.append(System.lineSeparator()));
		return sb.toString();
	}

	public FieldType toFieldType() {
		if (getValue() instanceof Integer)
			return FieldType.NUMBER_INT;
		else
			return FieldType.STRING;
	}
}
