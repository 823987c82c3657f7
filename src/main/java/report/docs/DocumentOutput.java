package report.docs;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * A document being put together part by part, then saved to a file.
 *
 * @param <T> the form of the text that its text builders make
 */
public interface DocumentOutput<T> {
    void addHeader(String title, String description, String subtitle, String details);

    void addSummaryTable(List<String> labels, List<String> values, List<String> notes);

    void addPageBreak();

    void addHeading(HeadingLevel level, String text);

    void addParagraph(String text);

    /**
     * Takes text made by this output's newTextBuilder.
     */
    void addText(T text);

    TextBuilder<T> newTextBuilder();

    /**
     * Keeps the data to save with the document.
     *
     * @return the id by which the document refers to it
     */
    String addResource(String kind, byte[] data);

    void addImage(String caption, String resourceId);

    /**
     * Call last, after all parts are added. setter receives the progress text.
     */
    void save(File destination, TextSetter setter) throws IOException;
}
