/*
 * Asks for the email addresses to quick-share one resource with, and sends the share request when
 * OK is pressed. okPressed parses the text into unique recipients and builds a ShareRequest from
 * the resource's share source. A connection target is confirmed through a separate dialog before
 * SharingApi.quickShare is called under a busy cursor. Inputs stay disabled while this runs: a
 * failure shows an error and re-enables them, while success closes the dialog. Both the opening
 * and the sending are logged to the event bus by resource id.
 */
package app.sharing.quickshare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.eldanex.mongodb.app.ErrorReporter;
import t3.team.ConnectionSelectionDialog;
import t3.team.EmailAddress;
import t3.team.ShareListener;
import t3.team.ShareRequest;
import t3.team.Shareable;
import t3.team.api.SharingApi;
import t3.utils.eventbus.EventBus;
import app.utils.connman.ConnectionNode;
import t3.utils.gui.dialogs.ExportModel;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.widgets.FutureUtils;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.WidgetFactory;

/**
 * Displays a dialog asking the user to specify the email
 * addresses that a shared resource will be quick-shared
 * with.
 */
public class QuickShareDialog extends ExportModel {

    private final Shareable sharedResource;
    private Text emailText;
    private ShareRequest shareRequest;
    /**
     * Filled by okPressed; its size is the recipient count reported with the send event.
     */
    private ArrayList recipients;

    public QuickShareDialog(Shell parentShell, Shareable sharedResource) {
        super(parentShell);
        this.sharedResource = sharedResource;
        setDefaultSize(500, -1);
        setDialogTitle("Quick Share " + sharedResource.getResourceType().getDescription());
        // The opened event is logged when the dialog object is built, before it is shown.
        EventBus.INSTANCE.logQuickShareInvitationOpened(sharedResource.getResourceId());
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite panel = (Composite) super.createDialogArea(parent);

        createHeader(panel, "Share resource: " + sharedResource.getName());
        createLabel(panel,
                """
                        Please type the email addresses of the users you would like to share this resource
                        with separated by commas or line breaks. You will receive a notification once they
                        receive and accept the file.
                        """);

        emailText = (Text) WidgetFactory.multiLineTextFactory.createWidget(panel);
        emailText.setLayoutData(GridDataBuilder.create().grab(true, true).build());

        return panel;
    }

    /**
     * Disables the text and both buttons together, so a second request cannot start while one is
     * running.
     */
    private void setInputEnabled(boolean enabled) {
        emailText.setEnabled(enabled);
        getButton(IDialogConstants.OK_ID).setEnabled(enabled);
        getButton(IDialogConstants.CANCEL_ID).setEnabled(enabled);
    }

    @Override
    protected void okPressed() {
        // Build the share request for the entered recipients
        shareRequest = new ShareRequest();
        shareRequest.setCallback(new ShareListener());
        shareRequest.setSource(sharedResource.getShareSource());
        // Drop duplicate addresses, ignoring case, while keeping the entered order
        TreeSet<String> added = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        recipients = Arrays.stream(emailText.getText().strip()
                        .split("[,\\s]+"))
                .filter(Predicate.not(String::isEmpty)).filter(added::add)
                .map(EmailAddress::new)
                .collect(Collectors.toCollection(ArrayList::new));
        shareRequest.setRecipients(recipients);
        setInputEnabled(false);
        Shareable destTarget = shareRequest.getShareTarget();
        // A connection is only shared once the connection dialog is confirmed
        if (destTarget instanceof ConnectionNode) {
            ConnectionNode p = (ConnectionNode) destTarget;
            ConnectionSelectionDialog dialog = new ConnectionSelectionDialog(getShell(),
                    Collections.singletonList(p));
            // Cancelling the connection dialog re-enables input and keeps this dialog open without
            // sharing.
            if (dialog.open() != OK)  {
                setInputEnabled(true);
                return;
            }
        }
        // The flag is set only from quickShare's return value, so if that call does not complete,
        // the share counts as failed.
        final AtomicBoolean shared = new AtomicBoolean();
        BusyIndicator.showWhile(getShell().getDisplay(), () -> {
            ErrorReporter.runSafely(() -> shared.set(SharingApi.quickShare(shareRequest)));
        });
        if (!shared.get()) {
            MessageDialogs.showError(getShell(), "Quick Share resource",
                    "Resource could not be quick-shared. Please try again later.");
            EventBus.INSTANCE.logOnQuickShareInvitationSent(sharedResource.getResourceId(), recipients.size(), false);
            setInputEnabled(true);
        } else {
            EventBus.INSTANCE.logOnQuickShareInvitationSent(sharedResource.getResourceId(), recipients.size(), true);
            // Closes the dialog with the OK return code, and only after a successful share.
            super.okPressed();
        }
    }

    @Override
    protected Point getInitialSize() {
        Point size = super.getInitialSize();
        // The size is fixed at a scaled 497 by 285, ignoring the computed size, and since
        // isResizable is false the user cannot change it.
        size.x = FutureUtils.scaleX(497);
        size.y = FutureUtils.scaleY(285);
        return size;
    }

    @Override
    protected Point getInitialLocation(Point initialSize) {
        Rectangle r = getParentShell().getBounds();

        // Centres the dialog on the parent shell: a parent at x 100 with width 1000 and a 497 wide
        // dialog gives (1000 - 497) / 2 + 100 = 351, with integer division dropping the half.
        int centreX = (r.width - initialSize.x) / 2 + r.x;
        int centreY = (r.height - initialSize.y) / 2 + r.y;

        return new Point(centreX, centreY);
    }

    @Override
    protected boolean isResizable() {
        return false;
    }
}
