/*
 * Keeps one shared instance that ties the signed-in account to the sharing service. start signs in
 * if needed and records the latest event sequence. It then reads the folders, pending invitations
 * and quick shares, and starts a daemon thread that calls pollEvents every POLL_INTERVAL, handing
 * each new event to the notification listener. The invitations and quickShares maps hold what has
 * been announced and not yet answered, so each id raises one popup. refreshFolders rebuilds the
 * folder list that copyToFolder offers and binds each folder's resources into the registry. start
 * and pollEvents synchronize on the instance, so a poll waits while start runs.
 */
package app.sharing;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.sharing.folder.CreateSharedFolderWizard;
import app.sharing.folder.PendingInvitationsPage;
import app.sharing.quickshare.QuickShareDialog;
import t3.common.account.AccountManager;
import t3.eldanex.gui.GuiController;
import t3.eldanex.gui.bookmarks.BookmarkEntry;
import t3.eldanex.gui.bookmarks.ResourceRegistry;
import t3.library.tree.nodes.SavedQueryItem;
import t3.model.ResourceLink;
import t3.sharing.ShareContext;
import t3.sharing.events.FolderInvitationAcceptedEvent;
import t3.sharing.events.FolderInvitationEvent;
import t3.sharing.events.QuickShareAcceptedEvent;
import t3.sharing.events.QuickShareEvent;
import t3.sharing.events.ShareInvitationEvent;
import t3.sharing.ui.tree.SharedEntry;
import t3.team.ShareTarget;
import t3.team.SharedFolderInvitation;
import t3.team.api.SharingApi;
import t3.team.sharing.SharedResources;
import t3.utils.CollectionUtils;
import t3.utils.NamedThread;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.notify.popup.PopupKind;
import t3.utils.gui.notify.popup.PopupManager;
import t3.utils.gui.notify.popup.PopupMessage;
import t3.utils.widgets.FutureUtils;
import t3.utils.widgets.GridDataBuilder;

/**
 * Team sharing for the signed-in account: quick shares sent and received, shared folders made,
 * joined and shown among the saved queries, resources copied into them, and the notices of the
 * sharing service's events, which it polls.
 */
public final class ShareController {
    /**
     * Milliseconds the poller sleeps between reads of the event feed, since the value goes to
     * Thread.sleep.
     */
    private static final long POLL_INTERVAL = 5000;
    /**
     * One Gson serves every event that pollEvents maps to its event class.
     */
    private static final Gson GSON = new Gson();
    private static final ShareController INSTANCE = new ShareController();

    /**
     * Built with this instance; pollEvents hands each typed event to it.
     */
    private final ShareNotificationListener listener = new ShareNotificationListener(this);
    /**
     * Quick shares announced and not yet answered, keyed by the hex form of the share id.
     * putIfAbsent here keeps a popup from showing twice, and receive refuses a share that is no
     * longer present.
     */
    private final Map<String, ShareContext> quickShares = new ConcurrentHashMap<>();
    /**
     * Pending folder invitations already announced, keyed by invitation id; deleteFolderInvitation
     * removes one, so a later notice for it shows again.
     */
    private final Map<String, SharedFolderInvitation> invitations = new ConcurrentHashMap<>();
    /**
     * Replaced as a whole by refreshFolders rather than changed in place, and volatile so a reader
     * on another thread sees the latest list.
     */
    private volatile List<ShareTarget> folders = new ArrayList<>();
    /**
     * Sequence number of the last event seen; pollEvents asks only for later ones. It is read and
     * written inside the synchronized start and pollEvents.
     */
    private long lastEvent;
    /**
     * Null until the first start that gets past sign-in; once set, a later start neither reads
     * events again nor starts a second thread.
     */
    private Thread poller;

    /**
     * Private so that INSTANCE stays the only instance.
     */
    private ShareController() {
    }

    public static ShareController getInstance() {
        return INSTANCE;
    }

    /**
     * Signs in when no account is, asking for its address, then reads the shared folders and what
     * waits for the account, and polls the sharing service's events from then on.
     *
     * @return whether an account is signed in
     */
    public synchronized boolean start(Shell shell) {
        // Sign-in is asked for only when no account details exist; with an account, start goes
        // straight to the polling setup.
        if (AccountManager.INSTANCE.getAccountDetails() == null) {
            InputDialog ask = new InputDialog(shell, "Team Sharing", "Your e-mail address for team sharing:", "",
                    text -> text.trim().matches("[^@\\s]+@[^@\\s]+") ? null : "Enter an e-mail address");
            if (ask.open() != Window.OK) {
                return false;
            }
            // The trimmed address goes as both arguments. A null result from signIn means no
            // account, so start reports failure without starting the poller.
            if (AccountManager.INSTANCE.signIn(ask.getValue().trim(), ask.getValue().trim()) == null) {
                MessageDialogs.showError(shell, "Team Sharing", "The sharing service could not be reached.");
                return false;
            }
        }
        // Runs once; a later call, once the poller exists, only confirms the sign-in.
        if (poller == null) {
            try {
                // Reads the events from sequence 0 and keeps only the last seq, so the first poll
                // skips everything already present; the three reads below pick up what is pending
                // now instead. If this read fails, lastEvent keeps its value and the first poll
                // starts from there.
                SharingApi.getEvents(0).forEach(event -> lastEvent = event.getAsJsonObject().get("seq").getAsLong());
            } catch (IOException e) {
                Logger.warn("Could not read the sharing events: {0}", e.getMessage());
            }
            // All three reads finish before the poller starts, so no event is handled before this
            // state is loaded.
            refreshFolders();
            retrieveInvitationsAndNotify();
            retrieveQuickSharesAndNotify();
            poller = new NamedThread(this::poll, "Sharing events");
            // Daemon, so the loop does not keep the JVM alive when the application exits.
            poller.setDaemon(true);
            poller.start();
        }
        return true;
    }

    private void poll() {
        while (true) {
            try {
                // Sleeps before each read, so the first poll comes POLL_INTERVAL after start. A
                // failed read is logged and tried again next round, while an interrupt ends the
                // thread.
                Thread.sleep(POLL_INTERVAL);
                pollEvents();
            } catch (IOException e) {
                Logger.warn("Could not read the sharing events: {0}", e.getMessage());
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Hands the sharing service's new events for the account to the notification listener.
     */
    public synchronized void pollEvents() throws IOException {
        // Each call asks for the events after lastEvent; an empty answer changes nothing.
        for (JsonElement element : SharingApi.getEvents(lastEvent)) {
            JsonObject event = element.getAsJsonObject();
            // lastEvent moves forward before the event is dispatched, so the next call starts
            // after this event whatever its handling does.
            lastEvent = event.get("seq").getAsLong();
            // The kind field picks the event class that Gson fills from the same object. An
            // unknown kind is only logged, and its seq still counts as seen.
            switch (event.get("kind").getAsString()) {
                case "shareInvitation" -> listener.onShareInvitation(GSON.fromJson(event, ShareInvitationEvent.class));
                case "folderInvitation" -> listener.onFolderInvitation(GSON.fromJson(event, FolderInvitationEvent.class));
                case "folderInvitationAccepted" -> listener.onFolderInvitationAccepted(GSON.fromJson(event, FolderInvitationAcceptedEvent.class));
                case "quickShare" -> listener.onQuickShare(GSON.fromJson(event, QuickShareEvent.class));
                case "quickShareAccepted" -> listener.onQuickShareAccepted(GSON.fromJson(event, QuickShareAcceptedEvent.class));
                default -> Logger.warn("Unknown sharing event {0}", event);
            }
        }
    }

    /**
     * Asks for the addresses to quick-share the saved query with, and sends it.
     */
    public void quickShare(Shell shell, SavedQueryItem item) {
        new QuickShareDialog(shell, item).open();
    }

    public void createSharedFolder(Shell shell) {
        new CreateSharedFolderWizard().createDialog(shell).open();
    }

    /**
     * Shows the pending invitations to shared folders, to accept or decline.
     */
    public void showInvitations(Shell shell) {
        // An anonymous dialog whose only content is a PendingInvitationsPage, resizable, with a
        // single Close button.
        new Dialog(shell) {
            @Override
            protected void configureShell(Shell newShell) {
                super.configureShell(newShell);
                newShell.setText("Folder Invitations");
            }

            @Override
            protected Control createDialogArea(Composite parent) {
                Composite area = (Composite) super.createDialogArea(parent);
                PendingInvitationsPage page = new PendingInvitationsPage(area);
                // The page takes all spare room, with a size hint of 460 by 220 passed through
                // FutureUtils.scale.
                page.setLayoutData(GridDataBuilder.create().grab(true, true).hint(FutureUtils.scale(460), FutureUtils.scale(220)).build());
                return area;
            }

            @Override
            protected void createButtonsForButtonBar(Composite parent) {
                // Only this button is made, and it carries the OK id, so closing with it returns
                // OK.
                createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
            }

            @Override
            protected boolean isResizable() {
                return true;
            }
        }.open();
    }

    /**
     * Reads the shared folders of the account and shows their resources among the saved queries.
     */
    public void refreshFolders() {
        Map<ShareTarget, List<ShareContext>> read;
        try {
            // On a read failure nothing changes: the old folder list and bindings stay.
            read = SharingApi.getFolders();
        } catch (IOException e) {
            Logger.warn("Could not read the shared folders: {0}", e.getMessage());
            return;
        }
        // Only the folder keys are kept here; their resources go to SharedResources and the
        // registry below.
        folders = new ArrayList<>(read.keySet());
        // runAndWait makes the caller wait until every folder is bound. Each folder's registry
        // root is found from a link made of its id and name, and each resource's resolution must
        // be a BookmarkEntry for the cast to hold.
        FutureUtils.runAndWait(() -> read.forEach((folder, resources) -> {
            ResourceLink link = new ResourceLink(folder.getId(), folder.getName());
            SharedResources.INSTANCE.putFolder(ResourceRegistry.rootFor(link).getId(), folder, resources);
            ResourceRegistry.bindFolder(link, resources.stream().map(resource -> (BookmarkEntry) resource.getResolution())
                    .collect(Collectors.toList()));
        }));
    }

    /**
     * Offers the shared folders that the account may add to, and copies the entries into the one
     * chosen.
     */
    public void copyToFolder(Shell shell, List<BookmarkEntry> entries) {
        // Refreshes first so the menu lists the folders as the service has them now.
        refreshFolders();
        // Only folders marked writable are offered; with none, an info message explains and
        // nothing else happens.
        List<ShareTarget> writable = folders.stream().filter(ShareTarget::isWritable).toList();
        if (writable.isEmpty()) {
            MessageDialogs.showInfo(shell, "Copy to Shared Folder", "There is no shared folder you may add to. Create one first.");
            return;
        }
        // A pop-up menu with one item per writable folder; choosing one runs the copy overload for
        // that folder with the same entries.
        Menu menu = new Menu(shell, SWT.POP_UP);
        for (ShareTarget folder : writable) {
            MenuItem item = new MenuItem(menu, SWT.PUSH);
            item.setText(folder.getName());
            item.addListener(SWT.Selection, event -> copyToFolder(shell, folder, entries));
        }
        menu.setVisible(true);
    }

    /**
     * Copies the entries into the shared folder. Where the folder holds a resource of the same
     * name and kind, the user chooses to keep it, overwrite it or save a copy under a new name.
     *
     * @return whether the copies were made
     */
    public boolean copyToFolder(Shell shell, ShareTarget folder, List<BookmarkEntry> entries) {
        List<ShareContext> existing;
        try {
            // Reads the folders fresh rather than using the cached list, so conflicts are judged
            // on the service's current contents; a folder missing from the answer counts as empty.
            existing = SharingApi.getFolders().getOrDefault(folder, List.of());
        } catch (IOException e) {
            MessageDialogs.showError(shell, "Copy to Shared Folder", "The shared folder could not be read: " + e.getMessage());
            return false;
        }
        // Builds a tree for the folder: a root entry with an entry created under it for each
        // existing resource, which the conflict search then walks.
        SharedEntry target = SharingApi.toSharedItem(ResourceRegistry.rootFor(new ResourceLink(folder.getId(), folder.getName())))
                .createEntry(null);
        existing.forEach(resource -> resource.createEntry(target));

        List<BookmarkEntry> copies = new ArrayList<>();
        List<UUID> selectedIds = new ArrayList<>();
        List<Pair<SharedEntry, SharedEntry>> conflicts = new ArrayList<>();
        for (BookmarkEntry entry : entries) {
            // Each entry is copied and detached from its parent, so the originals stay untouched;
            // selectedIds starts with every copy's id.
            BookmarkEntry copy = (BookmarkEntry) entry.copy();
            copy.setParentId(null);
            copies.add(copy);
            selectedIds.add(copy.getId());
            SharedEntry incoming = SharingApi.toSharedItem(copy).createEntry(null);
            // A conflict is the first existing resource with the same kind whose name matches the
            // copy's, ignoring case. Copying "Orders" into a folder holding "orders" of the same
            // kind pairs the two; a copy with no match goes in without asking.
            target.getChildren().stream().map(SharedEntry.class::cast)
                    .filter(resource -> resource.getName().equalsIgnoreCase(copy.getName()) && resource.getResourceMetadata().getKind() == copy.getKind())
                    .findFirst().ifPresent(resource -> conflicts.add(Pair.create(resource, incoming)));
        }
        // The dialog gets selectedIds and the conflict pairs. After OK, copies whose id is no
        // longer in selectedIds are skipped, and its overwrite and copy-name maps decide the rest;
        // cancel returns false with nothing sent.
        ConflictResolutionDialog dialog = new ConflictResolutionDialog(shell, selectedIds, conflicts);
        if (dialog.open() != Window.OK) {
            return false;
        }

        List<SharedResourceItem> added = new ArrayList<>();
        try {
            for (BookmarkEntry copy : copies) {
                if (!selectedIds.contains(copy.getId())) {
                    continue;
                }
                // A copy marked for overwriting takes the existing resource's id and replaces it
                // through updateResource; orElseThrow requires that id to be among the resources
                // read above.
                String overwritten = (String) dialog.getOverwriteIds().get(copy.getUuid());
                if (overwritten != null) {
                    ShareContext old = existing.stream().filter(resource -> overwritten.equals(String.valueOf(resource.getResourceUuid())))
                            .findFirst().orElseThrow();
                    copy.setId(UUID.fromString(overwritten));
                    SharingApi.updateResource(old, SharingApi.toSharedItem(copy));
                } else {
                    // Otherwise the copy is added, under the name the dialog gave it, or its own
                    // name when the dialog gave none.
                    copy.setName((String) dialog.getCopyNames().getOrDefault(copy.getId(), copy.getName()));
                    added.add(SharingApi.toSharedItem(copy));
                }
            }
            // All new resources are added in one call after the loop, so an overwrite made earlier
            // has already been sent even if this call fails.
            SharingApi.addResources(folder, added);
        } catch (SharingApi.ServiceException e) {
            // Status 409 gets its own message saying a resource changed meanwhile; any other
            // service error shows its message.
            MessageDialogs.showError(shell, "Copy to Shared Folder", e.getStatus() == 409
                    ? "A resource of \"" + folder.getName() + "\" was changed by someone else meanwhile. Copy again to see the change."
                    : "The resources could not be copied: " + e.getMessage());
            return false;
        } catch (IOException e) {
            MessageDialogs.showError(shell, "Copy to Shared Folder", "The resources could not be copied: " + e.getMessage());
            return false;
        } finally {
            // Runs on success and on both failures, so the cached folders and registry reflect
            // whatever part of the copy reached the service.
            refreshFolders();
        }
        return true;
    }

    public void retrieveInvitationsAndNotify() {
        // Each invitation goes through notifyInvitation, so those already announced raise no new
        // popup.
        SharingApi.getInvitations().forEach(this::notifyInvitation);
    }

    public void retrieveInvitationAndNotify(String invitationId) {
        SharedFolderInvitation invitation = SharingApi.getInvitation(invitationId);
        // Only a pending invitation is announced; a null or answered one is ignored.
        if (invitation != null && "PENDING".equals(invitation.getState())) {
            notifyInvitation(invitation);
        }
    }

    public void deleteFolderInvitation(String id) {
        invitations.remove(id);
    }

    private void notifyInvitation(SharedFolderInvitation invitation) {
        // putIfAbsent both records the invitation and tells whether it was new, so each id raises
        // one popup until it is removed. The popup's action opens the invitations dialog on the
        // main shell, and its close action does nothing.
        if (invitations.putIfAbsent(invitation.getId(), invitation) == null) {
            FutureUtils.runAsync(() -> PopupManager.INSTANCE.show(new PopupMessage(PopupKind.INFO, "Shared folder invitation",
                    invitation.getSender().getDisplayName() + " invited you to the shared folder \"" + invitation.getFolderName() + "\".",
                    "Review invitations...", () -> showInvitations(GuiController.getShell())), popupId(invitation.getId()), () -> {
                    }));
        }
    }

    public void retrieveQuickSharesAndNotify() {
        SharingApi.getQuickShares().forEach(this::notifyQuickShare);
    }

    public void retrieveQuickSharePreviewAndNotify(String uuid) {
        ShareContext share = SharingApi.getQuickShare(uuid);
        if (share != null) {
            notifyQuickShare(share);
        }
    }

    public void deleteQuickShareContainer(String id) {
        quickShares.remove(id);
    }

    private void notifyQuickShare(ShareContext share) {
        // Works as for invitations but is keyed by the hex form of the share id; the popup's
        // action opens receive for the share.
        if (quickShares.putIfAbsent(share.getId().toHexString(), share) == null) {
            FutureUtils.runAsync(() -> PopupManager.INSTANCE.show(new PopupMessage(PopupKind.INFO, "Quick Share received",
                    share.getSender().getDisplayName() + " would like to share \"" + share.getName() + "\" with you.",
                    "Review...", () -> receive(GuiController.getShell(), share)), popupId(share.getId().toHexString()), () -> {
                    }));
        }
    }

    private static UUID popupId(String id) {
        // A name-based UUID from the id's UTF-8 bytes, so the same id always gives the same popup
        // id.
        return UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Shows a received quick share to accept, which saves it among the saved queries, or decline.
     *
     * @return the button chosen: {@link ReceiveQuickShareDialog#ACCEPT_CODE},
     *         {@link ReceiveQuickShareDialog#DECLINE_CODE} or cancel, which leaves it waiting
     */
    public int receive(Shell shell, ShareContext share) {
        // A share no longer in quickShares was answered or removed, so the dialog does not open
        // again and cancel is returned.
        if (!quickShares.containsKey(share.getId().toHexString())) {
            MessageDialogs.showInfo(shell, "Receive Quick Share", "This quick share was answered already.");
            return Window.CANCEL;
        }
        int answer = new ReceiveQuickShareDialog(shell, share).open();
        // Any other result, such as cancel, leaves the share waiting and is returned as is.
        if (answer == ReceiveQuickShareDialog.ACCEPT_CODE || answer == ReceiveQuickShareDialog.DECLINE_CODE) {
            boolean accept = answer == ReceiveQuickShareDialog.ACCEPT_CODE;
            // The share is removed only after the service took the answer; if it could not, the
            // share stays for a later try and cancel is returned.
            if (!SharingApi.answerQuickShare(share, accept)) {
                MessageDialogs.showError(shell, "Receive Quick Share", "The sharing service could not be reached. Please try again later.");
                return Window.CANCEL;
            }
            quickShares.remove(share.getId().toHexString());
            if (accept) {
                // On accept, a copy of the shared resource goes into the current root, renamed if
                // needed so no sibling there has the same name; a null name counts as empty.
                BookmarkEntry entry = (BookmarkEntry) ((BookmarkEntry) share.getResolution()).copy();
                entry.setParentId(ResourceRegistry.currentRootId());
                entry.setName(CollectionUtils.uniqueName(StringUtils.defaultString(entry.getName()), entry.getRegistry()
                        .childItems(entry.getParentId()).stream().map(BookmarkEntry::getName).toList()));
                ResourceRegistry.moveItem(entry, false);
            }
        }
        return answer;
    }
}
