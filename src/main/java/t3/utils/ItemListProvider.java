package t3.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.swt.widgets.Combo;

import t3.resources.QueryMetadata;

/**
 * Offers the folders that a resource can be saved in, in a combo that shows each folder's path.
 */
public interface ItemListProvider {
    /**
     * The folders offered, as resources.
     */
    List getItems();

    /**
     * Fills the combo with the folders and selects the one the resource lies in.
     */
    default void selectLocation(Combo combo, QueryMetadata resource) {
        List<QueryMetadata> folders = getItems();
        // Entries are added in folder order, so combo index i always stands for folders.get(i),
        // which getSelectedLocation relies on.
        combo.removeAll();
        for (QueryMetadata folder : folders) {
            combo.add(pathOf(folder, folders));
        }
        for (int i = 0; i < folders.size(); i++) {
            // When several folders match, the last one stays selected; with no match or a null
            // resource nothing is selected.
            if (resource != null && Objects.equals(folders.get(i).getId(), resource.getParentId())) {
                combo.select(i);
            }
        }
    }

    /**
     * @return the selected folder, or null when none is
     */
    default QueryMetadata getSelectedLocation(Combo combo) {
        int index = combo.getSelectionIndex();
        // An index past the folders, e.g. after the list shrank, gives null instead of an
        // exception.
        return index < 0 || index >= getItems().size() ? null : (QueryMetadata) getItems().get(index);
    }

    private static String pathOf(QueryMetadata folder, List<QueryMetadata> folders) {
        List<String> names = new ArrayList<>();
        QueryMetadata current = folder;
        // The size bound ends the walk when parent links form a cycle.
        while (current != null && names.size() <= folders.size()) {
            names.add(0, current.getName());
            UUID parentId = current.getParentId();
            // A parent missing from the folders ends the path, so it starts at the highest listed
            // ancestor.
            current = folders.stream().filter(other -> other.getId().equals(parentId)).findFirst().orElse(null);
        }
        return String.join(" / ", names);
    }
}
