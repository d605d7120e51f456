/*
 * Builds an expiry token string for a stream from an HTTP-style date, and pulls the id query
 * parameter out of a URL. computeExpiryToken parses the date and reads its GMT day, month and
 * year. It splits the year into two halves and subtracts those parts, with fixed offsets, from the
 * value of a UrlBuilder made for the stream. It then returns the builder's string form.
 */
package app.player;

import android.content.Context;
import android.net.UrlQuerySanitizer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TokenUtil {

    /**
     * The date must match "EEE, dd MMM yyyy HH:mm:ss z" in US English, or ParseException is
     * thrown. For day 9, month 4 and year halves 20 and 31, the value drops by
     * (3+20)+(4+31)+(15+4)+(6+9) = 92.
     */
    static public String computeExpiryToken(Context c, String streamId, String inputDate, int out2)
            throws ParseException {
        SimpleDateFormat webDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        Calendar future = Calendar.getInstance();
        Date date = webDateFormat.parse(inputDate);
        future.setTime(date);
        // The time zone is set after setTime, so the instant is kept but the fields below are read
        // in GMT and can differ from the local day.
        future.setTimeZone(TimeZone.getTimeZone("GMT"));
        int day = future.get(Calendar.DAY_OF_MONTH);
        int month = future.get(Calendar.MONTH) + 1;
        int year = future.get(Calendar.YEAR);
        // Splitting by substring needs a four-digit year; a shorter year makes substring(2, 4)
        // throw.
        int yearStart = Integer.parseInt(String.valueOf(year).substring(0, 2));
        int yearEnd = Integer.parseInt(String.valueOf(year).substring(2, 4));

        UrlBuilder tokenUrlBuilder = new UrlBuilder(c, streamId);
        tokenUrlBuilder.setValue(tokenUrlBuilder.getValue() - 3 - yearStart);
        tokenUrlBuilder.setValue(tokenUrlBuilder.getValue() - 4 - yearEnd);
        tokenUrlBuilder.setValue(tokenUrlBuilder.getValue() - 5 - 10 - month);
        tokenUrlBuilder.setValue(tokenUrlBuilder.getValue() - 6 - day);

        return tokenUrlBuilder.toString();
    }

    /**
     * A null URL or a missing id parameter both give an empty string, so callers never receive
     * null.
     */
    static public String extractIdParam(String url) {
        if (url == null) {
            return "";
        }
        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
        String id = sanitizer.getValue("id");
        if (id == null) {
            return "";
        }
        return id;
    }

}
