/*
 * Shows an incoming Quick Share for review and lets the user accept, decline or cancel it.
 * createDialogArea writes a header and a message naming the sender and the resource, then
 * buildDetails lays out the resource's icon, type, connection details, upload and modification
 * times and, for bookmarks, a query preview. The three buttons give three distinct return codes
 * from open: ACCEPT_CODE, DECLINE_CODE and CANCEL.
 */
package app.sharing;

import java.time.Instant;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.resources.TreeItem;
import t3.sharing.ResourceItem;
import t3.sharing.ShareContext;
import app.utils.connman.ConnectionItem;
import t3.utils.gui.dialogs.ExportModel;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.saved.queries.bookmarks.BookmarkPanel;
import t3.utils.time.DateFormats;
import t3.utils.widgets.FutureUtils;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;

public class ReceiveQuickShareDialog extends ExportModel {
    /**
     * Same value as IDialogConstants.OK_ID, so the parent buttonPressed treats Accept as the OK
     * button.
     */
    public static final int ACCEPT_CODE = 0;
    /**
     * -1 differs from OK (0) and CANCEL (1), so the caller can tell a decline apart from a cancel.
     */
    public static final int DECLINE_CODE = -1;

    private final ShareContext request;

    /**
     * The request supplies the name, sender, type, creation time and loaded resource shown in the
     * dialog.
     */
    protected ReceiveQuickShareDialog(Shell pShell,ShareContext pRequest) {
        super(pShell);

        request = pRequest;
        setDialogTitle("Receive Quick Share");
        setDefaultSize(500,-1);
    }

    @Override
    protected Control createDialogArea(Composite pParent) {
        Composite superResult = (Composite) super.createDialogArea(pParent);
        superResult.setLayoutData(GridDataBuilder.create().grab(true,true).build());

        createHeader(superResult,String.format("Review resource: %s",request.getName()));
        createLabel(superResult,
                String.format("%s would like to share the resource \"%s\" with you. Would you like to save this resource or dismiss the request?",
                        request.getSender().getDisplayName(),request.getName())
        );

        buildDetails(superResult);
        return superResult;
    }

    protected void createButtonsForButtonBar(Composite pParent) {
        createButton(pParent,ACCEPT_CODE,"Accept",false);
        createButton(pParent,DECLINE_CODE,"Decline",false);
        // Cancel is the default button, so pressing Enter cancels rather than accepts.
        createButton(pParent,CANCEL,IDialogConstants.CANCEL_LABEL,true);
    }

    @Override
    protected boolean isResizable() { return false; }

    @Override
    protected void buttonPressed(int pButtonId) {
        // Decline is not a standard dialog button id, so its return code is set here before
        // closing; Accept and Cancel go to the parent's handling.
        if (pButtonId == DECLINE_CODE) {
            setReturnCode(DECLINE_CODE);
            close();
        } else {
            super.buttonPressed(pButtonId);
        }
    }

    private void buildDetails(Composite pSuper) {
        final ResourceItem resolution = request.getResolution();
        // createdAt comes from the request and lastModified from the loaded resource; either may
        // be null and then shows "[unknown]".
        final Instant createdAt = request.getCreatedAt(),lastModified = resolution.getLastModified();
        final TreeItem resourceType = request.getType();

        // General part
        Composite generalSection = new Composite(pSuper,SWT.BORDER);
        generalSection.setLayoutData(GridDataBuilder.create().grab(true,true).build());
        generalSection.setLayout(LayoutBuilder.create().numColumns(2).build());

        Label resourceImage = createLabel(generalSection,"");
        resourceImage.setLayoutData(GridDataBuilder.create().align(SWT.LEFT,128).span(1,1).grab(false,true).build());
        resourceImage.setImage(IconRegistry.getImage(resolution.getIcon()));

        Composite staticDetailsPart = new Composite(generalSection,SWT.NONE);
        staticDetailsPart.setLayout(LayoutBuilder.create().margins(0,0,0,0).build());
        staticDetailsPart.setLayoutData(GridDataBuilder.create().span(1,1).grab(true,true).build());

        createLabel(staticDetailsPart,"Type: " + resolution.getDisplayType().getDescription());
        // Server and security lines appear only for SQL or MongoDB connection types whose resource
        // is a ConnectionItem.
        if ((resourceType == TreeItem.MONGODB_CONNECTION) || (resourceType == TreeItem.SQL_CONNECTION)) {
            if (resolution instanceof ConnectionItem ci) {
                createLabel(staticDetailsPart,"DB Server: " + ci.getServerAddress());
                String secRep = ci.getSecurityDescription();
                // An empty security description is shown as "none".
                createLabel(staticDetailsPart,"Security: " + (secRep.isEmpty() ? "none" : secRep));
            }
        }
        createLabel(staticDetailsPart, "Uploaded on: " + (createdAt == null ? "[unknown]" : DateFormats.format(createdAt)));
        createLabel(staticDetailsPart,"Last modified: " + (lastModified == null ? "[unknown]" : DateFormats.format(lastModified)));

        if (resourceType == TreeItem.BOOKMARK) {
            // The bookmark preview sits in the details column, below a spacer and a caption.
            FutureUtils.addSpacer(staticDetailsPart);
            createLabel(staticDetailsPart,"Query preview:");

            Composite resultGroup = new Composite(staticDetailsPart,SWT.NONE);
            resultGroup.setLayoutData(GridDataBuilder.create().grab(true,true).build());
            resultGroup.setLayout(LayoutBuilder.create().margins(0,0,0,0).build());

            BookmarkPanel preview = new BookmarkPanel(resultGroup);
            preview.show((t3.eldanex.gui.bookmarks.BookmarkEntry) resolution);
        }
    }
}
