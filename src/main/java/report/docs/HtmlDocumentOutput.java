/*
 * Builds the page body in memory as parts are added, escaping plain text, and writes files only on
 * save. Images are kept in insertion order under generated ids and linked through a placeholder
 * folder, because the real folder depends on the file name given to save. save writes the images
 * first, then the page as UTF-8 with the placeholder replaced.
 */
package report.docs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.text.StringEscapeUtils;

import t3.i.model.FieldNode;

/**
 * A report as an HTML page; its images are saved as PNG files in a folder beside the page,
 * named after it, e.g. "report_files" for "report.html".
 */
public class HtmlDocumentOutput implements DocumentOutput<String> {
    /**
     * Placeholder for the image folder in image links; save replaces every occurrence in the body
     * with the real folder name.
     */
    private static final String FOLDER = "{files}/";

    private final StringBuilder body = new StringBuilder();
    private final Map<String, byte[]> resources = new LinkedHashMap<>();
    private String title = "";

    @Override
    public void addHeader(String title, String description, String subtitle, String details) {
        // The page title joins title and subtitle with a space; the description is escaped inside
        // addParagraph, and the details keep their line breaks inside pre.
        this.title = title + " " + subtitle;
        body.append("<h1>").append(escape(title)).append("</h1>\n<h2>").append(escape(subtitle)).append("</h2>\n");
        addParagraph(description);
        body.append("<pre>").append(escape(details)).append("</pre>\n");
    }

    @Override
    public void addSummaryTable(List<String> labels, List<String> values, List<String> notes) {
        body.append("<table>\n");
        for (int i = 0; i < labels.size(); i++) {
            // All three lists are read by the labels' indexes, so values and notes need at least
            // as many items as labels.
            body.append("<tr><th>").append(escape(labels.get(i))).append("</th><td>").append(escape(values.get(i)))
                    .append("</td><td>").append(escape(notes.get(i))).append("</td></tr>\n");
        }
        body.append("</table>\n");
    }

    @Override
    public void addPageBreak() {
        body.append("<div style=\"page-break-after: always\"></div>\n");
    }

    /**
     * HTML has six heading levels; deeper ones are written as the sixth.
     */
    @Override
    public void addHeading(HeadingLevel level, String text) {
        // e.g. Heading2 has ordinal 1 and gives h2, while Heading8 gives h6.
        final int number = Math.min(6, level.ordinal() + 1);
        body.append("<h").append(number).append(">").append(escape(text)).append("</h").append(number).append(">\n");
    }

    @Override
    public void addParagraph(String text) {
        body.append("<p>").append(escape(text)).append("</p>\n");
    }

    @Override
    public void addText(String text) {
        // Appended without escaping, so the text must already be HTML, such as what newTextBuilder
        // builds.
        body.append(text).append("\n");
    }

    @Override
    public TextBuilder<String> newTextBuilder() {
        // The text starts with an open paragraph; paragraph closes it and opens the next.
        final StringBuilder text = new StringBuilder("<p>");
        return new TextBuilder<>() {
            @Override
            public TextBuilder<String> text(String part) {
                text.append(escape(part));
                return this;
            }

            @Override
            public TextBuilder<String> value(String value) {
                text.append("<b>").append(escape(value)).append("</b>");
                return this;
            }

            @Override
            public TextBuilder<String> nodeRef(FieldNode node) {
                text.append("<code>").append(escape(node.getFullPath())).append("</code>");
                return this;
            }

            @Override
            public TextBuilder<String> paragraph() {
                text.append("</p>\n<p>");
                return this;
            }

            @Override
            public String build() {
                // Closes the last paragraph and drops empty ones; e.g. text("a"), paragraph(),
                // build() gives "<p>a</p>\n<p></p>", which becomes "<p>a</p>\n".
                return text.append("</p>").toString().replace("<p></p>", "");
            }
        };
    }

    @Override
    public String addResource(String kind, byte[] data) {
        // Ids count every resource so far, so the third resource of kind "chart" is "chart-3.png";
        // every id ends in .png whatever the data.
        final String id = kind + "-" + (resources.size() + 1) + ".png";
        resources.put(id, data);
        return id;
    }

    @Override
    public void addImage(String caption, String resourceId) {
        body.append("<figure><img src=\"").append(FOLDER).append(resourceId).append("\" alt=\"").append(escape(caption))
                .append("\"><figcaption>").append(escape(caption)).append("</figcaption></figure>\n");
    }

    @Override
    public void save(File destination, TextSetter setter) throws IOException {
        final String folder = FilenameUtils.getBaseName(destination.getName()) + "_files";
        // The folder is created only when there are images, next to the page in the parent of its
        // absolute path.
        if (!resources.isEmpty()) {
            final File images = new File(destination.getAbsoluteFile().getParentFile(), folder);
            Files.createDirectories(images.toPath());
            for (Map.Entry<String, byte[]> resource : resources.entrySet()) {
                // Progress is reported through the setter before each file is written.
                setter.setText("Saving " + resource.getKey() + "...");
                Files.write(new File(images, resource.getKey()).toPath(), resource.getValue());
            }
        }
        setter.setText("Saving " + destination.getName() + "...");
        final String page = "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>" + escape(title) + "</title>\n"
                + "<style>body { font-family: sans-serif; } th { text-align: left; } td, th { padding: 2px 12px 2px 0; }</style>\n"
                + "</head>\n<body>\n" + body.toString().replace(FOLDER, folder + "/") + "</body>\n</html>\n";
        Files.writeString(destination.toPath(), page, StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return StringEscapeUtils.escapeHtml4(text);
    }
}
