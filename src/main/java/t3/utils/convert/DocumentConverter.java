/*
 * Turns a driver Document into a KeyedDocument tree and back. fromDocument walks the entries
 * through addEntries, where createField picks the node kind from the value (a Map gives a
 * subdocument, a List an array, anything else a typed leaf), and fill then recurses into the new
 * container. toValue walks a tree the other way, rebuilding Documents and Lists from containers
 * and returning each leaf's stored value. The KeyedDocument root is itself a CommandSubdocument,
 * so the two directions meet in the same recursive pair.
 */
package t3.utils.convert;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bson.BsonRegularExpression;
import org.bson.BsonTimestamp;
import org.bson.BsonUndefined;
import org.bson.Document;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.CodeWithScope;
import org.bson.types.Decimal128;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;

import com.mongodb.DBRef;

import app.utils.document.ArrayField;
import app.utils.document.CommandField;
import app.utils.document.CommandSubdocument;
import app.utils.document.ContainerField;
import app.utils.document.FieldType;
import app.utils.document.KeyedDocument;

/**
 * Converts between driver documents and the document tree of {@link KeyedDocument}.
 */
public final class DocumentConverter {
    private DocumentConverter() {
    }

    /**
     * The document as a tree keyed by "_id"; null gives an empty document.
     */
    public static KeyedDocument fromDocument(Document document) {
        // The root has an empty name and is keyed by "_id".
        KeyedDocument root = new KeyedDocument("", "_id");
        if (document != null) {
            // A null document leaves the root with no children.
            addEntries(root, document);
        }
        return root;
    }

    public static Document toDocument(KeyedDocument document) {
        // The cast holds because the root is a subdocument, which toValue always turns into a
        // Document.
        return (Document) toValue(document);
    }

    /**
     * The driver value of a node: a Document for a subdocument, a List for an array, else the
     * node's value.
     */
    public static Object toValue(CommandField field) {
        if (field instanceof CommandSubdocument) {
            Document document = new Document();
            for (CommandField child : (List<CommandField>) field.getChildren()) {
                // Children keep their order; since Document is a map, a second child with the same
                // name replaces the first.
                document.append(child.getName(), toValue(child));
            }
            return document;
        }
        if (field instanceof ArrayField) {
            // Array children's names are not used; their position alone gives the element order.
            List<Object> list = new ArrayList<>();
            for (CommandField child : (List<CommandField>) field.getChildren()) {
                list.add(toValue(child));
            }
            return list;
        }
        return field.getValue();
    }

    private static void addEntries(CommandSubdocument parent, Map<String, Object> entries) {
        // Entries are added in the map's iteration order, which for a Document is the order of its
        // keys.
        entries.forEach((name, value) -> {
            // the node is joined to its parent before it is filled, so its children see the root
            CommandField field = createField(name, value);
            parent.addField(field);
            fill(field, value);
        });
    }

    private static CommandField createField(String name, Object value) {
        // Map is tested before List, so a nested Document becomes a subdocument; any other value,
        // null included, becomes a leaf.
        if (value instanceof Map) {
            return new CommandSubdocument(name);
        }
        if (value instanceof List) {
            return new ArrayField(name);
        }
        // For example the Integer 5 becomes a leaf of type NUMBER_INT that holds 5.
        return new CommandField(name, typeOf(value), value);
    }

    private static void fill(CommandField field, Object value) {
        if (field instanceof CommandSubdocument) {
            // The cast holds because createField makes a subdocument only for a Map value.
            addEntries((CommandSubdocument) field, (Map<String, Object>) value);
        } else if (field instanceof ArrayField) {
            for (Object element : (List<?>) value) {
                // Elements get an empty name; an element that is itself a list gives a nested
                // array node.
                CommandField child = createField("", element);
                ((ContainerField) field).addChild(child);
                fill(child, element);
            }
        }
    }

    private static FieldType typeOf(Object value) {
        // Null is settled first, as no instanceof test below matches it.
        if (value == null) {
            return FieldType.NULL;
        } else if (value instanceof String) {
            return FieldType.STRING;
        } else if (value instanceof ObjectId) {
            return FieldType.OBJECT_ID;
        } else if (value instanceof Double) {
            return FieldType.NUMBER;
        } else if (value instanceof Integer) {
            return FieldType.NUMBER_INT;
        } else if (value instanceof Long) {
            return FieldType.NUMBER_LONG;
        } else if (value instanceof Decimal128) {
            return FieldType.NUMBER_DECIMAL;
        } else if (value instanceof Boolean) {
            return FieldType.BOOLEAN;
        } else if (value instanceof Date) {
            return FieldType.DATE;
        } else if (value instanceof BsonTimestamp) {
            return FieldType.TIMESTAMP;
        } else if (value instanceof CodeWithScope) {
            return FieldType.CODE_WITH_SCOPE;
        } else if (value instanceof Code) {
            return FieldType.CODE;
        } else if (value instanceof Pattern || value instanceof BsonRegularExpression) {
            return FieldType.REGEX;
        } else if (value instanceof Binary || value instanceof byte[]) {
            return FieldType.BINARY;
        } else if (value instanceof UUID) {
            return FieldType.UUID;
        } else if (value instanceof Symbol) {
            return FieldType.SYMBOL;
        } else if (value instanceof DBRef) {
            return FieldType.DBREF;
        } else if (value instanceof MinKey) {
            return FieldType.MIN_KEY;
        } else if (value instanceof MaxKey) {
            return FieldType.MAX_KEY;
        } else if (value instanceof BsonUndefined) {
            return FieldType.UNDEFINED;
        }
        // Anything not listed ends here; a Short or a Float, for example, is UNKNOWN, as only
        // Double, Integer, Long and Decimal128 count as numbers.
        return FieldType.UNKNOWN;
    }
}
