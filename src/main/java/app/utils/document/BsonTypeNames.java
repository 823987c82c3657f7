package app.utils.document;

/**
 * Display names of BSON type bytes.
 */
public final class BsonTypeNames {
    private BsonTypeNames() {
    }

    /**
     * The field type's name, e.g. "String" for 0x02 and "Min key" for 0xFF; a byte of no known
     * type is named with its value.
     */
    public static String nameOf(byte type) {
        final FieldType fieldType = FieldType.fromMongoTypeId(type);
        // The byte is signed, so an unknown value above 0x7F is printed as a negative number.
        return fieldType == FieldType.UNKNOWN ? "Unknown (" + type + ")" : fieldType.toString();
    }
}
