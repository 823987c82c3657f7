/*
 * Decides how one record's source and target documents compare under a ComparisonConfig, and
 * fetches a record's target document. toResult flattens each document into a map from dotted path
 * to leaf value. It walks the union of both maps' paths and lets the compare mode and ignored
 * fields pick which paths count. It then compares each counted pair of values under the config's
 * null, type and tolerance settings. The config is read on every call, so changing it changes
 * later comparisons, and the converter keeps no other state.
 */
package t3.comparison;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bson.Document;
import org.bson.types.Decimal128;

import app.utils.connman.ConnectionEnvironment;
import t3.comparison.model.item.TaskItem;
import t3.comparison.model.result.DocumentPair;
import t3.comparison.model.result.ResultType;
import t3.comparison.model.result.TaskResult;

/**
 * Compares the source and target documents of one record by the rules of a comparison config,
 * and reads target documents.
 */
public class RecordConverter {
    /**
     * Marks a path that one side lacks, so it stays distinct from a field set to null. For
     * example, source {a: null} against target {} compares null with MISSING and reports "a". With
     * treatNullAsMissing, both sides become MISSING and the record is EQUAL.
     */
    private static final Object MISSING = new Object();

    private final ComparisonConfig config;

    public RecordConverter(ComparisonConfig config) {
        this.config = config;
    }

    /**
     * Compares the documents field by field: nested documents and arrays by the paths of their
     * values ("a.b", "tags.0"). Which paths count follows the compare mode; a path is skipped
     * with its parent.
     */
    public TaskResult toResult(DocumentPair pair, TaskItem item, MatchFieldList ignoredFields) {
        List<String> differences = new ArrayList<>();
        ResultType type;
        if (pair.source == null || pair.target == null) {
            // When either side is absent no fields are compared, so the difference list stays
            // empty. Both absent gives MISSING.
            type = pair.source != null ? ResultType.ONLY_IN_SOURCE : pair.target != null ? ResultType.ONLY_IN_TARGET : ResultType.MISSING;
        } else {
            Map<String, Object> source = flatten(pair.source);
            Map<String, Object> target = flatten(pair.target);
            // Source paths come first in their own order, then paths found only in the target. The
            // set removes paths the two share, so each path is compared and reported once.
            Set<String> paths = new LinkedHashSet<>(source.keySet());
            paths.addAll(target.keySet());
            for (String path : paths) {
                // isCompared is checked first, so paths the mode skips never reach valuesEqual and
                // never appear as differences.
                if (isCompared(path, ignoredFields)
                        && !valuesEqual(source.getOrDefault(path, MISSING), target.getOrDefault(path, MISSING))) {
                    differences.add(path);
                }
            }
            type = differences.isEmpty() ? ResultType.EQUAL : ResultType.DIFFERENT;
        }
        return new TaskResult(item.getRecordId(), type, differences, pair);
    }

    /**
     * The target's document of the record, found by _id or, when not matching on id, by the
     * record's match field values; null when there is none.
     */
    public Document loadTargetDocument(Object recordId, CollectionConfig targetConfig, ConnectionEnvironment connection) {
        // With match fields, the record id is already a document of their values, such as {code:
        // "A1", region: "north"}, and is used as the filter itself. Otherwise, even a document id
        // is wrapped as {_id: recordId}.
        Document filter = recordId instanceof Document && !config.isMatchOnId() ? (Document) recordId : new Document("_id", recordId);
        return connection.getDatabase(targetConfig.getDatabaseName()).getCollection(targetConfig.getCollectionName())
                .find(filter).first();
    }

    private boolean isCompared(String path, MatchFieldList ignoredFields) {
        switch (config.getCompareMode()) {
            case SPECIFIC_FIELDS:
                return matchesSelfOrParent(config.getComparisonFields(), path);
            case ALL_FIELDS_EXCEPT_IGNORED:
                return !matchesSelfOrParent(ignoredFields, path);
            default:
                return true;
        }
    }

    private static boolean matchesSelfOrParent(MatchFieldList fields, String path) {
        // Checks every dotted prefix before the full path. For "a.b.c" it tries "a", then "a.b",
        // then "a.b.c", so listing a parent selects or ignores everything under it.
        for (int end = path.indexOf('.'); end != -1; end = path.indexOf('.', end + 1)) {
            if (fields.matchesPath(path.substring(0, end))) {
                return true;
            }
        }
        return fields.matchesPath(path);
    }

    private boolean valuesEqual(Object source, Object target) {
        if (config.isTreatNullAsMissing()) {
            source = source == null ? MISSING : source;
            target = target == null ? MISSING : target;
        }
        if (source instanceof Number && target instanceof Number) {
            return numbersEqual((Number) source, (Number) target);
        }
        return Objects.equals(source, target);
    }

    /**
     * Numbers of different types are equal only with numbersEqual set; floating-point values may
     * differ by the tolerance when that is set.
     */
    private boolean numbersEqual(Number source, Number target) {
        // Checks the class before any value, so Integer 5 against Long 5 differs unless
        // numbersEqual is set.
        if (source.getClass() != target.getClass() && !config.isNumbersEqual()) {
            return false;
        }
        try {
            BigDecimal a = toBigDecimal(source);
            BigDecimal b = toBigDecimal(target);
            // The tolerance applies when either side is floating. With tolerance 1e-9,
            // 0.30000000000000004 against 0.3 differs by 4E-17 and counts as equal.
            if (config.isCompareFloatsWithTolerance() && (isFloating(source) || isFloating(target))) {
                return a.subtract(b).abs().compareTo(BigDecimal.valueOf(config.getFloatTolerance())) <= 0;
            }
            // compareTo ignores scale, so 1.0 and 1 are equal here.
            return a.compareTo(b) == 0;
        } catch (NumberFormatException | ArithmeticException e) {
            // NaN and the infinities
            return source.equals(target);
        }
    }

    private static boolean isFloating(Number n) {
        return n instanceof Double || n instanceof Float || n instanceof Decimal128;
    }

    private static BigDecimal toBigDecimal(Number n) {
        if (n instanceof Decimal128) {
            return ((Decimal128) n).bigDecimalValue();
        }
        if (n instanceof Double || n instanceof Float) {
            // BigDecimal.valueOf takes the double's shortest decimal text. A Float widens first:
            // 0.1f becomes 0.10000000149011612 and only equals Double 0.1 within a tolerance.
            return BigDecimal.valueOf(n.doubleValue());
        }
        return BigDecimal.valueOf(n.longValue());
    }

    private static Map<String, Object> flatten(Document document) {
        Map<String, Object> paths = new LinkedHashMap<>();
        document.forEach((key, value) -> flatten(key, value, paths));
        return paths;
    }

    private static void flatten(String path, Object value, Map<String, Object> paths) {
        // An empty sub-document or array stays a leaf at its own path. Otherwise {a: {}} against
        // {} would produce no path for "a" and compare equal.
        if (value instanceof Map && !((Map<?, ?>) value).isEmpty()) {
            ((Map<?, ?>) value).forEach((key, child) -> flatten(path + "." + key, child, paths));
        } else if (value instanceof List && !((List<?>) value).isEmpty()) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                // Array paths use positions, so the same elements in another order differ.
                // ["x","y"] against ["y","x"] reports "tags.0" and "tags.1".
                flatten(path + "." + i, list.get(i), paths);
            }
        } else {
            paths.put(path, value);
        }
    }
}
