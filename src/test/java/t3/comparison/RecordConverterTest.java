/*
 * Checks how RecordConverter compares a source document with a target document and reports a
 * result type and the dotted paths that differ. Each test builds a ComparisonConfig that uses one
 * collection for both sides and runs toResult on a DocumentPair for record 1. The result is
 * rendered as its type followed by its differences, so flags can be changed on the config between
 * calls.
 */
package t3.comparison;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import t3.comparison.model.item.TaskItem;
import t3.comparison.model.result.DocumentPair;
import t3.comparison.model.result.ResultType;
import t3.comparison.model.result.TaskResult;

class RecordConverterTest {
    private static final CollectionConfig SIDE = new CollectionConfig(UUID.randomUUID(), "shop", "items");

    @Test
    void comparesNestedFieldsAndArrayElementsByPath() {
        ComparisonConfig config = config(CompareMode.ALL_FIELDS);
        // Each path names the deepest field that differs: a.c changed, tags.1 exists only in the
        // source and added only in the target. a.b and tags.0 are equal and are not listed.
        assertEquals("Different [a.c, tags.1, added]", compare(config,
                Document.parse("{_id: 1, a: {b: 1, c: 2}, tags: ['x', 'y']}"),
                Document.parse("{_id: 1, a: {b: 1, c: 3}, tags: ['x'], added: true}")));
        assertEquals("Equal []", compare(config, Document.parse("{_id: 1, a: {}}"), Document.parse("{_id: 1, a: {}}")));
        // A null side gives an Only in source or Only in target result with an empty field list.
        assertEquals("Only in source []", compare(config, new Document("_id", 1), null));
        assertEquals("Only in target []", compare(config, null, new Document("_id", 1)));
    }

    @Test
    void numbersAndNullsFollowTheConfig() {
        ComparisonConfig config = config(CompareMode.ALL_FIELDS);
        Document intOne = new Document("n", 1);
        Document longOne = new Document("n", 1L);
        Document sum = new Document("n", 0.1 + 0.2);
        Document third = new Document("n", 0.3);
        Document nullField = new Document("x", null);
        // By default int 1 and long 1 differ, 0.1 + 0.2 differs from 0.3, and a null field counts
        // as missing.
        assertEquals("Different [n]", compare(config, intOne, longOne));
        assertEquals("Different [n]", compare(config, sum, third));
        assertEquals("Equal []", compare(config, nullField, new Document()));

        config.setNumbersEqual(true);
        config.setCompareFloatsWithTolerance(true);
        config.setFloatTolerance(ComparisonConfig.DEFAULT_FLOAT_TOLERANCE);
        config.setTreatNullAsMissing(false);
        // With numbersEqual and the float tolerance on, the type difference and the tiny rounding
        // error are ignored, but 1.5 against 1 still differs. With treatNullAsMissing off, x: null
        // no longer equals an absent x.
        assertEquals("Equal []", compare(config, intOne, longOne));
        assertEquals("Equal []", compare(config, sum, third));
        assertEquals("Different [n]", compare(config, new Document("n", 1.5), intOne));
        assertEquals("Different [x]", compare(config, nullField, new Document()));
    }

    @Test
    void theCompareModeChoosesTheFields() {
        Document source = Document.parse("{_id: 1, a: {c: 1, d: 1}, b: {c: 1}, e: 1}");
        Document target = Document.parse("{_id: 1, a: {c: 2, d: 2}, b: {c: 2}, e: 2}");
        ComparisonConfig specific = config(CompareMode.SPECIFIC_FIELDS);
        specific.setComparisonFields(new MatchFieldList(List.of(new MatchField("a", MatchType.ABSOLUTE_PATH))));
        // The absolute path a selects its whole subtree, so both a.c and a.d are reported, while b
        // and e are not.
        assertEquals("Different [a.c, a.d]", compare(specific, source, target));

        ComparisonConfig except = config(CompareMode.ALL_FIELDS_EXCEPT_IGNORED);
        except.setIgnoredFields(new MatchFieldList(Arrays.asList(new MatchField("c", MatchType.ANY_OCCURRENCE),
                new MatchField("e", MatchType.ABSOLUTE_PATH))));
        // c ignored at any depth drops a.c and b.c, and e is ignored at the top level, which
        // leaves only a.d.
        assertEquals("Different [a.d]", compare(except, source, target));
    }

    private static ComparisonConfig config(CompareMode mode) {
        return new ComparisonConfig(SIDE, SIDE, true, null, mode, null, null);
    }

    /**
     * Also checks that the record id is taken from the TaskItem.
     */
    private static String compare(ComparisonConfig config, Document source, Document target) {
        TaskResult result = new RecordConverter(config).toResult(new DocumentPair(source, target), new TaskItem(1), config.getIgnoredFields());
        assertEquals(1, result.getRecordId());
        return result.getType() + " " + result.getDifferences();
    }
}
