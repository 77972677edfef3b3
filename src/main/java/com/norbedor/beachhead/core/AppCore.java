/*
 * Keeps app-wide static state: the primary context and activity, assets, a level-filtered logger
 * and a repeating tick loop into the native bridge. initialise must follow setPrimaryActivity,
 * since it reads assets from that activity. It must also come before enterMainLoop and
 * exitMainLoop, which use the Handler and runnable it builds.
 */
package com.norbedor.beachhead.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.util.Log;

import com.norbedor.beachhead.bridge.AppMain_Bridge;

public class AppCore
{
    private static final String TAG_PREPEND = "PRJava_";
    private static Context m_primaryContext;
    private static Activity m_primaryActivity;

    private static AssetManager m_assetManager;

    private static LogType m_logLevel = LogType.VERBOSE;

    private static Handler m_messageHandler;
    private static Runnable m_renderTick;

    public static void setPrimaryContext(Context _context)
    {
        m_primaryContext = _context;
    }

    public static Context getPrimaryContext()
    {
        return m_primaryContext;
    }

    public static void setPrimaryActivity(Activity _activity)
    {
        m_primaryActivity = _activity;
    }

    public static Activity getPrimaryActivity()
    {
        return m_primaryActivity;
    }

    public static AssetManager getAssetManager()
    {
        return m_assetManager;
    }

    public static void setLogLevel(LogType _type)
    {
        m_logLevel = _type;
    }

    public static void log(LogType _type, String _tag, String _message)
    {
        // Types below the set level are dropped by enum order: at level WARN, VERBOSE (ordinal 0)
        // is skipped while WARN and FATAL pass.
        if (_type.ordinal() >= m_logLevel.ordinal())
        {
            switch (_type)
            {
                case VERBOSE:
                {
                    // VERBOSE is written on the info channel.
                    Log.i(TAG_PREPEND + _tag, _message);
                    break;
                }
                case WARN:
                {
                    Log.w(TAG_PREPEND + _tag, _message);
                    break;
                }
                case FATAL:
                {
                    Log.wtf(TAG_PREPEND + _tag, _message);
                    break;
                }
            }
        }
    }

    public static void initialise()
    {
        log(LogType.VERBOSE, "", "initialise");

        assert m_primaryActivity != null;

        m_assetManager = m_primaryActivity.getResources().getAssets();

        // Created without a Looper, the Handler binds to the calling thread's, so ticks run on
        // that thread.
        m_messageHandler = new Handler();
        m_renderTick = new Runnable()
        {
            @Override
            public void run()
            {
                AppMain_Bridge.tick();
                // Reposting itself gives one tick per queue pass until exitMainLoop removes it.
                m_messageHandler.post(this);
            }
        };
    }

    public static void shutdown()
    {
        exitMainLoop();

        getPrimaryActivity().finish();
        System.exit(0);
    }

    public static void dispose()
    {
        log(LogType.VERBOSE, "", "dispose");
    }

    public static void enterMainLoop()
    {
        // Clearing a pending tick first keeps repeated calls from running two chains.
        exitMainLoop();

        m_messageHandler.post(m_renderTick);
    }

    public static void exitMainLoop()
    {
        m_messageHandler.removeCallbacks(m_renderTick);
    }

    public static String getBundleIdentifier()
    {
        // Empty string while no context is set.
        return m_primaryContext != null ? m_primaryContext.getPackageName() : "";
    }
}
