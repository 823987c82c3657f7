package t3.utils.export.fieldtree;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.widgets.CheckState;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;

/**
 * A checkable tree of the fields of an export. Edits are made on the tree at once; Apply keeps them
 * as the state that Reset goes back to. Checking an entry checks everything under it.
 */
public class FieldTreeEditor extends Composite {
	final Consumer<TreeEntry> changeListener;
	private final Consumer<TreeEntry> exportAction;
	TreeEntry rootEntry;
	private TreeEntry appliedEntry;
	final CheckboxTreeViewer viewer;

	/**
	 * @param changeListener told of the root after the fields were changed
	 * @param exportAction   runs the export with the root of the fields
	 */
	FieldTreeEditor(Composite parent, Consumer<TreeEntry> changeListener, Consumer<TreeEntry> exportAction) {
		super(parent, SWT.NONE);
		this.changeListener = changeListener;
		this.exportAction = exportAction;
		setLayout(LayoutBuilder.create().margins(0, 0, 0, 0).build());
		viewer = new CheckboxTreeViewer(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		viewer.getTree().setLayoutData(GridDataBuilder.create().grab(true, true).build());
		viewer.getTree().setHeaderVisible(true);
		viewer.setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				return ((TreeEntry) input).getChildren().toArray();
			}

			@Override
			public Object[] getChildren(Object element) {
				return ((TreeEntry) element).getChildren().toArray();
			}

			@Override
			public Object getParent(Object element) {
				return ((TreeEntry) element).getParent();
			}

			@Override
			public boolean hasChildren(Object element) {
				return ((TreeEntry) element).hasChildren();
			}
		});
		viewer.setCheckStateProvider(new ICheckStateProvider() {
			@Override
			public boolean isChecked(Object element) {
				// A partly checked entry is reported as checked as well as grayed, since SWT draws
				// the gray state only on a checked box.
				return ((TreeEntry) element).getCheckState() == CheckState.CHECKED || isGrayed(element);
			}

			@Override
			public boolean isGrayed(Object element) {
				TreeEntry entry = (TreeEntry) element;
				List<TreeEntry> leaves = entry.getLeafEntries();
				// Grayed when some but not all leaves are checked, e.g. 2 of 5. With 0 or 5 of 5,
				// or an entry with no leaves, it is not grayed.
				long checked = leaves.stream().filter(leaf -> leaf.getCheckState() == CheckState.CHECKED).count();
				return checked > 0 && checked < leaves.size();
			}
		});
		viewer.addCheckStateListener(this::checkStateChanged);
		Composite buttons = new Composite(this, SWT.NONE);
		buttons.setLayout(LayoutBuilder.create().numColumns(2).margins(0, 0, 0, 0).build());
		Button apply = new Button(buttons, SWT.PUSH);
		apply.setText("Apply");
		apply.addSelectionListener(new ApplySelectionListener(this));
		Button reset = new Button(buttons, SWT.PUSH);
		reset.setText("Reset");
		reset.addSelectionListener(new ResetSelectionListener(this));
	}

	private void checkStateChanged(CheckStateChangedEvent event) {
		TreeEntry entry = (TreeEntry) event.getElement();
		// The clicked state is pushed to every entry below. The parents' checked and gray states
		// are then worked out again from the leaves.
		CheckState state = event.getChecked() ? CheckState.CHECKED : CheckState.UNCHECKED;
		entry.setCheckState(state);
		for (Object child : entry.getAllDescendants()) {
			((TreeEntry) child).setCheckState(state);
		}
		// The whole tree is refreshed rather than the one row, because the states of all ancestors
		// depend on the leaves just changed.
		viewer.refresh();
		changeListener.accept(rootEntry);
	}

	/**
	 * Shows the fields under the root; their state now is what Reset goes back to.
	 */
	public void setInput(TreeEntry root) {
		rootEntry = root;
		// Reset reads its states from this copy, not from the root that is being edited.
		appliedEntry = root.copy();
		viewer.setInput(root);
	}

	/**
	 * Keeps the current states as the ones Reset goes back to. The redraw is optional.
	 */
	public void applyChanges(boolean refresh) {
		appliedEntry = rootEntry.copy();
		if (refresh) {
			viewer.refresh();
		}
	}

	/**
	 * Gives the fields back the state they had when the changes were last applied.
	 */
	public void resetChanges(boolean notify) {
		// Entries are matched by path. An applied entry whose path is no longer under the root is
		// skipped, and root entries with no applied entry keep their state.
		for (Object applied : appliedEntry.getAllDescendants()) {
			TreeEntry entry = rootEntry.findByPath(((TreeEntry) applied).getPath());
			if (entry != null) {
				restore((TreeEntry) applied, entry);
			}
		}
		viewer.refresh();
		// Without notify, the listener is not told of the restored states.
		if (notify) {
			changeListener.accept(rootEntry);
		}
	}

	/**
	 * Gives the entry the state of the applied one.
	 */
	protected void restore(TreeEntry applied, TreeEntry entry) {
		entry.setCheckState(applied.getCheckState());
	}

	/**
	 * Applies the changes and runs the export with them.
	 */
	public void export() {
		// Applied first, so what is exported is also what Reset returns to afterwards.
		applyChanges(true);
		exportAction.accept(rootEntry);
	}
}
