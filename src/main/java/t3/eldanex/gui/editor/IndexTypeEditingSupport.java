package t3.eldanex.gui.editor;

import java.util.Arrays;
import java.util.function.BiConsumer;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;

import t3.eldanex.gui.index.IndexType;
import t3.utils.connman.version.ServerVersion;
import app.utils.document.CommandField;

/**
 * Lets the user pick an index type from a combo box.
 *
 */
public class IndexTypeEditingSupport extends EditingSupport {

	/**
	 * Order here fixes the combo box order; each entry is kept only if the server version allows
	 * it.
	 */
	private static final IndexType[] INDEX_TYPES = { IndexType.ASCENDING, IndexType.DESCENDING, IndexType.HASHED,
			IndexType.TEXT, IndexType.SPHERE_2D, IndexType.D2, IndexType.GEOHAYSTACK };
	private IndexType[] availableTypes = new IndexType[0];
	private final TableViewer viewer;
	private final ServerVersion version;
    final private BiConsumer consumer;

	/**
	 * @param viewer     - used for creating cell editor
	 * @param consumer - receives the edited field and the chosen type description
	 * @param v - server version used to filter the available index types
	 */
	
	public IndexTypeEditingSupport(TableViewer viewer, BiConsumer consumer, ServerVersion v) {
		super(viewer);
		this.viewer = viewer;
		version = v;
		this.consumer = consumer;
		// Runs after the version is stored, because the filter needs it; with a null version every
		// type is dropped.
		refreshAvailableTypes();
	}

	/**
	 * Rebuilds the list of index types available for the server version.
	 */
	public void refreshAvailableTypes() {
		availableTypes = Arrays.stream(INDEX_TYPES).filter(m -> m.isAvailableInCurrentVersion(version))
				.toArray(IndexType[]::new);
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		// The combo index maps to the availableTypes array, not to IndexType ordinals.
		return new ComboBoxCellEditor(viewer.getTable(),
				Arrays.stream(availableTypes).map(IndexType::getDescription).toArray(String[]::new),
				SWT.DROP_DOWN | SWT.READ_ONLY);
	}

	@Override
	protected boolean canEdit(Object element) {
		return true;
	}

	@Override
	protected Object getValue(Object element) {
		if (element instanceof CommandField) {
			CommandField f = (CommandField) element;
			// Returns a position in availableTypes, which the combo box uses as its selection.
			return indexOfValue(f.getValue());
		} else
			return IndexType.ASCENDING.ordinal();
	}


	private int indexOfValue(Object value) {
		for (int i = 0; i < availableTypes.length; i++)
			if (availableTypes[i].getValue().equals(value))
				return i;
		// Unmatched values fall back to ASCENDING's ordinal, 0, which is also its index when it is
		// available.
		return IndexType.ASCENDING.ordinal();
	}

	@Override
	protected void setValue(Object element, Object value) {
		if (element instanceof CommandField) {
			CommandField f = (CommandField) element;
			// The combo box reports the selected index as an Integer; any other value is ignored.
			if (value instanceof Integer) {
				Integer i = ((Integer) value).intValue();
				// The consumer receives the description, such as "1 (asc)", not the stored value 1
				// or "hashed".
				consumer.accept(f, availableTypes[i].getDescription());
				viewer.update(element, null);
			}
		}
	}
	
	

}
