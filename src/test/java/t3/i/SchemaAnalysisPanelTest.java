package t3.i;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.eldanex.gui.ShellDriver.pumpUntil;
import static t3.eldanex.gui.TreeDriver.choose;
import static t3.eldanex.gui.TreeDriver.connection;
import static t3.eldanex.gui.TreeDriver.selectCollection;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.bson.Document;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import app.utils.connman.ActiveConnection;
import report.docs.DocumentWriter;
import report.docs.HtmlDocumentOutput;
import stubs.mongo.MongoStandIn;
import t3.eldanex.gui.MainWindowRun;
import t3.eldanex.gui.tree.ConnectionTree;
import t3.report.model.ReportWriterBase;

class SchemaAnalysisPanelTest {

    @Test
    void analyzeSchemaOnACollectionShowsItsFieldsAndWritesAReportWithCharts(@TempDir Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        try (MongoStandIn server = MongoStandIn.start(0); MongoClient client = MongoClients.create(server.getUri())) {
            // price appears in all three documents (100%), active only in document 2 (1/3 =
            // 33.3%), and tags in documents 1 and 3 (2/3 = 66.7%).
            client.getDatabase("shop").getCollection("items").insertMany(List.of(
                    new Document("_id", 1).append("name", "pen").append("price", 2).append("tags", List.of("red", "blue"))
                            .append("size", new Document("w", 2)),
                    new Document("_id", 2).append("name", "cup").append("price", 3.5).append("active", true),
                    new Document("_id", 3).append("name", "pen").append("price", 2).append("tags", List.of("red"))));
            final ActiveConnection connection = connection(client, Map.of("shop", List.of("items")));
            final File report = home.resolve("items.html").toFile();
            final File plainReport = home.resolve("items-plain.html").toFile();

            MainWindowRun.run(controller -> {
                final ConnectionTree connections = controller.getTree();
                connections.addConnection(connection);
                selectCollection(connections);
                choose(connections, "Analyze Schema...");

                // The tab selected after choosing the menu entry is the new schema panel, titled
                // after the collection.
                final CTabItem tab = controller.getTabFolder().getSelection();
                assertEquals("items schema", tab.getText());
                final SchemaAnalysisPanel panel = (SchemaAnalysisPanel) tab.getControl();
                // getAnalysis stays null until the analysis finishes, so the table is read only
                // after it is set.
                assertTrue(pumpUntil(30000, () -> panel.getAnalysis() != null), "timed out");
                // Top-level rows are keyed by the field name in column 0; toMap would throw if two
                // rows had the same name.
                final Map<String, String> rows = Arrays.stream(panel.getViewer().getTree().getItems())
                        .collect(Collectors.toMap(row -> row.getText(0), SchemaAnalysisPanelTest::texts));
                assertEquals("Numeric | 100% | 100%", rows.get("price"));
                assertEquals("Bool | 33.3% | 33.3%", rows.get("active"));
                assertEquals("Array | 66.7% | 66.7%", rows.get("tags"));

                // Selecting the first analyzed field fills the chart area.
                panel.getViewer().setSelection(new StructuredSelection(panel.getAnalysis().getFields().get(0)));
                assertNotNull(panel.getCharts().getContent());

                // writeReport completes its future with the file it wrote, which must be the
                // requested one.
                final CompletableFuture<File> written = panel.writeReport(report);
                assertTrue(pumpUntil(30000, written::isDone), "timed out");
                assertEquals(report, written.join());

                // with charts disabled the report still documents every field, without images
                final CompletableFuture<File> plain = new DocumentWriter(new ReportWriterBase(panel.getAnalysis(), true))
                        .generate(panel, new HtmlDocumentOutput(), plainReport, text -> { });
                assertTrue(pumpUntil(30000, plain::isDone), "timed out");
                assertEquals(plainReport, plain.join());
            });
            final String plainHtml = Files.readString(plainReport.toPath());
            assertTrue(plainHtml.contains("Field 'active'</h1>"), plainHtml);
            assertTrue(plainHtml.contains("Instance of type Numeric</h2>"), plainHtml);
            // The plain report still has headings for the fields and types but contains no image
            // tags.
            assertFalse(plainHtml.contains("<img "), plainHtml);

            final String html = Files.readString(report.toPath());
            // The headings are joined by a single newline, so the exact layout is asserted.
            assertTrue(html.contains("<h1>Analysis Report</h1>\n<h2>shop.items</h2>"), html);
            // The three inserted documents give an analyzed count of 3.
            assertTrue(html.contains("<tr><th>Analyzed documents</th><td>3</td>"), html);
            assertTrue(html.contains("Field 'active'</h1>\n<p>This field is located inside the root document and has a probability of <b>33.3%</b>"), html);
            assertTrue(html.contains("parent <code>tags</code> of this field is of type Array, then the probability for it having a <b>1st</b> element is <b>50%</b>."), html);
            assertTrue(html.contains("Instance of type Numeric</h2>\n<p>The probability that the field <code>price</code> is of type <b>Numeric</b> is <b>100%</b>."), html);
            final File[] images = new File(home.toFile(), "items_files").listFiles();
            // Splitting on "<img " gives one more part than there are tags, for example 5 tags
            // give 6 parts, so each written image has exactly one tag.
            assertEquals(html.split("<img ").length - 1, images.length);
            assertTrue(images.length >= 5, "type charts, values, ranges, booleans and array charts");
            for (File image : images) {
                assertTrue(html.contains("items_files/" + image.getName()));
                assertEquals("\u0089PNG", new String(Files.readAllBytes(image.toPath()), 0, 4, "ISO-8859-1"));
            }
        }
    }

    /**
     * Joins the cells of columns 1 to 3 with " | " so that a whole row can be compared as one
     * string.
     */
    private static String texts(TreeItem row) {
        return row.getText(1) + " | " + row.getText(2) + " | " + row.getText(3);
    }
}
