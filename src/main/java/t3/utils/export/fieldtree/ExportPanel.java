/*
 * Builds and runs a tab that migrates one collection to SQL. refresh samples documents on a
 * background thread, and readFields counts the BSON types seen at each field path into a tree.
 * showFields wraps that tree in a new ExportUnit, registers it with this panel's
 * MigrationToSqlSettings and hands it to the SqlFieldTreeEditor. Before each check or run,
 * applySettings copies the widgets into those settings and saves the target connection.
 * performAction then validates the settings, asks about dropping tables and runs the migration off
 * the UI thread, writing progress and results into messages.
 */
package t3.utils.export.fieldtree;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;

import app.utils.connman.ActiveConnection;
import app.utils.connman.SqlConnectionManager;
import app.utils.document.CommandField;
import app.utils.document.CommandSubdocument;
import app.utils.document.FieldType;
import app.utils.document.KeyedDocument;
import t3.eldanex.gui.GuiController;
import t3.eldanex.gui.widgets.CheckState;
import t3.sqlnosql.SqlFormat;
import t3.sqlnosql.connection.SqlConnectionConfig;
import t3.sqlnosql.tosql.SqlType;
import t3.utils.Feature;
import t3.utils.FeatureGuard;
import t3.utils.NamedThread;
import t3.utils.convert.DocumentConverter;
import t3.utils.export.ExportOptions;
import t3.utils.sqlexport.mongomappings.CollectionMapping;
import t3.utils.sqlexport.mongomappings.DropMode;
import t3.utils.widgets.FutureUtils;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;
import utils.sqlexport.ExportCallback;
import utils.sqlexport.ExportStatistics;
import utils.sqlexport.ExportUnit;
import utils.sqlexport.MigrationToSqlRun;
import utils.sqlexport.MigrationToSqlSettings;
import utils.sqlexport.SettingChange;
import utils.sqlexport.ValidationMessage;

/**
 * The migration of a collection to SQL: the fields read from its documents to choose the columns
 * and their types from, the table, and the target: a SQL server the script is run on, and the
 * directory the script is written to.
 */
public class ExportPanel extends Composite {
	private final ActiveConnection connection;
	private final String database;
	private final String collection;
	final MigrationToSqlSettings settings = new MigrationToSqlSettings();
	/**
	 * Null until the first field read finishes, and replaced on each later read; formatChosen and
	 * applySettings skip their unit steps while it is null.
	 */
	ExportUnit unit;
	final ExportOptions options = new ExportOptions();
	final ExportOptionsPanel optionsPanel;
	final Combo dropCombo;
	final Button serverButton;
	final Combo formatCombo;
	final Text hostText;
	final Text portText;
	final Text databaseText;
	final Text userText;
	final Text passwordText;
	final Text directoryText;
	final SqlFieldTreeEditor treeEditor;
	final Button runButton;
	final Text messages;
	/**
	 * The SQL dialect of the target, which the type list and the default port follow. It starts as
	 * PostgreSQL and is replaced by the saved connection's format or by a choice in formatCombo.
	 */
	private SqlFormat format = SqlFormat.POSTGRESQL;

	ExportPanel(Composite parent, ActiveConnection connection, String database, String collection) {
		super(parent, SWT.NONE);
		this.connection = connection;
		this.database = database;
		this.collection = collection;
		setLayout(LayoutBuilder.create().build());
		ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
		ToolItem refresh = new ToolItem(toolBar, SWT.PUSH);
		refresh.setText("Read fields");
		refresh.addSelectionListener(new RefreshSelectionListener(this));
		ToolItem check = new ToolItem(toolBar, SWT.PUSH);
		check.setText("Check");
		check.addSelectionListener(new ToolbarSelectionListener(this));

		Group table = group("Table");
		// Sampling is on from the start, so the first read takes at most 100 documents unless the
		// user changes the number.
		options.optionEnabled = true;
		optionsPanel = new ExportOptionsPanel(table, options, "Table name:", "Read the first", "100", "documents for the fields");
		// The collection name shows as the hint in the name box, which matches the table name
		// applySettings uses when no name is given.
		optionsPanel.nameText.setMessage(collection);
		Composite drop = new Composite(table, SWT.NONE);
		drop.setLayout(LayoutBuilder.create().numColumns(2).margins(0, 0, 0, 0).build());
		new Label(drop, SWT.NONE).setText("Existing table:");
		dropCombo = new Combo(drop, SWT.READ_ONLY);
		for (DropMode mode : DropMode.values()) {
			dropCombo.add(mode.getDescription());
		}
		// The first DropMode is preselected. applySettings maps the selected index back through
		// DropMode.values(), so the combo must list the modes in that same order.
		dropCombo.select(0);

		Group target = group("Target");
		target.setLayout(LayoutBuilder.create().numColumns(4).build());
		serverButton = new Button(target, SWT.CHECK);
		serverButton.setText("Run the script on a SQL server");
		serverButton.setSelection(true);
		serverButton.setLayoutData(GridDataBuilder.create().span(4, 1).build());
		formatCombo = combo(target, "SQL server:");
		// The combo entries follow availableExportFormats in order, and showSavedConnection and
		// formatChosen rely on that to convert between an index and a format.
		SqlFormat.availableExportFormats().forEach(each -> formatCombo.add(each.toString()));
		hostText = text(target, "Host:", SWT.BORDER);
		portText = text(target, "Port:", SWT.BORDER);
		databaseText = text(target, "Database:", SWT.BORDER);
		userText = text(target, "User:", SWT.BORDER);
		passwordText = text(target, "Password:", SWT.BORDER | SWT.PASSWORD);
		directoryText = text(target, "Script directory:", SWT.BORDER);
		directoryText.setMessage("the program's migration folder");
		// Fills the target fields before any listener is attached. It may replace format and set
		// the target connection id.
		showSavedConnection();
		formatCombo.addListener(SWT.Selection, event -> formatChosen());
		serverButton.addListener(SWT.Selection, event -> settings.setExportToServer(serverButton.getSelection()));
		// Keeps the five connection fields and the format combo enabled only while the script is
		// to be run on a server; the setExportToServer call just after it sets that option on.
		settings.addChangeListener(change -> {
			if (change == SettingChange.ExportToServer) {
				for (Text text : new Text[] { hostText, portText, databaseText, userText, passwordText }) {
					text.setEnabled(settings.isExportToServer());
				}
				formatCombo.setEnabled(settings.isExportToServer());
			}
		});
		settings.setExportToServer(true);
		// The source is the connection the collection is read from, and validation later checks
		// against it.
		settings.setSourceConnectionId(connection.getId());

		// The two callbacks given to the tree editor show the number of checked columns and start
		// the migration.
		treeEditor = new SqlFieldTreeEditor(this, format, root -> showColumnCount(), root -> performAction());
		treeEditor.setLayoutData(GridDataBuilder.create().grab(true, true).hint(SWT.DEFAULT, 250).build());
		// The search panel is made after the tree editor it is given, then moved above it in the
		// layout.
		new FieldSearchPanel(this, treeEditor).moveAbove(treeEditor);
		Composite bottom = new Composite(this, SWT.NONE);
		bottom.setLayout(LayoutBuilder.create().numColumns(2).margins(0, 0, 0, 0).build());
		bottom.setLayoutData(GridDataBuilder.create().grab(true, false).build());
		runButton = new Button(bottom, SWT.PUSH);
		runButton.setText("Run");
		runButton.addSelectionListener(new ExportSelectionListener(treeEditor));
		messages = new Text(bottom, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
		messages.setLayoutData(GridDataBuilder.create().grab(true, false).hint(SWT.DEFAULT, 80).build());
	}

	/**
	 * Opens the migration of the collection in a tab and reads its fields.
	 */
	public static ExportPanel open(ActiveConnection connection, String database, String collection) {
		GuiController controller = GuiController.getInstance();
		ExportPanel panel = new ExportPanel(controller.getTabFolder(), connection, database, collection);
		controller.openTab(panel, "Migrate " + database + "." + collection + " to SQL");
		// The read starts only once the tab is open; the field tree fills in when the background
		// read finishes.
		panel.refresh();
		return panel;
	}

	private Group group(String title) {
		Group group = new Group(this, SWT.NONE);
		group.setText(title);
		group.setLayout(LayoutBuilder.create().build());
		group.setLayoutData(GridDataBuilder.create().grab(true, false).build());
		return group;
	}

	private static Combo combo(Composite parent, String label) {
		new Label(parent, SWT.NONE).setText(label);
		Combo combo = new Combo(parent, SWT.READ_ONLY);
		combo.setLayoutData(GridDataBuilder.create().grab(true, false).build());
		return combo;
	}

	private static Text text(Composite parent, String label, int style) {
		new Label(parent, SWT.NONE).setText(label);
		Text text = new Text(parent, style);
		text.setLayoutData(GridDataBuilder.create().grab(true, false).build());
		return text;
	}

	/**
	 * Fills the target with the SQL connection saved last, or PostgreSQL on this machine.
	 */
	private void showSavedConnection() {
		List<SqlConnectionConfig> saved = SqlConnectionManager.getInstance().getConnections();
		if (saved.isEmpty()) {
			hostText.setText("localhost");
			// With no saved connection, format is still PostgreSQL at this point, so the port
			// shown is that format's default.
			portText.setText(Integer.toString(format.getDefaultPort()));
		} else {
			// The last saved connection is taken as the one to show. Its id becomes the target id,
			// so applySettings reuses that id when it saves the target.
			SqlConnectionConfig last = saved.get(saved.size() - 1);
			format = last.getFormat();
			hostText.setText(last.getHost());
			portText.setText(Integer.toString(last.getPort()));
			databaseText.setText(last.getDatabase());
			userText.setText(last.getUser());
			passwordText.setText(last.getPassword());
			settings.setTargetConnectionId(last.getId());
		}
		formatCombo.select(SqlFormat.availableExportFormats().indexOf(format));
	}

	/**
	 * Takes the format chosen; one whose licence check refuses keeps the format as it was.
	 */
	private void formatChosen() {
		SqlFormat chosen = SqlFormat.availableExportFormats().get(formatCombo.getSelectionIndex());
		if (!MigrationToSqlSettings.isFormatAvailable(chosen)) {
			// The feature passed is Oracle's or Sybase's for those formats and DB2's for any other
			// refused format; after the check, the combo shows the current format again.
			FeatureGuard.isFeatureAvailable(getShell(),
					chosen.isOracle() ? Feature.ORACLE_DB : chosen.isSybase() ? Feature.SYBASE_DB : Feature.DB2);
			formatCombo.select(SqlFormat.availableExportFormats().indexOf(format));
			return;
		}
		// If the port still reads the old format's default, it changes to the new format's
		// default, while a port typed by hand is kept.
		if (portText.getText().equals(Integer.toString(format.getDefaultPort()))) {
			portText.setText(Integer.toString(chosen.getDefaultPort()));
		}
		format = chosen;
		settings.setTargetSqlFormat(format);
		// The type list is read from the unit's registry, so it is refreshed only after fields
		// have been read once.
		if (unit != null) {
			treeEditor.setTypes(types());
		}
		treeEditor.setSqlDialect(format);
	}

	/**
	 * Reads the fields of the collection's documents again in the background.
	 */
	public void refresh() {
		// With sampling off the limit is 0, which the MongoDB driver treats as no limit, so every
		// document is read. Text that is not a number falls back to 100.
		int sample = options.optionEnabled ? NumberUtils.toInt(optionsPanel.optionText.getText(), 100) : 0;
		messages.setText("Reading the fields of " + database + "." + collection + "...");
		new NamedThread(() -> {
			try {
				List<Document> documents = connection.getDatabase(database).getCollection(collection).find().limit(sample)
						.into(new ArrayList<>());
				SqlFieldTreeEntry root = readFields(documents);
				// This code runs on the background thread, so widgets are touched only through
				// FutureUtils.runAsyncIfNotDisposed.
				FutureUtils.runAsyncIfNotDisposed(this, () -> showFields(root, documents.size()));
			} catch (RuntimeException e) {
				Logger.error(e, "Reading the fields of {0}.{1} failed", database, collection);
				FutureUtils.runAsyncIfNotDisposed(this, () -> messages.setText("The fields cannot be read: " + e.getMessage()));
			}
		}, "Migration fields of " + database + "." + collection).start();
	}

	private void showFields(SqlFieldTreeEntry root, int documents) {
		// The previous unit is removed first, so a repeated read leaves a single unit in this
		// panel's settings.
		if (unit != null) {
			settings.removeExportUnit(unit);
		}
		settings.setTargetSqlFormat(format);
		unit = new ExportUnit(settings, database, collection, new CollectionMapping(root, collection, format));
		settings.addExportUnit(unit);
		// setTypes runs only after the unit is added and bound, because types() reads from the
		// unit's type registry.
		unit.bindRegistries(settings.getSqlTypeRegistries());
		treeEditor.setTypes(types());
		treeEditor.setInput(root);
		// Only top-level fields are counted here; fields inside subdocuments are not.
		messages.setText(root.getChildren().size() + " fields found in " + documents + " documents.");
	}

	/**
	 * The types of the format's registry, in their order.
	 */
	private List<SqlType> types() {
		// The list is sorted by SqlType's declaration order, not by the order of the registry.
		return unit.getTypeRegistry().getDefaultObjects().stream().map(object -> object.getMapping().getType())
				.sorted(Comparator.naturalOrder()).toList();
	}

	private void showColumnCount() {
		messages.setText(treeEditor.rootEntry.getCheckedEntries().size() + " columns chosen.");
	}

	/**
	 * The fields of the documents, each checked, with the types its values had; a subdocument's
	 * fields are under it, an array is one field.
	 */
	static SqlFieldTreeEntry readFields(List<Document> documents) {
		// Collects the union of field paths across all sampled documents, and each node counts the
		// types seen at its path.
		KeyedDocument fields = new KeyedDocument("", "_id");
		for (Document document : documents) {
			count(fields, DocumentConverter.fromDocument(document));
		}
		SqlFieldTreeEntry root = new SqlFieldTreeEntry(null);
		addEntries(root, fields);
		return root;
	}

	private static void count(CommandSubdocument fields, CommandSubdocument document) {
		for (CommandField value : document.getChildren()) {
			// Every field node is made as a CommandSubdocument, even for plain values, so this
			// cast holds and a later document's nested fields can hang under it.
			CommandSubdocument field = (CommandSubdocument) fields.getChild(value.getName());
			if (field == null) {
				field = new CommandSubdocument(value.getName());
				fields.addField(field);
			}
			((Multiset<FieldType>) field.computeAttribute(Multiset.class, HashMultiset::create)).add(value.getType());
			// Only embedded documents are walked into; an array counts as one value of its own
			// type, and its elements are not read.
			if (value.getType() == FieldType.OBJECT) {
				count(field, (CommandSubdocument) value);
			}
		}
	}

	private static void addEntries(SqlFieldTreeEntry parent, CommandSubdocument fields) {
		for (CommandField field : fields.getChildren()) {
			// Every node here was made by count, which adds a type each time it creates a node, so
			// both the Optional and the max below have a value.
			Multiset<FieldType> types = (Multiset<FieldType>) field.findAttribute(Multiset.class).get();
			// The most frequent type becomes the field's type: NUMBER_INT twice against
			// NUMBER_LONG once gives NUMBER_INT.
			field.setType(types.entrySet().stream().max(Comparator.comparingInt(Multiset.Entry::getCount)).get().getElement());
			SqlFieldTreeEntry entry = new SqlFieldTreeEntry(field);
			entry.setCheckState(CheckState.CHECKED);
			parent.addChild(entry);
			// The recursion ends at fields that have no children, which are the fields that only
			// ever held plain values.
			addEntries(entry, (CommandSubdocument) field);
		}
	}

	/**
	 * Takes what the panel shows into the settings.
	 */
	private void applySettings() {
		settings.setTargetSqlFormat(format);
		settings.setTargetDirectoryPath(directoryText.getText().trim());
		if (settings.isExportToServer()) {
			// A random id is made only when no target connection is known yet. It is then stored
			// in the settings, so later checks save onto the same id.
			UUID id = settings.getTargetConnectionId() == null ? UUID.randomUUID() : settings.getTargetConnectionId();
			SqlConnectionConfig target = new SqlConnectionConfig(id, format, hostText.getText().trim(),
					NumberUtils.toInt(portText.getText().trim(), format.getDefaultPort()), databaseText.getText().trim(),
					userText.getText().trim(), passwordText.getText());
			// The target connection is saved on every check and every run while the server option
			// is on.
			SqlConnectionManager.getInstance().save(target);
			settings.setTargetConnectionId(id);
		}
		if (unit != null) {
			// A null name means the name box was never used, so the collection name becomes the
			// table name.
			unit.getMapping().setTableName(options.name == null ? collection : options.name.trim());
			unit.getMapping().setDropMode(DropMode.values()[dropCombo.getSelectionIndex()]);
		}
	}

	private List<ValidationMessage> check() {
		applySettings();
		// Only the units the settings choose to run are validated, against the source connection.
		List<ValidationMessage> problems = settings.validate(connection, settings.getUnitsToRun());
		messages.setText(problems.isEmpty() ? "Ready to run."
				: problems.stream().map(ValidationMessage::toString).reduce((a, b) -> a + "\n" + b).get());
		return problems;
	}

	/**
	 * Checks the settings and shows what keeps the migration from running.
	 */
	public void performToolbarAction() {
		check();
	}

	/**
	 * Checks the settings and, once the user has agreed to drop tables where the settings do,
	 * runs the migration in the background.
	 */
	public void performAction() {
		// check runs first, and confirmDropTables is asked only when no problems were found.
		if (!check().isEmpty() || !settings.confirmDropTables(getShell())) {
			return;
		}
		// The Run button stays disabled until the background thread reports back, so a second run
		// cannot start over this one.
		runButton.setEnabled(false);
		messages.setText("Running...");
		AtomicLong statements = new AtomicLong();
		List<String> errors = new ArrayList<>();
		MigrationToSqlRun run = new MigrationToSqlRun(settings, connection, new ExportCallback() {
			@Override
			public void onStatement(ExportUnit unit, String statementSql) {
				long count = statements.incrementAndGet();
				// Progress is shown only on every 100th statement, which keeps UI updates few
				// during large runs.
				if (count % 100 == 0) {
					FutureUtils.runAsyncIfNotDisposed(messages, () -> messages.setText(count + " statements run on the server..."));
				}
			}

			@Override
			public void onError(ExportUnit unit, Throwable err) {
				errors.add(unit.getSourceName() + ": " + err.getMessage());
			}
		});
		new NamedThread(() -> {
			// run.run() blocks this background thread until the migration ends, and returns the
			// statistics joined into the text below.
			List<ExportStatistics> finished = run.run();
			String text = finished.stream().map(done -> done.getUnitCount() + " documents written as " + done.getStatementCount()
					+ " inserts to " + run.getScriptDirectory().resolve(unit.getFileTarget())
					+ (settings.isExportToServer() ? " and run on the server (" + statements.get() + " statements)" : "") + ".")
					.reduce("", String::concat);
			// The errors that onError gathered are added after the statistics, one per line after
			// "Failed:".
			String result = errors.isEmpty() ? text : text + "\nFailed: " + StringUtils.join(errors, "\n");
			FutureUtils.runAsyncIfNotDisposed(messages, () -> {
				messages.setText(result.trim());
				// Re-enabling the button comes only after the result is shown, in the same
				// UI-thread task.
				runButton.setEnabled(true);
			});
		}, "Migration to SQL of " + database + "." + collection).start();
	}
}
