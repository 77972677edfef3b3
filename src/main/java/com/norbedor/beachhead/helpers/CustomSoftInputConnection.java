package com.norbedor.beachhead.helpers;

import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

import com.norbedor.beachhead.core.AppCore;
import com.norbedor.beachhead.core.LogType;

/**
 * Input connection that turns a one-character delete request into a DEL key press instead of
 * removing text directly.
 */
public class CustomSoftInputConnection extends BaseInputConnection
{
    private static String LOG_TAG = "CustomSoftInputConnection";

    public CustomSoftInputConnection(View targetView, boolean fullEditor)
    {
        super(targetView, fullEditor);
        AppCore.log(LogType.VERBOSE, LOG_TAG, "NEW CUSTOM SOFT INPUT CONNECTION");
    }
    
    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength)
    {
        boolean retVal;
        AppCore.log(LogType.VERBOSE, LOG_TAG, "DELETE SURROUNDING TEXT");
        // A one-character delete before the cursor (the keyboard's backspace, 1/0, or 1/1) becomes
        // a key event; every other length pair is left to the base class.
        if (beforeLength == 1 && afterLength <= 1){
            long eventTime = SystemClock.uptimeMillis();
            
            // report a single-character delete as a DEL key press and release
            sendKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE | KeyEvent.FLAG_EDITOR_ACTION));

            // The up event keeps the down event's time as its down time, so the pair reads as one
            // press of the DEL key.
            sendKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), eventTime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE | KeyEvent.FLAG_EDITOR_ACTION));
            
            // Always reports success here, since no text is removed directly and there is nothing
            // to fail.
            retVal = true;
        }else{
            retVal = super.deleteSurroundingText(beforeLength, afterLength);
        }
        return retVal;
    }
}
