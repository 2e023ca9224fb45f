/*
 * Turns each delivered broadcast into one status-bar notification, reading its text from the
 * intent and handing the result to the system notification service.
 */
package in.ixsatro.retailpharmaindia_new;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Posts the reminder that MainActivity schedules, with the REMINDER_TEXT it carries. A tap on the
 * notification opens MainActivity.
 */
public class ReminderBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Request code 0 with no flags gives one PendingIntent that every reminder shares; it
		// names MainActivity explicitly, so the tap needs no intent resolution.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				new Intent(context, MainActivity.class), 0);

		Notification notification = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.ic_popup_reminder)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(intent.getStringExtra("REMINDER_TEXT"))
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 makes a later reminder replace one still on show instead of adding a
		// second.
		notificationManager.notify(0, notification);
	}
}
