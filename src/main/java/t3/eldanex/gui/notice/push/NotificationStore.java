/*
 * Persists seen push notifications as one zip file holding a single XStream XML entry with a set
 * of StoredNotification objects. The lazily created instance resolves the file under the
 * application directories. load returns null when the file is absent and otherwise reads the set;
 * read errors are logged and yield an empty set. save rereads the whole set, adds one entry and
 * rewrites the file.
 */
package t3.eldanex.gui.notice.push;

import com.thoughtworks.xstream.XStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.pmw.tinylog.Logger;

import t3.eldanex.gui.notice.push.model.StoredNotification;
import t3.utils.AppDirectories;
import t3.utils.XmlSerializer;

/*
	persists/reads set of seen notifications to/from disk.
	Used by scheduler to load seen notification ids at startup
 */
public class NotificationStore
{
	private static NotificationStore instance;

	private final Path filePath;

	private NotificationStore()
	{
		filePath = AppDirectories.resolve("notifications");
	}

	public static NotificationStore getInstance()
	{
		if(null==instance) instance = new NotificationStore();
		return instance;
	}

	public Path getFilePath()
	{
		return filePath;
	}

	public Set load()
	{
		if (null != filePath && !Files.exists(filePath))
		{
			Logger.info("Notifications file does not exists: " + filePath);
			// Null, not an empty set, signals a missing file; the scheduler treats that as nothing
			// seen and retries later.
			return null;
		}
		return readFile(filePath);
	}

	/*
		reads xml notifications from zipped xml format
	 */
	private Set readFile(Path filePath)
	{
		XStream stream = XmlSerializer.createXStream();
		Set notificationMessages = new HashSet();
		try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(filePath))))
		{
			ZipEntry entry = in.getNextEntry();
			// Only the first entry is inspected, and only under this exact name.
			if ((entry != null) && "3t.notifications".equals(entry.getName()))
			{
				Object o = stream.fromXML(in);
				// Content that is not a Set is ignored, leaving the empty set.
				if (o instanceof Set)
					notificationMessages = (Set) o;
			}
			return notificationMessages;
		}
		catch (Exception e)
		{
			Logger.error("Error while reading push notifications: " + e);
		}
		return notificationMessages;
	}

	/*
		save notification to set of notifications zipped xml on disk
	 */
	public void save(StoredNotification notification)
	{
		if (notification == null || filePath == null) return;
		// Read-modify-write of the entire set; duplicates collapse only as far as
		// StoredNotification's equality allows.
		Set notifications = new HashSet();
		if (Files.exists(filePath)) notifications = readFile(filePath);
		notifications.add(notification);
		// Opening the output stream truncates the file, so the full set is always written back.
		try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(filePath))))
		{
			XStream stream = XmlSerializer.createXStream();
			// Same entry name readFile requires, so the saved file reads back.
			out.putNextEntry(new ZipEntry("3t.notifications"));
			stream.toXML(notifications, out);
		}
		catch (Exception e)
		{
			Logger.error("Error while saving push notifications: " + e);
		}
	}
}
