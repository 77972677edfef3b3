/*
 * Sends user identity to Crashlytics and keeps a short rolling trail of recent calls. Each time a
 * crumb is added, the whole trail goes to the Crashlytics log, so a crash report carries the
 * latest crumbs.
 */
package com.norbedor.beachhead.managers;

import com.norbedor.beachhead.bridge.metrics.CrashlyticsManager_Bridge;
import com.norbedor.beachhead.core.AppCore;
import com.norbedor.beachhead.core.LogType;
import com.norbedor.beachhead.helpers.LimitedQueue;
import com.crashlytics.android.Crashlytics;

public class CrashlyticsManager
{
    private static String LOG_TAG = "CrashlyticsManager";
    private static LimitedQueue<String> sm_breadcrumbs = new LimitedQueue<String>(10);

    public static void initialise()
    {
        AppCore.log(LogType.VERBOSE, LOG_TAG, "initialise");
        CrashlyticsManager_Bridge.initialiseCB();
    }

    public static void identify (String _username, boolean _isNewUser)
    {
        AppCore.log(LogType.VERBOSE, LOG_TAG, "identify('" +_username+"', "+_isNewUser+")");
        Crashlytics.setUserIdentifier(_username);
    }

    public static void setUsername (String _username)
    {
        AppCore.log(LogType.VERBOSE, LOG_TAG, "setUsername('" +_username+")");

        Crashlytics.setUserName (_username);
    }

    public static void startSession()
    {
        AppCore.log(LogType.VERBOSE, LOG_TAG, "startSession()");
    }

    public static void endSession()
    {
        AppCore.log(LogType.VERBOSE, LOG_TAG, "endSession()");
    }

    public static void leaveBreadcrumb (String _class, String _func, String _message)
    {
        // The crumb has the form func['message'];, so leaveBreadcrumb(c, "load", "ok") gives
        // load['ok'];.
        String breadcrumb = _func+"['"+_message+"'];";

        sm_breadcrumbs.add(breadcrumb);

        AppCore.log(LogType.VERBOSE, LOG_TAG, sm_breadcrumbs.toString());

        // The full trail string is logged, not only the new crumb, so each Crashlytics log line
        // holds every crumb still queued.
        Crashlytics.log(sm_breadcrumbs.toString());
    }

    public static String getBreadcrumbs()
    {
        // Returns the same string form that is sent to Crashlytics.
        return sm_breadcrumbs.toString();
    }
}
