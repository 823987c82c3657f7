/*
 * Represents one document field in the tree that defines an SQL export, pairing the field with its
 * column mapping of column name and SQL type. An entry built from a null field acts as a root: it
 * has no field or mapping and reports an empty field name. toMap flattens every descendant into a
 * list of records keyed by dotted path, and fromMap rebuilds a tree from that list. copy goes
 * through that pair and then restores this entry's own field, mapping, check state and custom
 * flag.
 */
package t3.utils.export.fieldtree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import t3.eldanex.gui.widgets.CheckState;
import t3.sqlnosql.tosql.SqlType;
import app.utils.document.CommandField;
import app.utils.document.FieldType;
import t3.utils.export.SqlColumnMapping;
import t3.utils.NumberFormats;

public class SqlFieldTreeEntry extends TreeEntry {
	private CommandField documentField;
	private SqlColumnMapping columnMapping;

	public SqlFieldTreeEntry(CommandField documentField) {
		this(documentField, false);
	}

	/**
	 * A null field leaves both the field and the mapping null, which is how fromMap builds its
	 * root; otherwise the mapping is derived from the field.
	 */
	public SqlFieldTreeEntry(CommandField documentField, boolean custom) {
		super(CheckState.UNCHECKED, custom);
		if (documentField != null) {
			this.documentField = documentField;
			columnMapping = new SqlColumnMapping(documentField);
		}
	}

	@Override
	public String getFieldName() {
		if (documentField == null) {
			return "";
		}

		return documentField.getName();
	}

	@Override
	public String getDisplayName() {
		// Reads the field directly, so it needs an entry that has one; a root built from null has
		// none.
		return documentField.getName() + (isCustom() ? " (custom field)" : "");
	}

	public CommandField getDocumentField() {
		return documentField;
	}

	@Override
	public void setFieldName(String name) {
		if (documentField == null) {
			return;
		}

		documentField.setName(name);
	}

	@Override
	public boolean matches(TreeEntry other) {
		var out = false;
		if (other instanceof SqlFieldTreeEntry) {
			SqlFieldTreeEntry otherEntry = (SqlFieldTreeEntry)other;
			// Two entries match when field name, custom flag, check state, top type summary,
			// column name and SQL type are all equal; children are not compared.
			return otherEntry.getFieldName().equals(getFieldName())
				&& otherEntry.isCustom() == isCustom()
				&& otherEntry.getCheckState() == getCheckState()
				&& Objects.equals(otherEntry.getFieldName(), getFieldName())
				&& Objects.equals(otherEntry.getTopTypeSummary(), getTopTypeSummary())
				&& Objects.equals(otherEntry.getColumnName(), getColumnName())
				&& Objects.equals(otherEntry.getSqlType(), getSqlType());
		}

		return out;
	}

	public void setColumnMapping(SqlColumnMapping mapping) {
		columnMapping = mapping;
	}

	public void sortChildren(Comparator cmp) {
		// Sorting is depth-first: each child's subtree is sorted before this entry's own child
		// list, and a leaf returns at once.
		if (getChildren().isEmpty()) {
			return;
		}

		for (var child : getChildren()) {
			((SqlFieldTreeEntry)child).sortChildren(cmp);
		}

		getChildren().sort(cmp);
	}

	public String getTopTypeSummary() {
		if (documentField == null)
			return null;

		// Only the first weighted type is shown: a first pair with key k and value v gives "k
		// (v)", with v rendered by NumberFormats, and an empty list gives "[No Data]".
		var weightedTypes = SqlColumnMapping.getWeightedTypes(documentField);
		return weightedTypes.stream().findFirst().map(k -> k.getKey() + " (" + NumberFormats.format(k.getValue()) + ")").orElse("[No Data]");
	}

	public SqlColumnMapping getColumnMapping() {
		return columnMapping;
	}

	public void setColumnName(String columnName) {
		columnMapping.name = columnName;
	}

	public String getColumnName() {
		if (columnMapping == null) {
			return "";
		} else {
			return columnMapping.name;
		}
	}

	public void setSqlType(SqlType type) {
		columnMapping.type = type;
	}

	public SqlType getSqlType() {
		if (columnMapping == null)  {
			return null;
		}

		return columnMapping.type;
	}
	
	@Override
	public Map toMap() {
		var out = new HashMap();
		out.put("type", "SQLFieldTreeEntry");

		var entriesSerial = new ArrayList();
		// Only descendants are written, in the pre-order that getAllDescendants gives, so each
		// parent's record comes before its children's; this entry itself is not written.
		for (Object object : getAllDescendants()) {
			if (!(object instanceof SqlFieldTreeEntry)) {
				continue;
			}
			SqlFieldTreeEntry entry = (SqlFieldTreeEntry)object;
			var entrySerial = new HashMap();
			// The path starts below the root, so child b of top-level entry a is written as "a.b".
			entrySerial.put("path", entry.getPath());
			entrySerial.put("typeName", entry.getDocumentField().getType().getDescription());
			entrySerial.put("isChecked", entry.getCheckState() == CheckState.CHECKED);
			entrySerial.put("mapping", entry.columnMapping.toMap());
			entrySerial.put("isCustom", entry.isCustom());

			entriesSerial.add(entrySerial);
		}

		out.put("treeEntries", entriesSerial);

		return out;
	}

	@Override
	public TreeEntry copy() {
		// parseEntry reads the type key and calls fromMap, which rebuilds the whole subtree under
		// a new empty root; the assignments below give that root this entry's own state.
		var newEntry = (SqlFieldTreeEntry)parseEntry(toMap());
		newEntry.checkState = checkState;
		newEntry.custom = custom;

		newEntry.documentField = documentField == null ? null : documentField.copy();
		// The mapping is round-tripped through its map form so the copy does not share it with
		// this entry; a root has neither.
		newEntry.columnMapping = columnMapping == null ? null : SqlColumnMapping.fromMap(columnMapping.toMap());

		newEntry.setFieldName(getFieldName());

		return newEntry;
	}

	public static SqlFieldTreeEntry fromMap(Map map) {
		var root = new SqlFieldTreeEntry(null);

		// Records are applied in list order; for a path "a.b", segment a is looked up under the
		// root and b under a, and any entry not yet present is created.
		for (Map entrySerial : (List<Map>)map.get("treeEntries")) {
			List<String> path = Arrays.asList(((String)entrySerial.get("path")).split("\\."));

			SqlFieldTreeEntry current = root;
			for (String pathSegment : path) {
				// Empty segments are skipped, so a blank path adds nothing and leaves current at
				// the root.
				if (pathSegment.isEmpty()) {
					continue;
				}

				var nextTarget = (SqlFieldTreeEntry)current.findChild(pathSegment);
				if (nextTarget == null) {
					// A missing entry takes the settings of the current record even if it is only
					// an intermediate segment; since toMap writes parents first, a parent has
					// normally been created from its own record already.
					var checkState = (Boolean)entrySerial.get("isChecked") ? CheckState.CHECKED : CheckState.UNCHECKED;
					var isCustom = (Boolean)entrySerial.get("isCustom");
					var mapping = SqlColumnMapping.fromMap((Map)entrySerial.get("mapping"));

					var typeName = (String)entrySerial.get("typeName");
					// The field is named by the segment alone, not the whole path, because getPath
					// rebuilds the dotted form from the parents.
					var entryField = new CommandField(pathSegment, FieldType.fromString(typeName));

					nextTarget = new SqlFieldTreeEntry(entryField, isCustom);
					nextTarget.setColumnMapping(mapping);
					nextTarget.setCheckState(checkState);

					current.addChild(nextTarget);
				}

				current = nextTarget;
			}
		}

		return root;
	}
}
