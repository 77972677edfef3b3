package com.norbedor.beachhead.managers;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import com.norbedor.beachhead.bridge.SoftInputManager_Bridge;
import com.norbedor.beachhead.core.AppCore;
import com.norbedor.beachhead.core.LogType;

/**
 * Implementation of interface to soft input widget management.
 */
public class SoftInputManager
{
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    // Member Data
    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    private static SoftInputStateManager sm_stateManager;           // Reference to softInput state manager
    private static String LOG_TAG = "SoftInputManager";            // Logging tag, for easy identification


    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    // Member Functions
    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Set the soft input state manager
     *
     * @param _manager Reference to the soft input state manager
     */
    public static void setSoftInputManager(SoftInputStateManager _manager) {
        sm_stateManager = _manager;
    }

    /**
     * Determine if the softInput is already shown
     *
     * @return true if the softInput is already shown
     */
    public static boolean isSoftInputShown() {

        // setSoftInputManager must have been called before this or the other show/hide methods.
        return sm_stateManager.isSoftKeyboardOpened();
    }

    /**
     * Display the softInput widget (if available)
     */
    public static void showSoftInput() {

        if (sm_stateManager.isSoftKeyboardOpened() == false) {

            AppCore.log(LogType.VERBOSE, LOG_TAG, "Showing softInput");
            InputMethodManager imm = (InputMethodManager)AppCore.getPrimaryContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput flips the current state. The isSoftKeyboardOpened check is what
            // makes this call a show.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Hide the softInput widget (if available)
     */
    public static void hideSoftInput() {

        if (sm_stateManager.isSoftKeyboardOpened() == true) {

            AppCore.log(LogType.VERBOSE, LOG_TAG, "Hiding softInput");
            InputMethodManager imm = (InputMethodManager)AppCore.getPrimaryContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Same toggle as in showSoftInput. Here the check makes it a hide.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Convert received KeyEvent to a string
     */
    public static String convertKeyEventToString(int _keycode, KeyEvent _event) {

        // Always returns an empty string.
        return "";
    }

    public static void handleKeyUp(int _keycode, KeyEvent _event) {

        // shift keys are not forwarded; backspace and enter are passed as control keys
        int control_key = -1;
        // control_key is -1 for ordinary characters, 1 for delete and 13 for enter.
        if (_keycode != KeyEvent.KEYCODE_SHIFT_LEFT && _keycode != KeyEvent.KEYCODE_SHIFT_RIGHT) {
            if (_keycode == KeyEvent.KEYCODE_DEL) {
                control_key = 1;
            } else if (_keycode == KeyEvent.KEYCODE_ENTER) {
                control_key = 13;
            }
            // The character uses the event's meta state, so 'a' with shift held arrives as 'A'.
            SoftInputManager_Bridge.handleSoftInput_KeyEvent(control_key, _event.getUnicodeChar(_event.getMetaState()));
        }
    }
}
