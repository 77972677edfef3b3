package com.belmenia.sdk;

/**
 * The types of Event subclasses.
 */
enum EventType {
     TYPE_SESSION,  // Represents a SessionEvent Subclass
     TYPE_CUSTOM    // Represents a CustomEvent Subclass
}
