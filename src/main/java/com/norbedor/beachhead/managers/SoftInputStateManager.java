/*
 * Registers itself as a global layout listener on the given root view and, on each layout pass,
 * compares the root view's height with the window's visible frame. A difference above 100 pixels
 * counts as the keyboard open; crossing that threshold in either direction flips the stored flag
 * and notifies every listener once per change.
 */
package com.norbedor.beachhead.managers;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.norbedor.beachhead.interfaces.ISoftInputStateListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the layout of a view for the soft keyboard opening and closing: when the visible part
 * of the window is shorter than the root view by more than a threshold, the keyboard is open.
 */
public class SoftInputStateManager implements ViewTreeObserver.OnGlobalLayoutListener
{
    private static final int KEYBOARD_THRESHOLD_PX = 100;

    private final List<ISoftInputStateListener> m_listeners = new ArrayList<ISoftInputStateListener>();
    private final View m_activityRootView;
    private boolean m_isSoftKeyboardOpened = false;

    public SoftInputStateManager(View _activityRootView)
    {
        m_activityRootView = _activityRootView;
        m_activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout()
    {
        Rect visible = new Rect();
        m_activityRootView.getWindowVisibleDisplayFrame(visible);
        // A 1920-pixel root with a visible frame from 0 to 1100 gives 820, read as open; a small
        // inset such as 60 reads as closed.
        int heightDiff = m_activityRootView.getRootView().getHeight() - (visible.bottom - visible.top);

        // Listeners hear only transitions, not every layout pass, since the flag must change
        // before they are called.
        if (!m_isSoftKeyboardOpened && heightDiff > KEYBOARD_THRESHOLD_PX)
        {
            m_isSoftKeyboardOpened = true;
            for (ISoftInputStateListener listener : m_listeners)
            {
                // The height difference is passed on as the keyboard's approximate height.
                listener.onSoftKeyboardOpened(heightDiff);
            }
        }
        else if (m_isSoftKeyboardOpened && heightDiff <= KEYBOARD_THRESHOLD_PX)
        {
            m_isSoftKeyboardOpened = false;
            for (ISoftInputStateListener listener : m_listeners)
            {
                listener.onSoftKeyboardClosed();
            }
        }
    }

    public boolean isSoftKeyboardOpened()
    {
        return m_isSoftKeyboardOpened;
    }

    /**
     * A listener added later gets no call for the current state; it can read isSoftKeyboardOpened
     * instead.
     */
    public void addSoftKeyboardStateListener(ISoftInputStateListener _listener)
    {
        m_listeners.add(_listener);
    }
}
