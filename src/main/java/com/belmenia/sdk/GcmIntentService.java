package com.belmenia.sdk;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * This service processes incoming Google Cloud Messages, the transport Carnival
 * uses to receive push notifications
 */
public class GcmIntentService extends IntentService {

    private static final String TAG = GcmIntentService.class.getSimpleName();

    protected static Intent notificationResponder = null;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // isEmpty() forces the Bundle to unparcel, so later reads see its contents; an intent with
        // no extras posts nothing but still releases the wake lock below.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; only regular messages
             * produce a notification.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // ignored

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // ignored
                
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // Post notification of received message.
                Context context = getApplicationContext();
                String noteTitle = "";
                // consume heartbeats
                String heartbeat = extras.getString("heartbeat");
                // A heartbeat push only keeps the channel alive: it must release the wake lock
                // itself because this early return skips the release at the end of the method.
                if (!TextUtils.isEmpty(heartbeat) && heartbeat.equalsIgnoreCase("true")) {
                    GcmBroadcastReceiver.completeWakefulIntent(intent);
                    return;
                }

                // If the label lookup fails, the title stays the empty string set above and a
                // notification is still posted.
                try {
                    PackageManager manager = context.getPackageManager();
                    PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                    noteTitle = String.valueOf(info.applicationInfo.loadLabel(manager));

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // generate the notification
                if (extras.containsKey("_u")) {
                    publishUrlLinkNotification(context, extras, noteTitle);
                } else {
                    processNotificationData(context, extras, noteTitle);
                }
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Use this method to provide a custom notification. A call to this method
     * can be used to avoid the default notification behavior. This method is
     * called when the notification does not have an _nid (notification id),
     * or when no message associated with the _nid could be retrieved. If an
     * associated message is retrieved, a Carnival notification is published
     * instead and this method is NOT called.
     *
     * @param context Application context
     * @param bundle a collection of String key/value pairs representing the raw
     *               GCM notification data.
     * @param title the title to use in the notification
     */
    public void generateNotification(Context context, Bundle bundle, String title) {
        publishDefaultNotification(context, bundle, title);
    }

    /**
     * Determine how to display the notification.
     *
     * @param context Application context
     * @param extras a collection of String key/value pairs representing the raw
     *               GCM notification data.
     * @param noteTitle notification title
     */
    private void processNotificationData(final Context context, final Bundle extras, final String noteTitle) {

        // The cast assumes the "_nid" extra is a String; any other type throws ClassCastException
        // here.
        String notificationId = (String) extras.get(Global.EXTRA_NOTIFICATION_ID);
        if (TextUtils.isEmpty(notificationId)) { // no notification id, default notification
            generateNotification(context, extras, noteTitle);
        } else if(Carnival.getInstance().getApplicationContext() == null) { // engine not started
            publishDefaultNotification(context, extras, noteTitle);
        } else { // tries to retrieve the message, default to default notification on failure
            Future messageRequest = WebServicesHelper.getMessageFromNotificationId(notificationId, new WebServicesHelper.ResponseHandler<Message>() {
                @Override
                public void onSuccess(int status, Message message) {
                    if (message != null) {
                        Carnival.getInstance().putCachedMessage(message);
                        publishCarnivalNotification(context, extras, noteTitle, message);
                    } else {
                        generateNotification(context, extras, noteTitle);
                    }
                }

                @Override
                public void onFailure(int status, Error error) {
                    generateNotification(context, extras, noteTitle);
                }
            });

            // wait or timeout, default to default notification
            try {
                // Blocks this worker thread for up to 8 seconds so the notification is posted
                // before the service finishes. On timeout the default notification is posted here,
                // and a handler that fires later can post a second one.
                messageRequest.get(8, TimeUnit.SECONDS);
            } catch (Exception e) {
                Log.e("Carnival", "Failed to fetch a message related to the notification.");
                publishDefaultNotification(context, extras, noteTitle);
            }
        }
    }

    private void publishCarnivalNotification(Context context, Bundle extras, String noteTitle, Message message) {
        NotificationCompat.Style richStyle = null;
        PackageManager manager = GcmIntentService.this.getApplicationContext().getPackageManager();
        Intent intent = new Intent();
        NotificationCompat.Builder builder = buildDefaultNotification(context, extras, noteTitle);
        // 123 is the fallback id; with a first notification entry, its hashCode becomes the id
        // instead.
        int notifyID = 123;

        if (!message.getNotifications().isEmpty()) {
           notifyID = message.getNotifications().get(0).hashCode();
        }

        // The fake call type is compared case-sensitively, while the text and image types below
        // ignore case.
        if (Message.TYPE_FAKE_CALL_MESSAGE.equals(message.getType())) { // setup FPC
            intent.setClass(context, FakePhoneCallActivity.class);
            Bundle fpcBundle = FakePhoneCallActivity.buildBundle(message);
            extras.putAll(fpcBundle);
        } else { // setup Message Center / FullScreen Activities
            if (Message.TYPE_TEXT.equalsIgnoreCase(message.getType())) {
                richStyle = new NotificationCompat.BigTextStyle().bigText(message.getText());
            } else if (Message.TYPE_IMAGE.equalsIgnoreCase(message.getType())) {
                // Downloads the image on this thread for up to 5 seconds; a null result leaves the
                // plain BigText style from buildDefaultNotification in place.
                Bitmap image = fetchImageForMessage(message);
                if(image != null) {
                    // Reads the icon through the Carnival context, which processNotificationData
                    // has already checked is non-null before this point.
                    SharedPreferences prefs = Carnival.getInstance().getApplicationContext().getSharedPreferences(Global.PREFS_KEY, MODE_PRIVATE);
                    int iconId = prefs.getInt(Carnival.NOTIFICATION_ICON, 0);
                    // With no stored icon id (0), decodeResource finds no resource, so the big
                    // large icon may be null.
                    Bitmap defaultIcon = BitmapFactory.decodeResource(context.getResources(), iconId);

                    richStyle = new NotificationCompat.BigPictureStyle()
                            .bigPicture(image)
                            .setBigContentTitle(message.getTitle())
                            .setSummaryText(message.getText())
                            .bigLargeIcon(defaultIcon);
                    builder.setLargeIcon(image);
                }
            }

            // always default to MessageActivity, should be ensured at this point
            intent.setClass(context, MessageActivity.class);
            // MessageActivity reads the message id from this extra; the extras are copied onto the
            // intent only after the Activity check below.
            extras.putCharSequence(Carnival.EXTRA_MESSAGE_ID, message.getMessageID());
        }
        // Queried before the flag is added; an empty result means the target Activity is not
        // declared in the manifest.
        List<ResolveInfo> info = manager.queryIntentActivities(intent, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // simple validation, can't guarantee the Activity is right
        if(info.size() == 0) {
            // getComponent() is always set at this point because both branches above call
            // setClass.
            Log.w(Global.LOG_TAG, "Cannot find Activity: " + intent.getComponent().getClassName() + ". Falling back to default");
            intent = GcmIntentService.this.getDefaultIntent(context);
        }

        if (intent == null) {
            Log.e(Global.LOG_TAG, "Failed to find a valid notification responder");
        } else {
            // add everything needed to intent
            intent.putExtras(extras);
            // for showing notification
            builder.setContentIntent(pendingIntentForIntent(context, intent));
            // A null richStyle clears the BigText style set by buildDefaultNotification.
            builder.setStyle(richStyle);
            // display the notification and broadcast the received message
            publishNotification(context, builder.build(), notifyID);
            // The broadcast is limited to this app's package and permission and carries the message
            // as a JSON string.
            Intent i = new Intent(Global.CARNIVAL_MESSAGE_RECEIVED);
            i.setPackage(GcmIntentService.this.getPackageName());
            i.putExtra(Global.CARNIVAL_MESSAGE, message.toJSON().toString());
            GcmIntentService.this.sendBroadcast(i, i.getPackage() + Global.BROADCAST_PERMISSION_SUFFIX);
        }
    }

    /**
     * Provide a properly wrapped {@link PendingIntent} for the provided {@link Intent}
     *
     * @param context  a {@link Context Application Context}
     * @param intent the {@link Intent} to wrap
     */
    private PendingIntent pendingIntentForIntent(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
        PendingIntent pIntent;

        // ensure message center / full screen is always a correctly stacked "up" context if necessary
        int uniqueRequestCode = (int)(System.currentTimeMillis() & 0xfffffff);
        String intentActivityName = null;
        ComponentName cn = intent.getComponent();
        if(cn != null) {
            intentActivityName = cn.getClassName();
        }
        // MessageActivity and FakePhoneCallActivity get a back stack under the launcher Activity,
        // so Back returns into the app.
        if(intentActivityName != null && (intentActivityName.equals(MessageActivity.class.getName()) || intentActivityName.equals(FakePhoneCallActivity.class.getName()))) {
            pIntent = buildStack(context, intent, uniqueRequestCode);
        } else {
            pIntent = PendingIntent.getActivity(context, uniqueRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pIntent;
    }

    /**
     * Builds and returns the default {@link android.support.v4.app.NotificationCompat.Builder} used when creating a {@link Notification}
     */
    private NotificationCompat.Builder buildDefaultNotification(final Context context, final Bundle extras, String noteTitle) {

        Resources res = getResources();
        // Missing alert text leaves the notification body null.
        String alert = (String) extras.get("alert"); // notification text

        SharedPreferences prefs = context.getSharedPreferences(Global.PREFS_KEY, Context.MODE_PRIVATE);
        int iconId = prefs.getInt(Carnival.NOTIFICATION_ICON, 0);
        // 0 means no icon was stored in preferences; the app's own icon is used instead.
        if (iconId == 0) {
            String packageName = getPackageName();
            PackageManager pm = getPackageManager();
            ApplicationInfo applicationInfo;
            try {
                applicationInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                iconId = applicationInfo.icon;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("Carnival", "Unable to get application icon for notification: " + e.getLocalizedMessage());
                iconId = android.R.drawable.stat_sys_warning; // worst case use default icon
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(true); // auto removes the notification
        builder.setContentText(alert);
        builder.setContentTitle(noteTitle);

        // add support for BigText display style
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(alert);
        builder.setStyle(bigText);

        if (extras.get("badge") != null) {
            String badge = (String) extras.get("badge");
            // The badge must be a decimal String; anything else throws NumberFormatException and
            // no notification is posted.
            builder.setNumber(Integer.parseInt(badge));
        }
        
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // In silent or vibrate mode the payload's sound is ignored and only vibration and lights
        // are used.
        if (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT || am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        } else {
            if (extras.get("sound") != null) {
                String sound = (String) extras.get("sound");
                if (sound.equalsIgnoreCase("default")) {
                    builder.setDefaults(Notification.DEFAULT_ALL);
                } else {
                    // A sound name is first looked up as a raw resource of the app; if none
                    // matches, the string is used as a sound URI as it stands.
                    int resId = res.getIdentifier(sound, "raw", getPackageName());
                    if (resId != 0) {
                        Uri soundURI = Uri.parse("android.resource://" + getPackageName() + "/" + resId);
                        builder.setSound(soundURI);
                    } else {
                        builder.setSound(Uri.parse(sound));
                    }
                }
            }
        }
        builder.setSmallIcon(iconId);

        return builder;
    }

    /**
     * Publishes a Url Notification.
     */
    private void publishUrlLinkNotification(Context context, Bundle extras, String noteTitle) {
        String url = extras.getString("_u");
        // Without "_nid" every such notification hashes "123" to the same id, so each one replaces
        // the previous.
        int notificationId = extras.getString(Global.EXTRA_NOTIFICATION_ID, "123").hashCode();

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        NotificationCompat.Builder builder = buildDefaultNotification(context, extras, noteTitle);
        builder.setContentIntent(pendingIntentForIntent(context, intent));
        publishNotification(context, builder.build(), notificationId);
    }

    /**
     * Publishes the default notification.
     */
    private void publishDefaultNotification(Context context, Bundle extras, String noteTitle) {
        int notificationId = extras.getString(Global.EXTRA_NOTIFICATION_ID,"123").hashCode();
        Intent intent;

        // A subclass or caller can set notificationResponder to replace the launcher intent; each
        // notification takes its extras on a copy of it.
        if (notificationResponder == null) {
            intent = getDefaultIntent(context);
        } else {
            intent = new Intent(notificationResponder);
        }
        if (intent != null) {
            intent.putExtras(extras);
            NotificationCompat.Builder builder = buildDefaultNotification(context, extras, noteTitle);
            builder.setContentIntent(pendingIntentForIntent(context, intent));
            publishNotification(context, builder.build(), notificationId);
        }
    }

    /**
     * Finished building a Notification. Can now publish it.
     */
    private void publishNotification(Context context, Notification notification, int notificationId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notificationId, notification);
    }

    private Intent getDefaultIntent(Context context) {
        Intent intent = null;

        try {
            PackageManager pManager = context.getPackageManager();
            PackageInfo info = pManager.getPackageInfo(context.getPackageName(), 0);

            intent = pManager.getLaunchIntentForPackage(info.packageName);

            if (intent != null) {
                // Launch the activity so that we don't create a new task if one exists.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // intent will be null
        }

        return intent;
    }

    private PendingIntent buildStack(Context context, Intent intent, int requestCode) {
        Intent parentIntent = getDefaultIntent(context);

        // craft the stack
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        if(parentIntent != null) stackBuilder.addNextIntent(parentIntent);
        stackBuilder.addNextIntent(intent);
        // Each notification's own request code keeps its PendingIntent, and so its extras, apart
        // from the other stacked notifications'.
        return stackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Bitmap fetchImageForMessage(Message message) {
        URL url;
        try {
            url = new URL(message.getImageURL());
        } catch (MalformedURLException e) {
            Log.e("Carnival", "Malformed Message (" + message.getMessageID() + ") image url: " + e.getLocalizedMessage());
            return null;
        }
        AsyncTask<URL, Void, Bitmap> bitmapTask = new AsyncTask<URL, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(URL... params) {
                Bitmap bm;
                try {
                    URL url = params[0];
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    bm = BitmapFactory.decodeStream(input);
                } catch (IOException e) {
                    Log.e("Carnival", "IO Error loading Message image:" + e.getLocalizedMessage());
                    // An IO failure yields a 1x1 bitmap, not null, so it appears as the big
                    // picture. Only a timeout or a task error returns null.
                    bm = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8); // ENSURE pass back a bitmap no matter what
                }
                return bm;
            }
        };

        // execute() runs on the shared serial AsyncTask executor, so other queued tasks can delay
        // the download past the 5 second limit.
        AsyncTask<URL, Void, Bitmap> workingTask = bitmapTask.execute(url);
        Bitmap bitmap;
        try {
            bitmap = workingTask.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.e("Carnival", "Failed to wait for Message Image in GcmIntentService: " + e.getLocalizedMessage());
            bitmap = null;
        }
        return bitmap;
    }
}
