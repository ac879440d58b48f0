package format;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** The day of a message, as the chat shows it in its headers. */
public final class DateFormatter {
    public static final DateFormat formatter = new SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.US);

    private DateFormatter() {
    }

    public static long parseMillis(String date) {
        try {
            return formatter.parse(date).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + date, e);
        }
    }
}
