/*
 * Records a usage event when the user switches to a profiler dialog tab that hosts an explain-plan
 * view; all other tab selections pass straight on to the adapter without logging.
 */
package t3.eldanex.gui.profiler;

import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.eventbus.EventBus;
import t3.utils.explain.ui.ExplainPlanView;

class ExplainPlanSelectionListener extends SelectionAdapter {
    final ProfilerDialog owner;

    ExplainPlanSelectionListener(ProfilerDialog owner) {
        this.owner = owner;
    }

    public void widgetSelected(SelectionEvent event) {
        // The null check covers selection events that carry no item; a non-null item is assumed to
        // be a CTabItem, since the cast comes before the instanceof test on its control.
        if (null != event.item && ((CTabItem) event.item).getControl() instanceof ExplainPlanView) {
            EventBus.INSTANCE.logQueryProfilerOpenExplainPlan();
        }

        super.widgetSelected(event);
    }
}
