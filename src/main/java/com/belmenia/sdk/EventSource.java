package com.belmenia.sdk;

import android.support.annotation.Nullable;
import android.text.TextUtils;

/**
 * Enum of valid event sources.
 */
public enum EventSource {

    SOURCE_GA("Google Analytics"),
    SOURCE_MIXPANEL("Mixpanel"),
    SOURCE_FLURRY("Flurry Analytics"),
    SOURCE_LOCALYTICS("Localytics"),
    SOURCE_TAPLYTICS("Taplytics"),
    SOURCE_AMPLITUDE("Amplitude"),
    SOURCE_ADOBE("Adobe Analytics"),
    /**
     * A null name means this source has no external name; isNameValid therefore also accepts a
     * null name.
     */
    SOURCE_CARNIVAL(null);

    private String name;

    EventSource(@Nullable String name){
        this.name = name;
    }

    /**
     * @return the String name of the source.
     */
    @Nullable
    protected String getName(){
        return this.name;
    }

    /**
     * Check if the provided name equals any of the valid EventSource names.
     * @return true if the provided name is valid.
     */
    protected static boolean isNameValid(String name){
        boolean valid = false;
        for(EventSource source :  EventSource.values()){
            if(TextUtils.equals(name, source.getName())){
                valid = true;
                break;
            }
        }
        return valid;
    }
}
