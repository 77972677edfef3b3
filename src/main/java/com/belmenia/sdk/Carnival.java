package com.belmenia.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Static entry point of the SDK. Public methods delegate to one lazily created shared instance,
 * which holds the app key, the application context, notification settings and a message cache
 * keyed by message ID. A null application context means startEngine has not run, or stopEngine has
 * dropped the instance since.
 */
public class Carnival {

    protected static final String NOTIFICATION_ICON = "com.belmenia.sdk.NotificationIcon";

    public static final String ACTION_MESSAGE_READ = "com.belmenia.sdk.MESSAGE_READ";
    public static final String ACTION_MESSAGE_COUNT_UPDATE = "com.belmenia.sdk.MESSAGE_COUNT_UPDATE";
    public static final String EXTRA_MESSAGE_TYPE = "com.belmenia.sdk.MESSAGE_TYPE";
    public static final String EXTRA_MESSAGE_ID = "com.belmenia.sdk.MESSAGE_ID";
    public static final String EXTRA_UNREAD_MESSAGE_COUNT = "UNREAD_MESSAGE_COUNT";

    private String appKey;
    private Context applicationContext;
    private OnInAppNotificationDisplayListener notificationDisplayListener;

    /**
     * Notifications go to GcmIntentService unless setNotificationClassOverride replaces it.
     */
    private Class<? extends GcmIntentService> notificationReceiver = GcmIntentService.class;
    /**
     * Zero means no icon was set before startEngine; startEngine only copies a nonzero value into
     * preferences.
     */
    private int notificationIcon = 0;
    private static Carnival instance;
    private HashMap<String, Message> messageCache = new HashMap<>();

    private boolean inAppNotificationsEnabled = true;

    private Carnival() {

    }

    /**
     * The shared instance is created on first use. Setters called before startEngine therefore
     * land on the same object that startEngine later fills in. After stopEngine the next call
     * creates a fresh instance with default settings.
     */
    protected static Carnival getInstance() {
        if (instance == null) {
            instance = new Carnival();
        }

        return instance;
    }

    /**
     * Only the app key and context are set here. The listener, receiver class and pending icon set
     * earlier are kept. The application context is stored rather than the passed one, so an
     * Activity passed in is not held.
     */
    protected static Carnival init(Context context, String appKey) {

        Carnival carnival = Carnival.getInstance();
        carnival.appKey = appKey;
        carnival.applicationContext = context.getApplicationContext();
        return carnival;
    }

    /**
     * @param iconID Set a custom logo for notifications
     */
    public static void setNotificationIcon(int iconID)
    {
        // Before startEngine there is no context to open SharedPreferences with. The icon waits in
        // the field until startEngine writes it out. After startEngine it goes straight to
        // preferences and the field is left unchanged.
        if(getInstance().getApplicationContext()== null){
            getInstance().notificationIcon = iconID;
        }
        else{
            SharedPreferences.Editor prefsEditor = getNotificationPrefsEditor();
            prefsEditor.putInt(NOTIFICATION_ICON, iconID);
            prefsEditor.apply();
        }
    }

    /**
     * Set the responding activity when a user engages on a silent notification
     * @param intent Intent containing responding class
     */
    public static void setNotificationResponder(Intent intent) {
        // This writes a static field of GcmIntentService, not the shared instance, so stopEngine
        // does not clear it.
        GcmIntentService.notificationResponder = intent;
    }

    /**
     * Override the GcmIntentService class with a class of you own.
     * @param notificationClass Class that extends GcmIntentService
     */
    public static void setNotificationClassOverride(Class<? extends GcmIntentService> notificationClass) {
        Carnival.getInstance().notificationReceiver = notificationClass;
    }

    /**
     * Enable or disable in-app notifications
     * @param enabled Enabled (true), disabled (false)
     */
    public static void setInAppNotificationsEnabled(boolean enabled) {
        boolean currentlyEnabled = Carnival.getInstance().inAppNotificationsEnabled;
        // Set first: the check below only asks for messages while notifications are enabled.
        Carnival.getInstance().inAppNotificationsEnabled = enabled;

        // Only a change from disabled to enabled triggers a check for new messages. Repeated calls
        // with true do not query again.
        if (currentlyEnabled == false && enabled == true) {

            EventTracker.getInstance().checkForNewMessages();
        }
    }

    protected static boolean isInAppNotificationsEnabled() {
        return Carnival.getInstance().inAppNotificationsEnabled;
    }

    /**
     * Initiate the data request
     * This must be called from your application's <code>onCreate()</code> or main Activity's <code>onCreate()</code>
     * @param gcmSenderId Set this to the same as the `GCM_SENDER_ID` value in your Carnival.xml file
     * @param appKey Set this to the same as the `com.belmenia.sdk.ApplicationKey` value in your Carnival.xml file
     * @param context Pass in the application context
     * @deprecated Use {@link Carnival#startEngine(Context, String)} in CarnivalManifest.xml
     */
    @Deprecated
    public static void startEngine(Context context, String gcmSenderId, String appKey) {
        // The sender ID is set before delegating, so it is in place when tracking and web services
        // start.
        GCMHelper.setGcmProjectId(gcmSenderId);
        Carnival.startEngine(context, appKey);
    }

    /**
     * Initiate the data request
     * This must be called from your application's <code>onCreate()</code> or main Activity's <code>onCreate()</code>
     * @param appKey Set this to the same as the `com.belmenia.sdk.ApplicationKey` value in your Carnival.xml file
     * @param context Pass in the application context
     */
    public static void startEngine(Context context, String appKey) {
        // All arguments are checked before init, so a rejected call leaves the shared instance
        // untouched.
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }

        if (appKey == null) {
            throw new IllegalArgumentException("app key cannot be null");
        }

        // The key must be exactly 40 characters; a 39- or 41-character key throws.
        if (appKey.length() != 40) {
            throw new IllegalArgumentException("app key has to be 40 characters long");
        }

        // This must come first, because getNotificationPrefsEditor below needs the application
        // context set here.
        Carnival carnival = Carnival.init(context.getApplicationContext(), appKey);

        EventTracker eventTracker = EventTracker.getInstance();
        eventTracker.startTracking(context);

        // A pending icon set before start is copied into preferences. commit writes synchronously,
        // unlike apply in setNotificationIcon, so the value is stored before web services start.
        if (carnival.notificationIcon != 0) {
            SharedPreferences.Editor prefsEditor = getNotificationPrefsEditor();
            prefsEditor.putInt(NOTIFICATION_ICON, carnival.notificationIcon);
            prefsEditor.commit();
        }
        WebServicesHelper.startEngine(context);
    }

    /**
     * Initiate the data request
     * This must be called from your application's <code>onCreate()</code> or main Activity's <code>onCreate()</code>
     * @param gcmSenderId Set this to the same as the `GCM_SENDER_ID` value in your Carnival.xml file
     * @param appKey Set this to the same as the `com.belmenia.sdk.ApplicationKey` value in your Carnival.xml file
     * @param context Pass in the application context
     * @deprecated Use {@link Carnival#startEngine(Context, String)} in CarnivalManifest.xml
     */
    @Deprecated
    public static void startEngine(String gcmSenderId, String appKey, Context context) {
        // Same as the other deprecated overload with the arguments in a different order; it only
        // reorders and forwards.
        Carnival.startEngine(context, gcmSenderId, appKey);
    }

    /**
     * Set a listener to control if in app notifications should be presented, or to replace them with a custom implementation.
     * @param listener Listener will handle all in app notifications
     */
    public static void setOnInAppNotificationDisplayListener(OnInAppNotificationDisplayListener listener) {
        Carnival.getInstance().notificationDisplayListener = listener;
    }

    protected static OnInAppNotificationDisplayListener getOnInAppNotificationDisplayListener() {
        return Carnival.getInstance().notificationDisplayListener;
    }

    /**
     * Override the generated location with a specific one.
     * @param location Location to post to the Carnival servers
     */
    public static void updateLocation(Location location) {
        WebServicesHelper.postLocation(location);
    }

    /**
     * @param enabledGeoIp Indicate that location data can be gathered based on IP address
     */
    public static void setGeoIpTrackingEnabled(boolean enabledGeoIp) {
        WebServicesHelper.putGeoIpEnabled(enabledGeoIp, null);
    }

    /**
     * Assign a custom user identifier to the current device. This value must not contain Personally Identifiable
     * Information.
     * @param userId Unique ID associated with current device
     * @param handler Callback handler to notify success or failure
     */
    public static void setUserId(@Nullable String userId, @Nullable CarnivalHandler<Void> handler) {
        WebServicesHelper.putUserId(userId, handler);
    }

    /**
     * Fetch list of tags for the current Device
     * @param responseHandler Callback handler to notify success or failure
     */
    public static void getTags(TagsHandler responseHandler) {
        getTagsWithResponse(responseHandler);
    }

    /**
     * This is the current number of unread messages
     */
    public static int getUnreadMessageCount() {
        return Message.getUnreadMessageCount();
    }

    /**
     * @return The current device Id
     *
     * @deprecated See {@link #getDeviceId(CarnivalHandler)}
     */
    @Deprecated
    public static String getDeviceId() {

        // Reads the ID from a newly built Device without going through WebServicesHelper, and
        // without checking that startEngine has run.
        Device device = new Device();
        return device.getDeviceId();
    }

    /**
     * This is the current device Id
     * @param carnivalHandler Callback handler to notify success or failure
     */
    public static void getDeviceId(final @Nullable CarnivalHandler<String> carnivalHandler) {
        // Throws instead of reporting through the handler, so a call before startEngine fails at
        // the call site even when the handler is null.
        if (Carnival.getInstance().getApplicationContext()== null) {
            throw new IllegalStateException("getDeviceId() must be called after Carnival.startEngine()");
        }

        WebServicesHelper.getDevice(new WebServicesHelper.ResponseHandler<Device>() {
            @Override
            public void onSuccess(int statusCode, Device responseModel) {
                // The handler may be null; the request is sent either way and the result is then
                // discarded.
                if (carnivalHandler != null) carnivalHandler.onSuccess(responseModel.getDeviceId());
            }

            @Override
            public void onFailure(int statusCode, Error error) {
                if (carnivalHandler != null) carnivalHandler.onFailure(error);
            }
        });
    }

    /**
     * Get the user's current inbox
     * @param messagesHandler Callback handler to notify success or failure
     */
    public static void getMessages(@Nullable final MessagesHandler messagesHandler) {

        // With a null handler this call only refreshes the cache, as updateMessagesCache does.
        WebServicesHelper.getMessages(new WebServicesHelper.ResponseHandler<ArrayList<Message>>() {
            @Override
            public void onSuccess(int statusCode, ArrayList<Message> responseModel) {

                //cache message
                for (Message message : responseModel) {
                    // Each fetched message is cached by ID before the handler runs, so
                    // getCachedMessage finds it from inside the handler. A later fetch replaces
                    // entries with the same ID. Messages absent from a later fetch stay cached.
                    Carnival.getInstance().putCachedMessage(message);
                }

                if (messagesHandler != null) messagesHandler.onSuccess(responseModel);
            }

            @Override
            public void onFailure(int statusCode, Error error) {

                if (messagesHandler != null) messagesHandler.onFailure(error);
            }
        });
    }

    /**
     * Method to create custom analytics event.
     * @param value Value associated with the event
     */
    public static void logEvent(@Nullable String value) {
        // Custom events logged through this overload are attributed to the SDK's own source.
        logEvent(EventSource.SOURCE_CARNIVAL, value);
    }

    /**
     * Method to create custom analytics event.
     * @param source the origin application of the event
     * @param value Value associated with the event
     * @deprecated The source should never be created manually, use {@link #logEvent(EventSource, String)} instead
     */
    @Deprecated
    public static void logEvent(@Nullable String source, @Nullable String value) {

        // A null or empty value is dropped without any event. Unlike the EventSource overload, an
        // IllegalArgumentException while building or queuing the event is logged under the
        // "Carnival" tag instead of reaching the caller.
        if (!TextUtils.isEmpty(value)) {
            try {
                CustomEvent event = new CustomEvent(source, value);
                EventTracker tracker = EventTracker.getInstance();
                tracker.putEvent(event);

            } catch(IllegalArgumentException e) {

                Log.e("Carnival", e.getLocalizedMessage());
            }
        }
    }

    /**
     * Method to create custom analytics event.
     * @param source the origin application of the event
     * @param value Value associated with the event
     */
    public static void logEvent(@NonNull EventSource source, @Nullable String value) {

        // A null or empty value is ignored. source must be non-null, since its name is read
        // unconditionally.
        if (!TextUtils.isEmpty(value)) {
            CustomEvent event = new CustomEvent(source.getName(), value);
            EventTracker tracker = EventTracker.getInstance();
            tracker.putEvent(event);
        }
    }

    /**
     * Record customer interaction with a message
     * <br>
     * <table border="1" cellpadding="3">
     *     <tr>
     *          <td><b>Message Action Case</b></td><td><b>Impression Type</b></td>
     *      </tr>
     *      <tr>
     *          <td>Message is displayed in a floating Notification UI element</td><td><code>CarnivalImpressionType.IMPRESSION_TYPE_IN_APP_VIEW</code></td>
     *      </tr>
     *      <tr>
     *          <td>User taps on an item of a Message stream</td><td><code>CarnivalImpressionType.IMPRESSION_TYPE_STREAM_VIEW</code></td>
     *      </tr>
     *      <tr>
     *          <td>User taps on details of a Message</td><td><code>CarnivalImpressionType.IMPRESSION_TYPE_DETAIL_VIEW</code></td>
     *      </tr>
     * </table>
     *
     * @param impressionType Message Impression type
     * @param message The corresponding SDK Message
     */
    public static void registerMessageImpression(CarnivalImpressionType impressionType, @Nullable Message message) {
        // A null message records nothing. impressionType must be non-null.
        if (message != null) {

            // The event name is the impression code as a decimal string;
            // IMPRESSION_TYPE_DETAIL_VIEW gives "2001".
            SessionEvent event = new SessionEvent(String.valueOf(impressionType.getCode()));
            event.setMessageId(message.getMessageID());
            EventTracker tracker = EventTracker.getInstance();
            tracker.putEvent(event);
        }
    }

    /**
     * Mark a message as read
     * @param message Message to mark as read
     * @param handler Callback handler to notify success or failure of mark the message(s) as read
     */
    public static void setMessageRead(@Nullable final Message message, @Nullable final MessagesReadHandler handler) {
        // Wraps the single message in a list, so both entry points share the mark-as-read path.
        ArrayList<Message> messages = new ArrayList<>();
        messages.add(message);

        setMessagesRead(messages, handler);
    }

    /**
     * Mark a list of messages as read
     * @param messages Messages to mark as read
     * @param handler Callback handler to notify success or failure of mark the message(s) as read
     */
    public static void setMessagesRead(@Nullable final List<Message> messages, @Nullable final MessagesReadHandler handler) {

        // For a null or empty list no request is sent and the handler is never called.
        if (messages != null && !messages.isEmpty()) {
            for (Message message : messages) {
                // Messages are marked read locally before the request is sent. They stay read even
                // if the request fails.
                if (message != null) message.setRead(true);
            }

            WebServicesHelper.postMessagesMarkAsRead(messages, new WebServicesHelper.ResponseHandler<Void>() {
                @Override
                public void onSuccess(int statusCode, Void responseModel) {
                    if (handler != null) handler.onSuccess();
                }

                @Override
                public void onFailure(int statusCode, Error error) {
                    if (handler != null) handler.onFailure(error);
                }
            });
        }
    }

    /**
     * Delete a given message
     * @param message Message to delete
     * @param handler Callback handler to notify success or failure
     */
    public static void deleteMessage(@Nullable final Message message, @Nullable final MessageDeletedHandler handler) {
        // For a null message nothing is sent and the handler is never called.
        if (message != null) {
            WebServicesHelper.deleteMessage(message.getMessageID(), new WebServicesHelper.ResponseHandler<Void>() {
                @Override
                public void onSuccess(int statusCode, Void responseModel) {
                    if (handler != null) handler.onSuccess();
                }

                @Override
                public void onFailure(int statusCode, Error error) {
                    if (handler != null) handler.onFailure(error);
                }
            });
        }
    }

    /**
     * Unlike the other request methods, responseHandler is called without a null check, so it must
     * be non-null.
     */
    public static void getTagsWithResponse(final TagsHandler responseHandler) {

        WebServicesHelper.getTags(new WebServicesHelper.ResponseHandler<Device>() {
            @Override
            public void onSuccess(int statusCode, Device responseModel) {
                responseHandler.onSuccess(responseModel.getTags());
            }

            @Override
            public void onFailure(int statusCode, Error error) {
                responseHandler.onFailure(error);
            }
        });
    }

    /**
     * The handler may be null; setTags relies on that. Tags passed to onSuccess come from the
     * Device the server returns, not from the argument.
     */
    public static void setTagsWithResponse(final List<String> tags, final TagsHandler responseHandler) {

        WebServicesHelper.setTags(tags, new WebServicesHelper.ResponseHandler<Device>() {
            @Override
            public void onSuccess(int statusCode, Device responseModel) {
                if (responseHandler != null) responseHandler.onSuccess(responseModel.getTags());
            }

            @Override
            public void onFailure(int statusCode, Error error) {
                if (responseHandler != null) responseHandler.onFailure(error);
            }
        });
    }

    /**
     * Overwrites the currently stored array of tags for the device.
     * @param tags Overwrite tags associated with the current device.
     */
    public static void setTags(List<String> tags) {
        setTagsWithResponse(tags, null);
    }

    /**
     * Set a device attribute with String value. If an empty string or null object is passed in <code>value</code>
     * this is functionally equivalent to calling <code>removeAttribute</code>.
     * @param key The name of the device attribute
     * @param value The value of the device attribute
     */
    public static void setAttribute(String key, String value){
        setAttribute(key, value, null);
    }

    /**
     * Set a device attribute with String value. If an empty string or null object is passed in <code>value</code>
     * this is functionally equivalent to calling <code>removeAttribute</code>.
     * @param key The name of the device attribute
     * @param value The value of the device attribute
     */
    public static void setAttribute(String key, String value, @Nullable final AttributesHandler handler){
        // The value's class is passed explicitly because a null value has no runtime class to
        // read.
        Device.Attribute attribute = new Device.GenericAttribute<>(value, String.class);
        WebServicesHelper.putAttributesOnDevice(key, attribute, new WebServicesHelper.ResponseHandler<Device>() {
            @Override
            public void onSuccess(int statusCode, Device responseModel) {
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onFailure(int statusCode, Error error) {
                if (handler != null) handler.onFailure(error);
            }
        });
    }

    /**
     * Set a device attribute with Integer value. If a null object is passed in <code>value</code>
     * this is functionally equivalent to calling <code>removeAttribute</code>.
     * @param key The name of the device attribute
     * @param value The value of the device attribute
     */
    public static void setAttribute(String key, Integer value){
        setAttribute(key, value, null);
    }

    /**
     * Set a device attribute with Integer value. If a null object is passed in <code>value</code>
     * this is functionally equivalent to calling <code>removeAttribute</code>.
     * @param key The name of the device attribute
     * @param value The value of the device attribute
     */
    public static void setAttribute(String key, Integer value, @Nullable final AttributesHandler handler){
        Device.Attribute attribute = new Device.GenericAttribute<>(value, Integer.class);
        WebServicesHelper.putAttributesOnDevice(key, attribute, new WebServicesHelper.ResponseHandler<Device>() {
            @Override
            public void onSuccess(int statusCode, Device responseModel) {
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onFailure(int statusCode, Error error) {
                if (handler != null) handler.onFailure(error);
            }
        });
    }

    /**
     * Set a device attribute with Float value. If a null object is passed in <code>value</code>
     * this is functionally equivalent to calling <code>removeAttribute</code>.
     * @param key The name of the device attribute
     * @param value The value of the device attribute
     */
    public static void setAttribute(String key, Float value){
        setAttribute(key, value, null);
    }

    /**
     * Set a device attribute with Float value. If a null object is passed in <code>value</code>
     * this is functionally equivalent to calling <code>removeAttribute</code>.
     * @param key The name of the device attribute
     * @param value The value of the device attribute
     */
    public static void setAttribute(String key, Float value, @Nullable final AttributesHandler handler){
        Device.Attribute attribute = new Device.GenericAttribute<>(value, Float.class);
        WebServicesHelper.putAttributesOnDevice(key, attribute, new WebServicesHelper.ResponseHandler<Device>() {
            @Override
            public void onSuccess(int statusCode, Device responseModel) {
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onFailure(int statusCode, Error error) {
                if (handler != null) handler.onFailure(error);
            }
        });
    }

    /**
     * Set a device attribute with Date value. If a null object is passed in <code>value</code>
     * this is functionally equivalent to calling <code>removeAttribute</code>.
     * @param key The name of the device attribute
     * @param value The value of the device attribute
     */
    public static void setAttribute(String key, Date value){
        setAttribute(key, value, null);
    }

    /**
     * Set a device attribute with Date value. If a null object is passed in <code>value</code>
     * this is functionally equivalent to calling <code>removeAttribute</code>.
     * @param key The name of the device attribute
     * @param value The value of the device attribute
     */
    public static void setAttribute(String key, Date value, @Nullable final AttributesHandler handler){
        // Dates use their own attribute type instead of the generic one used for the other value
        // types.
        Device.Attribute<Date> attribute = new Device.DateAttribute(value);
        WebServicesHelper.putAttributesOnDevice(key, attribute, new WebServicesHelper.ResponseHandler<Device>() {
            @Override
            public void onSuccess(int statusCode, Device responseModel) {
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onFailure(int statusCode, Error error) {
                if (handler != null) handler.onFailure(error);
            }
        });
    }

    /**
     * Set a device attribute with Boolean value. If a null object is passed in <code>value</code>
     * this is functionally equivalent to calling <code>removeAttribute</code>.
     * @param key The name of the device attribute
     * @param value The value of the device attribute
     */
    public static void setAttribute(String key, Boolean value){
        setAttribute(key, value, null);
    }

    /**
     * Set a device attribute with Boolean value. If a null object is passed in <code>value</code>
     * this is functionally equivalent to calling <code>removeAttribute</code>.
     * @param key The name of the device attribute
     * @param value The value of the device attribute
     */
    public static void setAttribute(String key, Boolean value, @Nullable final AttributesHandler handler){
        Device.Attribute attribute = new Device.GenericAttribute<>(value, Boolean.class);
        WebServicesHelper.putAttributesOnDevice(key, attribute, new WebServicesHelper.ResponseHandler<Device>() {
            @Override
            public void onSuccess(int statusCode, Device responseModel) {
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onFailure(int statusCode, Error error) {
                if (handler != null) handler.onFailure(error);
            }
        });
    }

    /**
     * Set a device attribute with an array of String, Integer, Float, Date, or Boolean values.
     * The type is taken from the first element; any other type throws an IllegalArgumentException.
     * An empty list removes the attribute.
     * @param key The name of the device attribute
     * @param value The value of the device attribute
     */
    public static void setAttribute(String key, java.util.ArrayList<?> value){
        setAttribute(key, value, null);
    }

    /**
     * Set a device attribute with an array of String, Integer, Float, Date, or Boolean values.
     * The type is taken from the first element; any other type throws an IllegalArgumentException.
     * An empty list removes the attribute.
     * @param key The name of the device attribute
     * @param value The value of the device attribute
     */
    public static void setAttribute(@NonNull String key, @NonNull java.util.ArrayList<?> value, @Nullable final AttributesHandler handler){

        // An empty list is forwarded to removeAttribute with the same handler. A null list throws
        // NullPointerException here.
        if (value.size() > 0) {
            Object obj = value.get(0);
            // Only the first element decides the type, and later elements are not inspected. A
            // null first element throws NullPointerException.
            Class clazz = obj.getClass();
            // The class must match exactly, so subclasses are rejected. For example,
            // java.sql.Timestamp fails even though it extends Date.
            if (String.class != clazz && Integer.class != clazz && Float.class != clazz && Date.class != clazz && Boolean.class != clazz) {
                throw new java.lang.IllegalArgumentException("Array Attribute must be of type " + "String, Integer, Float, Date, or Boolean");
            }

            Device.Attribute attribute = new Device.ArrayAttribute<>(value, clazz);
            WebServicesHelper.putAttributesOnDevice(key, attribute, new WebServicesHelper.ResponseHandler<Device>() {
                @Override
                public void onSuccess(int statusCode, Device responseModel) {
                    if (handler != null) handler.onSuccess();
                }

                @Override
                public void onFailure(int statusCode, Error error) {
                    if (handler != null) handler.onFailure(error);
                }
            });
        } else {
            removeAttribute(key, handler);
        }
    }

    /**
     * Remove a device attribute with key. If the key is not found, this is a no-op.
     * @param key the name of the device attribute
     */
    public static void removeAttribute(String key){
        removeAttribute(key, null);
    }

    /**
     * Remove a device attribute with key. If the key is not found, this is a no-op.
     * @param key the name of the device attribute
     */
    public static void removeAttribute(String key, @Nullable final AttributesHandler handler){
        WebServicesHelper.removeAttribute(key, new WebServicesHelper.ResponseHandler<Void>() {
            @Override
            public void onSuccess(int statusCode, Void responseModel) {
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onFailure(int statusCode, Error error) {
                if (handler != null) handler.onFailure(error);
            }
        });
    }

    /**
     * Set a unique Id for your application
     * <p/>
     * <b>Note:</b> You should use setUserId() instead.
     *
     * @param uniqueId Unique ID associated with current device
     */
    public static void setUniqueId(String uniqueId) {

        // Before startEngine the ID is stored through a local Device and no request is made.
        // Afterwards it is sent through WebServicesHelper.
        if (Carnival.getInstance().getApplicationContext() == null) {
            Device device = new Device();
            device.setUniqueId(uniqueId);
        } else {
            WebServicesHelper.putUniqueId(uniqueId);
        }
    }

    protected Class getNotificationClassOverride() {
        return this.notificationReceiver;
    }

    protected String getAppKey() {
        return this.appKey;
    }

    protected Context getApplicationContext() {
        return this.applicationContext;
    }

    /**
     * Fetches the inbox with no handler, so the result only lands in the message cache.
     */
    protected void updateMessagesCache() {
        Carnival.getMessages(null);
    }

    /**
     * Returns null when no message with that ID has been fetched since the instance was created.
     */
    protected Message getCachedMessage(@Nullable String key) {
        return this.messageCache.get(key);
    }

    protected void putCachedMessage(Message message) {
        this.messageCache.put(message.getMessageID(), message);
    }

    /**
     * Started means a context has been set. stopEngine ends this by dropping the instance.
     */
    protected Boolean isStarted() {
        return getApplicationContext() != null;
    }

    /**
     * Requires the application context to be set. Without it this throws NullPointerException, so
     * callers check isStarted first or call it after init.
     */
    private static SharedPreferences.Editor getNotificationPrefsEditor()
    {
        return getInstance().getApplicationContext().getSharedPreferences(Global.PREFS_KEY, Context.MODE_PRIVATE).edit();
    }

    /**
     * Stops tracking and drops the shared instance, cached device and web services.
     */
    protected static void stopEngine() {
        // Does nothing when no instance exists. Tracking is stopped with the old instance's
        // context, so that call must come before the instance is cleared.
        if (instance != null) {
            EventTracker.getInstance().stopTracking(instance.getApplicationContext());
            // The listener, receiver override, pending icon, in-app flag and message cache are
            // lost with the instance. The static notification responder is kept.
            instance = null;
            Device.clearCache();
            WebServicesHelper.shutdown();
        }
    }

    public interface CarnivalHandler<T> {

        void onSuccess(T object);

        void onFailure(Error error);
    }

    public interface MessagesHandler {

        void onSuccess(ArrayList<Message> messages);

        void onFailure(Error error);
    }

    public interface MessagesReadHandler {

        void onSuccess();

        void onFailure(Error error);
    }

    public interface MessageDeletedHandler {

        void onSuccess();

        void onFailure(Error error);
    }

    public interface TagsHandler {

        void onSuccess(List<String> tags);

        void onFailure(Error error);
    }

    public interface AttributesHandler {

        void onSuccess();

        void onFailure(Error error);
    }

    public interface OnInAppNotificationDisplayListener {

        boolean shouldPresentInAppNotification(Message message);
    }

    private static String debugInfo() {
        StringBuilder builder = new StringBuilder();

        Device device = Device.fromCache();
        Device newDevice = new Device();

        try {
            builder.append("Endpoint: ").append(Global.getBaseURL()).append("\n")
                    .append("App ID: ").append(Carnival.getInstance().getAppKey()).append("\n")
                    .append("Project ID: ").append(GCMHelper.getGcmProjectId()).append("\n")
                    .append("Device ID: ").append(newDevice.getDeviceId() != null ? newDevice.getDeviceId() : "No Device ID").append("\n")
                    .append("Device: ").append(device != null ? device.toJson().toString(2) : "No cached Device");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return builder.toString();
    }

    private static void testInAppMessage(Activity activity) {

        final Context context = activity.getApplicationContext();
        final Message message = new Message();

        InAppNotification.Builder builder = new InAppNotification.Builder(activity);
        builder.setTitle(message.getTitle())
                .setText(message.getText())
                .setImageUrl(message.getImageURL())
                .setOnShowListener(new InAppNotification.OnShowListener() {
                    @Override
                    public void onShow(InAppNotification inAppNotification) {
                        registerMessageImpression(CarnivalImpressionType.IMPRESSION_TYPE_IN_APP_VIEW, message);
                    }
                })
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(Global.CARNIVAL_DISPLAY_STREAM);
                        i.putExtra(Global.CARNIVAL_MESSAGE, message.toJSON().toString());
                        i.putExtra("com.carnivalmobile.messageId", message.getMessageID());
                        i.setPackage(context.getPackageName());
                        context.sendBroadcast(i, i.getPackage() + Global.BROADCAST_PERMISSION_SUFFIX);
                    }
                });
        builder.build().show();
    }

    private static Device getDevice() {

        Device device = null;
        try {
            device = WebServicesHelper.getDevice();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return device;
    }
}
