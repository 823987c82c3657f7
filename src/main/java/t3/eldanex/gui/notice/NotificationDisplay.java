/*
 * Contract for showing and dismissing typed notifications. The convenience defaults build a
 * NotificationMessage with NotificationBuilder, adding the HINT or WARNING level and an opt-out
 * flag as named, then forward to show. Listener and refresh hooks default to doing nothing, so
 * implementors override only what they support.
 */
package t3.eldanex.gui.notice;

import java.util.function.Consumer;

public abstract interface NotificationDisplay
{
	public abstract void dismiss(NotificationType type);

	public abstract boolean isShowing(NotificationType type);

	/**
	 * No level is set here, so the message keeps the builder's default level.
	 */
	public default void showMessage(NotificationType type, String message)
	{
		show(new NotificationBuilder(type, message).build());
	}

	public default void showMessageWithOptOut(NotificationType type, String message)
	{
		show(new NotificationBuilder(type, message).withOptOut()
				.build());
	}

	public default void showHint(NotificationType type, String message)
	{
		show(new NotificationBuilder(type, message).withLevel(NotificationLevel.HINT)
				.build());
	}

	public default void showHintWithOptOut(NotificationType type, String message)
	{
		show(new NotificationBuilder(type, message).withLevel(NotificationLevel.HINT)
				.withOptOut()
				.build());
	}

	public default void showWarning(NotificationType type, String message)
	{
		show(new NotificationBuilder(type, message).withLevel(NotificationLevel.WARNING)
				.build());
	}

	public default void showWarningWithOptOut(NotificationType type, String message)
	{
		show(new NotificationBuilder(type, message).withLevel(NotificationLevel.WARNING)
				.withOptOut()
				.build());
	}

	public abstract void show(NotificationMessage message);

	public default void addListener(Consumer listener)
	{
	}

	public default void removeListener(Consumer listener)
	{
	}

	public default void refresh()
	{
	}
}
