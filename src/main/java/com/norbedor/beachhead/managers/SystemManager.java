package com.norbedor.beachhead.managers;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Debug;
import android.provider.Settings;

import com.norbedor.beachhead.bridge.SystemManager_Bridge;
import com.norbedor.beachhead.core.AppCore;
import com.norbedor.beachhead.core.LogType;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Implementation of interface to various OS functions not covered by other classes.
 */
public class SystemManager {

    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    // Member Data
    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    private static String LOG_TAG = "SystemManager";           // Logging tag, for easy identification

    /**
     * Cumulative /proc/stat counters from the previous getCpuUsage call.
     */
    private static long sm_lastIdleTime = 0;
    private static long sm_lastTotalTime = 0;

    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    // Public Member Functions
    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Retrieve the current CPU usage in percent
     *
     * @return CPU usage in percent
     */

    public static float getCpuUsage() {

        // The first line reads "cpu  user nice system idle ...". The double space after "cpu"
        // makes token 1 empty, so counters start at token 2 and idle is token 5.
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");

            String load = reader.readLine();
            reader.close();

            String[] toks = load.split(" ");

            // The idle share of all the time counted since the last call, or since boot on the first
            long idle = Long.parseLong(toks[5]);
            long total = 0;
            for (int i = 2; i < toks.length; i++) {
                total += Long.parseLong(toks[i]);
            }
            // Example: idle grew by 300 while total grew by 400, so res is 75 and 25 is returned.
            // If total has not grown, res is 100 and usage reads 0.
            float res = total > sm_lastTotalTime ? 100.f * (idle - sm_lastIdleTime) / (total - sm_lastTotalTime) : 100.f;
            sm_lastIdleTime = idle;
            sm_lastTotalTime = total;

            return 100.f - res;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // A read failure reports 0.
        return 0.f;
    }

    /**
     * Retrieve the system's available memory (free RAM) in bytes
     *
     * @return available memory (RAM) in bytes
     */

    public static float getAvailableMemory() {

        ActivityManager actManager = (ActivityManager) AppCore.getPrimaryContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        // Returned as float, so multi-gigabyte values are rounded to the nearest few hundred
        // bytes.
        return memInfo.availMem;
    }

    /**
     * Retrieve the memory available (free RAM) below which the system is considered in a "Low Memory" state
     *
     * @return low memory threshold in bytes
     */

    public static float getLowMemoryThreshold() {

        ActivityManager actManager = (ActivityManager) AppCore.getPrimaryContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        return memInfo.threshold;
    }

    /**
     * Check if the system is in a low memory state
     *
     * @return true if the system is in a low (<"threshold") memory state
     */

    public static boolean getLowMemoryFlag() {

        ActivityManager actManager = (ActivityManager) AppCore.getPrimaryContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        return memInfo.lowMemory;
    }

    /**
     * Retrieve the amount of native heap memory currently allocated, in bytes
     *
     * @return allocated native heap memory in bytes
     */

    public static float getMemUsage() {

        // Counts only the native heap, not the Java heap.
        return Debug.getNativeHeapAllocatedSize();
    }

    /**
     * Log a crash report request
     *
     * @param _appVersion   Version of the application
     * @param _dumpFilename Name/path of the dump file (in the logging directory)
     * @param _dumpUsername Username used for the crashlog upload
     */

    public static void logCrash(String _appVersion, String _dumpFilename, String _dumpUsername) {

        // Only logs the request; nothing is uploaded here.
        AppCore.log(LogType.VERBOSE, LOG_TAG, "logCrash('" + _appVersion + "', '" + _dumpFilename + "', '" + _dumpUsername + "'");
    }

    /**
     * Retrieve the device id
     *
     * @return device id
     */

    public static String getDeviceID() {

        // ANDROID_ID, upper-cased.
        return Settings.Secure.getString(AppCore.getPrimaryContext().getContentResolver(), Settings.Secure.ANDROID_ID).toUpperCase();
    }

    /**
     * Open the specified website in a separate web browser
     */

    public static void openWebView(String _address) {

        // Same as openURL: the page opens in an external browser.
        openURL(_address);
    }

    /**
     * Open the specified url in a separate (non integrated) web browser
     */

    public static void openURL(String _url) {

        Uri uri = Uri.parse(_url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        AppCore.getPrimaryContext().startActivity(intent);
    }

    /**
     * Show a system modal message dialog with the given information
     *
     * @param _title              Title for the dialog
     * @param _message            Body text of the dialog
     * @param _positiveButtonText Text label for the OK/positive button of the dialog
     */

    public static void showAlert(String _title, String _message, final String _positiveButtonText, final String _negativeButtonText, final String _neutralButtonText) {

        AlertDialog.Builder builder = new AlertDialog.Builder(AppCore.getPrimaryContext());
        builder.setTitle(_title);
        builder.setMessage(_message);
        // The dialog cannot be dismissed without a button. The callback gets the button's label,
        // so two buttons with the same text cannot be told apart.
        builder.setCancelable(false);

        if (_positiveButtonText != "") {

            builder.setPositiveButton(_positiveButtonText, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {

                    // Send message back to native
                    SystemManager_Bridge.showAlertCB(_positiveButtonText);

                    dialog.cancel();
                }
            });
        }

        if (_negativeButtonText != "") {

            builder.setNegativeButton(_negativeButtonText, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {

                    // Send message back to native
                    SystemManager_Bridge.showAlertCB(_negativeButtonText);

                    dialog.cancel();
                }
            });
        }

        if (_neutralButtonText != "") {

            builder.setNeutralButton(_neutralButtonText, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {

                    // Send message back to native
                    SystemManager_Bridge.showAlertCB(_neutralButtonText);

                    dialog.cancel();
                }
            });
        }

        AlertDialog alert = builder.create();
        alert.show();
    }

    public static String openLogFile() {

        // Always returns an empty string.
        return "";
    }

}
