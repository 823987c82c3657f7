package t3.utils.gui.session.state.map.model;

import java.util.Map;

/**
 * Something that can be saved as a map of its properties.
 */
public interface MapConvertible {
    /**
     * The object's properties by name, as they are to be saved.
     */
    Map toMap();
}
