/*
 * Builds the display label of a job unit's source from a SourceDescriptor's connection name,
 * database and collection, both as plain text and as a StyledString. Both forms join the parts
 * with " > ", and every getter reads through to the descriptor on each call, so the label follows
 * later changes to it.
 */
package t3.eldanex.gui.intellishell.job;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.StyledString;

import t3.utils.NumberFormats;
import t3.utils.export.SourceLabel;
import t3.utils.export.source.SourceDescriptor;

/**
 * Label of a connection source, shown as its parts separated by " > ".
 */
public class ConnectionSourceLabel implements SourceLabel {

    private final SourceDescriptor source;

    public ConnectionSourceLabel( SourceDescriptor source ) {
        this.source = source;
    }

    @Override
    public String getText() {
        StringBuilder sbPlain = new StringBuilder( getConnectionName() );
        if ( StringUtils.isNotBlank( getDatabase() ) ) {
            sbPlain.append( " > " )
                   .append( getDatabase() );
            // The collection check sits inside the database check, so a collection with a blank
            // database is dropped: connection "local", database "" and collection "orders" gives
            // just "local".
            if ( StringUtils.isNotBlank( getCollection() ) ) {
                sbPlain.append( " > " )
                       .append( getCollection() );
            }
        }
        return sbPlain.toString();
    }

    @Override
    public StyledString getStyledText() {
        StyledString labelPlain = new StyledString( getConnectionName() );

        // Add database name to display
        if ( StringUtils.isNotBlank( getDatabase() ) ) {
            // Unlike getText, the database and collection are passed with their qualifiers through
            // NumberFormats.format before being appended.
            labelPlain.append( " > " )
                      .append( NumberFormats.format( getDatabase(), getDatabaseQualifier() ) );
            if ( StringUtils.isNotBlank( getCollection() ) ) {
                labelPlain.append( " > " )
                          .append( NumberFormats.format( getCollection(), getCollectionQualifier() ) );
            }
        }

        return labelPlain;
    }

    @Override
    public String getDatabase() {
        return this.source.getDatabase();
    }

    @Override
    public String getCollection() {
        return this.source.getCollection();
    }

    @Override
    public String getDatabaseQualifier() {
        return this.source.getDatabaseQualifier();
    }

    @Override
    public String getCollectionQualifier() {
        return this.source.getCollectionQualifier();
    }

    @Override
    public String getConnectionName() {
        return this.source.getConnectionName();
    }
}
