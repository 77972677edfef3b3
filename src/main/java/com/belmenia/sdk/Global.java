package com.belmenia.sdk;

/**
 * Shared constants for the SDK: extra keys, broadcast actions, the preferences file name and the
 * mutable service base URL.
 */
class Global {

    public static final String EXTRA_MESSAGE_URI = "EXTRA_MESSAGE_URI";

    /**
     * Not final so setBaseURL can change the endpoint at run time.
     */
    private static String BASE_URL = "https://devices.carnivalmobile.com";
    public static final String API_VERSION = "6";
    public static final String PLATFORM = "Android";
    public static final String SDK_VERSION = "2.16.1";

    public static final String LOG_TAG = "Carnival";
    public static final String CARNIVAL_MESSAGE_RECEIVED = "com.belmenia.MessageIntent";
    public static final String EXTRA_NOTIFICATION_ID = "_nid";
    public static final String CARNIVAL_MESSAGE = "com.carnivalmobile.jsonMessage";
    public static final String CARNIVAL_DISPLAY_STREAM = "com.carnivalmobile.DISPLAY_STREAM";
    /**
     * After the package name: the app's own signature permission, under which the in-app message
     * and display-stream broadcasts are sent and received, so that no other app's are.
     */
    public static final String BROADCAST_PERMISSION_SUFFIX = ".permission.C2D_MESSAGE";

    public static final String PREFS_KEY = "CorePushPrefs";

    public static final boolean DEBUG = false;

    protected static void setBaseURL(String baseURL) {
        // if the URL is changing we stop the singleton from running
        if(!BASE_URL.equalsIgnoreCase(baseURL)) {
            Carnival.stopEngine();
        }
        BASE_URL = baseURL;
    }

    protected static String getBaseURL() {
        return BASE_URL;
    }
}
