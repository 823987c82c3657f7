package t3.utils;

import app.utils.document.CommandField;

/**
 * Works out the value of a document node, e.g. for comparing documents by key.
 */
@FunctionalInterface
public interface EvalContext {
    Object evaluate(CommandField field);
}
