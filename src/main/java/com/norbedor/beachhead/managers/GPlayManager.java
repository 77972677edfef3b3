/*
 * Manages Google Play Games sign-in through one GoogleApiClient that is built when the class
 * loads, so the primary activity must exist before first use. signIn or forceSignIn starts a
 * connection. The inner Listener handles success by marking the user signed in, running and
 * clearing queued callbacks and notifying the bridge. It handles failure either silently, for
 * automatic sign-ins, or by starting a resolution whose result returns through onActivityResult.
 * start and stop connect and disconnect only after a sign-in has succeeded.
 */
package com.norbedor.beachhead.managers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.norbedor.beachhead.R;
import com.norbedor.beachhead.bridge.GPlayManager_Bridge;
import com.norbedor.beachhead.core.AppCore;
import com.norbedor.beachhead.core.LogType;
import com.norbedor.beachhead.interfaces.VoidCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameUtils;

import java.util.ArrayList;

public class GPlayManager {

	private static String LOG_TAG = "GPlayManager";
	/***
	 * ====================================================================================================
	 * GOOGLE PLAY
	 * ====================================================================================================
	 */
	private static int RC_SIGN_IN = 9001; // request code
	private static boolean sm_signInRequested = false;
	private static GoogleApiClient sm_googleApiClient;
	/**
	 * Set true only by onConnected and set false by a prompted connection failure; it gates start,
	 * stop and reconnection after a suspension.
	 */
	private static Boolean sm_hasSignedIn = false;
	/**
	 * When true, connection failures go to the bridge without prompting; signIn's later-run branch
	 * sets it and forceSignIn clears it.
	 */
	private static Boolean sm_isAutoSignin = false;
	/**
	 * Set by forceSignIn so the next successful connection reinitialises purchasing once.
	 */
	private static Boolean sm_reinitPurchasing = false;

	/**
	 * Callbacks run once, on the next successful connection, and are then dropped; a callback
	 * added while already connected waits for a later connection.
	 */
	public static void addConnectionListener(VoidCallback _callback) {
		sm_connectionListeners.add(_callback);
	}

	private static ArrayList<VoidCallback> sm_connectionListeners = new ArrayList<VoidCallback>();
	
	private static Listener sm_listener = new Listener();

	static {
		// Builds the client at class load, so AppCore.getPrimaryActivity must already return an
		// activity by then.
		initialise();
	}
	
	public static void initialise()
	{
		// Create the Google Api Client with access to Games
		sm_googleApiClient = new GoogleApiClient.Builder(AppCore.getPrimaryActivity())
				.addConnectionCallbacks(sm_listener)
				.addOnConnectionFailedListener(sm_listener)
				.addApi(Games.API).addScope(Games.SCOPE_GAMES).build();
	}

	public static boolean isConnected() {
		return sm_googleApiClient.isConnected();
	}

	public static void start() {
		// start and stop do nothing until onConnected has run at least once.
		if (sm_hasSignedIn) {
			sm_googleApiClient.connect();
		}
	}

	public static void stop() {
		if (sm_hasSignedIn) {
			sm_googleApiClient.disconnect();
		}
	}
	private static Dialog sm_dialog = null;
	private static Handler sm_handler = new Handler();
	
	// polls until the error dialog is closed, then reports back and resumes the main loop
	private static Runnable sm_dialogCloseCB = new Runnable() { 
		@Override
		public void run() {
					// Each check re-posts itself to the handler, polling until the dialog is
					// dismissed or unset.
					if(sm_dialog != null && sm_dialog.isShowing()) {
						sm_handler.post(this);
					}else {
						sm_dialog = null;
								AppCore.getPrimaryActivity().runOnUiThread(new Runnable() { 
										@Override
										public void run() {
											GPlayManager_Bridge.signInCallback();
											AppCore.enterMainLoop();
								}
							});
					}	
				}	
			};
	
	public static void onActivityResult(int _requestCode, int _resultCode, Intent _data)
	{
		if (_requestCode == RC_SIGN_IN)
		{
			// Clears the guard so a later failure can start a new resolution.
			sm_listener.sm_resolvingConnectionFailure = false;
			if (_resultCode == Activity.RESULT_OK)
			{
				sm_googleApiClient.connect();
			}
			else
			{				
				// Bring up an error dialog to alert the user that sign-in failed.
				sm_dialog = BaseGameUtils.showActivityResultError(AppCore.getPrimaryActivity(), _requestCode, _resultCode, R.string.sign_in_failed);
				// Queues the close poll, which reports to the bridge and re-enters the main loop
				// once the dialog is gone.
				sm_handler.post(sm_dialogCloseCB);
				sm_dialog.show();
			}
		}
	}
	
	public static void forceSignIn()
	{
		// A forced sign-in is prompted: failures take the resolution path, and success
		// reinitialises purchasing.
		sm_reinitPurchasing = true;
		sm_signInRequested = true;
        sm_isAutoSignin = false;
        sm_googleApiClient.connect();
	}
	
	public static void signIn()
	{
	      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppCore.getPrimaryContext());   
	      
	      // On the first sign-in, connect without marking it as an automatic sign-in.
	      if (sp.getBoolean("first_sign_in", true))
	      {
	        SharedPreferences.Editor spe = sp.edit();
	        spe.putBoolean("first_sign_in",false);
	        // apply writes to disk in the background, but the in-memory preferences read false at
	        // once, so the next signIn takes the automatic branch.
	        spe.apply();
	        // This branch leaves sm_isAutoSignin as it was, which is false unless an earlier
	        // signIn set it.
	        sm_signInRequested = true;
	        sm_googleApiClient.connect();
	      }
	      else
	      {
	        // later sign-ins are automatic; failures are reported without prompting
	        sm_signInRequested = true;
	        sm_isAutoSignin = true;
	        sm_googleApiClient.connect();
	      }
	 }

	public static void signOut()
	{
		// sign out explicitly rather than just disconnecting
		Games.signOut(sm_googleApiClient);
		// The bridge is told at once, without waiting for the sign-out to complete.
		GPlayManager_Bridge.signOutCallback();
	}

	private static class Listener implements
			GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

		/**
		 * Stops a second resolution from starting while one is in progress; it is reset in
		 * onActivityResult, or when no resolution could start.
		 */
		public boolean sm_resolvingConnectionFailure = false;
		
		@Override
		public void onConnected(Bundle _connectionHint) {
			AppCore.log(LogType.VERBOSE, LOG_TAG,
					"onConnected: " + (_connectionHint != null ? _connectionHint.toString() : ""));
			sm_hasSignedIn = true;
			
			// Listeners run in the order they were added and are then cleared, so each one runs
			// once.
			for(int i = 0; i < sm_connectionListeners.size(); i++) {
				sm_connectionListeners.get(i).call();
			}

			sm_connectionListeners.clear();
			
			if(sm_reinitPurchasing)
			{
				sm_reinitPurchasing = false;
				PurchaseManager.initialiseInternal();
			}
			
			GPlayManager_Bridge.signInCallback();
					
		}

		@Override
		public void onConnectionFailed(ConnectionResult _connectionResult) {
			
			if (sm_isAutoSignin)
			{
				// automatic sign-in: report the failure without prompting the user
				GPlayManager_Bridge.signInCallback();
			}
			else
			{
				// A prompted failure marks the user as not signed in, so start, stop and
				// suspension reconnects become no-ops.
				sm_hasSignedIn = false;
				if (!sm_resolvingConnectionFailure) {
					sm_resolvingConnectionFailure = true;
					if (!BaseGameUtils.resolveConnectionFailure(
							AppCore.getPrimaryActivity(), sm_googleApiClient,
							_connectionResult, RC_SIGN_IN, "Sign in Failed")) {
						// No resolution was started, so the guard is cleared to allow the next
						// attempt.
						sm_resolvingConnectionFailure = false;
					}
				}
			}
		}

		@Override
		public void onConnectionSuspended(int cause) {
			// Reconnects after a suspension only if the user has signed in.
			if (sm_hasSignedIn) {
				sm_googleApiClient.connect();
			}
		}
	}
}
