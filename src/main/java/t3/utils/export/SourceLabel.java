package t3.utils.export;

import org.eclipse.jface.viewers.StyledString;

/**
 * The label of the place data is read from: connection, database and collection.
 */
public interface SourceLabel {

    String getText();

    /**
     * The text of getText, styled for viewers that draw a StyledString.
     */
    StyledString getStyledText();

    String getDatabase();

    String getCollection();

    String getDatabaseQualifier();

    String getCollectionQualifier();

    String getConnectionName();
}
