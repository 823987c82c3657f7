/*
 * Starts a daemon timer that polls for push notifications and shows each applicable, unseen one as
 * a popup. The set of seen notifications lives in the shared seenIds field, loaded from
 * NotificationStore and grown as popups complete. filterApplicable narrows by the current server
 * version and edition, and dispatch skips ids already in seenIds before building popups.
 */
package t3.eldanex.gui.notice.push;

import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;

import t3.common.net.http.WebClient;
import t3.eldanex.gui.notice.push.model.NotificationDefinition;
import t3.eldanex.gui.notice.push.model.StoredNotification;
import t3.utils.Edition;
import t3.utils.FeatureGuard;
import t3.utils.connman.version.ServerVersion;
import t3.utils.gui.notify.popup.PopupKind;
import t3.utils.gui.notify.popup.PopupManager;
import t3.utils.gui.notify.popup.PopupMessage;
import t3.utils.widgets.FutureUtils;

public class NotificationScheduler
{
    /**
     * 1,200,000 ms is twenty minutes.
     */
    public static final int POLL_INTERVAL_MS = 1200000;
    /**
     * Stays null when no store file exists; isSeen then treats everything as unseen, and the poll
     * task retries the load on each run.
     */
    static Set seenIds = null;

    public static void start()
    {
		/*
			fetches notifications once per POLL_INTERVAL_MS throughout the lifetime of the app,
			 on a daemon java.util.Timer
		 */
        NotificationFetcher fetcher = new NotificationFetcher(WebClient.create());
        // Daemon thread, so the timer does not keep the JVM alive; the first poll runs immediately
        // because the delay is 0.
        Timer timer = new Timer("Push notification manager", true);
        seenIds = NotificationStore.getInstance().load();
        timer.scheduleAtFixedRate(new NotificationPollTask(fetcher),  0, POLL_INTERVAL_MS);
    }

    public static List filterApplicable(List<NotificationDefinition> notifications)
    {
        Edition edition = FeatureGuard.getInstance().getEdition();
        ServerVersion serverVersion = FeatureGuard.getServerVersion();

        // toList returns an unmodifiable list.
        return notifications.stream()
                .filter(n -> n.isApplicable(serverVersion, edition))
                .toList();
    }

    /*
		shows each notification not seen before as a popup on the UI thread;
		the popup callback stores it as seen.
	 */
	static void dispatch(List<NotificationDefinition> definitions)
	{
		FutureUtils.runAsync(() ->   {
			for (NotificationDefinition msg : definitions)
			{
				//previously dismissed
                if(isSeen(msg.getId())) continue;
                var popup = new PopupMessage(
                        PopupKind.PUSH_NOTIFICATION,
                        msg.getTitle(),
                        msg.getMessage(),
                        "",
                        () -> { });
				// On completion the notification is saved to disk and, if the in-memory set is
				// loaded, added there so the next poll skips it without rereading the file.
				PopupManager.INSTANCE.show(popup, msg.getId(), () -> {
					StoredNotification stored = new StoredNotification();
					stored.setId(msg.getId().toString());
					stored.setMessage(msg.getMessage());
					stored.setTitle(msg.getTitle());
					NotificationStore.getInstance().save(stored);
					if (seenIds != null) seenIds.add(stored);
				});
			}
		});
	}

	/*
		given notification id, returns true if previously seen
	 */
	private static boolean isSeen(UUID id)
	{
		// A null id never counts as seen.
		if(null==id||null==seenIds) return false;
		for(StoredNotification stored : (Set<StoredNotification>) seenIds)
		{
			// Stored ids are strings, so the UUID is compared through toString.
			if(stored.getId().equals(id.toString())) return true;
		}
		return false;
	}
}
