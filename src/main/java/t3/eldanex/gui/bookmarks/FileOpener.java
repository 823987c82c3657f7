package t3.eldanex.gui.bookmarks;

/** Callback that opens a file. */
public interface FileOpener {
    /**
     * The path is passed as given.
     */
    void openFile(String path);
}
