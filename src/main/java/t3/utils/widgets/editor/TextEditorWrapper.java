package t3.utils.widgets.editor;

/**
 * Holds the text handle of an editor for the parts that track the editor's state.
 */
public class TextEditorWrapper {
    /**
     * Final, so a wrapper keeps the same handle for its whole life.
     */
    private final TextEditorHandle handle;

    public TextEditorWrapper(TextEditorHandle handle) {
        this.handle = handle;
    }

    public TextEditorHandle getHandle() {
        return handle;
    }
}
