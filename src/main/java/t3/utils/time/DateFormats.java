package t3.utils.time;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

/**
 * Dates and times as the user reads them, in the local time zone.
 */
public final class DateFormats {
    /**
     * Zone and locale are taken once when the class loads; later changes to the system defaults
     * are not seen.
     */
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
            .withZone(ZoneId.systemDefault());

    private DateFormats() {
    }

    public static String format(Instant instant) {
        return FORMAT.format(instant);
    }
}
