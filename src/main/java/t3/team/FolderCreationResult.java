package t3.team;

/**
 * A shared folder just made on the sharing service, to which resources are then added.
 */
public class FolderCreationResult {
    /**
     * The folder as the service just made it; its resources list starts empty.
     */
    public final ShareTarget resources;

    public FolderCreationResult(ShareTarget folder) {
        this.resources = folder;
    }
}
