/*
 * Starts a connection attempt from the dialog's settings when Connect is selected. It marks the
 * dialog busy and reads the form into the settings. It then hands the settings to the dialog's
 * connector with a callback that restores the buttons and stores the discovery result, or null on
 * failure.
 */
package app.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ConnectListener extends SelectionAdapter {

    final ConnectionDialog dialog;

    ConnectListener(ConnectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // The dialog is busy and Connect disabled while connecting. The callback clears both on
        // success and failure.
        dialog.setBusy(true);
        dialog.setOkEnabled(false);

        try {
            // A read failure ends the attempt before connecting, so the busy state and the button
            // must be restored here; the callback never runs in that case.
            dialog.readSettings();
        } catch (Exception ex) {
            dialog.setBusy(false);
            dialog.setOkEnabled(true);
            dialog.showError(ex);
            return;
        }

        dialog.getConnector().connect(dialog.getShell(), dialog.settings, (result) -> {

            if (result.isSuccess()) {
                dialog.setDiscoveryResult(result.getDiscoveryResult());
                dialog.applyDiscoveryResult(result.getDiscoveryResult());
                // Re-enable buttons
                dialog.setBusy(false);
                dialog.setOkEnabled(true);
            } else {
                dialog.setDiscoveryResult(null);

                // Re-enable buttons
                dialog.setBusy(false);
                dialog.setOkEnabled(true);
            }
        });
    }

}
