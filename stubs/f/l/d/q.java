package f.l.d;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * Stand-in for the app's obfuscated notification builder: each call is handed on to androidx.core's
 * NotificationCompat.Builder.
 */
public class q {
    public static class g_2 {
        public final NotificationCompat.Builder builder;

        public g_2(Context context, String channelId) {
            builder = new NotificationCompat.Builder(context, channelId);
        }

        public g_2 c(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public g_2 b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public g_2 a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public g_2 g(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public g_2 b(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Notification a() {
            return builder.build();
        }
    }
}
