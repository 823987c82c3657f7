/*
 * Immutable value holding a level, an order and optionally a server version; the two factories set
 * hasPayload according to which one was used.
 */
package t3.eldanex.gui.notice;

import t3.utils.connman.version.ServerVersion;

public class NotificationSlot
{
	final int level;
	final int order;

	final boolean hasPayload;
	final ServerVersion notification;

	private NotificationSlot(int level, int order, boolean hasPayload, ServerVersion notification)
	{
		this.level = level;
		this.order = order;
		this.hasPayload = hasPayload;
		this.notification = notification;
	}

	public static NotificationSlot of(int level, int order)
	{
		return new NotificationSlot(level, order, false, null);
	}

	/**
	 * hasPayload is true even when the given version is null.
	 */
	public static NotificationSlot withNotification(int level, int order, ServerVersion notification)
	{
		return new NotificationSlot(level, order, true, notification);
	}
}
