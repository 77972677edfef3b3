/*
 * Forwards each incoming GCM intent to the service class the app configures, starting it while
 * holding a wake lock.
 */
package com.belmenia.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Class<?> receiver = Carnival.getInstance().getNotificationClassOverride();
        // getNotificationClassOverride must return a non-null class, which is addressed inside the
        // app's own package.
        ComponentName comp = new ComponentName(context.getPackageName(), receiver.getName());

        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
    }
}
