package t3.utils;

/**
 * Base addresses of the MongoDB reference pages that completion entries link to.
 */
public enum DocUrls {
    /**
     * Each URL ends with "/", so a page name can be appended directly.
     */
    METHOD_REFERENCE("https://www.mongodb.com/docs/manual/reference/method/"),
    AGGREGATION_STAGE_REFERENCE("https://www.mongodb.com/docs/manual/reference/operator/aggregation/");

    private final String url;

    DocUrls(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
