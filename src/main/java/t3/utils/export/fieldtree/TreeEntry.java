/*
 * Base of the export field trees: each entry has a check state, a custom flag, a filter-match
 * flag, a parent link and an ordered child list. Paths are field names joined by dots from just
 * below the root, and a lookup by path walks the children one segment at a time. Subclasses supply
 * the field name, copying, matching and map form, and parseEntry picks the subclass from the map's
 * type key. mergeFrom moves in the entries another tree has that this one lacks, and copies check
 * states for those both have.
 */
package t3.utils.export.fieldtree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.pmw.tinylog.Logger;

import t3.eldanex.gui.widgets.CheckState;

public abstract class TreeEntry {
	protected CheckState checkState;
	protected boolean custom;
	private boolean filterMatch = false;

	private TreeEntry parent;
	private List children = new ArrayList();

	public TreeEntry(CheckState checkState, boolean custom) {
		this.checkState = checkState;
		this.custom = custom;
	}

	public abstract TreeEntry copy();

	public TreeEntry getRoot() {
		if (parent == null) {
			return this;
		}

		return parent.getRoot();
	}

	public abstract void setFieldName(String name);
	public abstract String getFieldName();

	public CheckState getCheckState() {
		return checkState;
	}

	public void setCheckState(CheckState checkState) {
		this.checkState = checkState;
	}

	public boolean isCustom() {
		return custom;
	}

	public void setCustom(boolean custom) {
		this.custom = custom;
	}

	public boolean addChild(TreeEntry child) {
		// existing entry - collision
		if (findChild(child.getFieldName()) != null) {
			return false;
		}

		// Detaching first removes the child from any old parent's list before it joins this one
		// and takes this entry as parent.
		child.detach();
		children.add(child);
		child.parent = this;
		return true;
	}

	/**
	 * Unlike addChild, this does not reject a child whose field name already exists under the new
	 * parent.
	 */
	public void attachTo(TreeEntry newParent) {
		if (newParent == parent) {
			return;
		}

		if (parent != null) {
			parent.getChildren().remove(this);
		}

		parent = newParent;
		newParent.getChildren().add(this);
	}

	public void detach() {
		if (parent != null) {
			parent.getChildren().remove(this);
			parent = null;
		}
	}

	public List getChildren() {
		return children;
	}

	public TreeEntry findChild(String fieldName) {
		for (TreeEntry child : (List<TreeEntry>)getChildren()) {
			// Returns the first child whose field name is equal to the given one, or null if there
			// is none.
			if (child.getFieldName().equals(fieldName)) {
				return child;
			}
		}

		return null;
	}

	public TreeEntry findByPath(String path) {
		TreeEntry target = this;
		// Each dotted segment is looked up under the previous match, so "a.b" finds child a and
		// then its child b; any missing segment gives null.
		for (String section : Arrays.stream(path.split("\\.")).toList()) {
			target = target.findChild(section);
			if (target == null) {
				return null;
			}
		}

		return target;
	}

	public List getAllDescendants() {
		// Pre-order: each child comes before its own descendants, and this entry is not included.
		var out = new ArrayList();
		for (TreeEntry child : (List<TreeEntry>)getChildren()) {
			out.add(child);
			out.addAll(child.getAllDescendants());
		}

		return out;
	}

	public List getLeafEntries() {
		var out = new ArrayList();
		for (TreeEntry entry : (List<TreeEntry>)getChildren()) {
			if (!entry.hasChildren()) {
				out.add(entry);
			} else {
				out.addAll(entry.getLeafEntries());
			}
		}

		return out;
	}

	public List getCheckedEntries() {
		var out = new ArrayList();
		// Only checked leaves are collected, but the recursion enters every child, so a checked
		// leaf under an unchecked parent is still returned.
		for (TreeEntry entry : (List<TreeEntry>)getChildren()) {
			if (entry.getCheckState() == CheckState.CHECKED) {
				if (!entry.hasChildren()) {
					out.add(entry);
				}
			}

			out.addAll(entry.getCheckedEntries());
		}

		return out;
	}

	public TreeEntry getParent() {
		return parent;
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}

	public String getPath() {
		// A parent with a blank field name, such as a root, adds no prefix, so a top-level child's
		// path is just its own name.
		return (parent == null || parent.getFieldName().isBlank() ? "" : parent.getPath() + ".") + getFieldName();
	}

	public String getDisplayName() {
		return getFieldName() + (isCustom() ? " (custom field)" : "");
	}

	public boolean isFilterMatch() {
		return filterMatch;
	}

	public void setFilterMatch(boolean filterMatch) {
		this.filterMatch = filterMatch;
	}

	public abstract Map toMap();

	public abstract boolean matches(TreeEntry treeEntry);

	public static TreeEntry parseEntry(Map map) {
		if (map == null)  {
			return null;
		}

		// Any failure here, including a missing or unknown type, is logged and yields null instead
		// of an exception.
		TreeEntry out = null;
		try {
			if (!map.containsKey("type")) {
				throw new IllegalStateException();
			}

			var type = (String)map.get("type");
			if (type == null) {
				throw new IllegalStateException();
			}

			if (type.equals("CSVFieldTreeEntry")) {
				out = CsvFieldTreeEntry.fromMap(map);
			} else if (type.equals("SQLFieldTreeEntry")) {
				out = SqlFieldTreeEntry.fromMap(map);
			} else {
				throw new IllegalStateException(type);
			}
		} catch (Exception ex) {
			Logger.error(ex, "Failed to load tree entry");
		}

		return out;
	}

	public void mergeFrom(TreeEntry other) {
		// The descendant list is built once before the loop, so moving entries out of the other
		// tree does not disturb the iteration.
		for (Object otherEntryObject :  other.getAllDescendants()) {
			var otherEntry = (TreeEntry)otherEntryObject;

			var existingThisEntry = (TreeEntry)findByPath(otherEntry.getPath());
			// An entry already at the same path keeps its own data and only takes the other's
			// check state; children of an entry moved earlier are found here too and keep their
			// state.
			if (existingThisEntry != null) {
				existingThisEntry.setCheckState(otherEntry.getCheckState());
				continue;
			}

			TreeEntry targetDest = null;
			// Top-level entries of the other tree go directly under this entry; deeper ones go
			// under the entry that has their parent's path here.
			if (otherEntry.getParent() == otherEntry.getRoot()) {
				targetDest = this;
			} else {
				targetDest = findByPath(otherEntry.getParent().getPath());
			}

			// The moved entry carries its subtree along, and it and all its descendants are marked
			// custom and checked.
			otherEntry.detach();
			targetDest.addChild(otherEntry);
			otherEntry.setCustom(true);
			otherEntry.setCheckState(CheckState.CHECKED);
			for (Object childObject : otherEntry.getAllDescendants()) {
				var child = (TreeEntry)childObject;
				child.setCustom(true);
				child.setCheckState(CheckState.CHECKED);
			}
		}
	}
}
