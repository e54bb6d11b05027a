/*
 * Posts and cancels one low-importance notification, always under NOTIFICATION_ID, that reopens
 * lastScreen. show does nothing until lastScreen is set. hide cancels through the application
 * context, so its caller needs no context.
 */
package net.mivorio.dev715649.app1008431;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * While the app is in the background, a notification that opens the last screen again.
 */
final class NotificationController {
    static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "app";

    /** The screen that started last; MivorioApplication sets it. */
    static Class<?> lastScreen;

    private NotificationController() {
    }

    static void show(Context context) {
        if (lastScreen == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // On O and later the channel is created on every show. Creating a channel whose ID already
        // exists leaves that channel in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // NEW_TASK is needed because the context need not be an Activity. SINGLE_TOP delivers the
        // intent to a matching screen already on top instead of creating another.
        Intent intent = new Intent(context, lastScreen)
                .putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each show replaces
        // the extras and target of the last one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.notification_return))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build());
    }

    static void hide() {
        Context context = MivorioApplication.getAppContext();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }
}
