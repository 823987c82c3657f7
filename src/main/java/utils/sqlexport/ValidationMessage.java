package utils.sqlexport;

/**
 * A problem that keeps a migration from running: what it is and what to do.
 */
public class ValidationMessage {
    private final String title;
    private final String detail;

    public ValidationMessage(String title, String detail) {
        this.title = title;
        this.detail = detail;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    @Override
    public String toString() {
        // E.g. "No table name: Please enter the name of the table for shop.items."
        return title + ": " + detail;
    }
}
