package report.docs;

import t3.i.model.FieldNode;

/**
 * Builds running text for a document: plain text, stressed values and references to fields,
 * in paragraphs.
 */
public interface TextBuilder<T> {
    /**
     * Each call returns the builder so calls can be chained. build ends the text and is called
     * once.
     */
    TextBuilder<T> text(String text);

    TextBuilder<T> value(String value);

    TextBuilder<T> nodeRef(FieldNode node);

    /**
     * Starts a new paragraph.
     */
    TextBuilder<T> paragraph();

    T build();
}
