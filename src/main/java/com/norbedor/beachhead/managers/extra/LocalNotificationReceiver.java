/*
 * Posts a local notification when its broadcast arrives, using the message, title, icon resource
 * and request code from the intent extras. A click broadcasts the same extras to
 * LocalNotificationClickedReceiver. The request code is both the PendingIntent request code and
 * the notification id, so a repeated code replaces the earlier notification. The icon is scaled to
 * the system large-icon size and also shown in a custom layout found by resource name.
 */
package com.norbedor.beachhead.managers.extra;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.RemoteViews;

public class LocalNotificationReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context _context, Intent _intent) {
    try {
      Bundle bundle = _intent.getExtras();
      String Message = bundle.getString("message");
      String Title   = bundle.getString("title");
      int    Icon    = bundle.getInt("icon");
      int    Request = bundle.getInt("requestCode");

      Intent intent = new Intent(_context, LocalNotificationClickedReceiver.class);
      intent.putExtras(bundle);
      // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent with this bundle, so
      // a click delivers the newest data.
      PendingIntent contentIntent = PendingIntent.getBroadcast(_context, Request, intent, PendingIntent.FLAG_UPDATE_CURRENT);

      Bitmap largeIcon = BitmapFactory.decodeResource(_context.getResources(), Icon);
      int h = (int) _context.getResources().getDimension(android.R.dimen.notification_large_icon_height);
      int w = (int) _context.getResources().getDimension(android.R.dimen.notification_large_icon_width);
      // Sizes come from getDimension in pixels, truncated by the cast; false selects unfiltered
      // scaling.
      largeIcon = Bitmap.createScaledBitmap(largeIcon, w, h, false);
      
      // Resolved by name at runtime; getIdentifier returns 0 when no such resource exists.
      int LayoutID = _context.getResources().getIdentifier("custom_notification", "layout", _context.getPackageName());
      RemoteViews contentView = new RemoteViews(_context.getPackageName(), LayoutID);
      Notification notification = new Notification.Builder(_context)
          .setSmallIcon(Icon)
          .setLargeIcon(largeIcon)
          .setContentTitle(Title)
          .setContentText(Message)
          .setAutoCancel(true)
          .setContentIntent(contentIntent)
          .build();
      int  ImageID = _context.getResources().getIdentifier("notification_image",   "id", _context.getPackageName());
      int  TextID  = _context.getResources().getIdentifier("notification_text", "id", _context.getPackageName());
      contentView.setImageViewBitmap(ImageID, largeIcon);
      contentView.setTextViewText(TextID, Message);
      // Set after build so this custom layout replaces the builder's default content view.
      notification.contentView = contentView;
      
      NotificationManager notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.notify(Request, notification);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
