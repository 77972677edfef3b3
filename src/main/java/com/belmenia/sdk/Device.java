package com.belmenia.sdk;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model for Device API.
 */
public class Device extends PreferenceStore {
    private static final String TAG = Device.class.getSimpleName();
    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
    private static final int NOTIFICATIONS_DISABLED = 0;
    private static final int NOTIFICATIONS_ENABLED = 1;

    private static final String PREFS_KEY_TOKEN = "CARNIVAL_KEY_TOKEN";
    private static final String PREFS_KEY_DEVICE_ID = "CARNIVAL_KEY_DEVICE_ID";
    private static final String PREFS_KEY_UNIQUE_ID = "com.belmenia.sdk.PREFS_KEY_UNIQUE_ID";
    private static final String PREFS_KEY_USER_ID = "com.belmenia.sdk.PREFS_KEY_USER_ID";
    private static final String PREFS_KEY_ANDROID_ID = "com.belmenia.sdk.PREFS_KEY_ANDROID_ID";

    private static final String JSON_KEY_DEVICE = "device";
    private static final String JSON_KEY_NOTIFICATION_ENABLED = "notifications_allowed";
    private static final String JSON_KEY_TAGS = "tags";
    private static final String JSON_KEY_ATTRIBUTES = "custom";
    private static final String JSON_KEY_ATTRIBUTE_TYPE = "type";
    private static final String JSON_KEY_ATTRIBUTE_VALUE = "value";
    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_BADGE = "badge";
    private static final String JSON_KEY_ADVERTISER_ID = "advertiser_id";
    private static final String JSON_KEY_APP_VERSION = "app_version";
    private static final String JSON_KEY_LOCALE = "locale";
    private static final String JSON_KEY_TIME_ZONE = "time_zone";
    private static final String JSON_KEY_HARDWARE_NAME = "hardware_name";
    private static final String JSON_KEY_HARDWARE_VERSION = "hardware_version";
    private static final String JSON_KEY_OS_NAME = "os_name";
    private static final String JSON_KEY_OS_VERSION = "os_version";
    private static final String JSON_KEY_API_VERSION = "api_version";
    private static final String JSON_KEY_SDK_VERSION = "sdk_version";
    private static final String JSON_KEY_USER_ID = "user_id";
    private static final String JSON_KEY_ANDROID_ID = "carnival_device_id";
    private static final String JSON_KEY_DISABLED_GEOIP = "disabled_geoip_tracking";
    private static final String JSON_KEY_TOKEN = "token";

    private List<String> tags = new ArrayList<>();
    private Map<String, Attribute> attributes = new HashMap<>();
    private int badge = 0;
    private Boolean disabledGeoIpTracking;

    private static Device cachedDevice;

    /**
     * Contructor for creating a blank device.
     */
    protected Device() {
        super();
    }

    /**
     * Constructor for creating device with only a device id.
     *
     * @param id the device id.
     */
    protected Device(String id) {
        super();
        this.setDeviceId(id);
    }

    /**
     * Constructor for building Device from a server response
     *
     * @param json JSONObject represent the properties of an instance of device.
     */
    protected Device(@NonNull JSONObject json) {
        // A missing "device" object or "id" throws and leaves the device half-built: fields set
        // before the failure keep their values and the error is only logged.
        try {
            JSONObject deviceJson = json.getJSONObject(JSON_KEY_DEVICE);
            setAttributes(deviceJson.optJSONObject(JSON_KEY_ATTRIBUTES));
            setTags(deviceJson.optJSONArray(JSON_KEY_TAGS));
            this.setDeviceId(deviceJson.getString(JSON_KEY_ID));
            // optBoolean yields false when the key is absent, so a parsed device never carries a
            // null geo-IP setting.
            this.setDisabledGeoIpTracking(deviceJson.optBoolean(JSON_KEY_DISABLED_GEOIP));
        } catch (JSONException e) {
            Log.e("Carnival", "Failed to build device from JSON: "
                    + e);
            e.printStackTrace();
        }
    }

    /**
     * Each key is parsed on its own, so one bad attribute is logged and skipped without losing the
     * others. An unknown type stores a null Attribute under the key, which serializes as JSON
     * null.
     */
    private void setAttributes(@Nullable JSONObject custom) {
        if (custom != null) {
            Iterator<String> iterator = custom.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    JSONObject jsonAttribute = custom.getJSONObject(key);
                    String type = jsonAttribute.getString(JSON_KEY_ATTRIBUTE_TYPE);
                    Object value = jsonAttribute.get(JSON_KEY_ATTRIBUTE_VALUE);
                    Attribute attribute = null;
                    if (type.equalsIgnoreCase("string")) {
                        attribute = getAttributeFromJson(jsonAttribute, String.class);
                    } else if (type.equalsIgnoreCase("integer")) {
                        attribute = getAttributeFromJson(jsonAttribute, Integer.class);
                    } else if (type.equalsIgnoreCase("float")) {
                        attribute = getAttributeFromJson(jsonAttribute, Float.class);
                    } else if (type.equalsIgnoreCase("boolean")) {
                        attribute = getAttributeFromJson(jsonAttribute, Boolean.class);
                    } else if (type.equalsIgnoreCase("date")) {
                        // Dates arrive as epoch seconds and are turned into milliseconds, so
                        // 1500000000 becomes 1500000000000 ms.
                        if (jsonAttribute.isNull(JSON_KEY_ATTRIBUTE_VALUE)) {
                            attribute = new DateAttribute(null);
                        } else if (value instanceof JSONArray) {
                            JSONArray jsonArray = (JSONArray) value;
                            ArrayList<Date> arrayList = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                long epoch = jsonArray.getLong(i);
                                Date date = new Date(epoch * 1000);
                                arrayList.add(date);
                            }
                            attribute = new ArrayAttribute<>(arrayList, Date.class);
                        } else {
                            long epoch = jsonAttribute.getLong(JSON_KEY_ATTRIBUTE_VALUE);
                            Date date = new Date(epoch * 1000);
                            attribute = new DateAttribute(date);
                        }
                    }
                    // This runs even when the type matched none of the branches, so the key always
                    // ends up present once parsing gets this far.
                    setAttribute(key, attribute);
                } catch (Exception e) {
                    Log.e("Carnival", "Failed to load custom device attribute " + key + ": "
                            + e.getLocalizedMessage());
                }
            }
        }
    }

    @NonNull
    private Attribute getAttributeFromJson(JSONObject jsonAttribute, Class typeClass)
            throws JSONException {
        // get throws when "value" is absent, so a missing value is an error, while an explicit
        // JSON null reaches the null branch below.
        Attribute attribute;
        Object value = jsonAttribute.get(JSON_KEY_ATTRIBUTE_VALUE);
        if (jsonAttribute.isNull(JSON_KEY_ATTRIBUTE_VALUE)) {
            attribute = new GenericAttribute<>(null, typeClass);
        } else if (value instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) value;
            // Elements are copied as-is, without conversion to typeClass, so an "integer" array
            // may hold Long or Double values from the JSON.
            ArrayList arrayList = new ArrayList();
            for (int i = 0; i < jsonArray.length(); i++) {
                arrayList.add(jsonArray.get(i));
            }
            attribute = new ArrayAttribute<>(arrayList, typeClass);
        } else {
            attribute = new GenericAttribute<>(jsonAttribute.get(JSON_KEY_ATTRIBUTE_VALUE), typeClass);
        }
        return attribute;
    }

    /**
     * Retrieves the current cached device if one exists.
     *
     * @return the cached device
     */
    protected static Device fromCache() {
        return cachedDevice;
    }

    /**
     * Clears the cached device instance.
     */
    protected static void clearCache() {
        cachedDevice = null;
    }

    /**
     * Gets the device token.
     *
     * @return the device's token
     */
    protected String getToken() {
        // Returns null until setToken has stored a non-empty token.
        return this.getSharedPreferences().getString(Device.PREFS_KEY_TOKEN, null);
    }


    /**
     * Sets the current device token if it is not empty or null.
     *
     * @param token device token string
     */
    protected void setToken(String token) {
        // Empty or null tokens are ignored, so an existing token is never cleared through this
        // method.
        if (!TextUtils.isEmpty(token)) {
            this.getSharedPreferences().edit().putString(Device.PREFS_KEY_TOKEN, token).commit();
        }
    }

    /**
     * Gets the unique id for the device
     *
     * @return the device's unique id
     */
    protected String getUniqueId() {
        return this.getSharedPreferences().getString(Device.PREFS_KEY_UNIQUE_ID, null);
    }

    /**
     * Sets the unique id for the device
     *
     * @param uniqueId device unique id
     */
    protected void setUniqueId(@Nullable String uniqueId) {
        this.getSharedPreferences().edit().putString(Device.PREFS_KEY_UNIQUE_ID, uniqueId).commit();
    }

    /**
     * Gets the device user id.
     *
     * @return the device's user id
     */
    protected String getUserId() {
        return this.getSharedPreferences().getString(Device.PREFS_KEY_USER_ID, null);
    }

    /**
     * Sets the current device user id.
     *
     * @param userId device user id string
     */
    protected void setUserId(@Nullable String userId) {
        this.getSharedPreferences().edit().putString(Device.PREFS_KEY_USER_ID, userId).commit();
    }

    /**
     * Retrieve the device id from shared preferences or null if no device id has been set.
     *
     * @return device id or null if not set
     */
    protected String getDeviceId() {
        // An id stored under the old unsuffixed key is moved to the app-key-scoped key and the old
        // entry removed, once an app key is set for setDeviceId to write under.
        String oldDeviceId = this.getSharedPreferences().getString(Device.PREFS_KEY_DEVICE_ID, null);
        if(!TextUtils.isEmpty(oldDeviceId) && !TextUtils.isEmpty(Carnival.getInstance().getAppKey())){
            this.setDeviceId(oldDeviceId);
            this.getSharedPreferences().edit().remove(Device.PREFS_KEY_DEVICE_ID).commit();
        }
        // Device ids are stored per app key, so switching app keys yields a different, possibly
        // absent, id.
        return this.getSharedPreferences().getString(Device.PREFS_KEY_DEVICE_ID + Carnival.getInstance().getAppKey(), null);
    }

    /**
     * Sets the device id in SharedPreferences
     *
     * @param id the device id
     */
    protected void setDeviceId(String id) {
        // Without an app key nothing is stored; an empty or null id is still written when a key
        // exists.
        if(!TextUtils.isEmpty(Carnival.getInstance().getAppKey())) {
            this.getSharedPreferences().edit().putString(Device.PREFS_KEY_DEVICE_ID + Carnival.getInstance().getAppKey(), id).commit();
        }
    }

    /**
     * Determine if a device id exists using getDeviceId().
     *
     * @return if device id exists
     */
    protected boolean hasDeviceId() {
        return !TextUtils.isEmpty(getDeviceId());
    }

    /**
     * Gets the Android id, stored or read from the system settings.
     * @param context context used to read the system settings
     * @return the Android id, or null if unavailable
     */
    @Nullable
    protected String getAndroidId(@Nullable Context context) {
        // A stored value wins; the system setting is read only when nothing is stored and a
        // context is given.
        String androidId = this.getSharedPreferences().getString(Device.PREFS_KEY_ANDROID_ID, null);
        if (androidId == null && context != null) {
            androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // This particular value is treated as unavailable and is neither stored nor returned.
            if (TextUtils.equals(androidId, "9774d56d682e549c")) {
                androidId = null;
            }
        }
        if (androidId != null) {
            // Written with apply, unlike the other setters, so the write is asynchronous.
            this.getSharedPreferences().edit().putString(Device.PREFS_KEY_ANDROID_ID, androidId).apply();
        }
        return androidId;
    }

    /*
    * Determins if notifications are enabled
    *
    * @return int status of notifications
    */
    private int getNotificationsEnabled() {
        return isNotificationEnabled(getContext()) ? NOTIFICATIONS_ENABLED : NOTIFICATIONS_DISABLED;
    }

    /**
     * Check if app has notifications enabled.
     *
     * @param context context
     * @return if app has notifications enabled
     */
    private static boolean isNotificationEnabled(@Nullable Context context) {
        // Defaults to enabled on a null context, below KITKAT, or when the reflective lookup fails
        // for any reason.
        boolean notificationEnabled = true;

        if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // AppOpsManager.checkOpNoThrow is called through reflection
            final AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context
                    .APP_OPS_SERVICE);
            final ApplicationInfo appInfo = context.getApplicationInfo();
            final String pkg = context.getApplicationContext().getPackageName();
            final int uid = appInfo.uid;
            try {
                int value;
                Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW,
                        Integer.TYPE, Integer.TYPE, String.class);
                // The op code is read from a static field through reflection because the constant
                // and checkOpNoThrow are not reachable through the public API here; the argument
                // to Field.get is ignored for static fields.
                Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);
                value = (int) opPostNotificationValue.get(Integer.class);
                // checkOpNoThrow returns MODE_ALLOWED when the op is allowed; any other mode
                // counts as disabled.
                notificationEnabled = ((int) checkOpNoThrowMethod.invoke(mAppOps, value, uid,
                        pkg) == AppOpsManager.MODE_ALLOWED);
            } catch (Exception ignored) {
                return true;
            }
        }

        return notificationEnabled;
    }

    /**
     * Gets the application version.
     *
     * @return the user's application version
     */
    private String getAppVersion() {
        Context context = getContext();
        // Falls back to an empty string when there is no context or the package lookup fails;
        // versionName itself may still be null.
        String appVersion = "";
        if (context != null) {
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                appVersion = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return appVersion;
    }

    /**
     * Gets the device locale.
     *
     * @return the device's locale
     */
    private String getLocale() {
        return Locale.getDefault().toString();
    }

    /**
     * Gets the device name.
     *
     * @return the device's name
     */
    private String getHardwareName() {
        return android.os.Build.MODEL;
    }

    /**
     * Gets the device hardware version.
     *
     * @return the device's hardware version
     */
    private String getHardwareVersion() {
        return android.os.Build.HARDWARE;
    }

    /**
     * Gets the device OS name.
     *
     * @return the device's OS name
     */
    private String getOsName() {
        return Global.PLATFORM;
    }

    /**
     * Gets the device OS version.
     *
     * @return the device's OS version
     */
    private String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Gets the device SDK version.
     *
     * @return the device's SDK version
     */
    private String getSdkVersion() {
        return Global.SDK_VERSION;
    }

    /**
     * Gets the device time zone.
     *
     * @return the device's time zone
     */
    private String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Returns a list of tags for the device.
     *
     * @return a list of tags for the device
     */
    protected List<String> getTags() {
        return tags;
    }

    /**
     * Set the tags to the a List of Strings. Any call to this method will remove existing tags.
     * @param tagJson JSONArray of tags.
     */
    protected void setTags(JSONArray tagJson) {
        // Replaces the whole list; non-string entries that throw are skipped silently.
        tags = new ArrayList<>();
        if(tagJson != null) {
            for (int i = 0; i < tagJson.length(); i++) {
                try{
                    String tag = tagJson.getString(i);
                    tags.add(tag);
                } catch (JSONException e) {
                }
            }
        }
    }

    /**
     * Set the tags to the a List of Strings. Any call to this method will remove existing tags.
     * @param tags List of Strings of tags.
     */
    protected void setTags(List<String> tags) {
        // Copies the given list so later changes by the caller do not affect the device; a null
        // list throws.
        this.tags = new ArrayList<>(tags);
    }

    /**
     * Retrieve tags as a JSONArray.
     * @return the JSONArray.
     */
    protected JSONArray getTagsJSONArray() {
        return new JSONArray(tags);
    }

    /**
     * Set attributes.
     * @param key the String key for the attribute to set
     * @param attribute the Attribute
     */
    protected synchronized void setAttribute(String key, Attribute attribute) {
        attributes.put(key, attribute);
    }

    /**
     * Retrieve the Attribute for the given key.
     * @param key the key to retrieve a value.
     * @return the Attribute or null if no Attribute for given key
     */
    protected Attribute getAttribute(String key) {
        return attributes.get(key);
    }

    /**
     * Retrieve the Attributes as a JSONObject.
     * @return the JSONObject representing the custom attributes.
     * @throws JSONException if unable to parse an Attribute
     */
    protected JSONObject getAttributeJson() throws JSONException {
        JSONObject json = new JSONObject();
        for(String key: attributes.keySet()) {
            Attribute attribute = attributes.get(key);
            // Keys stored with a null Attribute serialize as JSON null.
            json.put(key, attribute != null ? attribute.toJson() : JSONObject.NULL);
        }
        return json;
    }

    /**
     * Clear the attributes.
     */
    protected void clearAttributes(){
        // The map is swapped first and each old Attribute then has its value nulled, so any caller
        // still holding an Attribute sees it cleared.
        Map<String, Attribute> oldAttributes = this.attributes;
        this.attributes = new HashMap<>();
        for(String key: oldAttributes.keySet()){
            Attribute oldAttribute = oldAttributes.get(key);
            if (oldAttribute != null) {
                oldAttribute.setValue(null);
            }
        }
    }

    /**
     * Returns a number for badge.
     *
     * @return number to display in badge
     */
    protected int getBadge() {
        return badge;
    }

    /**
     * Sets the badge number.
     *
     * @param badge number to display in badge
     */
    protected void setBadge(int badge) {
        this.badge = badge;
    }

    /**
     * Converts Device to json object.
     *
     * @return JSONObject representing device
     */
    protected JSONObject toJson() {
        final JSONObject jsonParams = new JSONObject();

        // The stored unique id is sent as advertiser_id; null ids go out as explicit JSON null so
        // the keys are always present.
        Object uniqueId = this.getUniqueId();
        Object userId = this.getUserId();
        Object androidId = this.getAndroidId(Carnival.getInstance().getApplicationContext());
        try {
            // putOpt drops null values, so notifications_allowed is always sent (0 or 1) but
            // disabled_geoip_tracking is omitted while unset.
            jsonParams.putOpt(JSON_KEY_DEVICE, new JSONObject()
                            .put(JSON_KEY_TOKEN, this.getToken())
                            .put(JSON_KEY_LOCALE, this.getLocale())
                            .put(JSON_KEY_TIME_ZONE, this.getTimeZone())
                            .put(JSON_KEY_HARDWARE_NAME, this.getHardwareName())
                            .put(JSON_KEY_HARDWARE_VERSION, this.getHardwareVersion())
                            .put(JSON_KEY_OS_NAME, this.getOsName())
                            .put(JSON_KEY_OS_VERSION, this.getOsVersion())
                            .put(JSON_KEY_SDK_VERSION, this.getSdkVersion())
                            .put(JSON_KEY_BADGE, this.getBadge())
                            .put(JSON_KEY_ADVERTISER_ID, uniqueId != null ? uniqueId : JSONObject.NULL)
                            .put(JSON_KEY_TAGS, this.getTagsJSONArray())
                            .put(JSON_KEY_ATTRIBUTES, this.getAttributeJson())
                            .put(JSON_KEY_APP_VERSION, this.getAppVersion())
                            .put(JSON_KEY_API_VERSION, Global.API_VERSION)
                            .put(JSON_KEY_USER_ID, userId != null ? userId : JSONObject.NULL)
                            .put(JSON_KEY_ANDROID_ID, androidId != null ? androidId : JSONObject.NULL)
                            .putOpt(JSON_KEY_NOTIFICATION_ENABLED, this.getNotificationsEnabled())
                            .putOpt(JSON_KEY_DISABLED_GEOIP, this.isGeoIpTrackingDisabled())
            );
        } catch (JSONException e) {
        }
        return jsonParams;
    }

    /**
     * Cache the current Device instance.
     * @return this device
     */
    protected Device cache() {
        // The registration log line appears only on the first cache with a known id; later calls
        // still replace the cached device.
        if (cachedDevice == null && !TextUtils.isEmpty(this.getDeviceId())) {
            Log.d("Carnival", "Device Registered with Carnival: " + this.getDeviceId());
        }
        cachedDevice = this;
        return cachedDevice;
    }

    /**
     * Get the path with device id for the Device API end point.
     *
     * @return path with device id for the Device API end point
     */
    protected String getPath() {
        // The device-specific paths return null when no device id exists, so callers must check
        // before building a URL. For id "abc" this gives "/v6/devices/abc.json".
        return hasDeviceId() ? String.format("/v%s/devices/%s.json", Global.API_VERSION, this.getDeviceId()) : null;
    }

    /**
     * Get the message path with device url and the type of content type you want to retrieve.
     *
     * @param format type of content you want to retrieve in HTML or JSON.
     * @return path with device id for the messages end point
     */
    protected String getMessagesPath(final ContentType format) {
        // The enum name is lowercased, so JSON gives "/v6/devices/<id>/messages.json".
        return hasDeviceId() ? String.format("/v%s/devices/%s/messages.%s", Global.API_VERSION, this.getDeviceId(), format.toString().toLowerCase()) : null;
    }

    /**
     * Get the path with device id for the messages end point in JSON.
     *
     * @return path with device id for the messages end point
     */
    protected String getMessagesPath() {
        return this.getMessagesPath(ContentType.JSON);
    }

    /**
     * Path to post Session.
     *
     * @return path appended to base url
     */
    protected String postSessionPath() {
        return hasDeviceId() ? String.format("/v%s/devices/%s/sessions.json", Global.API_VERSION, getDeviceId()) : null;
    }

    /**
     * Path to post Device.
     *
     * @return path appended to base url
     */
    protected String postPath() {
        // Needs no device id because this path is used to create the device.
        return String.format("/v%s/devices.json", Global.API_VERSION);
    }

    /**
     * Path to put Device.
     *
     * @return path appended to base url
     */
    protected String putPath() {
        return hasDeviceId() ? String.format("/v%s/devices/%s.json", Global.API_VERSION, getDeviceId()) : null;
    }

    /*
    * Retrieves the In App Message path for the device.
    *
    * @return the path
    */
    protected String getInAppMessagePath() {
        return hasDeviceId() ? String.format("/v%s/devices/%s/messages/in_app_message.json", Global.API_VERSION, getDeviceId()) : null;
    }

    /*
    * Retrieves the message path for the device.
    *
    * @return the path with message id
    */
    protected String getMessagePath(String messageId) {
        return hasDeviceId() ? String.format("/v%s/devices/%s/messages/%s.json", Global.API_VERSION, getDeviceId(), messageId) : null;
    }

    /**
     * GET message in payload.
     * @return the path with notification id
     */
    protected String getNotificationMessagePath(String notificationID) {
        return hasDeviceId() ? String.format("/v%s/devices/%s/notifications/%s/message.json", Global.API_VERSION, getDeviceId(), notificationID) : null;
    }

    /**
     * Retrieves the Message Mark As Read Path based on message ID.
     *
     * @param messageId Message Id
     * @return the path URL String
     */
    protected String postMessageMarkAsReadPath(String messageId) {
        return hasDeviceId() ? String.format("/v%s/devices/%s/messages/%s/mark_as_read.json", Global.API_VERSION, getDeviceId(), messageId)  : null;
    }

    /*
    * Retrieves the message mark as read path
    *
    * @return the path
    */
    protected String postMessagesMarkAsReadPath() {
        return hasDeviceId() ? String.format("/v%s/devices/%s/messages/mark_as_read.json", Global.API_VERSION, getDeviceId()) : null;
    }

    /*
    * Retrieves the unread message count path for the device id
    *
    * @return the path
    */
    protected String getMessageUnreadCountPath() {
        return hasDeviceId() ? String.format("/v%s/devices/%s/messages/unread_count.json", Global.API_VERSION, getDeviceId()) : null;
    }

    /**
     * Path to post Location.
     *
     * @return path appended to base url
     */
    protected String postLocationPath() {
        return hasDeviceId() ? String.format("/v%s/devices/%s/locations.json", Global.API_VERSION, getDeviceId()) : null;
    }

    /**
     * Checks if geoIp tracking is disabled. This may be null if not set.
     * @return the disabled boolean, null if not set.
     */
    @Nullable
    private Boolean isGeoIpTrackingDisabled() {
        return disabledGeoIpTracking;
    }

    protected void setDisabledGeoIpTracking(Boolean disabledGeoIpTracking) {
        this.disabledGeoIpTracking = disabledGeoIpTracking;
    }

    protected interface Attribute<T> {
        JSONObject toJson() throws JSONException;
        T getValue();
        void setValue(T value);
    }

    /**
     * The type name is the lowercase simple class name, e.g. Integer becomes "integer", matching
     * what setAttributes parses.
     */
    protected static final class GenericAttribute<T> implements Attribute<T> {
        private String type;
        private T value;

        public GenericAttribute(T value, Class<T> type) {
            this.value = value;
            this.type = type.getSimpleName().toLowerCase(Locale.ROOT);
        }

        @Override
        public JSONObject toJson() throws JSONException {
            final JSONObject json = new JSONObject();
            json.put(JSON_KEY_ATTRIBUTE_VALUE, value == null ? JSONObject.NULL : value);
            json.put(JSON_KEY_ATTRIBUTE_TYPE, type);
            return json;
        }

        @Override
        public T getValue() {
            return value;
        }

        @Override
        public void setValue(T value) {
            this.value = value;
        }
    }

    /**
     * Arrays with a "date" type are written back as epoch seconds; other element types are passed
     * to JSONArray unchanged.
     */
    protected static final class ArrayAttribute<T> implements Attribute<ArrayList<T>> {
        private String type;
        private ArrayList<T> value;

        public ArrayAttribute(ArrayList<T> values, Class<T> type) {
            this.value = values;
            this.type = type.getSimpleName().toLowerCase(Locale.ROOT);
        }

        @Override
        public JSONObject toJson() throws JSONException {
            final JSONObject json = new JSONObject();
            if (value == null) {
                json.put(JSON_KEY_ATTRIBUTE_VALUE, JSONObject.NULL);
            } else if ("date".equals(type)) {
                JSONArray valueJson = new JSONArray();
                ArrayList<Date> dateArray = (ArrayList<Date>) value;
                for (Date date : dateArray) {
                    // Milliseconds are divided down to whole seconds, so sub-second precision is
                    // lost on the way out.
                    valueJson.put(date.getTime() / 1000);
                }
                json.put(JSON_KEY_ATTRIBUTE_VALUE, valueJson);
            } else {
                JSONArray valueJson = new JSONArray(value);
                json.put(JSON_KEY_ATTRIBUTE_VALUE, valueJson);
            }

            json.put(JSON_KEY_ATTRIBUTE_TYPE, type);
            return json;
        }

        @Override
        public ArrayList<T> getValue() {
            return value;
        }

        @Override
        public void setValue(@Nullable ArrayList<T> value) {
            this.value = value;
        }
    }

    protected static final class DateAttribute implements Attribute<java.util.Date> {
        private Date value;
        public DateAttribute(Date value) {
            this.value = value;
        }


        @Override
        public JSONObject toJson() throws JSONException {
            final JSONObject json = new JSONObject();
            // Written as epoch seconds, the same unit setAttributes reads, so 1500000000000 ms
            // becomes 1500000000.
            json.put(JSON_KEY_ATTRIBUTE_VALUE, value == null ? JSONObject.NULL : value.getTime() / 1000);
            json.put(JSON_KEY_ATTRIBUTE_TYPE, "date");
            return json;
        }

        @Override
        public Date getValue() {
            return value;
        }

        @Override
        public void setValue(Date value) {
            this.value = value;
        }
    }

    protected enum ContentType {
        HTML, JSON
    }
}
