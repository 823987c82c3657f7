package t3.utils.explain;

/**
 * How an explain command is run: its verbosity, one of "queryPlanner", "executionStats" and
 * "allPlansExecution".
 */
public class ExplainOptions {
    /**
     * Kept as given; it is not checked against the three names.
     */
    private final String verbosity;

    public ExplainOptions(String verbosity) {
        this.verbosity = verbosity;
    }

    public String getVerbosity() {
        return verbosity;
    }
}
