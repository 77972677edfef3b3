/*
 * Handles a click on a local notification by starting the app's launch activity, with the
 * notification's message, title, request code and JSON data copied into prefixed extras. If the
 * package has no launch intent nothing starts, and any exception is printed and swallowed.
 */
package com.norbedor.beachhead.managers.extra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class LocalNotificationClickedReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context _context, Intent _intent) {
		try {
			// Intent to launch application.
			PackageManager pm = _context.getPackageManager();
			Intent appStartIntent = pm.getLaunchIntentForPackage(_context
					.getPackageName());
			if (appStartIntent != null) {
				Bundle bundle = _intent.getExtras();
				
				// Append data to startup intent.
				appStartIntent.putExtra("launch_notification_message",
						bundle.getString("message"));
				appStartIntent.putExtra("launch_notification_title",
						bundle.getString("title"));
				// getInt yields 0 when the key is absent.
				appStartIntent.putExtra("launch_notification_requestCode",
						bundle.getInt("requestCode"));
				appStartIntent.putExtra("launch_notification_jsonData",
						bundle.getString("jsonData"));
				// Launch activity.
				_context.startActivity(appStartIntent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
