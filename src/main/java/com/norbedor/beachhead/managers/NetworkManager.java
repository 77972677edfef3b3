/*
 * Checks connectivity: isWifiEnabled synchronously reads whether Wi-Fi is connected through
 * ConnectivityManager, while isInternetEnabled only starts a GoogleQueryTask and returns nothing.
 */
package com.norbedor.beachhead.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norbedor.beachhead.async_tasks.GoogleQueryTask;
import com.norbedor.beachhead.core.AppCore;
import com.norbedor.beachhead.core.LogType;

public class NetworkManager
{
	private static String LOG_TAG = "NetworkManager";
	public static boolean isWifiEnabled()
	{
		AppCore.log(LogType.VERBOSE, LOG_TAG, "isWifiEnabled");
		boolean isWifiEnabled = false;
		/* get primary app context */
		Context appContext = AppCore.getPrimaryContext();
		ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getNetworkInfo returns null on devices without Wi-Fi, which counts as not connected.
		NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		AppCore.log(LogType.VERBOSE, LOG_TAG, (mWifi != null && mWifi.isConnected())?"YES":"NO");
		// True only when Wi-Fi network info exists and reports connected. Being connected to some
		// other network still gives false.
		if (mWifi != null && mWifi.isConnected())
		{
			isWifiEnabled = true;
		}
		
		return isWifiEnabled;
	}	
	public static void isInternetEnabled()
	{	
		AppCore.log(LogType.VERBOSE, LOG_TAG, "isInternetEnabled");
		
		GoogleQueryTask task = new GoogleQueryTask();		
		// Runs asynchronously and returns at once; this method gives the caller no result.
		task.execute();
	}
	
}
