/*
 * Collects an index specification in a dialog and creates it on the server with the createIndexes
 * command. Two CommandSubdocuments, fields and weights, back the two tables: each viewer's input
 * is the subdocument's child list, so adds and removes show after a refresh. Every widget change
 * and every finished cell edit calls refreshPreview, which rebuilds the whole index from the
 * widgets through buildIndex and buildOptions and shows it as JSON. On OK, validate checks key
 * fields, options, geospatial options and collation in turn; only a valid index is sent, and the
 * dialog closes only when the server accepts it.
 */
package t3.eldanex.gui.index;

import com.mongodb.client.MongoCursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationListener;
import org.eclipse.jface.viewers.ColumnViewerEditorDeactivationEvent;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import app.utils.connman.ConnectionEnvironment;
import app.utils.document.CommandField;
import app.utils.document.CommandSubdocument;
import app.utils.document.FieldType;
import app.utils.document.KeyedDocument;
import t3.eldanex.gui.editor.IndexTypeEditingSupport;
import t3.eldanex.gui.editor.IntegerEditingSupport;
import t3.eldanex.gui.editor.NameEditingSupport;
import t3.eldanex.gui.editor.WeightFieldsDialog;
import t3.utils.ErrorText;
import t3.utils.connman.version.ServerVersion;
import t3.utils.convert.DocumentConverter;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.widgets.FutureUtils;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;

/**
 * Adds an index to a collection: its fields with their index types, its options, collation and
 * text weights. The index is checked before it is created on the server.
 */
public class AddIndexDialog extends Dialog {
    private final ConnectionEnvironment connection;
    private final String database;
    private final String collection;
    private final ServerVersion version;
    /**
     * The key rows, in the order they form the index key, and the text weight rows; the tables
     * edit both in place, and they are read again on each preview and on OK.
     */
    final CommandSubdocument fields = new CommandSubdocument("fields");
    final CommandSubdocument weights = new CommandSubdocument("weights");

    Text nameText;
    TableViewer fieldsViewer;
    Button uniqueButton;
    Button sparseButton;
    Button hiddenButton;
    Button backgroundButton;
    Text expireText;
    Text minText;
    Text maxText;
    Text bitsText;
    Text sphereVersionText;
    Text bucketSizeText;
    Text localeText;
    Combo strengthCombo;
    Combo alternateCombo;
    TableViewer weightsViewer;
    Text preview;

    public AddIndexDialog(Shell parent, ConnectionEnvironment connection, String database, String collection) {
        super(parent);
        this.connection = connection;
        this.database = database;
        this.collection = collection;
        // Read once and handed to the type column, its editor and the field check, so all judge
        // index types against the same server version.
        version = connection.getServerVersion();
        setShellStyle(getShellStyle() | SWT.RESIZE);
        // The table starts with one blank field row of value 1 for the user to name.
        fields.addField(new CommandField("", FieldType.NUMBER_INT, 1));
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Add Index - " + database + "." + collection);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite top = new Composite(area, SWT.NONE);
        top.setLayout(LayoutBuilder.create().numColumns(2).margins(0, 0, 0, 0).build());
        top.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        new Label(top, SWT.NONE).setText("Index name:");
        nameText = new Text(top, SWT.BORDER);
        nameText.setMessage("generated from the fields when blank");
        nameText.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        // Every keystroke rebuilds the preview; refreshPreview ignores calls made before the
        // preview exists.
        nameText.addModifyListener(event -> refreshPreview());

        Group keys = group(area, "Fields", 2);
        fieldsViewer = createTable(keys, fields);
        addColumn(fieldsViewer, "Field", 220, CommandField::getName, new NameEditingSupport(fieldsViewer));
        addColumn(fieldsViewer, "Type", 160, field -> {
            // A value that matches no index type for this server version is shown as its raw text
            // rather than left blank.
            IndexType type = IndexType.fromValue(field.getValue(), version);
            return type != null ? type.getDescription() : String.valueOf(field.getValue());
        }, new IndexTypeEditingSupport(fieldsViewer, (field, description) -> setIndexType((CommandField) field, (String) description), version));
        Composite keyButtons = buttonColumn(keys);
        // Each new row opens its name cell for editing at once, see addRow.
        addButton(keyButtons, "Add Field", () -> addRow(fieldsViewer, fields, new CommandField("", FieldType.NUMBER_INT, 1)));
        addButton(keyButtons, "Remove Field", () -> removeSelected(fieldsViewer, fields));

        Group options = group(area, "Options", 4);
        uniqueButton = check(options, "Unique");
        sparseButton = check(options, "Sparse");
        hiddenButton = check(options, "Hidden");
        backgroundButton = check(options, "Create in background");
        // Number texts are parsed only when the options are built, see addNumber.
        expireText = labeledText(options, "Expire after (seconds):");
        Group geo = group(area, "Geospatial options (2d, 2dsphere, geoHaystack)", 6);
        minText = labeledText(geo, "Min:");
        maxText = labeledText(geo, "Max:");
        bitsText = labeledText(geo, "Bits:");
        sphereVersionText = labeledText(geo, "2dsphere version:");
        bucketSizeText = labeledText(geo, "Bucket size:");

        Group collation = group(area, "Collation", 6);
        localeText = labeledText(collation, "Locale:");
        // Both combos list their map's keys and start on the first; the collation is only built
        // when a locale is typed.
        strengthCombo = labeledCombo(collation, "Strength:", CollationStrength.getStrengthMapForDropDownOptions());
        alternateCombo = labeledCombo(collation, "Alternate:", CollationAlternate.getAlternateMapForDropdown());

        Group text = group(area, "Text index weights", 2);
        weightsViewer = createTable(text, weights);
        addColumn(weightsViewer, "Field", 220, CommandField::getName, new NameEditingSupport(weightsViewer));
        addColumn(weightsViewer, "Weight", 160, field -> String.valueOf(field.getValue()),
                new IntegerEditingSupport(weightsViewer, changed -> refreshPreview()));
        Composite weightButtons = buttonColumn(text);
        addButton(weightButtons, "Choose Fields...", this::chooseWeightedFields);
        addButton(weightButtons, "Add Weight", () -> addRow(weightsViewer, weights, new CommandField("", FieldType.NUMBER_INT, 1)));
        addButton(weightButtons, "Remove Weight", () -> removeSelected(weightsViewer, weights));

        new Label(area, SWT.NONE).setText("Index specification:");
        preview = new Text(area, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.READ_ONLY);
        preview.setLayoutData(GridDataBuilder.create().grab(true, false).hint(FutureUtils.scale(560), FutureUtils.scale(48)).build());
        // The first preview is drawn once every widget exists; earlier calls were skipped by the
        // null check in refreshPreview.
        refreshPreview();
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Create Index", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    /**
     * Checks the index and creates it; the dialog stays open on an error.
     */
    @Override
    protected void okPressed() {
        // Validation works on the same widget state that buildIndex reads next, so what passes is
        // what is sent.
        Optional<String> error = validate();
        if (error.isPresent()) {
            MessageDialogs.showError(getShell(), "Invalid Index", error.get());
            return;
        }
        Document index = buildIndex();
        try {
            // BusyIndicator runs the command on this thread with a busy cursor, so a server error
            // reaches the catch below.
            BusyIndicator.showWhile(getShell().getDisplay(), () -> createIndex(index));
        } catch (RuntimeException e) {
            Logger.warn(e, "Could not create index {} on {}.{}", index.toJson(), database, collection);
            MessageDialogs.showError(getShell(), "Add Index", "The index could not be created.", e);
            return;
        }
        // Reached only on success; super.okPressed closes the dialog with OK.
        super.okPressed();
    }

    /**
     * The first problem of the fields, the options or the collation.
     */
    Optional<String> validate() {
        // The checks run in order and stop at the first error: key fields, general options,
        // geospatial options, then collation.
        CommandSubdocument options = buildOptions();
        Optional<String> error = IndexOptionValidator.validateFields(fields, version);
        if (error.isEmpty()) {
            error = IndexOptionValidator.validateOptions(options);
        }
        if (error.isEmpty()) {
            error = GeoIndexValidator.validateOptions(options);
        }
        // Entry 0 is the combos' starting entry; picking another strength or alternate without a
        // locale is refused because buildOptions drops the whole collation when the locale is
        // blank, which would lose that choice unnoticed.
        if (error.isEmpty() && StringUtils.isBlank(localeText.getText())
                && (strengthCombo.getSelectionIndex() > 0 || alternateCombo.getSelectionIndex() > 0)) {
            error = Optional.of("A collation needs a locale, e.g. \"en\".");
        }
        return error;
    }

    /**
     * The options that are set: checked flags, numbers as typed (text that is not a number stays
     * text, so that the check names it), the collation with a locale and the weights.
     */
    CommandSubdocument buildOptions() {
        CommandSubdocument options = new CommandSubdocument("options");
        addFlag(options, IndexOptionValidator.UNIQUE, uniqueButton);
        addFlag(options, IndexOptionValidator.SPARSE, sparseButton);
        addFlag(options, IndexOptionValidator.HIDDEN, hiddenButton);
        addFlag(options, IndexOptionValidator.BACKGROUND, backgroundButton);
        // e.g. "3600" parses to a Long and is stored as a long, "1.5" for min becomes a double,
        // and "abc", or an int that overflows such as "3000000000" for bits, fails to parse and is
        // kept as the string.
        addNumber(options, IndexOptionValidator.EXPIRE_AFTER_SECONDS, expireText, Long::valueOf);
        addNumber(options, GeoIndexValidator.MIN, minText, Double::valueOf);
        addNumber(options, GeoIndexValidator.MAX, maxText, Double::valueOf);
        addNumber(options, GeoIndexValidator.BITS, bitsText, Integer::valueOf);
        addNumber(options, GeoIndexValidator.SPHERE_INDEX_VERSION, sphereVersionText, Integer::valueOf);
        addNumber(options, GeoIndexValidator.BUCKET_SIZE, bucketSizeText, Double::valueOf);
        // The locale is trimmed; strength and alternate are added only when their selected value
        // is not the empty string, which selectedValue also returns when nothing is selected.
        if (StringUtils.isNotBlank(localeText.getText())) {
            CommandSubdocument collation = new CommandSubdocument("collation");
            collation.addField(new CommandField("locale", FieldType.STRING, localeText.getText().trim()));
            Object strength = selectedValue(strengthCombo, CollationStrength.getStrengthMapForDropDownOptions());
            if (!"".equals(strength)) {
                collation.addField(new CommandField("strength", FieldType.NUMBER_INT, strength));
            }
            Object alternate = selectedValue(alternateCombo, CollationAlternate.getAlternateMapForDropdown());
            if (!"".equals(alternate)) {
                collation.addField(new CommandField("alternate", FieldType.STRING, alternate));
            }
            options.addField(collation);
        }
        // Weights are added only when the table has at least one row.
        if (!weights.getChildren().isEmpty()) {
            options.addField(weights.copy());
        }
        return options;
    }

    /**
     * The index as createIndexes takes it: key, name and the options.
     */
    Document buildIndex() {
        // The key keeps the table's row order.
        Document key = (Document) DocumentConverter.toValue(fields);
        // A typed name is trimmed and a blank one generated, e.g. key {age: 1} with Unique checked
        // gives {"key": {"age": 1}, "name": "age_1", "unique": true}.
        String name = StringUtils.isNotBlank(nameText.getText()) ? nameText.getText().trim() : generateName(key);
        Document index = new Document("key", key).append("name", name);
        // Each option becomes a top-level entry of the index document, after key and name, in the
        // order buildOptions added it.
        for (CommandField option : buildOptions().getChildren()) {
            index.append(option.getName(), DocumentConverter.toValue(option));
        }
        return index;
    }

    /**
     * The name the server would give: each field and its type, joined by "_", e.g. "age_1_name_text".
     */
    static String generateName(Document key) {
        List<String> parts = new ArrayList<>();
        // Walks the key in its order; e.g. {a: 1, b: -1} gives "a_1_b_-1", since String.valueOf
        // writes each value as it stands.
        key.forEach((field, type) -> {
            parts.add(field);
            parts.add(String.valueOf(type));
        });
        return String.join("_", parts);
    }

    private void createIndex(Document index) {
        // The command gets a list holding this single index; a rejected index surfaces as an
        // exception that okPressed catches.
        connection.getDatabase(database)
                .runCommand(new Document("createIndexes", collection).append("indexes", List.of(index)));
        Logger.info("Created index {} on {}.{}", index.getString("name"), database, collection);
    }

    private void setIndexType(CommandField field, String description) {
        // Value and field type are both set from the chosen type, so the row's value and its BSON
        // type change together.
        IndexType type = IndexType.fromDescription(description);
        field.setValue(type.getValue());
        field.setType(type.toFieldType());
    }

    /**
     * Offers the fields of the collection's first documents for weights.
     */
    private void chooseWeightedFields() {
        // Merges the top-level fields of up to Limits.LIMIT documents; putIfAbsent keeps the first
        // value seen for each name.
        Document sample = new Document();
        try (MongoCursor<Document> cursor = connection.getDatabase(database).getCollection(collection).find()
                .limit(Limits.LIMIT).iterator()) {
            cursor.forEachRemaining(document -> document.forEach(sample::putIfAbsent));
        } catch (RuntimeException e) {
            // On a read error only the message is shown and no field dialog opens.
            MessageDialogs.showError(getShell(), "Text index weights", "The fields of " + collection + " could not be read: "
                    + ErrorText.describe(e));
            return;
        }
        KeyedDocument document = DocumentConverter.fromDocument(sample);
        WeightFieldsDialog dialog = new WeightFieldsDialog(getShell(), document);
        if (dialog.open() == OK) {
            for (String path : dialog.getSelectedFields()) {
                // Paths already weighted are skipped, so their edited weights stay; new ones start
                // at 1.
                if (weights.getChild(path) == null) {
                    weights.addField(new CommandField(path, FieldType.NUMBER_INT, 1));
                }
            }
            weightsViewer.refresh();
            refreshPreview();
        }
    }

    void refreshPreview() {
        // preview is created after every widget that buildIndex reads, so a non-null preview means
        // they all exist; the dispose check covers calls after the dialog has closed.
        if (preview != null && !preview.isDisposed()) {
            preview.setText(buildIndex().toJson());
        }
    }

    private static void addFlag(CommandSubdocument options, String name, Button button) {
        if (button.getSelection()) {
            options.addField(new CommandField(name, FieldType.BOOLEAN, true));
        }
    }

    private static void addNumber(CommandSubdocument options, String name, Text text, Function<String, Object> parse) {
        String value = text.getText().trim();
        // A blank text adds no option at all.
        if (value.isEmpty()) {
            return;
        }
        try {
            Object number = parse.apply(value);
            // Double maps to NUMBER, Long to NUMBER_LONG and anything else, here Integer, to
            // NUMBER_INT.
            options.addField(new CommandField(name, number instanceof Double ? FieldType.NUMBER
                    : number instanceof Long ? FieldType.NUMBER_LONG : FieldType.NUMBER_INT, number));
        } catch (NumberFormatException e) {
            options.addField(new CommandField(name, FieldType.STRING, value));
        }
    }

    private static Object selectedValue(Combo combo, Map<?, ?> values) {
        // No selection gives the empty string; otherwise the map's value for the selected item's
        // text.
        return combo.getSelectionIndex() < 0 ? "" : values.get(combo.getItem(combo.getSelectionIndex()));
    }

    private void addRow(TableViewer viewer, CommandSubdocument rows, CommandField row) {
        rows.addField(row);
        viewer.refresh();
        // Opens the first column, the name, for editing right away.
        viewer.editElement(row, 0);
        refreshPreview();
    }

    private void removeSelected(TableViewer viewer, CommandSubdocument rows) {
        // The tables are single-select, so the first element is the whole selection; with none
        // selected nothing happens.
        Object selected = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
        if (selected != null) {
            rows.getChildren().remove(selected);
            viewer.refresh();
            refreshPreview();
        }
    }

    private static Group group(Composite parent, String title, int columns) {
        Group group = new Group(parent, SWT.NONE);
        group.setText(title);
        group.setLayout(LayoutBuilder.create().numColumns(columns).build());
        group.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        return group;
    }

    private TableViewer createTable(Composite parent, CommandSubdocument rows) {
        TableViewer viewer = new TableViewer(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
        viewer.getTable().setHeaderVisible(true);
        viewer.getTable().setLinesVisible(true);
        // Each table takes the full width at a fixed height of 90 scaled pixels.
        viewer.getTable().setLayoutData(GridDataBuilder.create().grab(true, false).hint(SWT.DEFAULT, FutureUtils.scale(90)).build());
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        // The input is the live child list, so a refresh shows rows added to or removed from the
        // subdocument.
        viewer.setInput(rows.getChildren());
        viewer.getColumnViewerEditor().addEditorActivationListener(new ColumnViewerEditorActivationListener() {
            @Override
            public void beforeEditorActivated(ColumnViewerEditorActivationEvent event) {
            }

            @Override
            public void afterEditorActivated(ColumnViewerEditorActivationEvent event) {
            }

            @Override
            public void beforeEditorDeactivated(ColumnViewerEditorDeactivationEvent event) {
            }

            // Cell edits change the row objects in place; refreshing here brings each finished or
            // cancelled edit into the preview.
            @Override
            public void afterEditorDeactivated(ColumnViewerEditorDeactivationEvent event) {
                refreshPreview();
            }
        });
        return viewer;
    }

    private void addColumn(TableViewer viewer, String title, int width, Function<CommandField, String> text, EditingSupport editing) {
        TableViewerColumn column = new TableViewerColumn(viewer, SWT.LEFT);
        column.getColumn().setText(title);
        column.getColumn().setWidth(FutureUtils.scale(width));
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return text.apply((CommandField) element);
            }
        });
        column.setEditingSupport(editing);
        // Refreshing gives existing rows their text in the new column.
        viewer.refresh();
    }

    private static Composite buttonColumn(Composite parent) {
        Composite buttons = new Composite(parent, SWT.NONE);
        buttons.setLayout(LayoutBuilder.create().margins(0, 0, 0, 0).build());
        buttons.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.TOP).build());
        return buttons;
    }

    private static void addButton(Composite parent, String text, Runnable action) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        button.addListener(SWT.Selection, event -> action.run());
    }

    private Button check(Composite parent, String text) {
        Button button = new Button(parent, SWT.CHECK);
        button.setText(text);
        // Toggling a checkbox changes the options, so the preview is rebuilt.
        button.addListener(SWT.Selection, event -> refreshPreview());
        return button;
    }

    private Text labeledText(Composite parent, String label) {
        new Label(parent, SWT.NONE).setText(label);
        Text text = new Text(parent, SWT.BORDER);
        text.setLayoutData(GridDataBuilder.create().grab(true, false).hint(FutureUtils.scale(60), SWT.DEFAULT).build());
        text.addModifyListener(event -> refreshPreview());
        return text;
    }

    private Combo labeledCombo(Composite parent, String label, Map<?, ?> values) {
        new Label(parent, SWT.NONE).setText(label);
        Combo combo = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
        combo.setLayoutData(GridDataBuilder.create().grab(true, false).hint(FutureUtils.scale(120), SWT.DEFAULT).build());
        // Items are the keys' string forms in map order; selectedValue maps the chosen text back
        // through the same map.
        values.keySet().forEach(item -> combo.add(String.valueOf(item)));
        // Starting on entry 0 is what validate treats as no strength or alternate chosen.
        combo.select(0);
        combo.addListener(SWT.Selection, event -> refreshPreview());
        return combo;
    }
}
