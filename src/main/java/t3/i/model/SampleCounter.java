package t3.i.model;

/**
 * A sampled value and how many times it stands in the sample.
 */
class SampleCounter {
    final Object value;
    /**
     * Starts at 0 when the counter is created.
     */
    int count;

    SampleCounter(Object value) {
        this.value = value;
    }
}
