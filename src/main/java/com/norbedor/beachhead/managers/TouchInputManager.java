/*
 * Forwards Android touch events to the bridge in two stages per event. Each event first goes
 * through a ScaleGestureDetector, whose listener multiplies a running scale factor and records the
 * pinch focus. While a pinch is in progress, the change in that factor is reported as a zoom in or
 * zoom out. Then the masked action is mapped to a touch down, move, up or cancel call carrying the
 * acting pointer's id and coordinates. The scale factor and focus are state shared between the
 * listener and handleTouchEvent.
 */
package com.norbedor.beachhead.managers;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.norbedor.beachhead.bridge.InputManager_Bridge;
import com.norbedor.beachhead.core.AppCore;
import com.norbedor.beachhead.core.LogType;

public final class TouchInputManager {
	
	private static String LOG_TAG = TouchInputManager.class.getSimpleName();
	
	private ScaleGestureDetector m_scaleGestureDetector;
	/**
	 * Running product of every per-step factor since construction, never reset; starting at 1,
	 * steps of 1.1 then 0.9 leave 0.99.
	 */
	private float m_scaleFactor;
	private float m_scaleFocusX;
	private float m_scaleFocusY;
	
	public TouchInputManager(Context _context)
	{
		m_scaleGestureDetector = new ScaleGestureDetector(_context, new ScaleListener());
		m_scaleFactor = 1.0f;
		m_scaleFocusX = 0.0f;
		m_scaleFocusY = 0.0f;
	}
	
	public void handleTouchEvent(MotionEvent _event)
	{
		// Captured before the detector runs because onTouchEvent calls onScale synchronously,
		// which changes m_scaleFactor; for example 1.0 before and a step of 1.05 gives 1.05 after,
		// so zoomIn is sent.
		float OldScaleFactor = m_scaleFactor;
		m_scaleGestureDetector.onTouchEvent(_event);
		AppCore.log(LogType.VERBOSE, LOG_TAG, "Scaling in progress: " + (m_scaleGestureDetector.isInProgress() ? "TRUE" : "FALSE"));
		// When the factor is unchanged, neither zoom call is made.
		if(m_scaleGestureDetector.isInProgress())
		{
			AppCore.log(LogType.VERBOSE, LOG_TAG, String.format("%f %f", OldScaleFactor, m_scaleFactor));
			if(OldScaleFactor < m_scaleFactor)
			{
				AppCore.log(LogType.VERBOSE, LOG_TAG, "Zoom In");
				InputManager_Bridge.zoomIn(m_scaleFactor, m_scaleFocusX, m_scaleFocusY);
			}
			else if(OldScaleFactor > m_scaleFactor)
			{
				AppCore.log(LogType.VERBOSE, LOG_TAG, "Zoom Out");
				InputManager_Bridge.zoomOut(m_scaleFactor, m_scaleFocusX, m_scaleFocusY);
			}
		}
		{
			// Runs for every event, even mid-pinch, so the bridge gets raw touch calls alongside
			// zoom calls.
			int Action = MotionEventCompat.getActionMasked(_event);
			// For POINTER_DOWN and POINTER_UP this is the index of the finger that changed; for
			// other actions it is 0.
			int PointerIndex = _event.getActionIndex();
			int PointerID = _event.getPointerId(PointerIndex);
			AppCore.log(LogType.VERBOSE, LOG_TAG, String.format("Action is %d", Action));
			switch(Action)
			{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
			{
				InputManager_Bridge.touchDown(PointerID, MotionEventCompat.getX(_event, PointerIndex), MotionEventCompat.getY(_event, PointerIndex));
			}
			break;
			case MotionEvent.ACTION_MOVE:
			{
				InputManager_Bridge.touchMove(PointerID, MotionEventCompat.getX(_event, PointerIndex), MotionEventCompat.getY(_event, PointerIndex));
			}
			break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			{
				InputManager_Bridge.touchUp(PointerID, MotionEventCompat.getX(_event, PointerIndex), MotionEventCompat.getY(_event, PointerIndex));
			}
			break;
			case MotionEvent.ACTION_CANCEL:
			{
				InputManager_Bridge.touchCancel(PointerID, MotionEventCompat.getX(_event, PointerIndex), MotionEventCompat.getY(_event, PointerIndex));
			}
			break;
			}
		}
	}

	/**
	 * Non-static inner class, so onScale writes the enclosing manager's fields.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override
		public boolean onScale(ScaleGestureDetector _detector)
		{
			AppCore.log(LogType.VERBOSE, LOG_TAG, "OnScale");
			m_scaleFactor *= _detector.getScaleFactor();
			m_scaleFocusX = _detector.getFocusX();
			m_scaleFocusY = _detector.getFocusY();

			// Returning true marks the step as handled, so the next getScaleFactor is measured
			// from this step rather than accumulating from an earlier one.
			return true;
		}
	}
}
