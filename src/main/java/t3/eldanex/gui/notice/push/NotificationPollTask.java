package t3.eldanex.gui.notice.push;

import java.util.TimerTask;

/*
  periodic task: loads seen ids if still missing, then fetches and dispatches notifications
 */
class NotificationPollTask extends TimerTask
{
    /**
     * Periodic task: loads seen ids if still missing, then fetches, filters and dispatches
     * notifications.
     */
    final NotificationFetcher fetcher;

    NotificationPollTask (NotificationFetcher fetcher){
        this.fetcher = fetcher;
    }

    @Override
    public void run()
    {
        // Retried on every run while seen ids are null, for example when no store file existed at
        // start.
        if(null==NotificationScheduler.seenIds) NotificationScheduler.seenIds = NotificationStore.getInstance().load();
        NotificationScheduler.dispatch(NotificationScheduler.filterApplicable(fetcher.fetch()));
    }
}
