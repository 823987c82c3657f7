package t3.eldanex.gui;

import t3.utils.mongoaccess.MongoAccessManager;

/**
 * The services that the parts of the main window share.
 */
public final class Services {
    /**
     * One manager shared by the whole window; openRoles hands it to every roles tab.
     */
    private final MongoAccessManager accessManager = new MongoAccessManager();

    /**
     * Users and roles of the servers.
     */
    public MongoAccessManager getAccessManager() {
        return accessManager;
    }
}
