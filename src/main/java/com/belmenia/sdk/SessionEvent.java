/*
 * Holds one session-level analytics event: a code, a timestamp, an optional numeric value, message
 * and notification ids, and a session hash. toCsv writes the event as a seven-field
 * comma-separated line for storage, and createEventFromCsv reads such a line back. A null field is
 * written as the text "null", which tokenIsEmpty turns back into null. The date is kept in
 * milliseconds in CSV and in whole seconds in JSON. equals and hashCode both depend on all six
 * fields.
 */
package com.belmenia.sdk;

import android.text.TextUtils;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class SessionEvent implements Event {

    /**
     * Code that Session.start records.
     */
    public static final String EVENT_SESSION_START = "1100";

    /**
     * Code that Session.end records, with the session length in seconds as the value.
     */
    public static final String EVENT_SESSION_END = "1000";

    public static final String EVENT_IN_APP_TAP = "2003";

    private static final String JSON_NOTIFICATION_ID = "notification_id";

    private static final String JSON_MESSAGE_ID = "message_id";

    private static final String JSON_CODE = "code";

    private static final String JSON_VALUE = "value";

    private static final String JSON_SESSION_HASH = "session_hash";

    private static final String JSON_DATE = "date";

    /**
     * Used only when writing; the parser splits on the same literal comma.
     */
    private static final char CSV_DELIMITER = ',';

    private String code;

    private Date date;

    /**
     * Boxed so that "no value" stays null, which leaves the value key out of the JSON.
     */
    private Long value;

    private String messageId;

    private String notificationId;

    private String sessionHash;

    public static SessionEvent createEventFromCsv (String csv) throws ParseException {
        // Example: "session,1000,5000,90,null,null,abc" yields code "1000", date 5000 ms, value
        // 90, no message or notification id, and hash "abc".
        String[] csvArray = csv.split(",");
        // The line must hold exactly seven tokens, so a field containing a comma makes the count
        // differ and the line is rejected.
        if (csvArray.length != 7) {
            throw new ParseException("Wrong number of tokens. Found <" + csvArray.length +"> should be 7", 0);
        }
        if ("session".equals(csvArray[0]) == false) {
            throw new ParseException("First token is not 'session'", 0);
        }
        // The token order must match toCsv; an empty date token falls back to the current time
        // instead of null.
        return new SessionEvent(
                tokenIsEmpty(csvArray[1])?null:csvArray[1], // code
                tokenIsEmpty(csvArray[2])?new Date():new Date(Long.valueOf(csvArray[2])), // date
                tokenIsEmpty(csvArray[3])?null:Long.valueOf(csvArray[3]), // value
                tokenIsEmpty(csvArray[4])?null:csvArray[4], // message id
                tokenIsEmpty(csvArray[5])?null:csvArray[5], // notification id
                tokenIsEmpty(csvArray[6])?null:csvArray[6] // session hash
        );
    }

    private static boolean tokenIsEmpty(String value) {
        // "null" is what toCsv writes for a null field, so it counts as absent.
        return TextUtils.isEmpty(value) || "null".equals(value);
    }

    public SessionEvent(String code) {
        this(code, null);
    }

    public SessionEvent(String code, Long value) {
        this.code = code;
        // The timestamp is fixed when the event is created, not when it is stored or sent.
        this.date = new Date(System.currentTimeMillis());

        // A null argument leaves value null, so no value is serialized.
        if (value != null) {
            this.value = value;
        }
    }

    private SessionEvent(String code, Date date, Long value, String messageId, String notificationId, String sessionHash) {
        this.code = code;
        this.date = date;
        this.value = value;
        this.messageId = messageId;
        this.notificationId = notificationId;
        this.sessionHash = sessionHash;
    }

    @Override
    public JSONObject toJson() {

        JSONObject json = new JSONObject();

        try {
            json.put(JSON_CODE, code);
            // Whole seconds by integer division, so 5000 ms becomes 5.
            json.put(JSON_DATE, date.getTime() / 1000);
            // With org.json, putting a null value removes the key, so an event without a hash has
            // no session_hash entry.
            json.put(JSON_SESSION_HASH, sessionHash);

            if (value != null) {
                json.put(JSON_VALUE, value);
            }
            if (messageId != null) {
                json.put(JSON_MESSAGE_ID, messageId);
            }
            if (notificationId != null) {
                json.put(JSON_NOTIFICATION_ID, notificationId);
            }

        } catch (JSONException exception) {
        }

        return json;
    }

    @Override
    public String toCsv() {
        StringBuilder sb = new StringBuilder();

        // StringBuilder appends null fields as the text "null", which keeps all seven positions
        // present for the parser.
        sb.append("session").append(CSV_DELIMITER)
                .append(code).append(CSV_DELIMITER)
                .append(date.getTime()).append(CSV_DELIMITER)
                .append(value).append(CSV_DELIMITER)
                .append(messageId).append(CSV_DELIMITER)
                .append(notificationId).append(CSV_DELIMITER)
                .append(sessionHash);
        return sb.toString();
    }

    @Override
    public EventType getType() {
        return EventType.TYPE_SESSION;
    }

    @Override
    public String toString() {
        return this.toJson().toString();
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Date getDate() {
        return date;
    }

    public Long getValue() {
        return value;
    }

    public void setValue(Long value) {
        this.value = value;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public String getSessionHash() {
        return sessionHash;
    }

    public void setSessionHash(String sessionHash) {
        this.sessionHash = sessionHash;
    }

    @Override
    public boolean equals(Object object) {
        // Two events count as equal when their hash codes match.
        return object != null
                && object instanceof SessionEvent
                && (object == this || this.hashCode() == object.hashCode());
    }

    @Override
    public int hashCode() {
        // Combines the six fields with multiplier 29, counting a null field as 0.
        int hashCode = 12;
        hashCode = 29 * hashCode + (code == null ? 0 : code.hashCode());
        hashCode = 29 * hashCode + (messageId == null ? 0 : messageId.hashCode());
        hashCode = 29 * hashCode + (notificationId == null ? 0 : notificationId.hashCode());
        hashCode = 29 * hashCode + (sessionHash == null ? 0 : sessionHash.hashCode());
        hashCode = 29 * hashCode + (date == null ? 0 : date.hashCode());
        hashCode = 29 * hashCode + (value != null ? value.hashCode() : 0);
        return hashCode;
    }

}
