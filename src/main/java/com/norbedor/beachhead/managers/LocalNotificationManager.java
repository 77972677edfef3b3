/*
 * Schedules and cancels delayed local notifications by setting an AlarmManager alarm that
 * broadcasts to LocalNotificationReceiver. The notification fields travel as intent extras. The
 * caller's id becomes the PendingIntent request code, which ties a later cancel to its schedule.
 */
package com.norbedor.beachhead.managers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.norbedor.beachhead.core.AppCore;
import com.norbedor.beachhead.managers.extra.LocalNotificationReceiver;

import java.util.Calendar;

public class LocalNotificationManager 
{	
	public static void scheduleNotification(int _id, String _title, String _message, double _inSeconds, String _jsonData)
	{
		Calendar cal = Calendar.getInstance();
		// The delay is truncated to whole seconds, so 90.7 becomes 90; the alarm below uses
		// wall-clock time through RTC_WAKEUP.
		cal.add(Calendar.SECOND, (int) _inSeconds);

		// Looks up the icon by name in the package given by the bundle identifier; getIdentifier
		// returns 0 if no such drawable exists.
		int icon = AppCore.getPrimaryContext().getResources().getIdentifier("ui_notification_icon", "drawable", AppCore.getBundleIdentifier());
		
		Intent intent = new Intent(AppCore.getPrimaryContext(), LocalNotificationReceiver.class);
		
		intent.putExtra("message", _message);
		intent.putExtra("title", _title);
		intent.putExtra("icon", icon);
		intent.putExtra("requestCode", _id);
		intent.putExtra("jsonData",_jsonData);
		
		// With the same id, FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent
		// and set then replaces its alarm, so rescheduling an id does not stack alarms.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(AppCore.getPrimaryContext(), _id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager) AppCore.getPrimaryContext().getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
	}

    public static void updateLaunchNotification(){}

	public static void cancelNotification(int _notificationId)
	{
		Intent intent = new Intent(AppCore.getPrimaryContext(), LocalNotificationReceiver.class);
		
		// Extras are ignored when pending intents are matched, so this intent without extras finds
		// the one scheduled with the same id.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(AppCore.getPrimaryContext(), _notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager) AppCore.getPrimaryContext().getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntent);
	}
}
