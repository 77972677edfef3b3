/*
 * Sends touch, multi-touch, key and input-connection events to the main surface and checks the
 * engine calls each one produces. Pointer ids in the built events match their index, so the index
 * bits of an action map straight to the id the engine receives. The keyboard test fakes an open
 * keyboard by making the root view taller than the shown area and replaying a global layout pass.
 */
package com.norbedor.beachhead.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.norbedor.beachhead.AppTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Touch and pinch, keys and the soft keyboard. */
public class InputTest extends AppTestCase {

    /**
     * The game surface is taken as the first child of the content frame; every test here relies on
     * that layout.
     */
    private SurfaceView surface() {
        return (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Builds an event with one pointer per coordinate pair, where pointer i gets id i; down and
     * event times are zero and both precisions are 1.
     */
    private static MotionEvent event(int action, float[]... points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        return MotionEvent.obtain(0, 0, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static float[] at(float x, float y) {
        return new float[] {x, y};
    }

    @Test
    public void touchesOfEachPointerReachTheEngine() {
        SurfaceView surface = surface();
        surface.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, at(10, 20)));
        // OR-ing 1 into the pointer index bits makes this a down for the second pointer, which the
        // engine gets as touchDown(1, 30, 40).
        surface.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), at(10, 20), at(30, 40)));
        surface.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, at(11, 21), at(31, 41)));
        // The pointer leaving is index 1, so its own coordinates (32, 42) go into touchUp, not
        // those of pointer 0.
        surface.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), at(11, 21), at(32, 42)));
        surface.dispatchTouchEvent(event(MotionEvent.ACTION_UP, at(12, 22)));
        surface.dispatchTouchEvent(event(MotionEvent.ACTION_CANCEL, at(13, 23)));

        assertEngineGot("InputManager_Bridge.touchDown(0, 10.000, 20.000)");
        assertEngineGot("InputManager_Bridge.touchDown(1, 30.000, 40.000)");
        assertEngineGot("InputManager_Bridge.touchMove(0, 11.000, 21.000)");
        assertEngineGot("InputManager_Bridge.touchUp(1, 32.000, 42.000)");
        assertEngineGot("InputManager_Bridge.touchUp(0, 12.000, 22.000)");
        assertEngineGot("InputManager_Bridge.touchCancel(0, 13.000, 23.000)");
    }

    @Test
    public void aPinchZoomsWithTheFactorFirstThenTheFocus() {
        SurfaceView surface = surface();
        surface.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, at(100, 200)));
        surface.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), at(100, 200), at(300, 200)));
        // The span between the two pointers is 200 at the second down, 400 here, 600 on the next
        // move and then 400 again; the focus stays at (200, 200) throughout.
        surface.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, at(0, 200), at(400, 200)));
        surface.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, at(-100, 200), at(500, 200)));
        surface.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, at(0, 200), at(400, 200)));

        String zoomIn = null;
        String zoomOut = null;
        // Only the last zoomIn and zoomOut calls are kept, so zoomIn 1.500 matches the span
        // growing from 400 to 600, with the factor ahead of the focus coordinates.
        for (String call : engineCalls()) {
            if (call.startsWith("InputManager_Bridge.zoomIn(")) zoomIn = call;
            if (call.startsWith("InputManager_Bridge.zoomOut(")) zoomOut = call;
        }
        assertEquals("InputManager_Bridge.zoomIn(1.500, 200.000, 200.000)", zoomIn);
        assertEquals("InputManager_Bridge.zoomOut(1.000, 200.000, 200.000)", zoomOut);
    }

    @Test
    public void keysReachTheEngine() {
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        activity.onKeyUp(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        activity.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        activity.onKeyUp(KeyEvent.KEYCODE_SHIFT_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));

        assertEngineGot("InputManager_Bridge.handleHardwareBackButton()");
        // Each forwarded key becomes a pair of numbers: delete gives (1, 0), enter gives (13, 10)
        // and a letter key gives (-1, 97).
        assertEngineGot("SoftInputManager_Bridge.handleSoftInput_KeyEvent(1, 0)");
        assertEngineGot("SoftInputManager_Bridge.handleSoftInput_KeyEvent(13, 10)");
        assertEngineGot("SoftInputManager_Bridge.handleSoftInput_KeyEvent(-1, 97)");
        int keyEvents = 0;
        for (String call : engineCalls()) {
            if (call.startsWith("SoftInputManager_Bridge.handleSoftInput_KeyEvent")) keyEvents++;
        }
        // Five keys went up, but back is routed to its own call and shift sends nothing, so
        // exactly three key events remain.
        assertEquals("shift is not forwarded", 3, keyEvents);
    }

    @Test
    public void theInputConnectionTurnsASingleDeleteIntoDel() {
        surface().requestFocus();
        // Deleting one character before the cursor and none after must turn into the same (1, 0)
        // event as the delete key; idleMain runs queued main-looper work before the check.
        assertTrue(surface().onCreateInputConnection(new EditorInfo()).deleteSurroundingText(1, 0));
        idleMain();
        assertEngineGot("SoftInputManager_Bridge.handleSoftInput_KeyEvent(1, 0)");
    }

    @Test
    public void theKeyboardTogglesOnlyFromTheOtherStateAndItsStateReachesTheActivity() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding first gives a known closed state, so the following show must toggle the keyboard
        // open.
        SoftInputManager.hideSoftInput();
        assertFalse(shadowOf(imm).isSoftInputVisible());
        SoftInputManager.showSoftInput();
        assertTrue(shadowOf(imm).isSoftInputVisible());

        // the keyboard covers the lower part of the window: the root view is taller than what shows
        View root = surface().getRootView();
        // Adding 300 pixels to the root height makes it taller than what shows, which the test
        // expects the layout listener to read as an open keyboard.
        root.layout(0, 0, root.getWidth(), root.getHeight() + 300);
        surface().getViewTreeObserver().dispatchOnGlobalLayout();
        assertTrue(SoftInputManager.isSoftInputShown());
        assertEquals(1, ShadowLog.getLogsForTag("PRJava_GLES20Activity").stream().filter(l -> l.msg.equals("onSoftKeyboardOpened")).count());
        // Showing again while the flag says open must not toggle, or the keyboard would be hidden.
        SoftInputManager.showSoftInput();
        assertTrue("no second toggle while open", shadowOf(imm).isSoftInputVisible());

        SoftInputManager.hideSoftInput();
        assertFalse(shadowOf(imm).isSoftInputVisible());
        // Removing the 300 pixels again restores equal heights, so the next layout pass must
        // report the keyboard closed and log the close once.
        root.layout(0, 0, root.getWidth(), root.getHeight() - 300);
        surface().getViewTreeObserver().dispatchOnGlobalLayout();
        assertFalse(SoftInputManager.isSoftInputShown());
        assertEquals(1, ShadowLog.getLogsForTag("PRJava_GLES20Activity").stream().filter(l -> l.msg.equals("onSoftKeyboardClosed")).count());
    }
}
