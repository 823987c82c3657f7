package t3.team;

import java.util.ArrayList;
import java.util.List;

/**
 * A request to quick-share a resource with accounts, and the listener told how it went.
 */
public class ShareRequest {
    private Shareable source;
    /**
     * Starts empty and is null only if set to null.
     */
    private List<EmailAddress> recipients = new ArrayList<>();
    private ShareListener callback;

    public void setSource(Shareable source) {
        this.source = source;
    }

    /**
     * The resource that the request shares: the one it was made from.
     */
    public Shareable getShareTarget() {
        // Null until setSource is called, in which case quickShare sends nothing.
        return source;
    }

    public List<EmailAddress> getRecipients() {
        return recipients;
    }

    /**
     * The list passed in is used as is, so later changes to it show here.
     */
    public void setRecipients(ArrayList<EmailAddress> recipients) {
        this.recipients = recipients;
    }

    public ShareListener getCallback() {
        return callback;
    }

    public void setCallback(ShareListener callback) {
        this.callback = callback;
    }
}
