package t3.team;

import org.pmw.tinylog.Logger;

/**
 * Told how a share request went; it writes the outcome to the program's log.
 */
public class ShareListener {

    /**
     * Only logs the outcome; SharingApi.quickShare calls it with whether the post went through.
     */
    public void shareCompleted(ShareRequest request, boolean shared) {
        if (shared) {
            // The recipients appear through the list's toString, which shows each address as
            // given.
            Logger.info("Quick share of {0} sent to {1}", request.getShareTarget().getName(), request.getRecipients());
        } else {
            Logger.warn("Quick share of {0} to {1} failed", request.getShareTarget().getName(), request.getRecipients());
        }
    }
}
