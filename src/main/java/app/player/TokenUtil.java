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

    static public String computeExpiryToken(Context c, String streamId, String inputDate, int out2)
            throws ParseException {
        SimpleDateFormat mWebDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        Calendar future = Calendar.getInstance();
        Date date = mWebDateFormat.parse(inputDate);
        future.setTime(date);
        future.setTimeZone(TimeZone.getTimeZone("GMT"));
        int day = future.get(Calendar.DAY_OF_MONTH);
        int month = future.get(Calendar.MONTH) + 1;
        int year = future.get(Calendar.YEAR);
        int yb = Integer.parseInt(String.valueOf(year).substring(0, 2));
        int ye = Integer.parseInt(String.valueOf(year).substring(2, 4));

        UrlBuilder iTokenUrlBuilder = new UrlBuilder(c, streamId);
        iTokenUrlBuilder.setValue(iTokenUrlBuilder.getValue() - 3 - yb);
        iTokenUrlBuilder.setValue(iTokenUrlBuilder.getValue() - 4 - ye);
        iTokenUrlBuilder.setValue(iTokenUrlBuilder.getValue() - 5 - 10 - month);
        iTokenUrlBuilder.setValue(iTokenUrlBuilder.getValue() - 6 - day);

        return iTokenUrlBuilder.toString();
    }

    static public String extractIdParam(String url) {
        if (url == null) {
            return "";
        }
        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
        String x6 = sanitizer.getValue("id");
        if (x6 == null) {
            return "";
        }
        return x6;
    }

}
