/*
 * Runs the SDK's backend calls, most of them queued on one shared single-thread executor so they
 * run one at a time in submission order and give back a Future. Nearly every task starts with
 * getDevice, which returns the cached Device or registers one, then builds a device-specific path
 * and calls a lazily created ApiClient. Replies update the shared unread message count and the
 * cached Device. Results go to an optional ResponseHandler, and RequestRunnable turns thrown
 * exceptions into onFailure calls. shutdown drops queued work and swaps in a fresh executor.
 */
package com.belmenia.sdk;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.belmenia.sdk.vendor.okhttp.OkHttpClient;
import com.belmenia.sdk.vendor.okhttp.Request;
import com.belmenia.sdk.vendor.okhttp.Response;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WebServicesHelper {

    private static final String TAG = WebServicesHelper.class.getSimpleName();
    /**
     * One worker thread, so queued requests never overlap and run in the order submitted; not
     * final because shutdown replaces it.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(1);
    /**
     * Created on first use by getApiClient from the Carnival instance's app key, then reused for
     * every later request.
     */
    private static ApiClient apiClient;
    /**
     * Assigned each time the startEngine task runs and used there to register for a push token.
     */
    private static GoogleCloudMessaging gcm;

    private WebServicesHelper() {
        // Empty Constructor
    }

    /**
     * Fetches the device's messages as HTML on the executor and passes the body to the handler
     * with status 200. A non-2xx reply from getHtml reaches the handler through RequestRunnable as
     * onFailure.
     */
    protected static Future getStreamHtml(final @Nullable ResponseHandler<String> responseHandler) {
        return executor.submit(new RequestRunnable<String>(responseHandler) {
            @Override
            void safeRun(@Nullable ResponseHandler<String> responseHandler) throws IOException {
                final Device device = getDevice();
                final String url = Global.getBaseURL() + device.getMessagesPath(Device.ContentType.HTML);
                final String html = getHtml(url);
                if (responseHandler != null) {
                    responseHandler.onSuccess(HttpURLConnection.HTTP_OK, html);
                }
            }
        });
    }

    private static ApiClient getApiClient() {
        if (apiClient == null) {
            apiClient = new ApiClient(Carnival.getInstance().getAppKey());
        }
        return apiClient;
    }

    protected static void shutdown() {
        // discards pending tasks and starts a fresh executor
        executor.shutdownNow();
        // The field is reassigned so later submissions go to the new pool; a shut-down pool
        // rejects new tasks.
        executor = Executors.newFixedThreadPool(1);
    }

    /**
     * Synchronous GET that blocks the calling thread. It takes headers from the ApiClient's
     * request builder but uses a new OkHttpClient for each call.
     */
    protected static String getHtml(@NonNull String url) throws IOException {
        Request request = getApiClient().getBuilder()
                .method("GET", null)
                .addHeader("Accept", "text/html")
                .url(url)
                .build();

        OkHttpClient client = new OkHttpClient();
        Response response = client.newCall(request).execute();
        // Any status outside 200..299, such as 304 or 404, closes the body so the connection is
        // released, then throws HttpResponseException with the code and message.
        if (response.code() < 200 || response.code() > 299) {
            response.body().close();
            throw new HttpResponseException(response.code(), response.message());
        }
        // When the server sends this header, it updates the shared unread count before the body is
        // read. The value is parsed as a decimal integer, so "3" sets the count to 3.
        String unreadCount = response.header("X-CARNIVAL-UNREAD-COUNT");
        if (!TextUtils.isEmpty(unreadCount)) {
            Message.setUnreadMessageCount(Integer.parseInt(unreadCount));
        }

        // string() reads the whole body into memory and closes it.
        return response.body().string();
    }

    /**
     * Sets the tags on the device from getDevice, PUTs the full device JSON and caches the
     * server's reply as a new Device. The handler therefore receives the server's version, not the
     * locally edited object.
     */
    protected static Future setTags(@NonNull final List<String> tags, @Nullable final ResponseHandler<Device> responseHandler) {
        return executor.submit(new RequestRunnable<Device>(responseHandler) {
            @Override
            public void safeRun(ResponseHandler<Device> responseHandler) throws IOException {
                Device device = getDevice();
                device.setTags(tags);
                JSONObject json = getApiClient().put(device.putPath(), device.toJson());
                device = new Device(json).cache();

                if (responseHandler != null) {
                    responseHandler.onSuccess(HttpURLConnection.HTTP_OK, device);
                }
            }
        });
    }

    /**
     * Makes no request of its own: the device comes from getDevice, which only goes to the network
     * when nothing is cached.
     */
    protected static Future getTags(@Nullable final ResponseHandler<Device> responseHandler) {
        return executor.submit(new RequestRunnable<Device>(responseHandler) {
            @Override
            public void safeRun(ResponseHandler<Device> responseHandler) throws IOException {
                Device device = getDevice();

                if (responseHandler != null) {
                    responseHandler.onSuccess(HttpURLConnection.HTTP_OK, device);
                }
            }
        });
    }

    protected static Future putAttributesOnDevice(final @NonNull String key,
                                                  final @NonNull Device.Attribute value,
                                                  final @Nullable ResponseHandler<Device> responseHandler) {
        return executor.submit(new RequestRunnable<Device>(responseHandler) {

            @Override
            void safeRun(@Nullable ResponseHandler<Device> responseHandler) throws IOException {
                // Called only so the device is registered and cached before the PUT; the returned
                // value is unused.
                getDevice();
                // A fresh Device carrying just this attribute is sent, not the cached one.
                // putDevice then caches the server's reply and returns it to the handler.
                Device newDevice = new Device();
                newDevice.setAttribute(key, value);

                newDevice = putDevice(newDevice);

                if (responseHandler != null) {
                    responseHandler.onSuccess(HttpURLConnection.HTTP_OK, newDevice);
                }
            }
        });
    }

    protected static Future getMessageFromNotificationId(final @NonNull String notificationId,
                                                         final @Nullable ResponseHandler<Message> responseHandler) {
        return executor.submit(new RequestRunnable<Message>(responseHandler) {
            @Override
            void safeRun(@Nullable ResponseHandler<Message> responseHandler) throws IOException {
                Device device = getDevice();
                JSONObject json = getApiClient().get(device.getNotificationMessagePath(notificationId));

                try {
                    JSONObject messageJSON;
                    // unread_count is optional in this reply; when present it updates the shared
                    // count.
                    if (json.has("unread_count")) {
                        Integer unreadCount = json.getInt("unread_count");
                        Message.setUnreadMessageCount(unreadCount);
                    }
                    if (json.has("message")) {
                        messageJSON = json.getJSONObject("message");
                        Message message = new Message(messageJSON);
                        // A push-type message gives onSuccess with a null message, the same result
                        // as a reply without a message. Callers get a Message object only for
                        // other types.
                        if (Message.TYPE_PUSH.equals(message.getType())) {
                            if (responseHandler != null) {
                                responseHandler.onSuccess(HttpURLConnection.HTTP_OK, null);
                            }
                        } else {
                            if (responseHandler != null) {
                                responseHandler.onSuccess(HttpURLConnection.HTTP_OK, message);
                            }
                        }
                    } else {
                        if (responseHandler != null) {
                            responseHandler.onSuccess(HttpURLConnection.HTTP_OK, null);
                        }
                    }
                } catch (JSONException e) {
                    if (responseHandler != null) {
                        // A parse failure after a successful request is reported through onFailure
                        // with status 200.
                        responseHandler.onFailure(HttpURLConnection.HTTP_OK, new Error(e));
                    }
                }
            }
        });
    }

    protected static Future getInAppMessage(@Nullable final ResponseHandler<Message> responseHandler) {
        return executor.submit(new RequestRunnable<Message>(responseHandler) {
            @Override
            void safeRun(@Nullable ResponseHandler<Message> responseHandler) throws IOException {
                Device device = getDevice();

                JSONObject json = getApiClient().get(device.getInAppMessagePath());
                JSONObject messageJSON;
                try {
                    // Unlike the notification lookup, unread_count is required here. A reply
                    // without it throws JSONException and goes to onFailure before the message is
                    // read.
                    Integer unreadCount = json.getInt("unread_count");
                    Message.setUnreadMessageCount(unreadCount);
                    // isNull is true both for a missing key and for an explicit JSON null, and
                    // either case gives onSuccess with a null Message.
                    if (!json.isNull("message")) {
                        messageJSON = json.getJSONObject("message");
                        Message message = new Message(messageJSON);
                        if (responseHandler != null) {
                            responseHandler.onSuccess(HttpURLConnection.HTTP_OK, message);
                        }
                    } else {
                        if (responseHandler != null) {
                            responseHandler.onSuccess(HttpURLConnection.HTTP_OK, null);
                        }
                    }
                } catch (JSONException e) {
                    if (responseHandler != null) {
                        responseHandler.onFailure(HttpURLConnection.HTTP_OK, new Error(e));
                    }
                }
            }
        });
    }

    protected static Future getMessage(final @NonNull String messageId,
                                       final @Nullable ResponseHandler<Message> responseHandler) {
        return executor.submit(new RequestRunnable<Message>(responseHandler) {
            @Override
            void safeRun(@Nullable ResponseHandler<Message> responseHandler) throws IOException {
                Device device = getDevice();

                JSONObject object = getApiClient().get(device.getMessagePath(messageId));
                JSONObject messageJSON;
                try {
                    // A reply without a message object fails with onFailure status 200. This path
                    // leaves the unread count unchanged.
                    messageJSON = object.getJSONObject("message");
                    Message message = new Message(messageJSON);
                    if (responseHandler != null) {
                        responseHandler.onSuccess(HttpURLConnection.HTTP_OK, message);
                    }
                } catch (JSONException e) {
                    if (responseHandler != null) {
                        responseHandler.onFailure(HttpURLConnection.HTTP_OK, new Error(e));
                    }
                }
            }
        });
    }

    protected static Future getMessages(@Nullable final ResponseHandler<ArrayList<Message>> responseHandler) {
        return executor.submit(new RequestRunnable<ArrayList<Message>>(responseHandler) {
            @Override
            void safeRun(@Nullable ResponseHandler<ArrayList<Message>> responseHandler) throws IOException {
                Device device = getDevice();

                JSONObject json = getApiClient().get(device.getMessagesPath());
                // A reply without the messages array is a failure, as a malformed reply is.
                JSONArray messagesJson = json.optJSONArray("messages");
                if (messagesJson == null) {
                    throw new IOException("Malformed reply: no messages");
                }
                // optInt yields 0 when unread_count is missing or not a number, so such a reply
                // sets the shared count to 0.
                Integer unreadCount = json.optInt("unread_count");
                Message.setUnreadMessageCount(unreadCount);

                ArrayList<Message> messages = new ArrayList<Message>(messagesJson.length());
                for (int i = 0; i < messagesJson.length(); i++) {
                    // optJSONObject returns null for an entry that is not an object, and that null
                    // goes to the Message constructor as is.
                    messages.add(new Message(messagesJson.optJSONObject(i)));
                }

                if (responseHandler != null) {
                    responseHandler.onSuccess(HttpURLConnection.HTTP_OK, messages);
                }
            }
        });
    }

    /**
     * A plain Runnable with no handler. The session is serialized on the worker thread when the
     * task runs, not when it is submitted.
     */
    protected static Future postSession(@NonNull final Session session) {
        return executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject sessionJson = session.toJson();
                    Device device = getDevice();
                    getApiClient().post(device.postSessionPath(), sessionJson);

                    // Only clear session if a IOException was not thrown from above
                    Session.clearCache();
                } catch (IOException ignored) {
                    // Do not clear the session cache
                }
            }
        });
    }

    /**
     * Refreshes only the shared unread count. With no handler to report to, a parse failure is
     * logged and an IOException is dropped.
     */
    protected static Future getMessageUnreadCount() {
        return executor.submit(new Runnable() {

            @Override
            public void run() {
                try {
                    Device device = getDevice();
                    JSONObject json = getApiClient().get(device.getMessageUnreadCountPath());
                    if (json != null) {
                        try {
                            int unreadCount = json.getInt("unread_count");
                            Message.setUnreadMessageCount(unreadCount);
                        } catch (JSONException e) {
                            Log.w("Carnival", "Unable to retrieve unread Message count.");
                        }
                    }
                } catch (IOException ignored) {

                }
            }
        });
    }

    protected static Future postMessagesMarkAsRead(@NonNull final List<Message> messages,
                                                   @Nullable final ResponseHandler<Void> handler) {
        return executor.submit(new RequestRunnable<Void>(handler) {
            @Override
            void safeRun(@Nullable ResponseHandler<Void> handler) throws IOException {
                // The body is {"message_ids": [...]} with one id per message, in list order. The
                // array is attached before it is filled; this works because the JSONObject keeps a
                // reference to the array, so later puts still appear in the body.
                JSONObject rootObject = new JSONObject();
                try {
                    JSONArray messagesJson = new JSONArray();
                    rootObject.put("message_ids", messagesJson);
                    for (Message message : messages) {
                        messagesJson.put(message.getMessageID());
                    }
                } catch (JSONException ignored) {

                }
                Device device = getDevice();
                JSONObject object = getApiClient().post(device.postMessagesMarkAsReadPath(), rootObject);
                // A reply without unread_count is only logged. The handler still gets success
                // because the POST itself completed.
                try {
                    int unreadCount = object.getInt("unread_count");
                    Message.setUnreadMessageCount(unreadCount);
                } catch (JSONException e) {
                    Log.w("Carnival", "Unable to update unread Message count.");
                }
                if (handler != null) {
                    handler.onSuccess(HttpURLConnection.HTTP_OK, null);
                }
            }
        });
    }

    protected static Future postMessageMarkAsRead(@NonNull final String messageId) {
        // Built with no handler, so RequestRunnable drops any failure. The null check below covers
        // post returning no JSON.
        return executor.submit(new RequestRunnable<Void>() {
            @Override
            void safeRun(@Nullable ResponseHandler<Void> handler) throws IOException {
                Device device = getDevice();
                JSONObject json = getApiClient().post(device.postMessageMarkAsReadPath(messageId));
                if (json != null) {
                    try {
                        Integer unreadCount = json.getInt("unread_count");
                        Message.setUnreadMessageCount(unreadCount);
                    } catch (JSONException e) {
                        Log.w("Carnival", "Unable to update unread Message count.");
                    }
                }
            }
        });
    }

    protected static Future deleteMessage(final @NonNull String messageId,
                                          final @Nullable ResponseHandler<Void> responseHandler) {
        return executor.submit(new RequestRunnable<Void>(responseHandler) {
            @Override
            void safeRun(@Nullable ResponseHandler<Void> responseHandler) throws IOException {
                Device device = getDevice();

                // The reply body is ignored, so a delete does not refresh the unread count.
                getApiClient().delete(device.getMessagePath(messageId));
                if (responseHandler != null) {
                    responseHandler.onSuccess(HttpURLConnection.HTTP_OK, null);
                }
            }
        });
    }

    /**
     * Async wrapper that runs the synchronous getDevice on the executor and passes its result to
     * the handler.
     */
    protected static Future getDevice(ResponseHandler<Device> responseHandler) {
        return executor.submit(new RequestRunnable<Device>(responseHandler) {
            @Override
            void safeRun(@Nullable ResponseHandler<Device> handler) throws IOException  {
                Device device = getDevice();
                if (handler != null) {
                    handler.onSuccess(HttpURLConnection.HTTP_OK, device);
                }
            }
        });
    }

    /**
     * Resolution order: the cached Device first. Otherwise a new Device that already has an id is
     * looked up, and created on 404, by findOrCreateDevice; one without an id is created by
     * postDevice. The lock serializes callers from different threads, including direct calls made
     * outside the executor.
     */
    protected synchronized static Device getDevice() throws IOException {
        Device device;
        if (Device.fromCache() != null) {
            device = Device.fromCache();
        } else {
            Device newDevice = new Device();
            if (newDevice.hasDeviceId()) {
                device = findOrCreateDevice(newDevice);
            } else {
                device = postDevice(newDevice);
            }
        }
        return device;
    }

    /**
     * putDevice, postDevice and findOrCreateDevice end the same way: a non-empty project_id in the
     * reply updates the GCM project id, and the reply becomes the cached Device that is returned.
     */
    protected static Device putDevice(@NonNull final Device device) throws IOException {
        JSONObject json = getApiClient().put(device.putPath(), device.toJson());
        updateProjectId(json.optString("project_id"));
        return new Device(json).cache();
    }

    protected static Device postDevice(@NonNull final Device device) throws IOException {
        JSONObject json = getApiClient().post(device.postPath(), device.toJson());
        updateProjectId(json.optString("project_id"));
        return new Device(json).cache();
    }

    protected static Device findOrCreateDevice(@NonNull Device device) throws IOException {
        Device result;
        try {
            JSONObject json = getApiClient().get(device.getPath());
            updateProjectId(json.optString("project_id"));
            result = new Device(json).cache();
        } catch (HttpResponseException e) {
            if (e.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                result = postDevice(device);
            } else {
                throw e;
            }
        }
        return result;
    }

    /**
     * optString gives no text when project_id is absent; this check then skips the update, so the
     * stored project id is kept.
     */
    private static void updateProjectId(@Nullable String projectId){
        if (!TextUtils.isEmpty(projectId)){
            GCMHelper.setGcmProjectId(projectId);
        }
    }

    /**
     * Sets the unique id on the device and PUTs its full JSON. Unlike putDevice, the reply is
     * neither cached nor checked for a project id, and with no handler, failures are dropped.
     */
    protected static Future putUniqueId(@NonNull final String uniqueId) {
        return executor.submit(new RequestRunnable<Void>() {
            @Override
            void safeRun(@Nullable ResponseHandler<Void> handler) throws IOException  {
                Device device = getDevice();
                device.setUniqueId(uniqueId);
                getApiClient().put(device.putPath(), device.toJson());
            }
        });
    }

    /**
     * Uses execute, not submit, so no Future is returned. Device registration runs first because
     * the GCM project id it needs is stored by updateProjectId from device replies. If either the
     * device or the project id is missing, the task stops.
     */
    protected static void startEngine(final @NonNull Context context) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Device device = null;
                try {
                    device = getDevice();
                } catch (IOException e) {
                    Log.e("Carnival", "Carnival Registration Error " + e.getMessage());
                }

                final String projectId = GCMHelper.getGcmProjectId();
                if (device == null || TextUtils.isEmpty(projectId)) {
                    return;
                }

                try {
                    // Check device for Play Services APK.
                    boolean playServicesExist = GCMHelper.checkPlayServices(context);
                    // The GCM instance is obtained even when Play Services are missing, but
                    // register is only called when they are present.
                    gcm = GoogleCloudMessaging.getInstance(context);

                    if (playServicesExist) {
                        String token = gcm.register(projectId);
                        Log.d("Carnival", "Device registered with GCM");

                        // The token is PUT only when it differs from the device's stored one, for
                        // example when no token is stored yet or GCM returns a new one.
                        if (!TextUtils.equals(device.getToken(), token)) {
                            device.setToken(token);
                            putGCMToken();
                        }
                    }
                } catch (IOException e) {
                    Log.e("Carnival", "GCM Registration Error " + e.getMessage());
                }
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread and PUTs the full JSON of whatever getDevice
     * returns.
     */
    protected static void putGCMToken() throws IOException {
        Device device = getDevice();
        getApiClient().put(device.putPath(), device.toJson());
    }

    /**
     * Geocoding and JSON building run on the calling thread before submission, and
     * Geocoder.getFromLocation is a blocking lookup. Only the POST runs on the executor.
     */
    protected static Future postLocation(final @NonNull Location location) {
        final JSONObject jsonContainer = new JSONObject();
        final JSONObject jsonObject = new JSONObject();

        List<Address> geocodeResults = new ArrayList<Address>();
        try {
            // With no geocoder or no application context, the list stays empty and the body
            // carries only coordinates and time; a geocoding IOException has the same result.
            if (Geocoder.isPresent() && Carnival.getInstance().getApplicationContext() != null) {
                Geocoder geocoder = new Geocoder(Carnival.getInstance().getApplicationContext());
                geocodeResults = geocoder.getFromLocation(location.getLatitude(),
                        location.getLongitude(),
                        1);
            }
        } catch (IOException ignored) {}

        try {
            jsonContainer.putOpt("location", jsonObject);
            // Coordinates are sent as strings. The time is sent in whole seconds: getTime is in
            // milliseconds, so 1500 ms becomes 1.
            jsonObject.put("latitude", Double.toString(location.getLatitude()));
            jsonObject.put("longitude", Double.toString(location.getLongitude()));
            jsonObject.put("date", location.getTime() / 1000);

            if (geocodeResults.size() > 0) {
                Address address = geocodeResults.get(0);
                String city = address.getLocality();
                // When locality is empty, the sub-admin area is used as the city.
                if (TextUtils.isEmpty(city)) {
                    city = address.getSubAdminArea();
                }
                // putOpt skips null values, so address parts the geocoder lacks are left out of
                // the body rather than sent as null.
                jsonObject.putOpt("city", city);
                jsonObject.putOpt("country", address.getCountryName());
                jsonObject.putOpt("state", address.getAdminArea());
            }
        } catch (JSONException ignored) {

        }

        return executor.submit(new RequestRunnable<Void>() {
            @Override
            void safeRun(@Nullable ResponseHandler<Void> handler) throws IOException {
                Device device = getDevice();
                getApiClient().post(device.postLocationPath(), jsonContainer);
            }
        });
    }

    protected static Future putGeoIpEnabled(final boolean isEnabled,
                                            final @Nullable ResponseHandler<Void> responseHandler) {
        return executor.submit(new RequestRunnable<Void>(responseHandler) {
            @Override
            void safeRun(@Nullable ResponseHandler<Void> handler) throws IOException {
                Device device = getDevice();
                // Stores the inverse flag, so enabling sends disabled = false. putDevice then PUTs
                // the full device and caches the reply.
                device.setDisabledGeoIpTracking(!isEnabled);
                putDevice(device);

                if (responseHandler != null) {
                    responseHandler.onSuccess(HttpURLConnection.HTTP_OK, null);
                }
            }
        });
    }

    protected static Future putUserId(final @Nullable String userId,
                                      final @Nullable Carnival.CarnivalHandler<Void> handler) {
        // A plain Runnable that reports through CarnivalHandler, which takes no status code. Any
        // IOException becomes onFailure.
        return executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Device device = getDevice();
                    device.setUserId(userId);
                    getApiClient().put(device.putPath(), device.toJson());
                    if (handler != null) {
                        handler.onSuccess(null);
                    }
                } catch (IOException e) {
                    if (handler != null) {
                        handler.onFailure(new Error(e));
                    }
                }
            }
        });
    }

    protected static Future removeAttribute(final @NonNull String key,
                                            final @Nullable ResponseHandler<Void> responseHandler) {
        return executor.submit(new RequestRunnable<Void>(responseHandler) {
            @Override
            void safeRun(ResponseHandler<Void> responseHandler) throws IOException {
                Device device = getDevice();

                // The cached device is checked first, so a key it lacks is reported with status -1
                // and no request is made.
                Device.Attribute existingAttribute = device.getAttribute(key);
                if (existingAttribute != null) {
                    // Removal is sent as the key with a null String value on an otherwise fresh
                    // Device, and the reply replaces the cached device.
                    Device.Attribute removedAttribute = new Device.GenericAttribute<String>(null, String.class);
                    Device newDevice = new Device();
                    newDevice.setAttribute(key, removedAttribute);
                    putDevice(newDevice);

                    if (responseHandler != null) {
                        responseHandler.onSuccess(HttpURLConnection.HTTP_OK, null);
                    }
                } else {
                    if (responseHandler != null) {
                        responseHandler.onFailure(-1, new Error("Attribute '" + key + "' not found on this device."));
                    }
                }
            }
        });
    }

    /**
     * Base for handler-based tasks: subclasses put their work in safeRun. run maps
     * HttpResponseException to onFailure with the server's status and any other IOException to
     * status 0, so handlers can tell a server error from a network failure. Other exceptions are
     * not caught here.
     */
    protected static abstract class RequestRunnable<T> implements Runnable {

        private final ResponseHandler<T> responseHandler;

        /**
         * With no handler, every failure is dropped.
         */
        public RequestRunnable() {
            responseHandler = null;
        }

        public RequestRunnable(@Nullable ResponseHandler<T> handler) {
            responseHandler = handler;
        }

        @Override
        public void run() {
            try {
                safeRun(responseHandler);
            } catch (HttpResponseException e) {
                if (responseHandler != null) {
                    responseHandler.onFailure(e.getStatusCode(), new Error(e));
                }
            } catch (IOException e) {
                if (responseHandler != null) {
                    responseHandler.onFailure(0, new Error(e));
                }
            }
        }

        /**
         * Receives the handler passed to the constructor, which may be null.
         */
        abstract void safeRun(@Nullable ResponseHandler<T> handler) throws IOException;
    }


    /**
     * In this class onSuccess always gets status 200. onFailure gets the HTTP status, 0 for I/O
     * errors, 200 for JSON parse errors, or -1 for a missing attribute.
     */
    protected interface ResponseHandler<T> {

        void onSuccess(int statusCode, T responseModel);

        void onFailure(int statusCode, Error error);
    }
}
