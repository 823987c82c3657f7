/*
 * Lets a column viewer edit a cell by picking one of a per-element list of options in a read-only
 * drop-down. getCellEditor fetches the element's options into the shared options field and builds
 * a fresh OptionEditor whose combo lists them in the same order, so a combo index is also an index
 * into options. Picking an entry applies it at once: setValue hands it to applyValue and then
 * refreshes the row.
 */
package t3.utils.widgets;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Edits a cell by choosing one of a set of options in a drop-down, shown in a composite that the
 * subclass creates.
 */
public abstract class CompositeEditingSupport extends EditingSupport {
    private Object[] options = new Object[0];
    private OptionEditor editor;

    protected CompositeEditingSupport(ColumnViewer viewer) {
        super(viewer);
    }

    protected abstract Composite createControlComposite();

    protected abstract Object[] getOptionsFor(Object element);

    protected abstract void applyValue(Object element, Object value);

    protected abstract Object getCurrentValue(Object element);

    protected abstract String getOptionText(Object option);

    @Override
    protected CellEditor getCellEditor(Object element) {
        // This must come before the editor is built, since the CellEditor constructor creates the
        // control, and that control fills the combo from this array.
        options = getOptionsFor(element);
        if (editor != null) {
            editor.dispose();
        }
        editor = new OptionEditor();
        return editor;
    }

    @Override
    protected boolean canEdit(Object element) {
        return true;
    }

    @Override
    protected Object getValue(Object element) {
        return getCurrentValue(element);
    }

    @Override
    protected void setValue(Object element, Object value) {
        applyValue(element, value);
        getViewer().update(element, null);
    }

    /**
     * A drop-down of the options; choosing one applies it at once.
     */
    private final class OptionEditor extends CellEditor {
        private Combo combo;

        OptionEditor() {
            super((Composite) getViewer().getControl());
        }

        @Override
        protected Control createControl(Composite parent) {
            // The parent passed in is ignored; the subclass supplies the composite that holds the
            // combo.
            Composite composite = createControlComposite();
            composite.setLayout(new FillLayout());
            combo = new Combo(composite, SWT.READ_ONLY | SWT.DROP_DOWN);
            for (Object option : options) {
                combo.add(getOptionText(option));
            }
            combo.addListener(SWT.Selection, event -> fireApplyEditorValue());
            return composite;
        }

        @Override
        protected Object doGetValue() {
            int index = combo.getSelectionIndex();
            // An index of -1 means nothing is chosen and gives null.
            return index < 0 ? null : options[index];
        }

        @Override
        protected void doSetFocus() {
            combo.setFocus();
        }

        @Override
        protected void doSetValue(Object value) {
            for (int i = 0; i < options.length; i++) {
                // There is no break, so with equal duplicates the last one ends up selected; with
                // no match the selection is left as it was.
                if (options[i].equals(value)) {
                    combo.select(i);
                }
            }
        }
    }
}
