package t3.utils.tutorial;

/**
 * One step of a tutorial: a title and what to do.
 */
public class TutorialStep {
    private final String title;
    private final String description;

    /**
     * Title and description are kept as given.
     */
    public TutorialStep(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
