/*
 * Mutable holder of the SQL dialect; every object holding this instance sees the dialect that
 * setFormat puts in.
 */
package t3.utils.sqlexport.model;

import t3.sqlnosql.SqlFormat;

/**
 * The SQL dialect statements are written in.
 */
public class FormatSettings {
    private SqlFormat format;

    public FormatSettings(SqlFormat format) {
        this.format = format;
    }

    public SqlFormat getFormat() {
        return format;
    }

    public void setFormat(SqlFormat format) {
        this.format = format;
    }
}
