package t3.utils.saved.queries.bookmarks;

import java.util.Objects;

import org.eclipse.swt.widgets.Shell;

import t3.common.account.AccountDetails;
import t3.common.account.AccountManager;
import t3.resources.QueryKind;
import t3.resources.QueryMetadata;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Who may change a saved query. A query is private unless it lies in a shared folder; the one who
 * shared it and the members of a writable folder may change a shared one.
 */
public final class QueryPermissions {
    /**
     * The longest name a saved query or folder may have.
     */
    public static final int MAX_NAME_LENGTH = 125;

    private QueryPermissions() {
    }

    public static String nameTooLongMessage(String typeName) {
        // For example, "folder" gives "The folder name is too long: it may have at most 125
        // characters."
        return String.format("The %s name is too long: it may have at most %d characters.", typeName, MAX_NAME_LENGTH);
    }

    /**
     * Whether the query is kept on this machine only; a query that is not known is.
     */
    public static boolean isPrivate(QueryMetadata query) {
        // Only a shared query has an object id, so a null id marks the query as local.
        return query == null || query.getObjectId() == null;
    }

    /**
     * Whether the signed-in account shared the query; a private query belongs to the user.
     */
    public static boolean isOwner(QueryMetadata query) {
        AccountDetails account = AccountManager.INSTANCE.getAccountDetails();
        // Ownership compares display names, not ids. With no one signed in, nobody owns a shared
        // query.
        return isPrivate(query) || (account != null && query.getOwner() != null
                && Objects.equals(account.getDisplayName(), query.getOwner().getDisplayName()));
    }

    public static boolean canEdit(QueryMetadata query, QueryMetadata folder, AccountDetails account) {
        // A shared query needs an account, held by its sharer or by anyone when the folder is
        // writable. isOwner reads the signed-in account itself, not this argument.
        return isPrivate(query) || (account != null && (isOwner(query) || (folder != null && folder.isWritable())));
    }

    /**
     * Whether another query may be saved over this one.
     */
    public static boolean isOverwritable(QueryMetadata query) {
        // A shared query is overwritable only when it is writable itself. Its sharer gets no
        // exception here.
        return isPrivate(query) || query.isWritable();
    }

    /**
     * Asks before a change to a shared query, which its whole team sees; a private one goes ahead.
     */
    public static PermissionChoice confirmSharedChange(Shell shell, QueryMetadata query, QueryKind kind) {
        if (isPrivate(query)) {
            return PermissionChoice.PROCEED;
        }
        // Declining the dialog, or closing it, returns CANCEL.
        return MessageDialogs.confirm(shell, "Shared " + kind, String.format("This %s is shared with your team, who will see the change. Save it?", kind),
                "Save") ? PermissionChoice.PROCEED : PermissionChoice.CANCEL;
    }
}
