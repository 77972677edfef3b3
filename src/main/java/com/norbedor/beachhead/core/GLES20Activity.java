/*
 * Hosts the native engine on Android. It loads the native library, registers itself with AppCore,
 * sets a fullscreen keep-awake window, binds each native bridge, then shows a TouchSurfaceView for
 * rendering and input. Each lifecycle callback forwards to AppMain_Bridge and records the new
 * ActivityStateEnum, while resume and focus gain start the AppCore tick loop and pause and focus
 * loss stop it. Bridges are bound in onCreate before AppCore.initialise and released in onDestroy.
 * The back key goes to the input bridge and other key releases to SoftInputManager.
 */
package com.norbedor.beachhead.core;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.norbedor.beachhead.bridge.AppMain_Bridge;
import com.norbedor.beachhead.bridge.GPlayManager_Bridge;
import com.norbedor.beachhead.bridge.InputManager_Bridge;
import com.norbedor.beachhead.bridge.LocalNotification_Bridge;
import com.norbedor.beachhead.bridge.NetworkManager_Bridge;
import com.norbedor.beachhead.bridge.ParseManager_Bridge;
import com.norbedor.beachhead.bridge.SDLMain_Bridge;
import com.norbedor.beachhead.bridge.SoftInputManager_Bridge;
import com.norbedor.beachhead.bridge.SystemManager_Bridge;
import com.norbedor.beachhead.bridge.TapjoyManager_Bridge;
import com.norbedor.beachhead.bridge.advertising.AdColonyManager_Bridge;
import com.norbedor.beachhead.bridge.advertising.CarnivalLabsManager_Bridge;
import com.norbedor.beachhead.bridge.metrics.CrashlyticsManager_Bridge;
import com.norbedor.beachhead.bridge.metrics.MixPanelManager_Bridge;
import com.norbedor.beachhead.bridge.purchasing.PurchaseManager_Bridge;
import com.norbedor.beachhead.interfaces.ISoftInputStateListener;
import com.norbedor.beachhead.managers.SoftInputManager;
import com.norbedor.beachhead.managers.SoftInputStateManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GLES20Activity extends Activity implements ISoftInputStateListener
{
    private static String LOG_TAG = GLES20Activity.class.getSimpleName();

    private TouchSurfaceView m_surfaceView;
    /**
     * Last state passed to onStateChanged; starts at NONE, so the first log shows the move out of
     * NONE.
     */
    private ActivityStateEnum m_activityState = ActivityStateEnum.NONE;

    static
    {
        // Runs when the class is first initialised, before any bridge's jniInit or other native
        // call in this activity.
        System.loadLibrary("BeachheadJNI");
    }

    @Override
    public void onCreate(Bundle _savedInstanceState)
    {
        try
        {
            // Logs a Base64 SHA digest of each signing certificate of the named package; a missing
            // package or digest algorithm is only logged as a warning and startup continues.
            PackageInfo info = getPackageManager().getPackageInfo("com.norbedor.beachhead", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures)
            {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                AppCore.log(LogType.VERBOSE, LOG_TAG, "Signed KeyHash: " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        }
        catch (PackageManager.NameNotFoundException _error)
        {
            AppCore.log(LogType.WARN, LOG_TAG, _error.getMessage());
        }
        catch (NoSuchAlgorithmException _error)
        {
            AppCore.log(LogType.WARN, LOG_TAG, _error.getMessage());
        }

        // Registered before AppCore.initialise, which reads assets through the primary activity.
        AppCore.setPrimaryContext(this);
        AppCore.log(LogType.VERBOSE, LOG_TAG, "PrimaryContextSet: " + this);
        AppCore.setPrimaryActivity(this);
        AppCore.log(LogType.VERBOSE, LOG_TAG, "PrimaryActivitySet: " + this);

        AppCore.log(LogType.VERBOSE, LOG_TAG, "Fullscreen Requested");

        // requestWindowFeature must be called before setContentView, which happens further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Only logs whether the fullscreen request took effect; startup continues either way.
        if (DeviceManager.isActivityFullscreen())
        {
            AppCore.log(LogType.VERBOSE, LOG_TAG, "Fullscreen Enabled");
        }
        else
        {
            AppCore.log(LogType.WARN, LOG_TAG, "Fullscreen Not Enabled ??");
        }

        super.onCreate(_savedInstanceState);

        // Binds every bridge before AppMain_Bridge.onCreate or the tick loop can call into native
        // code.
        initialiseJNI();

        AppCore.initialise();

        // Without GLES 2.0 support the activity logs a fatal message and asks to finish instead of
        // showing a surface.
        if (DeviceManager.deviceSupportsGLES20())
        {
            AppCore.log(LogType.VERBOSE, LOG_TAG, "GLES20 Supported");
            m_surfaceView = new TouchSurfaceView(this);
            setContentView(m_surfaceView);
        }
        else
        {
            AppCore.log(LogType.FATAL, LOG_TAG, "NO GLES20 Support !!");
            finish();
        }

        // Watches the surface view for the soft keyboard opening and closing, reports both to this
        // activity, and is handed to SoftInputManager.
        SoftInputStateManager softKeyboardStateHelper = new SoftInputStateManager(m_surfaceView);
        softKeyboardStateHelper.addSoftKeyboardStateListener(this);
        SoftInputManager.setSoftInputManager(softKeyboardStateHelper);

        AppMain_Bridge.onCreate();

        // Records ON_CREATE with NONE as the previous state.
        onStateChanged(ActivityStateEnum.ON_CREATE, m_activityState);
    }

    @Override
    protected void onStart()
    {
        // The bridge is told before the framework's onStart runs.
        AppMain_Bridge.onStart();

        super.onStart();

        onStateChanged(ActivityStateEnum.ON_START, m_activityState);
    }

    @Override
    protected void onRestart()
    {
        AppMain_Bridge.onRestart();

        super.onRestart();

        onStateChanged(ActivityStateEnum.ON_RESTART, m_activityState);
    }

    @Override
    protected void onResume()
    {
        AppMain_Bridge.onResume();
        // Starts the tick loop; since enterMainLoop first removes any pending tick, a later focus
        // gain does not add a second chain.
        AppCore.enterMainLoop();

        onStateChanged(ActivityStateEnum.ON_RESUME, m_activityState);

        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // Removes the pending tick before the bridge's onPause, so none is queued while the bridge
        // handles the pause.
        AppCore.exitMainLoop();
        AppMain_Bridge.onPause();

        onStateChanged(ActivityStateEnum.ON_PAUSE, m_activityState);

        super.onPause();
    }

    @Override
    protected void onStop()
    {
        AppMain_Bridge.onStop();

        onStateChanged(ActivityStateEnum.ON_STOP, m_activityState);

        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // AppCore.dispose only logs; the bridges are then released before the state is recorded
        // and AppMain_Bridge.onDestroy is called.
        AppCore.dispose();

        disposeJNI();

        onStateChanged(ActivityStateEnum.ON_DESTROY, m_activityState);

        AppMain_Bridge.onDestroy();

        super.onDestroy();
    }

    protected void onStateChanged(ActivityStateEnum _newState, ActivityStateEnum _oldState)
    {
        // Logs the new state first and the previous one second, then stores the new one.
        AppCore.log(LogType.VERBOSE, LOG_TAG, "onStateChanged('" + _newState.toString() + "', '" + _oldState.toString() + "');");

        m_activityState = _newState;
    }

    @Override
    public void onWindowFocusChanged(boolean _hasFocus)
    {
        // The bridge hears of the change before the loop is stopped or started.
        AppMain_Bridge.onWindowFocusChanged(_hasFocus);

        // Focus loss stops the tick loop and focus gain restarts it, apart from onPause and
        // onResume; both paths clear a pending tick before posting, so together they still leave
        // one chain.
        if (!_hasFocus)
        {
            AppCore.exitMainLoop();
        }
        else
        {
            AppCore.enterMainLoop();
        }

        super.onWindowFocusChanged(_hasFocus);
    }

    /**
     * The Software Keyboard has been shown.
     *
     * @param keyboardHeightInPx The height of the keyboard in pixels.
     */
    @Override
    public void onSoftKeyboardOpened(int keyboardHeightInPx)
    {
        AppCore.log(LogType.VERBOSE, LOG_TAG, "onSoftKeyboardOpened");
    }

    /**
     * The Software Keyboard has been hidden.
     */
    @Override
    public void onSoftKeyboardClosed()
    {
        AppCore.log(LogType.VERBOSE, LOG_TAG, "onSoftKeyboardClosed");
    }

    @Override
    public boolean onKeyUp(int _keycode, KeyEvent _event)
    {
        AppCore.log(LogType.VERBOSE, LOG_TAG, "onKeyUp(" + _keycode + ", " + _event + ")");

        // Back key releases go only to the input bridge, all others to SoftInputManager.
        if (_keycode == KeyEvent.KEYCODE_BACK)
        {
            InputManager_Bridge.handleHardwareBackButton();
        }
        else
        {
            SoftInputManager.handleKeyUp(_keycode, _event);
        }

        // Marking every key release handled means super.onKeyUp never runs, so its default back
        // handling is not reached.
        return true;
    }

    protected void initialiseJNI()
    {
        AppCore.log(LogType.VERBOSE, LOG_TAG, "JNI Initialising");

        // Bridges are bound in a fixed order, and disposeJNI releases them in the same order.
        AppMain_Bridge.jniInit();
        InputManager_Bridge.jniInit();
        SoftInputManager_Bridge.jniInit();
        ParseManager_Bridge.jniInit();
        PurchaseManager_Bridge.jniInit();
        CrashlyticsManager_Bridge.jniInit();
        MixPanelManager_Bridge.jniInit();
        AdColonyManager_Bridge.jniInit();
        CarnivalLabsManager_Bridge.jniInit();
        NetworkManager_Bridge.jniInit();
        SystemManager_Bridge.jniInit();
        GPlayManager_Bridge.jniInit();
        SDLMain_Bridge.jniInit();
        TapjoyManager_Bridge.jniInit();
        LocalNotification_Bridge.jniInit();

        AppCore.log(LogType.VERBOSE, LOG_TAG, "JNI Initialised");
    }

    protected void disposeJNI()
    {
        AppCore.log(LogType.VERBOSE, LOG_TAG, "JNI Disposing");

        AppMain_Bridge.jniDispose();
        InputManager_Bridge.jniDispose();
        SoftInputManager_Bridge.jniDispose();
        ParseManager_Bridge.jniDispose();
        PurchaseManager_Bridge.jniDispose();
        CrashlyticsManager_Bridge.jniDispose();
        MixPanelManager_Bridge.jniDispose();
        AdColonyManager_Bridge.jniDispose();
        CarnivalLabsManager_Bridge.jniDispose();
        NetworkManager_Bridge.jniDispose();
        SystemManager_Bridge.jniDispose();
        GPlayManager_Bridge.jniDispose();
        SDLMain_Bridge.jniDispose();
        TapjoyManager_Bridge.jniDispose();
        LocalNotification_Bridge.jniDispose();

        AppCore.log(LogType.VERBOSE, LOG_TAG, "JNI Disposed");
    }

    /**
     * Lifecycle stages stored by onStateChanged; NONE marks the state before the first callback.
     */
    public enum ActivityStateEnum
    {
        NONE,
        ON_CREATE,
        ON_START,
        ON_RESTART,
        ON_RESUME,
        ON_PAUSE,
        ON_STOP,
        ON_DESTROY;
    }
}
