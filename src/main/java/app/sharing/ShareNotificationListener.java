/*
 * Turns sharing events into work for the ShareController or into information popups. NEW
 * invitation and Quick Share events make the controller fetch the item by id, and DELETED events
 * make it drop the item. Acceptance events and Quick Share expiry only show a popup built from the
 * names carried by the event.
 */
package app.sharing;

import t3.sharing.events.FolderInvitationAcceptedEvent;
import t3.sharing.events.FolderInvitationEvent;
import t3.sharing.events.QuickShareAcceptedEvent;
import t3.sharing.events.QuickShareEvent;
import t3.sharing.events.ShareEventListener;
import t3.sharing.events.ShareInvitationEvent;
import t3.utils.gui.notify.popup.PopupKind;
import t3.utils.gui.notify.popup.PopupManager;
import t3.utils.gui.notify.popup.PopupMessage;
import t3.utils.widgets.FutureUtils;

class ShareNotificationListener implements ShareEventListener {
    final ShareController controller;

    ShareNotificationListener(ShareController tab) {
        this.controller = tab;
    }

    @Override
    public void onShareInvitation(ShareInvitationEvent event) {
        // A generic share invitation refreshes both invitations and Quick Shares.
        controller.retrieveInvitationsAndNotify();
        controller.retrieveQuickSharesAndNotify();
    }

    @Override
    public void onFolderInvitation(FolderInvitationEvent event) {
        // The arrow switch has no default, so any other change type is ignored; NEW passes the
        // invitation id while DELETED passes the event id.
        switch (event.getChangeType()) {
            case NEW -> controller.retrieveInvitationAndNotify(event.getInvitationId());
            case DELETED -> controller.deleteFolderInvitation(event.getId());
        }
    }

    @Override
    public void onFolderInvitationAccepted(FolderInvitationAcceptedEvent event) {
        // The event is captured by the lambda, so its getters are read when FutureUtils.runAsync
        // runs it, not when the callback fires.
        FutureUtils.runAsync(() ->
                PopupManager.INSTANCE.show(new PopupMessage(PopupKind.INFO,
                        "Folder invitation accepted",
                        event.getAcceptedBy().getDisplayName() + " accepted the folder invitation to the shared folder " +
                                "\"" + event.getFolderName() + "\".")));
    }

    @Override
    public void onQuickShare(QuickShareEvent event) {
        // Only NEW and DELETED involve the controller; EXPIRED just shows a popup, and any other
        // change type is ignored.
        switch (event.getChangeType()) {
            case NEW -> controller.retrieveQuickSharePreviewAndNotify(event.getUuid());
            case DELETED -> controller.deleteQuickShareContainer(event.getId());
            case EXPIRED -> FutureUtils.runAsync(() ->
                    PopupManager.INSTANCE.show(new PopupMessage(PopupKind.INFO,
                    "Quick Share expired",
                    "The Quick Share request from " + event.getSender().getDisplayName() + " for resource " +
                            "\"" + event.getResourceName() + "\" expired.")));
        }
    }

    @Override
    public void onQuickShareAccepted(QuickShareAcceptedEvent event) {
        // Only a popup naming who accepted and the resource; the controller is not refreshed.
        FutureUtils.runAsync(() ->
                PopupManager.INSTANCE.show(new PopupMessage(PopupKind.INFO,
                "Quick Share accepted",
                event.getAcceptedBy().getDisplayName() + " accepted the Quick Share request for the resource " +
                        "\"" + event.getResourceName() + "\".")));
    }
}
