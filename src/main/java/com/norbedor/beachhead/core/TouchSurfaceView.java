/*
 * Surface view that the activity renders into and takes input from. It passes its surface's
 * create, change and destroy events, with the surface, to AppMain_Bridge. It sends every touch to
 * a TouchInputManager and presents itself as a text editor so the soft keyboard can attach through
 * a CustomSoftInputConnection.
 */
package com.norbedor.beachhead.core;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.norbedor.beachhead.bridge.AppMain_Bridge;
import com.norbedor.beachhead.helpers.CustomSoftInputConnection;
import com.norbedor.beachhead.managers.TouchInputManager;

public class TouchSurfaceView extends SurfaceView
{
    private static String LOG_TAG = TouchSurfaceView.class.getSimpleName();

    private SurfaceHolder m_holder;
    private TouchInputManager m_touchManager;

    public TouchSurfaceView(Context _context)
    {
        super(_context);

        m_touchManager = new TouchInputManager(_context);

        m_holder = getHolder();
        // Registered in the constructor, so surface events reach the bridge from the first
        // creation onward.
        m_holder.addCallback(new SurfaceHolder.Callback()
        {
            @Override
            public void surfaceCreated(SurfaceHolder holder)
            {
                AppCore.log(LogType.VERBOSE, LOG_TAG, "onSurfaceCreated");
                AppMain_Bridge.onSurfaceCreated(holder.getSurface());
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
            {
                AppCore.log(LogType.VERBOSE, LOG_TAG, "onSurfaceChanged");
                // Passes the pixel format and the new width and height in pixels along with the
                // surface.
                AppMain_Bridge.onSurfaceChanged(holder.getSurface(), format, width, height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder)
            {
                AppCore.log(LogType.VERBOSE, LOG_TAG, "onSurfaceDestroyed");
                // After this returns the surface should no longer be used, so the bridge must stop
                // drawing to it here.
                AppMain_Bridge.onSurfaceDestroyed(holder.getSurface());
            }
        });
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo _editorInfo)
    {
        // Set the default actionLabel
        _editorInfo.actionLabel = null;
        // Set the default inputType
        _editorInfo.inputType = EditorInfo.TYPE_NULL;
        // Set the default imeOptions
        _editorInfo.imeOptions = EditorInfo.IME_ACTION_NONE;

        // A new connection is made each time the input method asks for one.
        return new CustomSoftInputConnection(this, false);
    }

    @Override
    public boolean onCheckIsTextEditor()
    {
        // Returning true lets the input method treat this view as an editor, so the soft keyboard
        // can be shown for it.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent _event)
    {
        m_touchManager.handleTouchEvent(_event);

        // Every touch is reported as consumed, so the view keeps receiving the rest of each
        // gesture.
        return true;
    }
}
