package t3.report.model;

import t3.i.model.SchemaAnalysis;

/**
 * What a report is written from: a finished schema analysis, and whether it has charts.
 */
public class ReportWriterBase {
    private final SchemaAnalysis analysis;
    private final boolean chartsDisabled;

    /**
     * Both values are fixed here; a writer built for one analysis cannot be pointed at another.
     */
    public ReportWriterBase(SchemaAnalysis analysis, boolean chartsDisabled) {
        this.analysis = analysis;
        this.chartsDisabled = chartsDisabled;
    }

    public SchemaAnalysis getAnalysis() {
        return analysis;
    }

    public boolean isChartsDisabled() {
        return chartsDisabled;
    }
}
