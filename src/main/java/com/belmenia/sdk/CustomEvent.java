package com.belmenia.sdk;

import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a custom event.
 * <p>
 * A custom event is an event of type {@link EventType#TYPE_CUSTOM}
 * and whose value is defined by your application.
 * </p>
 * <p>
 * When creating your custom event, you can use {@link EventSource}
 * to identify the source of your event. Two custom events with the
 * same value but different source will not be equal.
 * </p>
 *
 * @see Event
 * @see EventSource
 */
class CustomEvent implements Event {
    private static final char CSV_DELIMITER = ',';
    private static final String JSON_VALUE = "name";
    private static final String JSON_DATE = "date";
    private static final String JSON_SOURCE = "source";

    private String name = "";
    private String source;
    private Date createdAt = new Date();

    /**
     * Extract custom event fields from a given line of text.
     *
     * @param csv line of text containing the event fields in CSV format
     * @return a {@link CustomEvent}
     */
    public static CustomEvent createEventFromCsv(String csv) throws ParseException {
        // String.split drops trailing empty tokens, so a line whose last field is empty yields
        // only three tokens and is rejected by the count check. The name is not escaped by toCsv,
        // so it is all that stands between the first delimiter and the numeric time and source.
        final String[] tokens = csv.split("(?<=^custom),|,(?=\\d*,[^,]*$)|,(?=[^,]*$)");

        if (tokens.length != 4) {
            throw new ParseException("Wrong number of tokens. Found <" + tokens.length + "> "
                + "should be 4", 0
            );
        } else if (!("custom".equals(tokens[0]))) {
            throw new ParseException("First token is not 'custom'", 0);
        }

        // Token order is custom,name,time,source, matching toCsv; the literal "null" that toCsv
        // writes for a null source reads back as null.
        return new CustomEvent(
            tokenIsEmpty(tokens[3]) ? null : tokens[3],
            tokenIsEmpty(tokens[2]) ? new Date() : new Date(Long.valueOf(tokens[2])),
            tokenIsEmpty(tokens[1]) ? null : tokens[1]
        );
    }

    /*
     * Return true if the given token is null, empty or has the value
     * 'null'. Otherwise return false
     */
    private static boolean tokenIsEmpty(String token) {
        // Treats "null" as empty because StringBuilder.append writes "null" for a null field.
        return (TextUtils.isEmpty(token) || "null".equals(token));
    }

    /**
     * Default constructor.
     * <p>
     * Constructs a new {@link CustomEvent} with no source and an
     * empty value. Use the constructor {@link CustomEvent#CustomEvent(String, String)}
     * passing <em>source</em> and <em>value</em> for creating the
     * custom event instead.
     * </p>
     *
     * @see EventSource
     */
    public CustomEvent() {
        super();
    }

    /**
     * Build a custom event specifying its <em>value</em>.
     * <p>
     * In order to easily identify the events you've created, you should add a
     * source by using the constructor {@link CustomEvent#CustomEvent(String, String)}
     * instead.
     * </p>
     *
     * @param value the value of the {@link CustomEvent}
     */
    public CustomEvent(String value) {
        this();
        setValue(value);
    }

    /**
     * Build a {@link CustomEvent} specifying both its <em>source</em> and
     * <em>value</em>.
     *
     * @param source The source you've defined for this event
     * @param value  The value of the event
     * @see Event
     * @see CustomEvent#CustomEvent()
     * @see EventType
     */
    public CustomEvent(String source, String value) {
        this(value);
        setSource(source);
    }

    /**
     * Only used by CSV parsing, to restore the original creation time rather than the current one.
     */
    private CustomEvent(String source, Date createdAt, String value) {
        this(value);
        setSource(source);
        this.createdAt = createdAt;
    }

    /**
     * Get an instance of a {@link JSONObject} that represents this instance of {@link CustomEvent}
     *
     * @return an instance of {@link JSONObject}
     */
    @Override
    public JSONObject toJson() {
        final JSONObject json = new JSONObject();

        try {
            json.put(JSON_VALUE, name);
            // The JSON date is in whole seconds, e.g. 1500000000123 ms becomes 1500000000; the CSV
            // form keeps milliseconds.
            json.put(JSON_DATE, (createdAt.getTime() / 1000));

            // The source key is left out entirely when the source is null or empty.
            if (!TextUtils.isEmpty(source)) {
                json.put(JSON_SOURCE, source);
            }
        } catch (JSONException e) {
            Log.e("Carnival", "Error converting CustomEvent to JSON: " + e.getLocalizedMessage());
        }

        return json;
    }

    /**
     * Get an String with fields in this instance of {@link CustomEvent} in CSV format
     *
     * @return a String with CSV fields
     */
    @Override
    public String toCsv() {
        final StringBuilder builder = new StringBuilder();

        builder.append("custom")
            .append(CSV_DELIMITER).append(name)
            .append(CSV_DELIMITER).append(createdAt.getTime())
            .append(CSV_DELIMITER).append(source);

        return builder.toString();
    }

    /**
     * Get the type of this {@link CustomEvent} which is {@link EventType#TYPE_CUSTOM}
     *
     * @return {@link EventType#TYPE_CUSTOM}
     */
    @Override
    public EventType getType() {
        return EventType.TYPE_CUSTOM;
    }

    /**
     * Get the value of this {@link CustomEvent}
     *
     * @return the value of this {@link CustomEvent}
     */
    public String getValue() {
        return name;
    }

    /**
     * Set the value of this {@link CustomEvent}.
     *
     * @param value the new value of this {@link CustomEvent}
     */
    public void setValue(String value) {
        this.name = value;
    }

    /**
     * Get the source of this {@link CustomEvent}.
     *
     * @return the {@link String} that identifies the source of this {@link CustomEvent}
     */
    public String getSource() {
        return source;
    }

    /**
     * Set the source of this {@link CustomEvent}.
     *
     * @param source one of the strings that appear in {@link EventSource}
     * @see EventSource#isNameValid(String)
     */
    public void setSource(String source) {
        // Every source passes through EventSource.isNameValid, including the null source of the
        // CSV path, so an invalid source throws at construction.
        if (!EventSource.isNameValid(source)) {
            throw new IllegalArgumentException("Event source (" + source + ") is not supported. "
                + "See EventSource for valid sources"
            );
        }
        this.source = source;
    }

    /**
     * Get an indication of whether this custom event is equal to another object.
     *
     * @param o the object to evaluate for equality
     * @return true if the given object is equal to this
     */
    @Override
    public boolean equals(Object o) {
        // Equality compares the name, source and creation time that the hash code folds.
        boolean result = true;

        if ((o == null) || !(o instanceof CustomEvent)) {
            result = false;
        } else if ((o != this) && !(TextUtils.equals(name, ((CustomEvent) o).name)
                && TextUtils.equals(source, ((CustomEvent) o).source)
                && (createdAt == null ? ((CustomEvent) o).createdAt == null : createdAt.equals(((CustomEvent) o).createdAt)))) {
            result = false;
        }

        return result;
    }

    /**
     * Get a hash code of this custom event.
     *
     * @return a {@link Integer} representing the hash code
     */
    @Override
    public int hashCode() {
        // The hash folds name, source and creation time; events with the same value and source but
        // different times are unequal.
        int result = 12;

        result = 29 * result + (name == null ? 0 : name.hashCode());
        result = 29 * result + (source == null ? 0 : source.hashCode());
        result = 29 * result + (createdAt != null ? createdAt.hashCode() : 0);

        return result;
    }
}
