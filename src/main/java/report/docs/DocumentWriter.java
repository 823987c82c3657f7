package report.docs;

import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import t3.i.chart.ChartSource;
import t3.i.model.FieldNode;
import t3.i.model.InstanceNode;
import t3.report.model.ReportWriterBase;
import t3.utils.NamedThread;
import t3.utils.NumberFormats;
import t3.utils.gui.render.fx.ChartImageRenderer;

/**
 * Produces a document file for a {@link DocumentOutput}
 */
public class DocumentWriter extends DocumentWriterBase {
	/**
	 * Upper bound applied through NumberFormats.truncate to the username and field names in the
	 * document text.
	 */
	public static final int MAX_NAME_LENGTH = 50;

	/**
	 * Creates a new DocumentWriter
	 * @param base The writer whose state needs to be used
	 */
	public DocumentWriter(ReportWriterBase base) {
		super(base);
	}
	
	/**
	 * Generates documentation for all nodes
	 * @param composite The composite to use for creating graphical resources
	 * @param writer The writer to used
	 * @param destination The file to write to
	 * @param textSetter The setter used for setting text
	 */
	public CompletableFuture<File> generate(Composite composite, DocumentOutput writer, File destination, TextSetter textSetter) {
		
		CompletableFuture<File> future = new CompletableFuture<>();
		
		// Wraps the caller's setter so progress text is dropped once the future is cancelled, and
		// is always posted to the SWT display thread because updates come from renderer and writer
		// threads.
		TextSetter textSetter1 = t -> {
			if(future.isCancelled()) {
				return;
			}
			
			Display.getDefault().asyncExec(()->textSetter.setText(t));
		};
		
		//If charts are disabled, just write the document already!
		if(isChartsDisabled()) {
			writeDocument(writer, future, textSetter1, destination);
			return future;
		}
		
		// The document is written only after every chart has been rendered, so each placer is set
		// before writeFields runs; a failed render fails the returned future and no document is
		// written.
		renderCharts(composite, writer, future, textSetter1)
				.whenComplete((c,x) -> {
					if(x != null) {
						future.completeExceptionally(x);
						return;
					}
					
					writeDocument(writer, future, textSetter1, destination);
				});
		
		return future;
	}
	
	/**
	 * Runs on a new thread so the caller is not blocked; the future completes with the destination
	 * on success, or fails with the thrown exception, which is also logged.
	 */
	private void writeDocument(DocumentOutput writer, CompletableFuture<File> future, TextSetter setter, File destination) {
		setter.setText("Generating document body...");
		
		final var thread = new NamedThread(()->{
			try {
				//Extract the description
				String desc = analysis.rootNode.getDescription();
				// A description made only of whitespace is replaced by a hint on how to add one.
				if(desc.trim().length() == 0) {
					desc = "(No description available. To provide one, add a comment to the root node of the analysis)";
				}
				
				// Stays "[Custom]" for any scan mode not matched below.
				var scanModeText = "[Custom]";
				
				switch(analysis.getScanMode()) {
					case ALL_DOCS:
						scanModeText = "All documents";
						break;
					case FIRST_DOCS:
						scanModeText = "First documents";
						break;
					case LAST_DOCS:
						scanModeText = "Last documents";
						break;
					case RANDOM_DOCS:
						scanModeText = "Random sampling";
						break;
				}
				
				//Write the report header
				writer.addHeader(
						"Analysis Report",
						desc,
						analysis.getDatabaseName() + "." + analysis.getCollectionName(),
						"Duration:\t\t" + TimeUnit.SECONDS.convert(analysis.getDurationMillis(), TimeUnit.MILLISECONDS) + " seconds" +
						"\nStart-Time:\t\t" + analysis.getStartTime() +
						"\nEnd-Time:\t\t" + analysis.getEndTime() +
						"\nUsername:\t\t" + NumberFormats.truncate(analysis.getUserName(), MAX_NAME_LENGTH) +
						"\nAnalyzed Documents:\t" + analysis.getAnalyzedDocuments() +
						"\nScan Mode:\t\t" + scanModeText);
				writer.addSummaryTable(analysis.getSummaryLabels(), analysis.getSummaryValues(), analysis.getSummaryNotes());
				
				writer.addPageBreak();
				
				//Generate the field details
				writeFields(writer);
				
				//Write the final document
				writer.save(destination, setter);
					
				//Complete the future with the destination file
				future.complete(destination);
				
			} catch(Exception x) {
				Logger.error(x, "Unexpected exception while generating documentation.");
				future.completeExceptionally(x);
			}
		}, "Documentation writer");
		
		// If the caller already cancelled, the thread is never started and the future is left as
		// it is.
		if(future.isCancelled()) {
			return;
		}
		
		// Cancelling the returned future interrupts the writer thread; normal or exceptional
		// completion leaves it running to its end.
		future.whenComplete((c,x) -> {
			if(future.isCancelled()) {
				thread.interrupt();
			}
		});
		
		thread.start();
	}
	
	/**
	 * Renders the charts of all entries to images
	 */
	private CompletableFuture<Void> renderCharts(Composite composite, DocumentOutput writer, CompletableFuture<File> future, TextSetter textSetter) {
		final var chartSource = new ChartSource(800, 500, true);
		final var chartRenderer = new ChartImageRenderer(composite);
		
		textSetter.setText("Converting charts to images...");
		
		entries.forEach(entry -> {
			if(entry.node instanceof FieldNode) {
				final var fieldNode = (FieldNode) entry.node;
				
				//Determine the chart for the node
				final var holder = new ChartHolder();
				holder.chartSupplier = () -> chartSource.createTypeChart(fieldNode);
				holder.imageWriter = img -> addChart(writer, ChartSource.describeType(fieldNode).orElse(""), img);
				
				entry.charts.add(holder);
			} else {
				// Every entry that is not a FieldNode is treated as an InstanceNode; any other
				// node type fails this cast.
				final var instanceNode = (InstanceNode) entry.node;
				
				//Determine the chart for the node
				final var holder = new ChartHolder();
				holder.chartSupplier = () -> chartSource.createTypeChart(instanceNode);
				holder.imageWriter = img -> addChart(writer, ChartSource.describeType(instanceNode).orElse(""), img);
				
				entry.charts.add(holder);
				
				//Register a listener on the instance node
				instanceNode.addListener(new ChildListener(this, chartSource, writer, entry));
			}
		});
		
		//Retrieve the total number to render
		final long total = entries.stream().flatMap(c -> c.charts.stream()).count();
		final var counter = new AtomicInteger();
		
		// One render future is created per chart holder across all entries, and the returned
		// future completes once all of them are done; the counter is atomic because completions
		// can arrive on different threads.
		return CompletableFuture.allOf(entries.stream().flatMap(node -> node.charts.stream().map(chart -> {
			return chartRenderer.render(()->
				chart.chartSupplier.get().map(region -> {
					//Prepare the region for exporting
					final var stackPane = new StackPane();
					// White opaque background with 10 px padding: 800x500 chart plus 10 on each
					// side gives the 820x520 scene.
					stackPane.setBackground(new Background(new BackgroundFill(new Color(1,1,1,1), CornerRadii.EMPTY, Insets.EMPTY)));
					stackPane.getChildren().add(region);
					stackPane.setPadding(new Insets(10));
					stackPane.setAlignment(Pos.TOP_CENTER);
					return new Scene(stackPane, 800 + 20, 500 + 20);
				}),
				future
			).thenAccept(img -> {
				// A null image leaves the placer null, so that chart is skipped when the sections
				// are written while the other charts still appear.
				if(img != null) {
					//Execute the image insertion process
					chart.placer = chart.imageWriter.apply(img);
				}
				
				//Set the progress text
				textSetter.setText("Converting charts to images (" + counter.incrementAndGet() + "/" + total + ")...");
			});
			
		}))
				.collect(Collectors.toList()).toArray(new CompletableFuture[0]));
	}
	
	/**
	 * Adds a new chart to the document
	 * @param writer The writer to use
	 * @param content The label of the chart
	 * @param img The image data of the chart
	 */
	final Runnable addChart(DocumentOutput writer, String content, byte[] img) {
		final String resourceId = writer.addResource("chart", img);
		
		return () -> {
			writer.addImage(content, resourceId);
		};
	}
	
	/**
	 * Writes the details for all fields encountered by this report writer
	 * @param writer The writer to use
	 */
	private void writeFields(DocumentOutput writer) {
		writer.addHeading(HeadingLevel.Heading1, "Fields Details");
		
		writer.addText(writer.newTextBuilder()
				.text("The following chart shows the type distribution of fields present inside the root document. This does not include any deeper "
						+ "path, just the root level.")
				.build());
		
		// The first entry is the root: only its charts are placed under the "Fields Details"
		// heading, and every later entry gets its own section.
		entries.get(0).charts.forEach(n -> {
			if(n.placer != null) {
				n.placer.run();
			}
		});
		
		entries.stream().skip(1).forEach(entry -> writeEntry(writer, entry));
	}

	/**
	 * Writes fields or values for a tree entry to the given {@link DocumentOutput}
	 * @param writer The writer to use
	 * @param entry The entry containing the node reference
	 */
	private void writeEntry(DocumentOutput writer, NodeEntry entry) {
		if(entry.node instanceof FieldNode) {
			writeFieldSection(writer, entry);
		} else {
			writeInstanceSection(writer, entry);
		}
	}

	/**
	 * Formats a path so that it looks nicer in the text output
	 * @param path The path to format
	 * @return The formatted path
	 */
	private String formatPath(List<Integer> path) {
		// Each index gets a trailing dot, e.g. [1, 2, 3] becomes "1.2.3."; an empty path gives "".
		return path.stream()
		.map(i -> i.toString())
		.reduce("", (a, b) -> a + b + ".");
	}
	
	/**
	 * Determines the heading level for the given depth
	 */
	private HeadingLevel headingLevel(int depth) {
		// The depth is clamped to 1..9, so depth 0 gives Heading1 and depth 12 gives Heading9; the
		// default branch cannot be reached.
		switch(Math.max(1, Math.min(9, depth))) {
			case 1:
				return HeadingLevel.Heading1;
			case 2:
				return HeadingLevel.Heading2;
			case 3:
				return HeadingLevel.Heading3;
			case 4:
				return HeadingLevel.Heading4;
			case 5:
				return HeadingLevel.Heading5;
			case 6:
				return HeadingLevel.Heading6;
			case 7:
				return HeadingLevel.Heading7;
			case 8:
				return HeadingLevel.Heading8;
			case 9:
				return HeadingLevel.Heading9;
			default:
				throw new IllegalArgumentException();
		}
	}

	/**
	 * Writes a field to the given writer
	 * @param writer The writer that shall be used
	 * @param entry The entry that contains the {@link FieldNode} reference
	 */
	private void writeFieldSection(DocumentOutput writer, NodeEntry entry) {
		writer.addHeading(headingLevel(entry.path.size()), formatPath(entry.path) + " Field '" + NumberFormats.truncate(((FieldNode) entry.node).getName(), MAX_NAME_LENGTH) + "'");
		
		writeDescription(writer, ((FieldNode) entry.node).getDescription());
		
		writeFieldInfo(writer, (FieldNode) entry.node);
		
		entry.charts.forEach(c -> {
			if(c.placer != null) {
				c.placer.run();
			}
		});
	}

	/**
	 * Writes the field info to the document using the given writer
	 * @param writer The writer that shall be used
	 * @param node The node whose info to write
	 */
	private void writeFieldInfo(DocumentOutput writer, FieldNode node) {
		final var builder = writer.newTextBuilder();
		
		//Three cases: child of the root node, element of an array, child of an object
		
		if(node.getDocumentParent().isRoot()) {
			
			builder.text("This field is located inside the root document and has a probability of ")
			.value(NumberFormats.formatProbability(node.getParentShare()))
			.text(" to be present.");
			
			builder.paragraph()
			.text("The following chart shows all the types that this field assumes over the sampled data-set.");
			
			builder.paragraph();
			
		} else if(node.isArrayElement()) {
			
			// The element index must parse as an integer, or a NumberFormatException fails the
			// whole document.
			final int index = Integer.parseInt(node.getLocalName());
			
			// Only 1, 2 and 3 get special suffixes, so 11, 12 and 13 stay "11th", "12th", "13th",
			// while 21 comes out as "21th".
			String indexText = Integer.toString(index) + "th";
			
			switch(index) {
				case 1:
					indexText = "1st";
					break;
				case 2:
					indexText = "2nd";
					break;
				case 3:
					indexText = "3rd";
					break;
			}
			
			builder.text("When an instance of the parent ").nodeRef(node.getDocumentParent()).text(" of this field is of type Array, then the probability for it having a ")
			.value(indexText).text(" element is ").value(NumberFormats.formatProbability(node.getParentShare())).text(".");
			
			builder.paragraph()
			.text("Including all possible instances of its parent, the probability for this field being the ").value(indexText)
			.text(" element in an array is ").value(NumberFormats.formatProbability(node.getAncestorShare())).text(".");
			
			builder.paragraph()
			.text("Across all documents in the sampled data set, there is a ").value(NumberFormats.formatProbability(node.getGlobalShare()))
			.text(" chance to encounter a value at path ").nodeRef(node).text(".");
			
		} else {
			
			builder.text("When an instance of the parent ").nodeRef(node.getDocumentParent())
			.text(" of this field is of type Object, then the probability for this field to occur is ")
			.value(NumberFormats.formatProbability(node.getParentShare())).text(".");
			
			// This branch also reports getArrayProbability as the probability across all parent
			// instances.
			builder.paragraph()
			.text("Including all possible instances of its parent, the probability for this field to occur is ")
			.value(NumberFormats.formatProbability(node.getAncestorShare())).text(".");
			
			builder.paragraph()
			.text("Across all documents in the sampled data set, there is a ").value(NumberFormats.formatProbability(node.getGlobalShare()))
			.text(" chance to encounter a value at path ").nodeRef(node).text(".");
			
		}
		
		writer.addText(builder.build());
	}

	/**
	 * Writes information about an instance node to the given writer
	 * @param writer The writer to use
	 * @param instanceNode The instance node whose information shall be written
	 */
	private void writeInstanceInfo(DocumentOutput writer, InstanceNode instanceNode) {
		final var builder = writer.newTextBuilder();
		
		if(instanceNode.getNode().isArrayElement()) {
			builder.text("The probability that the array element ").nodeRef(instanceNode.getNode())
			.text(" is of type ").value(instanceNode.getTypeName()).text(" is ")
			.value(NumberFormats.formatProbability(instanceNode.getFraction())).text(".");
			
			builder.paragraph()
			.text("Across all documents in the sampled data set, there is a ")
			.value(NumberFormats.formatProbability(instanceNode.getGlobalShare()))
			.text(" chance to encounter a ")
			.value(instanceNode.getTypeName())
			.text(" value at path ")
			.nodeRef(instanceNode.getNode())
			.text(".");
			
		} else {
			
			builder.text("The probability that the field ").nodeRef(instanceNode.getNode())
			.text(" is of type ").value(instanceNode.getTypeName()).text(" is ")
			.value(NumberFormats.formatProbability(instanceNode.getFraction())).text(".");
			
			builder.paragraph()
			.text("Across all documents in the sampled data set, there is a ")
			.value(NumberFormats.formatProbability(instanceNode.getGlobalShare()))
			.text(" chance to encounter a ")
			.value(instanceNode.getTypeName())
			.text(" value at path ")
			.nodeRef(instanceNode.getNode())
			.text(".");
			
		}
		
		writer.addText(builder.build());
	}

	/**
	 * Writes a description to the given writer
	 * @param writer The writer to use
	 * @param desc The description to write
	 */
	private void writeDescription(DocumentOutput writer, String desc) {
		// Null or blank descriptions add nothing to the document.
		if(desc == null || desc.trim().isEmpty()) {
			return;
		}
		
		writer.addParagraph(desc);
	}

	/**
	 * Writes an instance value to the given writer
	 * @param writer The writer to use
	 * @param entry The entry that contains the {@link InstanceNode} reference
	 */
	private void writeInstanceSection(DocumentOutput writer, NodeEntry entry) {
		writer.addHeading(headingLevel(entry.path.size()), formatPath(entry.path) + " Instance of type " + ((InstanceNode) entry.node).getTypeName());
		
		writeDescription(writer, ((InstanceNode) entry.node).getDescription());
		
		writeInstanceInfo(writer, (InstanceNode) entry.node);
		
		entry.charts.forEach(c -> {
			if(c.placer != null) {
				c.placer.run();
			}
		});
	}
	
}
