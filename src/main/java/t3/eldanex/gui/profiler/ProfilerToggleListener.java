/*
 * Reacts to the enable button being selected: if the profiler feature is available, it clears the
 * disable option, marks profiling as enabled on the dialog and applies the choice; deselecting the
 * button does nothing.
 */
package t3.eldanex.gui.profiler;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.Feature;
import t3.utils.FeatureGuard;

class ProfilerToggleListener extends SelectionAdapter {
    final ProfilerDialog owner;

    ProfilerToggleListener(ProfilerDialog owner) {
        this.owner = owner;
    }

    public void widgetSelected(SelectionEvent event) {
        if (owner.enableButton.getSelection()) {
            // When the feature guard refuses, the method returns before any dialog state changes.
            if (!FeatureGuard.isFeatureAvailable(owner.getShell(), Feature.QUERY_PROFILER)) {
                return;
            }
            owner.disableButton.setSelection(false);
            owner.updateDisableControls(false);
            owner.profilingDisabled = false;
            owner.updateStatusControls(false);
            owner.applySelection();
        }
    }
}
