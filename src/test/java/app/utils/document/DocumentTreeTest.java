/*
 * Checks the field tree that DocumentConverter builds from a BSON Document: dotted-path lookup,
 * parent and root links, deep copies, result sets and text search. Every test builds the same
 * sample, in which only _id varies. Values are read back through resolve, which walks names
 * through subdocuments and numeric indexes through arrays.
 */
package app.utils.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import t3.utils.convert.DocumentConverter;

class DocumentTreeTest {

    /**
     * Four top-level fields: an _id, a string, a subdocument, and an array that holds a string and
     * a subdocument.
     */
    private static KeyedDocument sample(Object id) {
        return DocumentConverter.fromDocument(new Document("_id", id)
                .append("name", "pen")
                .append("size", new Document("w", 2).append("unit", "cm"))
                .append("tags", List.of("red", new Document("k", 5))));
    }

    @Test
    void pathsResolveThroughSubdocumentsAndArraysAndNodesKnowTheirPlace() {
        KeyedDocument doc = sample(1);

        assertEquals(2, doc.resolve("size.w").getValue());
        assertEquals(5, doc.resolve("tags.1.k").getValue());
        // A $ segment is skipped, so size.$.unit resolves like size.unit in both resolve and
        // getValueAtPath.
        assertEquals("cm", doc.resolve("size.$.unit").getValue());
        assertEquals(5, doc.getValueAtPath("tags.$.1.k"));
        // A missing name, or a name below a plain value, gives null rather than an exception.
        assertNull(doc.resolve("size.h"));
        assertNull(doc.resolve("name.w"));

        CommandField k = doc.resolve("tags.1.k");
        assertEquals("tags.1.k", k.getPath());
        CommandField element = doc.resolve("tags.1");
        ArrayField tags = (ArrayField) doc.resolve("tags");
        assertSame(tags, element.getParent());
        // For an array element, getParent and getLink are the same ArrayField.
        assertSame(tags, element.getLink());
        assertSame(doc, element.getRoot());
        assertSame(doc, k.getRoot());
        assertSame(doc, doc.getRoot());
        assertTrue(doc.resolve("_id").isRootPath());
        assertEquals(2, tags.getChildCount());
        assertEquals(4, doc.getChildCount());
        assertEquals("[ 2 elements ]", tags.toString());
        // With true, collectFieldsByType descends into subdocuments and arrays and returns the
        // matches in document order: _id, then size.w, then tags.1.k.
        assertEquals(List.of(doc.resolve("_id"), doc.resolve("size.w"), k),
                doc.collectFieldsByType(FieldType.NUMBER_INT, true));
    }

    @Test
    void aCopyIsDeepAndApartFromTheOriginal() {
        KeyedDocument doc = sample(1);
        KeyedDocument copy = (KeyedDocument) doc.copy();

        assertNotSame(doc.resolve("tags.1.k"), copy.resolve("tags.1.k"));
        assertEquals("_id", copy.getKeyName());
        assertEquals(1, copy.getValueByKey());
        assertSame(copy, copy.resolve("tags").getRoot());
        // A fresh copy starts out dirty.
        assertTrue(copy.isDirty());

        copy.resolve("size.w").setValue(3);
        ((ArrayField) copy.resolve("tags")).removeFirst();
        ((ArrayField) copy.resolve("tags")).renumberChildren();
        assertEquals(2, doc.resolve("size.w").getValue());
        assertEquals(5, doc.resolve("tags.1.k").getValue());
        assertEquals(5, copy.resolve("tags.0.k").getValue());
        // Converting the original back gives the same Document as a newly built sample, so the
        // edits to the copy changed nothing it shares.
        assertEquals(DocumentConverter.toDocument(sample(1)), DocumentConverter.toDocument(doc));
    }

    @Test
    void resultSetsFindDocumentsByEvaluatedKeyAndTellTheDominantType() {
        DocsContainer results = DocsContainer.of("stock");
        results.add(sample("a"));
        results.add(sample(2));
        results.add(sample(3));

        // findByValue matches the given value against what the function reads from each document's
        // key field. Here the match is the second document added, at index 1.
        assertSame(results.getNode(1), results.findByValue(2, CommandField::getValue));
        // _id holds one string and two ints, so the type held by most documents wins.
        assertEquals(FieldType.NUMBER_INT, results.dominantType("_id"));
        assertEquals(FieldType.STRING, results.dominantType("name"));
    }

    @Test
    void textSearchRunsOnTheRenderedJson() {
        KeyedDocument doc = sample(1);

        // The flag makes the search case-sensitive, so CM matches the rendered cm only when it is
        // false.
        assertTrue(doc.containsText("\"unit\": \"CM\"", false));
        assertFalse(doc.containsText("\"unit\": \"CM\"", true));
        assertEquals(1, doc.findWords("pen", true).size());
        // Searching from the size subdocument covers only that subdocument's own JSON, where pen
        // does not appear.
        assertEquals(0, doc.resolve("size").findWords("pen", true).size());
        // Both size.w and tags.1.k render as a one-letter key followed by a digit, which gives two
        // matches.
        assertEquals(2, doc.findRegexMatches("\"[a-z]\": \\d", true).size());
    }
}
