package compat;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * Builds the notification channels of the update and integrity services. Callers check for
 * Android O themselves before calling, and register the channel with NotificationManager.
 */
@RequiresApi(Build.VERSION_CODES.O)
public final class NotificationChannels {

    private NotificationChannels() {
    }

    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
