/*
 * Shows an explain plan's stages as rows of an SWT tree, with a summary label above them. The
 * constructor builds the label and the five columns, then calls showPlan with null so the view
 * starts empty. Each later showPlan call clears the tree and writes the summary. It then lets
 * addStage walk the stage document recursively through inputStage and inputStages, and finally
 * opens every row with expand.
 */
package t3.utils.explain.ui;

import java.util.List;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

import t3.utils.widgets.FutureUtils;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;

/**
 * The plan of a query as a tree of its stages (COLLSCAN, IXSCAN, FETCH...), each with the
 * documents it returned and examined.
 */
public class ExplainPlanView extends Composite {
    private final Label summary;
    private final Tree tree;

    public ExplainPlanView(Composite parent, int style) {
        super(parent, style);
        setLayout(LayoutBuilder.create().build());
        summary = new Label(this, SWT.NONE);
        summary.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        tree = new Tree(this, SWT.BORDER | SWT.FULL_SELECTION);
        tree.setHeaderVisible(true);
        tree.setLayoutData(GridDataBuilder.create().grab(true, true).build());
        // The Stage column is wider (200 scaled units against 110) because it holds the stage
        // names, and the tree indents them by depth.
        for (String title : new String[] { "Stage", "Returned", "Docs examined", "Keys examined", "Index" }) {
            TreeColumn column = new TreeColumn(tree, SWT.LEFT);
            column.setText(title);
            column.setWidth(FutureUtils.scale(title.equals("Stage") ? 200 : 110));
        }
        showPlan(null, null);
    }

    /**
     * Shows the stages of an execution-stats document, the root stage first; null shows that the
     * operation has no plan.
     */
    public void showPlan(String planSummary, Document stages) {
        // Clearing first makes every call replace the plan shown before, and the null case leaves
        // an empty tree.
        tree.removeAll();
        if (stages == null) {
            summary.setText("No query plan was recorded for this operation.");
            return;
        }
        // With no summary given, the root stage's own name is used, for example "Plan: COLLSCAN".
        summary.setText("Plan: " + (planSummary != null ? planSummary : stages.getString("stage")));
        addStage(null, stages);
        // Only the top-level rows are looped over here, and expand recurses from each of them, so
        // every nested stage ends up open.
        for (TreeItem item : tree.getItems()) {
            expand(item);
        }
    }

    private void addStage(TreeItem parent, Document stage) {
        // A null parent makes the row a top-level item; otherwise the row becomes a child of the
        // parent stage's row.
        TreeItem item = parent == null ? new TreeItem(tree, SWT.NONE) : new TreeItem(parent, SWT.NONE);
        item.setText(new String[] { String.valueOf(stage.get("stage")), text(stage.get("nReturned")),
                text(stage.get("docsExamined")), text(stage.get("keysExamined")), text(stage.get("indexName")) });
        // A stage with one input nests it under inputStage, and a stage with several lists them
        // under inputStages. Both are followed, and any value that is not a document is skipped.
        Object input = stage.get("inputStage");
        if (input instanceof Document) {
            addStage(item, (Document) input);
        }
        Object inputs = stage.get("inputStages");
        if (inputs instanceof List) {
            for (Object child : (List<?>) inputs) {
                if (child instanceof Document) {
                    addStage(item, (Document) child);
                }
            }
        }
    }

    private static void expand(TreeItem item) {
        item.setExpanded(true);
        for (TreeItem child : item.getItems()) {
            expand(child);
        }
    }

    private static String text(Object value) {
        // A missing field gives an empty cell rather than the text "null".
        return value == null ? "" : value.toString();
    }
}
