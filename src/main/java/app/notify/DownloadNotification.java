/*
 * Posts and removes one download-finished notification. context, timeout and the id must be set
 * before show or cancel, since both read them. show creates the channel from API 26, then builds a
 * notification whose tap brings MainActivity forward, clearing the activities above it.
 */
package app.notify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.valrevan.aosdown.MainActivity;
import com.valrevan.aosdown.R;

/**
 * The notification that tells a download has finished. show posts it under the id set
 * before; it goes away by itself after timeout milliseconds.
 */
public final class DownloadNotification {
    public Context context;
    public int timeout;
    /**
     * Shared by show and cancel, so cancel removes what the last show posted; a second show with
     * the same id replaces the first.
     */
    private int notificationId;

    public void setNotificationId(int id) {
        this.notificationId = id;
    }

    public void show(String title) {
        String channelId = this.context.getString(R.string.default_notification_channel_id);
        NotificationManager manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating the channel on every show is harmless, because an existing channel with
            // this id is kept.
            manager.createNotificationChannel(new NotificationChannel(channelId, "다운로드", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(this.context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, channelId)
                .setSmallIcon(R.drawable.push_icon)
                .setContentTitle(title)
                .setContentText("다운로드가 완료되었습니다.")
                .setContentIntent(PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .setTimeoutAfter(this.timeout);
        manager.notify(this.notificationId, builder.build());
    }

    public void cancel() {
        NotificationManager manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(this.notificationId);
    }
}
