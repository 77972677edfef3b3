/*
 * Drives the game's start-up and shutdown from the lifecycle states that GLES20Activity reports
 * through onStateChanged. On creation it sets up the Adjust, Crashlytics, Tapjoy and AdColony
 * libraries, binds the store's billing service to PurchaseManager's connection, measures the
 * display, starts the native app with those sizes, and enters the main loop. Later states pass
 * start/stop, pause/resume and destroy on to the same managers and the native bridge.
 */
package com.norbedor.beachhead.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.norbedor.beachhead.bridge.AppMain_Bridge;
import com.norbedor.beachhead.bridge.KeyManager_Bridge;
import com.norbedor.beachhead.bridge.metrics.CrashlyticsManager_Bridge;
import com.norbedor.beachhead.core.AppCore;
import com.norbedor.beachhead.core.DeviceManager;
import com.norbedor.beachhead.core.GLES20Activity;
import com.norbedor.beachhead.core.LogType;
import com.norbedor.beachhead.managers.AdColonyManager;
import com.norbedor.beachhead.managers.CarnivalLabsManager;
import com.norbedor.beachhead.managers.GPlayManager;
import com.norbedor.beachhead.managers.PurchaseManager;
import com.norbedor.beachhead.managers.SoftInputManager;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.facebook.appevents.AppEventsLogger;
import com.jirbo.adcolony.AdColony;
import com.parse.ParseFacebookUtils;
import com.tapjoy.Tapjoy;

import io.fabric.sdk.android.Fabric;

public class MainActivity extends GLES20Activity
{
	@Override
	protected void onStateChanged(ActivityStateEnum _newState, ActivityStateEnum _oldState)
	{
		// The base class handles the state before any of the library and native calls below run.
		super.onStateChanged(_newState, _oldState);

		if(_newState == ActivityStateEnum.ON_CREATE)
		{	
			AdjustConfig adjustConfig = new AdjustConfig(this, KeyManager_Bridge.getAdjustAppToken(), AdjustConfig.ENVIRONMENT_PRODUCTION);
			Adjust.onCreate(adjustConfig);		

			AppCore.log(LogType.VERBOSE, LOG_TAG, "Crashlytics.start");

			Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());

			// runOnUiThread runs the task at once when called on the UI thread and queues it
			// otherwise, so either way ndk_init runs after Fabric.with has returned.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					CrashlyticsManager_Bridge.ndk_init();
				}
			});						

			AppCore.log(LogType.VERBOSE, LOG_TAG, "Crashlytics.started");

			Tapjoy.connect(this, KeyManager_Bridge.getTapjoyConnect());
			
			AppCore.log(LogType.VERBOSE, LOG_TAG, "AdColony.configure");			

			AdColony.configure(this, "version:2.1,store:google", 
				KeyManager_Bridge.getAdColonyAppId(), 
				KeyManager_Bridge.getAdColonyZoneInternal(),
				KeyManager_Bridge.getAdColonyZoneExternal(),
				KeyManager_Bridge.getAdColonyZoneStore());
			
			AdColonyManager.initialise();
			
			AppCore.log(LogType.VERBOSE, LOG_TAG, "AdColony.finished");

			SoftInputManager.hideSoftInput();

			// Gain a reference to the IInAppBillingService	
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			// Setting the package makes the intent explicit, so only the store app's service can
			// answer this action.
			serviceIntent.setPackage("com.android.vending");
			// BIND_AUTO_CREATE starts the service if it is not running, and the binder arrives
			// later through PurchaseManager.serviceConnection, not during this call.
			bindService(serviceIntent, PurchaseManager.serviceConnection, Context.BIND_AUTO_CREATE);

			Point physicalSize = DeviceManager.getPhysicalDisplaySize();
			Point renderSize = DeviceManager.getDecoratedDisplaySize();

			AppCore.log(LogType.VERBOSE, LOG_TAG, "physicalSize: " + physicalSize.toString());
			AppCore.log(LogType.VERBOSE, LOG_TAG, "renderSize: " + renderSize.toString());		

			AppCore.log(LogType.VERBOSE, LOG_TAG, "initialiseOgre");
			
			// Both sizes are measured first because this call takes the physical width and height,
			// then the render width and height, as its last four arguments.
			AppMain_Bridge.initialiseNativeApp(AppCore.getAssetManager(), getFilesDir().getAbsolutePath(),
				physicalSize.x, physicalSize.y, renderSize.x, renderSize.y);

			AppCore.log(LogType.VERBOSE, LOG_TAG, "ogre Initialised");

			// Entered only as the last step of creation, after the native app is initialised.
			AppCore.enterMainLoop();				
		}
		else if(_newState == ActivityStateEnum.ON_START)
		{
			GPlayManager.start();
			Tapjoy.onActivityStart(this);
		}
		else if(_newState == ActivityStateEnum.ON_STOP)
		{
            GPlayManager.stop();
			Tapjoy.onActivityStop(this);
		}
		else if(_newState == ActivityStateEnum.ON_PAUSE)
		{
			// Pause and resume call the same six targets in the same order, each with the opposite
			// call, and both hide the soft input.
			AppEventsLogger.deactivateApp(this);
			Adjust.onPause();
			AdColony.pause();
			CarnivalLabsManager.onPause();
			SoftInputManager.hideSoftInput();
			AppMain_Bridge.onPause();			
		}
		else if(_newState == ActivityStateEnum.ON_RESUME)
		{
			AppEventsLogger.activateApp(this);
			Adjust.onResume();
			AdColony.resume(this);
			CarnivalLabsManager.onResume();
			SoftInputManager.hideSoftInput();
			AppMain_Bridge.onResume();			
		}
		else if(_newState == ActivityStateEnum.ON_DESTROY)
		{
			// Purchase state is disposed before the native app is torn down.
			PurchaseManager.dispose();
			SoftInputManager.hideSoftInput();
			AppMain_Bridge.disposeNativeApp();			
		}
	}
	
	/**
	 * Every result goes to all three handlers whatever its request code, so each one also receives
	 * codes it did not start.
	 */
	@Override
	protected void onActivityResult(int _requestCode, int _resultCode, Intent _data)
	{
		super.onActivityResult(_requestCode, _resultCode, _data);
		
		ParseFacebookUtils.onActivityResult(_requestCode, _resultCode, _data);
		GPlayManager.onActivityResult(_requestCode, _resultCode, _data);
		PurchaseManager.onActivityResult(_requestCode, _resultCode, _data);
	}

	/**
	 * Tag used by every log call in this class.
	 */
	private static String LOG_TAG = "MainActivity";
}
