/*
 * Posts an auto-cancelling notification for a finished transfer. Its icon and text depend on the
 * direction, and a tap opens the session screen. On Android 8 and later it first creates the
 * low-importance channel that the builder needs.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.belvoto.transfer.ui.activity.TransferSessionActivity;
import com.explorer.file.manager.exfileexplorer.R;

/** Tells in the notification shade that a file was sent or received; a tap returns to the session. */
public final class NotificationHelper {
    private static final String CHANNEL = "transfer";

    private NotificationHelper() {
    }

    public static void notifyFinished(Context context, TransferItem item, Peer peer) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists is allowed, so this runs on each call.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.notification_channel_transfer), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        // The new-task flag is needed because the context may not be an activity.
        Intent intent = new Intent(context, TransferSessionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setSmallIcon(item.outgoing ? android.R.drawable.stat_sys_upload_done : android.R.drawable.stat_sys_download_done)
                .setContentTitle(item.fileInfo.name)
                .setContentText(context.getString(item.outgoing ? R.string.notification_sent_to : R.string.notification_received_from,
                        peer.name))
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true);
        // The id comes from the file's path, so a second notice for the same file replaces the
        // first.
        manager.notify(item.fileInfo.file.getAbsolutePath().hashCode(), builder.build());
        // The item is marked as notified only after the notification is posted.
        item.notified = true;
    }
}
