/*
 * Holds one inbox message and moves it between three forms: a JSON object from the server, an
 * Android Parcel, and Java fields. The JSON constructor and toJSON use the same keys and the same
 * date pattern, and the Parcel constructor reads fields in the order writeToParcel writes them.
 * Messages sort by creation time, and equality goes through hashCode. A static unread count is
 * shared by all instances, and a local broadcast goes out whenever that count changes.
 */
package com.belmenia.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Message implements Comparable<Message>, Parcelable {

    public static final String TYPE_PUSH = "push_message";
    public static final String TYPE_IMAGE = "image_message";
    public static final String TYPE_VIDEO = "video_message";
    public static final String TYPE_TEXT = "text_message";
    public static final String TYPE_LINK = "link_message";
    public static final String TYPE_FAKE_CALL_MESSAGE = "fake_call_message";
    /**
     * Shared by every instance and changed only through setUnreadMessageCount, so the change
     * broadcast stays in step with the value.
     */
    private static int unreadMessageCount = 0;
    private String title;
    private String messageID;
    private String text;
    private String appId;
    private String type;
    private String contentURL;
    private String imageURL;
    private String mediaURL;
    private boolean read;
    private boolean shareable;
    private String foregroundColour;
    private String backgroundColour;
    private ArrayList<String> notifications;
    private Date createdAt;
    /**
     * Custom string attributes from the "custom" JSON object. They travel in JSON and in the
     * Parcel, but they are not part of hashCode or equals.
     */
    private HashMap<String, String> attributes = new HashMap<>();

    /**
     * Fills fixed sample values. messageID and appId stay null, so toJSON leaves out the "id" and
     * "app_id" keys, because JSONObject.put with a null value removes the key.
     */
    protected Message() {
        this.title = "Title";
        this.messageID = null;
        this.text = "Lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots of text";
        this.appId = null;
        this.type = "text";
        this.contentURL = null;
        this.imageURL = "http://www.gravatar.com/avatar/00000000000000000000000000000000.png";
        this.mediaURL = imageURL;
        this.shareable = false;
        this.foregroundColour = "ffffff";
        this.backgroundColour = "000000";
        this.notifications = new ArrayList<>();
        this.createdAt = new Date();
        this.attributes = new HashMap<>();
        this.attributes.put("Test", "Test Value");
        this.attributes.put("Test2", "Test Value 2");
    }

    /**
     * Throws JSONException if the string is not a valid JSON object, before any field is set.
     */
    protected Message(String json) throws JSONException {
        this(new JSONObject(json));
    }

    /**
     * optString returns "" for a missing key, so these string fields end up empty rather than null
     * when the server leaves them out.
     */
    protected Message(JSONObject message) {
        notifications = new ArrayList<>();
        title = message.optString("title");
        messageID = message.optString("id");

        // isNull is true for both a missing key and a JSON null, and both cases give text "". A
        // JSON null therefore never goes through optString.
        if (!message.isNull("text")) {
            text = message.optString("text");
        } else {
            text = "";
        }

        appId = message.optString("app_id");

        type = message.optString("type");

        contentURL = message.optString("url");

        imageURL = message.optString("card_image_url");

        mediaURL = message.optString("card_media_url");

        // optBoolean defaults to false here and on the "is_read" line, so a missing flag means not
        // shareable and unread.
        shareable = message.optBoolean("share", false);

        foregroundColour = message.optString("fg");
        backgroundColour = message.optString("bg");

        read = message.optBoolean("is_read");

        // If "custom" is absent, setAttributes does nothing and the empty map from the field
        // initialiser stays in place.
        setAttributes(message.optJSONObject("custom"));
        String createdString = message.optString("created_at");
        // The pattern has no zone, so the time is read in the device's default zone. If parsing
        // fails, including a missing key that gives "", createdAt becomes the epoch (0 ms), and
        // such messages sort first in compareTo.
        SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        try {
            createdAt = simpleFormat.parse(createdString);
        } catch (ParseException e) {
            createdAt = new Date(0);
        }

        // Each element is expected to be an object with an "id". Only those ids are kept, in array
        // order.
        JSONArray notifications = message.optJSONArray("notifications");

        if (notifications != null) {
            for (int i = 0; i < notifications.length(); i++) {
                String nid = notifications.optJSONObject(i).optString("id");
                this.notifications.add(nid);
            }
        }
    }

    /**
     * Writes the same keys the JSON constructor reads. If a JSONException occurs, it is logged and
     * the object built so far is returned.
     */
    protected JSONObject toJSON() {
        JSONObject json = new JSONObject();

        try {
            JSONArray notifications = new JSONArray();
            json.put("title", title);
            json.put("id", messageID);
            json.put("text", text);
            json.put("app_id", appId);
            json.put("type", type);
            json.put("url", contentURL);
            json.put("card_image_url", imageURL);
            json.put("card_media_url", mediaURL);
            json.put("bg", backgroundColour);
            json.put("fg", foregroundColour);
            json.put("is_read", read);
            json.put("share", shareable);
            // Milliseconds are dropped by this pattern. A createdAt of 12:00:00.750 is written as
            // "…T12:00:00", so a JSON round trip loses 750 ms, unlike the Parcel path.
            json.put("created_at", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(createdAt));
            JSONObject attrs = new JSONObject();
            for (String key : attributes.keySet()) {
                attrs.put(key, attributes.get(key));
            }
            json.put("custom", attrs);
            for (String s : this.notifications) {
                JSONObject obj = new JSONObject();
                obj.put("id", s);
                notifications.put(obj);
            }
            json.put("notifications", notifications);

        } catch (JSONException e) {
            Log.e(Message.class.getSimpleName(), "Error building json: " + e.getLocalizedMessage());
        }

        return json;
    }

    /**
     * Reads must follow writeToParcel exactly: ten strings with mediaURL before imageURL, two flag
     * bytes, the notification list, the time in milliseconds, then the map. Swapping any two reads
     * would put values into the wrong fields.
     */
    private Message(Parcel in) {
        title = in.readString();
        messageID = in.readString();
        text = in.readString();
        appId = in.readString();
        type = in.readString();
        contentURL = in.readString();
        mediaURL = in.readString();
        imageURL = in.readString();
        foregroundColour = in.readString();
        backgroundColour = in.readString();
        // Booleans are stored as single bytes, and any non-zero byte reads as true.
        shareable = in.readByte() != 0x00;
        read = in.readByte() != 0x00;
        notifications = new ArrayList<>();
        in.readStringList(notifications);
        createdAt = new Date(in.readLong());
        attributes = in.readHashMap(String.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(messageID);
        dest.writeString(text);
        dest.writeString(appId);
        dest.writeString(type);
        dest.writeString(contentURL);
        dest.writeString(mediaURL);
        dest.writeString(imageURL);
        dest.writeString(foregroundColour);
        dest.writeString(backgroundColour);
        dest.writeByte((byte) (shareable ? 0x01 : 0x00));
        dest.writeByte((byte) (read ? 0x01 : 0x00));
        dest.writeStringList(notifications);
        // Stores the full millisecond value, so a Parcel round trip keeps the exact creation time.
        dest.writeLong(createdAt.getTime());
        dest.writeMap(attributes);
    }

    /**
     * @return the message Title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the id of the message
     */
    public String getMessageID() {
        return messageID;
    }

    /**
     * @return the content URL of the message
     */
    public String getContentURL() {
        return this.contentURL;
    }

    /**
     * @return the URL containing the image to display on the message card
     */
    public String getImageURL() {
        // Returns "" instead of null so callers can use the URL without a null check.
        return imageURL == null ? "" : imageURL;
    }

    /**
     * @return the body of the message
     */
    public String getText() {
        return text;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * @return the type attribute of the message
     */
    public String getType() {
        return type;
    }

    /**
     * @return the media URL of the message
     */
    public String getMediaURL() {
        return mediaURL;
    }

    /**
     * @return whether or not the message is shareable
     */
    public boolean isShareable() {
        return shareable;
    }

    protected String getForegroundColour() {
        return foregroundColour;
    }

    protected String getBackgroundColour() {
        return backgroundColour;
    }

    /** *
     * @return whether the message has been read or not.
     */
    public boolean isRead() {
        return read;
    }

    /**
     *
     * @return the map of attributes associated with the message
     */
    public HashMap<String, String> getAttributes() {return attributes;}

    protected void setRead(boolean read) {
        this.read = read;
    }

    /**
     * Calls WebServicesHelper.getMessageUnreadCount, then returns whatever the static field holds
     * at that moment.
     */
    protected static int getUnreadMessageCount() {

        WebServicesHelper.getMessageUnreadCount();
        return unreadMessageCount;
    }

    /**
     * Broadcasts only when the value differs and an application context exists. For example, going
     * from 3 to 5 sends an update carrying 5, while setting 5 again sends nothing. The field is
     * stored either way.
     */
    protected static void setUnreadMessageCount(int unreadMessageCount) {
        Context context = Carnival.getInstance().getApplicationContext();

        //The parameter shadows the static field, so the field is qualified with the class name
        if (Message.unreadMessageCount != unreadMessageCount && context != null) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
            Intent i = new Intent(Carnival.ACTION_MESSAGE_COUNT_UPDATE);
            i.putExtra(Carnival.EXTRA_UNREAD_MESSAGE_COUNT, unreadMessageCount);
            broadcastManager.sendBroadcast(i);
        }

        Message.unreadMessageCount = unreadMessageCount;
    }

    protected ArrayList<String> getNotifications() {
        return notifications;
    }

    /**
     * Orders by creation time, oldest first. If either date is null, the two compare as 0.
     */
    @Override
    public int compareTo(@NonNull Message another) {
        return (getCreatedAt() != null && another.getCreatedAt() != null)
                ? getCreatedAt().compareTo(another.getCreatedAt())
                : 0;
    }

    /**
     * True for the same instance, or for another Message with an equal hashCode. Attributes play
     * no part because hashCode leaves them out.
     */
    @Override
    public boolean equals(Object obj) {
        boolean equal = true;

        if (obj == null || !(obj instanceof Message)) {
            equal = false;
        } else {
            if (obj != this && hashCode() != obj.hashCode()) {
                equal = false;
            }
        }

        return equal;
    }

    /**
     * Combines every field except attributes in the usual 17/31 pattern, with 0 for null fields
     * and 1/0 for booleans.
     */
    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + (title == null ? 0 : title.hashCode());
        result = 31 * result + (messageID == null ? 0 : messageID.hashCode());
        result = 31 * result + (text == null ? 0 : text.hashCode());
        result = 31 * result + (appId == null ? 0 : appId.hashCode());
        result = 31 * result + (type == null ? 0 : type.hashCode());
        result = 31 * result + (contentURL == null ? 0 : contentURL.hashCode());
        result = 31 * result + (mediaURL == null ? 0 : mediaURL.hashCode());
        result = 31 * result + (imageURL == null ? 0 : imageURL.hashCode());
        result = 31 * result + (foregroundColour == null ? 0 : foregroundColour.hashCode());
        result = 31 * result + (backgroundColour == null ? 0 : backgroundColour.hashCode());
        result = 31 * result + (shareable ? 1 : 0);
        result = 31 * result + (read ? 1 : 0);
        result = 31 * result + (notifications == null ? 0 : notifications.hashCode());
        result = 31 * result + (createdAt != null ? createdAt.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Replaces the map only when a JSON object is given. Each value is read with getString, and a
     * key whose read throws is skipped after its stack trace is printed.
     */
    protected void setAttributes(JSONObject contents) {
        if (contents != null) {
            HashMap<String, String> map = new HashMap<>();
            Iterator<String> iterator = contents.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    map.put(key, contents.getString(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            attributes = map;
        }
    }

    /**
     * Used by Android to rebuild a Message from a Parcel through the private Parcel constructor.
     */
    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
