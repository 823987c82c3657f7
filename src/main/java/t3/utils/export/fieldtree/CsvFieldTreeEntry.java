/*
 * Holds one node of the CSV field tree. toMap stores the whole subtree as a flat list of dotted
 * paths, each with its checked and custom flags. fromMap rebuilds the nesting by splitting each
 * path at its dots, and copy is that round trip plus the root's own fields.
 */
package t3.utils.export.fieldtree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import t3.eldanex.gui.widgets.CheckState;

/**
 * Tree node for CSV export: a field name with its check state; the root has no name.
 */
public class CsvFieldTreeEntry extends TreeEntry {
	private String fieldName;

	public CsvFieldTreeEntry(String fieldName, boolean custom) {
		super(CheckState.UNCHECKED, custom);
		this.fieldName = fieldName;
	}

	@Override
	public String getFieldName() {
		return fieldName;
	}

	@Override
	public void setFieldName(String name) {
		fieldName = name;
	}

	@Override
	public boolean matches(TreeEntry other) {
		return other instanceof CsvFieldTreeEntry && other.getFieldName().equals(getFieldName())
				&& other.isCustom() == isCustom() && other.getCheckState() == getCheckState();
	}

	@Override
	public Map toMap() {
		// Each descendant is stored with its full path and no nesting, so the tree shape is
		// recovered only from the dots in the paths.
		var entries = new ArrayList<Map<String, Object>>();
		for (Object object : getAllDescendants()) {
			var entry = (TreeEntry) object;
			var entrySerial = new HashMap<String, Object>();
			entrySerial.put("path", entry.getPath());
			entrySerial.put("isChecked", entry.getCheckState() == CheckState.CHECKED);
			entrySerial.put("isCustom", entry.isCustom());
			entries.add(entrySerial);
		}
		var out = new HashMap<String, Object>();
		out.put("type", "CSVFieldTreeEntry");
		out.put("treeEntries", entries);
		return out;
	}

	@Override
	public TreeEntry copy() {
		// The round trip yields a new root with an empty name, unchecked and not custom, so the
		// root's own name, check state and custom flag are copied over afterwards.
		var newEntry = fromMap(toMap());
		newEntry.fieldName = fieldName;
		newEntry.checkState = checkState;
		newEntry.custom = custom;
		return newEntry;
	}

	/**
	 * Rebuilds a tree from toMap output under a new root with no name.
	 */
	public static CsvFieldTreeEntry fromMap(Map map) {
		var root = new CsvFieldTreeEntry("", false);
		for (Map entrySerial : (List<Map>) map.get("treeEntries")) {
			TreeEntry current = root;
			// A segment already present under the current node is reused, so "size" and "size.w"
			// give one "size" node with a "w" child. A node takes its flags from the first entry
			// whose path creates it.
			for (String segment : ((String) entrySerial.get("path")).split("\\.")) {
				TreeEntry next = current.findChild(segment);
				if (next == null) {
					next = new CsvFieldTreeEntry(segment, (Boolean) entrySerial.get("isCustom"));
					next.setCheckState((Boolean) entrySerial.get("isChecked") ? CheckState.CHECKED : CheckState.UNCHECKED);
					current.addChild(next);
				}
				current = next;
			}
		}
		return root;
	}
}
