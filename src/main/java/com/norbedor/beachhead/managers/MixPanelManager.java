/*
 * Sends analytics to Mixpanel through one shared MixpanelAPI instance that initialise() creates
 * and every other method uses, so initialise() must run before any of them. Events and charges go
 * out with track and trackCharge, per-user totals are kept on the People profile, and running
 * counters are kept as super properties, which Mixpanel attaches to each later event. The two
 * private incrementSuper overloads do a read, add and re-register cycle for those counters. A
 * JSONException in any method is caught and dropped, so that call simply records nothing.
 */
package com.norbedor.beachhead.managers;

import com.norbedor.beachhead.bridge.KeyManager_Bridge;
import com.norbedor.beachhead.bridge.metrics.MixPanelManager_Bridge;
import com.norbedor.beachhead.core.AppCore;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class MixPanelManager
{
	private static String LOG_TAG = "MixPanelManager";
	
	/**
	 * Null until initialise() runs, and every method dereferences it without a check.
	 */
	private static MixpanelAPI sm_mixPanelInstance = null;
	
//
//METHODS
//

	//----------------------------------------------------------------------------------------------
	private static void incrementSuper(String _key, int _value)
	//----------------------------------------------------------------------------------------------
	{
		try
		{
			JSONObject superProperties = sm_mixPanelInstance.getSuperProperties();

			// A key that exists but does not hold a number makes getInt throw, and the catch below
			// drops the whole update.
			if (superProperties.has(_key))
			{ superProperties.put(_key, superProperties.getInt(_key) + _value); }
			else
			{ superProperties.put(_key, _value); }

			// Registering the full modified set writes the new total back; editing the returned
			// object alone is not relied on to persist it.
			sm_mixPanelInstance.registerSuperProperties(superProperties);
		}
		catch(JSONException _exception)
		{}
	}
	//----------------------------------------------------------------------------------------------

	//----------------------------------------------------------------------------------------------
	private static void incrementSuper(String _key, float _value)
	//----------------------------------------------------------------------------------------------
	{
		try
		{
			JSONObject superProperties = sm_mixPanelInstance.getSuperProperties();

			if (superProperties.has(_key))
			{ superProperties.put(_key, superProperties.getDouble(_key) + _value); }
			else
			{ superProperties.put(_key, _value); }

			sm_mixPanelInstance.registerSuperProperties(superProperties);
		}
		catch(JSONException _exception)
		{}
	}
	//----------------------------------------------------------------------------------------------

//
//EXPOSED METHODS
//

	//----------------------------------------------------------------------------------------------
	public static void initialise()
	//----------------------------------------------------------------------------------------------
	{
		// Gets the Mixpanel instance for the app context and the token from the key bridge, then
		// tells the bridge that setup has finished.
		sm_mixPanelInstance = MixpanelAPI.getInstance(AppCore.getPrimaryContext(), KeyManager_Bridge.getMixPanelToken());
		MixPanelManager_Bridge.initialiseCB();
	}
	//----------------------------------------------------------------------------------------------

	//----------------------------------------------------------------------------------------------
	public static void identify(String _username, boolean _isNewUser)
	//----------------------------------------------------------------------------------------------
	{
		// For a new user, alias links the new username to the current anonymous distinct id. This
		// has to come before identify, because identify changes the distinct id that getDistinctId
		// returns.
		if (_isNewUser)
		{
			sm_mixPanelInstance.alias(_username, sm_mixPanelInstance.getDistinctId());
		}

		sm_mixPanelInstance.identify(_username);
		// The People profile is identified separately so that the set below goes to this user.
		sm_mixPanelInstance.getPeople().identify(_username);
		sm_mixPanelInstance.getPeople().set("UserId",  _username);

		JSONObject superProperties = new JSONObject();

		try
		{
			// Registers a one-key object, so only UserId is added or replaced among the super
			// properties, and later events carry it.
			superProperties.put("UserId",  _username);
			sm_mixPanelInstance.registerSuperProperties(superProperties);
		}
		catch (JSONException _exception)
		{}
	}
	//----------------------------------------------------------------------------------------------

	//----------------------------------------------------------------------------------------------
	public static void trackRevenue(String _item, float _usd)
	//----------------------------------------------------------------------------------------------
	{
		// Profile totals are raised first, before the JSON building that can fail, so they are
		// counted even if the event and charge are not sent.
		sm_mixPanelInstance.getPeople().increment("Lifetime Revenue", _usd);
		sm_mixPanelInstance.getPeople().increment("Purchases Made", 1);

		JSONObject charge = new JSONObject();
		JSONObject props = new JSONObject();

		try
		{
			charge.put("ItemId", _item);
			props.put("Value", _usd);
			props.put("Item", _item);

			sm_mixPanelInstance.getPeople().trackCharge(_usd, charge);
			// The super-property counters are raised only after this event, so the event still
			// carries the earlier totals; a first purchase is sent with no PurchaseCount, which
			// then becomes 1.
			sm_mixPanelInstance.track("in_app_purchase", props);

			incrementSuper("PurchaseCount", 1);
			incrementSuper("TotalRevenue", _usd);
		}
		catch(JSONException _exception)
		{}
	}
	//----------------------------------------------------------------------------------------------

	//----------------------------------------------------------------------------------------------
	public static void setAssetVersion(int _version)
	//----------------------------------------------------------------------------------------------
	{
		// Each setter below registers one key in the same way as identify, leaving the other super
		// properties as they are.
		JSONObject superProperties = new JSONObject();

		try
		{
			superProperties.put("AssetVersion", _version);
			sm_mixPanelInstance.registerSuperProperties(superProperties);
		}
		catch (JSONException _exception)
		{}
	}
	//----------------------------------------------------------------------------------------------

	//----------------------------------------------------------------------------------------------
	public static void setEnvironment(String _environment)
	//----------------------------------------------------------------------------------------------
	{
		JSONObject superProperties = new JSONObject();

		try
		{
			superProperties.put("Environment", _environment);
			sm_mixPanelInstance.registerSuperProperties(superProperties);
		}
		catch (JSONException _exception)
		{}
	}
	//----------------------------------------------------------------------------------------------

	//----------------------------------------------------------------------------------------------
	public static void setVersion(String _version)
	//----------------------------------------------------------------------------------------------
	{
		JSONObject superProperties = new JSONObject();

		try
		{
			superProperties.put("GameVersion", _version);
			sm_mixPanelInstance.registerSuperProperties(superProperties);
		}
		catch (JSONException _exception)
		{}
	}
	//----------------------------------------------------------------------------------------------

	//----------------------------------------------------------------------------------------------
	public static void setUsername(String _username, boolean _created)
	//----------------------------------------------------------------------------------------------
	{
		// The name is stored both on the People profile and as a super property on later events.
		sm_mixPanelInstance.getPeople().set("Username", _username);

		JSONObject superProperties = new JSONObject();

		try
		{
			superProperties.put("Username", _username);
			sm_mixPanelInstance.registerSuperProperties(superProperties);
		}
		catch (JSONException _exception)
		{}
	}
	//----------------------------------------------------------------------------------------------

	//----------------------------------------------------------------------------------------------
	public static void startSession()
	//----------------------------------------------------------------------------------------------
	{
		// The event is tracked before the super counter is raised, so it carries the earlier
		// count; the first session is sent without SessionStart, which then becomes 1.
		sm_mixPanelInstance.getPeople().increment("SessionCount", 1);
		sm_mixPanelInstance.track("SessionStart");

		incrementSuper("SessionStart", 1);
	}
	//----------------------------------------------------------------------------------------------

	//----------------------------------------------------------------------------------------------
	public static void endSession()
	//----------------------------------------------------------------------------------------------
	{

	}
	//----------------------------------------------------------------------------------------------

	//----------------------------------------------------------------------------------------------
	public static void sendEvent(String _eventName, String _jsonProperties)
	//----------------------------------------------------------------------------------------------
	{
		try
		{
			// An empty string sends the event with no properties. A null string throws before the
			// try can catch it, and malformed JSON throws JSONException, so the event is not sent.
			if(_jsonProperties.length() > 0)
			{
				JSONObject props = new JSONObject(_jsonProperties);
				sm_mixPanelInstance.track(_eventName, props);
			}
			else
			{
				sm_mixPanelInstance.track(_eventName);
			}
		}
		catch (JSONException e)
		{
		}
	}
	//----------------------------------------------------------------------------------------------
}
