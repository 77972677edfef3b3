/*
 * Contract for events: each reports its type, a JSON form and a CSV line.
 */
package com.belmenia.sdk;

import org.json.JSONObject;

/**
 * Interface for Events classes.
 */
interface Event {

    EventType getType();
    JSONObject toJson();
    boolean equals(Object anObject);
    String toCsv();
}
