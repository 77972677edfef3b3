/*
 * Tracks app sessions from activity lifecycle callbacks and shows in-app messages over whichever
 * activity is in front. startTracking registers callbacks that count started activities, open a
 * Session on the first start after a session ends, and close it when the count falls to zero.
 * While an activity is started or resumed, two permission-guarded receivers are registered on it.
 * The first turns a fetched message into an InAppNotification. A click on that notification
 * broadcasts to the second, which opens the matching screen and records a tap. The callbacks, the
 * receivers and putEvent all share currentSession and currentActivity.
 */
package com.belmenia.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import org.json.JSONException;

/**
 * The purpose of EventTracker is to keep track of:
 * 
 * Session information
 * - When sessions begin
 * - When sessions are closed
 * - When session and custom events are triggered
 * - In-App messages
 * 
 * Sessions are sent to the server when they start
 * and when the app is backgrounded.
 */
class EventTracker {
    
    private static final String TAG = EventTracker.class.getSimpleName();
   
    protected static EventTracker instance;
    private Session currentSession;
    /**
     * Counts activities that have started and not yet stopped, leaving out the stop and start of a
     * configuration change; when it reaches zero, the session ends.
     */
    private int stackCount = 0;
    /**
     * Set when an activity stops for a configuration change, so that the recreated activity's
     * start neither opens a session nor raises stackCount.
     */
    private boolean isRotating = false;
    /**
     * True until a session is opened; endSession sets it back so that the next start opens a fresh
     * session.
     */
    private boolean firstAppOpen = true;
    /**
     * The activity the receivers are registered on, or null after a pause; both receivers do
     * nothing while it is null.
     */
    private Activity currentActivity = null;
    /**
     * Kept so that stopTracking can unregister the same callback object that startTracking
     * registered.
     */
    private Application.ActivityLifecycleCallbacks callback;
    
    private EventTracker() {
        
    }
    
    /**
     * @return sessionHash of the current session, or null if there is none
     */
    protected final String getSessionHash(){
        return (currentSession !=null) ? currentSession.getSessionHash() : null;
    }
    
    /**
     * Records the tap only in an open session; with no session the tap is dropped rather than
     * posted on its own as putEvent would do.
     */
    private void trackInAppMessageTap(Message message) {
        if(currentSession != null){
            SessionEvent inAppTap = new SessionEvent(SessionEvent.EVENT_IN_APP_TAP);
            inAppTap.setMessageId(message.getMessageID());
            currentSession.addEvent(inAppTap);
        }
        
    }
    
    /**
     * Lazily creates the single instance; synchronized so that two concurrent first calls cannot
     * create two trackers.
     */
    public static synchronized EventTracker getInstance() {
        if (instance == null) {
            instance = new EventTracker();
        }
        return instance;
    }

    public void startTracking(final Context context) {
        
       callback = new Application.ActivityLifecycleCallbacks(){

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Handles leaving by finishing the last activity, whose stop already took
                // stackCount to zero but skipped endSession because the activity was finishing.
                // Example: one activity, back pressed, stop takes the count from 1 to 0 with
                // isFinishing true, then destroy ends the session.
                if (stackCount == 0 && activity.isFinishing()) {
                    endSession();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // A null currentActivity means the receivers are already off, so a second pause
                // does not unregister again.
                if (currentActivity != null) {
                  try {

                        // Unregistering a receiver that is not registered throws
                        // IllegalArgumentException; it is ignored so that currentActivity is still
                        // cleared below.
                        currentActivity.unregisterReceiver(carnivalMessageReceiver);
                        currentActivity.unregisterReceiver(carnivalInterfaceReceiver);

                    } catch (IllegalArgumentException e) {}
                  currentActivity = null;
                }
                
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // A pause without a stop, as under a dialog, unregistered the receivers that the
                // start registered: register them again.
                if (currentActivity == null) {
                    registerReceivers(activity);
                }
                currentActivity = activity;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityStarted(Activity activity) {
                
                currentActivity = activity;
                // Each start registers on the new activity, and the previous activity's pause has
                // already unregistered and cleared currentActivity, so nothing is registered
                // twice. Example: going from A to B runs A pause, B start, B resume (skipped
                // because currentActivity is set), then A stop.
                registerReceivers(activity);
                
                // Non-null only when the activity was launched with a notification id extra; it is
                // passed to the new session and decides whether messages are fetched.
                String notificationId = activity.getIntent().getStringExtra(Global.EXTRA_NOTIFICATION_ID);

                if (!isRotating) {
                    if (firstAppOpen) {
                        firstAppOpen = false;
                        currentSession = new Session(notificationId);
                        currentSession.start();
                        // A launch from a notification skips the in-app message fetch.
                        if(notificationId == null) {
                            checkForNewMessages();
                        }
                        WebServicesHelper.postSession(currentSession);
                    }
                    // Only non-rotation starts count, so a rotated activity is counted once.
                    stackCount++;
                } else {
                    isRotating = false;
                }
                
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // A configuration change stops and recreates the activity, so the count is left
                // alone and the flag makes the following start a no-op.
                if (activity.isChangingConfigurations()) {
                    isRotating = true;
                } else {
                    stackCount--;
                    // Zero started activities without finishing means the app went to the
                    // background. Example: Home pressed, the count goes from 1 to 0, and the
                    // session is ended and posted. A finishing last activity is left to
                    // onActivityDestroyed.
                    if (stackCount == 0 && !activity.isFinishing()) {
                        endSession();
                    }
                }
            }
        };
        
        // Uses the application context, so any Context from the app can be passed in.
        Application app = (Application) context.getApplicationContext();
        if(app != null){
            app.registerActivityLifecycleCallbacks(callback);
        }
    }
    
    /**
     * Ends and posts the current session, if any, so that the next start opens a new one.
     */
    private void endSession() {
        if (currentSession != null) {
            currentSession.end();
            WebServicesHelper.postSession(currentSession);
            // While no session is open, putEvent posts each event in a session of its own until
            // the next start.
            currentSession = null;
        }
        firstAppOpen = true;
    }

    /**
     * Only this app, which holds its own signature permission, can reach the receivers.
     */
    private void registerReceivers(Activity activity) {
        String permission = activity.getPackageName() + Global.BROADCAST_PERMISSION_SUFFIX;
        IntentFilter messageFilter = new IntentFilter(Global.CARNIVAL_MESSAGE_RECEIVED);
        // A null scheduler runs onReceive on the main thread, which the receivers need because
        // they build views and start activities.
        activity.registerReceiver(carnivalMessageReceiver, messageFilter, permission, null);
        
        IntentFilter displayStreamFilter = new IntentFilter(Global.CARNIVAL_DISPLAY_STREAM);
        activity.registerReceiver(carnivalInterfaceReceiver, displayStreamFilter, permission, null);
    }

    /**
     * Fetches one in-app message and hands it to carnivalMessageReceiver by broadcast instead of
     * showing it directly, so it appears only if an activity is registered when the response
     * arrives; failures are ignored.
     */
    protected void checkForNewMessages() {
        
        if (Carnival.isInAppNotificationsEnabled()) {

            WebServicesHelper.getInAppMessage(new WebServicesHelper.ResponseHandler<Message>() {
                @Override
                public void onFailure(int statusCode, Error error) {}

                @Override
                public void onSuccess(int statusCode, final Message message) {

                    if(message!=null){
                        
                        Intent i = new Intent(Global.CARNIVAL_MESSAGE_RECEIVED);
                        i.setPackage(Carnival.getInstance().getApplicationContext().getPackageName());
                        i.putExtra(Global.CARNIVAL_MESSAGE, message.toJSON().toString());
                        // Limited to this package and to holders of the same permission the
                        // receiver was registered with.
                        Carnival.getInstance().getApplicationContext().sendBroadcast(i,
                                i.getPackage() + Global.BROADCAST_PERMISSION_SUFFIX);
                      
                    }

                }
            });
        }

    }
    
    /**
     * Events logged while a session is open join it and are posted when it ends; with no session,
     * the event is wrapped in a new Session that is posted at once. Only SessionEvent and
     * CustomEvent instances are added.
     */
    protected void putEvent(Event event) {
        
        if(currentSession == null){
            
            Session session = new Session();
            
            if(event instanceof SessionEvent){
                session.addEvent((SessionEvent)event);                
            }else if (event instanceof CustomEvent){
                session.addEvent((CustomEvent)event);                
            }
            
            WebServicesHelper.postSession(session);
            
        }else{
            
            if(event instanceof SessionEvent){
                currentSession.addEvent((SessionEvent)event);                
            }else if (event instanceof CustomEvent){
                currentSession.addEvent((CustomEvent)event);                
            }
          
        }  
        
    }
    

    protected void stopTracking(Context context) {
      
        if(callback != null){
            // The context is cast straight to Application, so callers must pass the Application
            // itself rather than an Activity.
            Application app = (Application) context;
            if(app != null){
                app.unregisterActivityLifecycleCallbacks(callback);
             }
        }
        
    }
   
    private final BroadcastReceiver carnivalMessageReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(final Context context, Intent intent) {
            
            // Messages that arrive while no activity is registered are dropped, as is every
            // message while in-app notifications are off.
            if(currentActivity != null && Carnival.isInAppNotificationsEnabled()){
                
                String jsonMessage = intent.getStringExtra(Global.CARNIVAL_MESSAGE);
                
                try {
                    // A message whose JSON fails to parse is dropped silently and nothing is
                    // shown.
                    final Message message = new Message(jsonMessage);
                    
                    boolean displayInApp = true;
                    
                    Carnival.OnInAppNotificationDisplayListener listener = Carnival.getOnInAppNotificationDisplayListener(); 
                    if(listener!= null){
                        // The app's listener can veto the display; with no listener, every parsed
                        // message is shown.
                        displayInApp = listener.shouldPresentInAppNotification(message);
                    }
        
                    if(displayInApp){
                        
                        // Clear all shown notifications
                        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotificationManager.cancelAll();
                          
                        InAppNotification.Builder builder = new InAppNotification.Builder(currentActivity);
                        builder.setTitle(message.getTitle())
                            .setText(message.getText())
                            .setImageUrl(message.getImageURL())
                            .setOnShowListener(new InAppNotification.OnShowListener() {
                             @Override
                                public void onShow(InAppNotification inAppNotification) {
                                  Carnival.registerMessageImpression(CarnivalImpressionType.IMPRESSION_TYPE_IN_APP_VIEW, message);
                                }
                            })
                            .setOnClickListener(new View.OnClickListener() {
                             @Override
                                public void onClick(View v) {
                                  
                                  Intent i = new Intent(Global.CARNIVAL_DISPLAY_STREAM);
                                  i.putExtra(Global.CARNIVAL_MESSAGE, message.toJSON().toString());
                                  i.putExtra("com.carnivalmobile.messageId", message.getMessageID());
                                  i.setPackage(context.getPackageName());
                                  // Sends the tapped message to carnivalInterfaceReceiver under
                                  // the same package and permission; that receiver opens its
                                  // screen and records the tap.
                                  context.sendBroadcast(i, i.getPackage() + Global.BROADCAST_PERMISSION_SUFFIX);
                                }
                           });
                        
                        InAppNotification notification = builder.build();
                        notification.show();
                    }
                 
                } catch (JSONException e) {
                }
  
            }
            
        }
        
    };
    
    /**
     * Replaces the open session without posting the old one and without changing firstAppOpen.
     */
    protected void setCurrentSession(Session session){
        currentSession = session;
    }
    
    /**
     * Opens the fake phone call or message screen for a message,
     * or the message stream when no message is given.
     */
    private final BroadcastReceiver carnivalInterfaceReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(final Context context, Intent intent) {
            if(currentActivity != null){
                String messageJSON = intent.getStringExtra(Global.CARNIVAL_MESSAGE);
                Message message = null;
                // A missing, empty or unparsable message falls through to the stream screen below.
                if(!TextUtils.isEmpty(messageJSON)){
                    try {
                        message = new Message(messageJSON);
                    } catch (JSONException e) {}
                }
                
                if(message != null) {
                    
                    Intent i;
                    
                    // Fake-call messages open FakePhoneCallActivity with the extras from
                    // buildBundle; every other type opens MessageActivity by message id.
                    if(message.getType().equals(Message.TYPE_FAKE_CALL_MESSAGE)){
                        i = new Intent(currentActivity.getApplicationContext(), FakePhoneCallActivity.class);
                        Bundle fpcBundle = FakePhoneCallActivity.buildBundle(message);
                        i.putExtras(fpcBundle);
                    }else{
                        i = new Intent(currentActivity.getApplicationContext(), MessageActivity.class);
                        i.putExtra(Carnival.EXTRA_MESSAGE_ID, message.getMessageID());
                    }
                    
                    // If we are sending a message, then we do track session taps
                    trackInAppMessageTap(message);
                    
                    currentActivity.startActivity(i);
                }else{
                    Intent i = new Intent(currentActivity.getApplicationContext(), CarnivalStreamActivity.class);
                    currentActivity.startActivity(i);
                }
            
            }
        }
        
    };  
   

}
