package t3.library.tree.nodes;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps the nodes under a scope whose name holds the search text, ignoring case, and the folders
 * on the way to them.
 */
public class NameFilter {
    private String text = "";

    public void setText(String text) {
        // Surrounding spaces are dropped and null becomes empty, which matches everything.
        this.text = StringUtils.trimToEmpty(text);
    }

    public String getText() {
        return text;
    }

    /**
     * @param scope the node the search is made under; null for the whole tree
     */
    public boolean matches(QueryTreeItem scope, QueryTreeItem element) {
        if (scope != null && !element.isUnder(scope)) {
            return false;
        }
        // Descendants are already under the scope, so they are checked with none; a folder matches
        // when any of them does.
        return text.isEmpty() || StringUtils.containsIgnoreCase(element.getName(), text)
                || element.getChildren().stream().anyMatch(child -> matches(null, child));
    }
}
