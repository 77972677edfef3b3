/*
 * Wraps the Parse SDK for the game's account handling: setup, guest sign-up, Facebook login, the
 * cached-session check and renaming. initialiseParse must run first, because every other method
 * goes through Parse's current user. Asynchronous outcomes are passed to ParseManager_Bridge
 * callbacks as (true, objectId, sessionToken) on success or (false, "", message) on failure. When
 * a method has no current user to act on, it may make no callback at all.
 */
package com.norbedor.beachhead.managers;

import android.app.Activity;

import com.norbedor.beachhead.bridge.ParseManager_Bridge;
import com.norbedor.beachhead.core.AppCore;
import com.norbedor.beachhead.core.LogType;
import com.parse.LogInCallback;
import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseCrashReporting;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

public class ParseManager
{
	/**
	 * Written once in initialiseParse and set as the default ACL for new objects.
	 */
	private static ParseACL sm_parseACL;
	
	private static String LOG_TAG = "ParseManager";
	
    /**
     * Builds a 12-character password, drawing each character from the 62 letters and digits with
     * SecureRandom. That gives 62^12 possibilities, about 71 bits.
     */
    public static String generatePassword()
    {
        char[] chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
        StringBuilder sb = new StringBuilder();
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 12; i++) {
            char c = chars[random.nextInt(chars.length)];
            sb.append(c);
        }
        return sb.toString();
    }
	
	public static void initialiseParse(String _applicationKey, String _clientKey, String _url)
	{
		AppCore.log(LogType.VERBOSE, LOG_TAG, "initialiseParse('" + _applicationKey + "')");
		
		ParseCrashReporting.enable(AppCore.getPrimaryContext());
		
		// Configures Parse with the given application id, client key and server URL before the
		// Facebook helpers are initialised.
		Parse.Configuration.Builder parseConfigBuilder = new Parse.Configuration.Builder(AppCore.getPrimaryContext());
		parseConfigBuilder.applicationId(_applicationKey);
		parseConfigBuilder.clientKey(_clientKey);
		parseConfigBuilder.server(_url);
		Parse.initialize(parseConfigBuilder.build());
		   
	    ParseFacebookUtils.initialize(AppCore.getPrimaryContext());
	    
	    sm_parseACL = new ParseACL();
		// An empty ACL grants no public access, and passing true gives the current user read and
		// write access to the objects they create.
		ParseACL.setDefaultACL(sm_parseACL, true);
	}
	public static void loginAsGuest(String _username)
	{
		AppCore.log(LogType.VERBOSE, LOG_TAG, "loginAsGuest");
		
		// Automatic users make getCurrentUser return a local anonymous user instead of null, which
		// the chained calls below rely on.
		ParseUser.enableAutomaticUser();
		ParseUser.getCurrentUser().setUsername(_username);
		// The random password is not returned or passed on here; the session token from sign-up is
		// what the bridge receives.
		ParseUser.getCurrentUser().setPassword(generatePassword());
		ParseUser.getCurrentUser().put("has_username", true);
		
	    ParseUser.getCurrentUser().signUpInBackground(new SignUpCallback() 
	    {
	        @Override
	        public void done(ParseException _exception)
	        {
	            if (_exception == null)
	            {
	            	String sessionToken = ParseUser.getCurrentUser().getSessionToken();	            	
	                AppCore.log(LogType.VERBOSE, LOG_TAG, "login successful");
	                
	                ParseManager_Bridge.loginAsGuestCB(true, ParseUser.getCurrentUser().getObjectId(), sessionToken);
	            }
	            else
	            {
	            	/* failed to login - display error message */
	            	String error =_exception.getMessage();
	            	AppCore.log(LogType.VERBOSE, LOG_TAG, "login failed: errorMessage = '" + error + "'");
	            	// On failure, the error message is sent in the third argument, where success
	            	// sends the session token.
	            	ParseManager_Bridge.loginAsGuestCB(false, "", error);
	            }
	        }
	    });		
	}
	
	public static void authenticateFacebook(String _appID)
	{
		List<String> permissions = Arrays.asList("public_profile", "user_friends");
		
		// Needs the primary context to be an Activity; any other context fails this cast.
		ParseFacebookUtils.logInWithReadPermissionsInBackground(	(Activity) AppCore.getPrimaryContext(),
																	permissions,
																	new LogInCallback()
																	{
																		@Override
																		public void done(ParseUser _user, ParseException _error)
																		{
																			if (_user == null)
																			{
																				// If the login returns no user, the already cached
																				// current user is used instead, and that case is
																				// reported as success with that user's id and token.
																				_user = ParseUser.getCurrentUser();
																			}
																			
																			if (_user == null)
																			{
																				AppCore.log(LogType.VERBOSE, LOG_TAG, "facebook authentication failed, ParseUser was null");
																				// call bridge with failure
																				ParseManager_Bridge.authenticateFacebookCB(false, "", "Parse User was NULL");																				
																			}
																			else
																		    {
																				// user logged in successfully
																				AppCore.log(LogType.VERBOSE, LOG_TAG, "facebook authentication successful");
																				
																		        // call bridge with success
																				ParseManager_Bridge.authenticateFacebookCB(true, _user.getObjectId(), _user.getSessionToken());
																		    }
																		}
																	});
	}
	
	public static void checkCachedLogIn()
	{
		AppCore.log(LogType.VERBOSE, LOG_TAG, "Checking cached LogIn");
		
		// Synchronous: reads the user Parse has cached locally and reports it to the bridge
		// straight away, with no server call.
		ParseUser currentUser = ParseUser.getCurrentUser();
		if (currentUser != null)
		{			
			// user cached, login allowed
			AppCore.log(LogType.VERBOSE, LOG_TAG, "Cached user found: " + currentUser.getObjectId());
			ParseManager_Bridge.checkCachedLogInCB(true, currentUser.getObjectId(), currentUser.getSessionToken());
		}
		else
		{
			// user not cached
			AppCore.log(LogType.VERBOSE, LOG_TAG, "No cached user was found");
			ParseManager_Bridge.checkCachedLogInCB(false, "", "No Cached user was Found");
		}
	}
	
	public static void setUsername(String _userID)
	{
		// With no current user, nothing is changed and no callback is made, so the bridge gets no
		// reply.
		if (ParseUser.getCurrentUser() != null)
		{
			// Change the username
			ParseUser.getCurrentUser().setUsername(_userID);
			ParseUser.getCurrentUser().put("has_username", true); 
			ParseUser.getCurrentUser().saveInBackground(new SaveCallback()
			{
				@Override
				public void done(ParseException e)
				{
					// Any save failure is reported as "Not Logged In!", whatever its cause.
					if (e != null)
					{
						// error assume we are not logged in
						ParseManager_Bridge.setUsernameCB(false, "", "Not Logged In!");
					}
					else
					{
						// username changed successfully
						ParseUser pUser = ParseUser.getCurrentUser();
						// Success reports the refreshed current user's id and session token, in
						// the same form as the login callbacks.
						ParseManager_Bridge.setUsernameCB(true, pUser.getObjectId(), pUser.getSessionToken());
					}
				}
			});
		}
	}
	
}
