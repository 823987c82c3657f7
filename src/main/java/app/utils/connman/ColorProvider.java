package app.utils.connman;

import org.eclipse.swt.graphics.Color;

import t3.resources.QueryMetadata;

/**
 * Provides the text color.
 */
public interface ColorProvider {

    /**
     * Obtain text color
     * @param item metadata
     * @param defaultColor default color
     * @return Color
     */
    Color getForeground(QueryMetadata item, Color defaultColor);
}
