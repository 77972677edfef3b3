/*
 * Keeps a cached unread-message count from the Carnival SDK and passes it to the bridge on
 * request, opens the SDK's message stream screen, and edits the device's tag list. initialise must
 * run first: it starts the engine, seeds the count and registers the receiver that keeps the count
 * current. onPause and onResume drop and re-add that receiver, so broadcasts sent while paused
 * leave the count unchanged. Tag edits are asynchronous read-modify-write steps: the current tags
 * are fetched, a new list is built and written back whole, and the outcome is only logged.
 */
package com.norbedor.beachhead.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.belmenia.sdk.Carnival;
import com.belmenia.sdk.CarnivalStreamActivity;
import com.norbedor.beachhead.bridge.advertising.CarnivalLabsManager_Bridge;
import com.norbedor.beachhead.core.AppCore;
import com.norbedor.beachhead.core.LogType;

import java.util.ArrayList;
import java.util.List;

public class CarnivalLabsManager
{
	private static String LOG_TAG = "CarnivalLabsManager";
	
	/**
	 * Holds the last known unread count; initialise and the receiver write it, and
	 * dispatchMessageCount reads it.
	 */
	private static int sm_unreadMessageCount = 0;
	private static LocalBroadcastManager sm_broadcastManager = null;
    
    // message count receiver for alerts
    private static BroadcastReceiver sm_unreadMessageCountReceiver = new BroadcastReceiver()
    {
        // A broadcast without the count extra resets the cached count to 0, because getIntExtra
        // falls back to its default.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // store the updated unread count carried by the broadcast
        	sm_unreadMessageCount = intent.getIntExtra(Carnival.EXTRA_UNREAD_MESSAGE_COUNT, 0);
        }
    };
	
	public static void initialise(String _gcmKey, String _carnivalKey)
	{
		AppCore.log(LogType.VERBOSE, LOG_TAG, "initialiseCarnivalLabs");

		// keep in-app notifications off; messages are only shown through showMessageStream
		Carnival.setInAppNotificationsEnabled(false);
		Carnival.startEngine(AppCore.getPrimaryContext(), _gcmKey, _carnivalKey);
		
		// Seeds the count so dispatchMessageCount has a value before the first update broadcast
		// arrives.
		sm_unreadMessageCount = Carnival.getUnreadMessageCount();
		
		// The receiver is also registered here, not only in onResume; the count changes only while
		// the receiver is registered.
		sm_broadcastManager = LocalBroadcastManager.getInstance(AppCore.getPrimaryContext());
		sm_broadcastManager.registerReceiver(sm_unreadMessageCountReceiver,new IntentFilter(Carnival.ACTION_MESSAGE_COUNT_UPDATE));
	}
	
	public static void onPause()
	{
		AppCore.log(LogType.VERBOSE, LOG_TAG, "onPause");
		// The manager stays null until initialise runs, so pausing or resuming before that does
		// nothing.
		if (sm_broadcastManager != null && sm_unreadMessageCountReceiver != null)
		{
			sm_broadcastManager.unregisterReceiver(sm_unreadMessageCountReceiver);
		}
	}
	
	public static void onResume()
	{
		AppCore.log(LogType.VERBOSE, LOG_TAG, "onResume");
		
		if (sm_broadcastManager != null && sm_unreadMessageCountReceiver != null)
		{
			sm_broadcastManager.registerReceiver(sm_unreadMessageCountReceiver,new IntentFilter(Carnival.ACTION_MESSAGE_COUNT_UPDATE));
		}
	}
	
	public static void setInAppNotificationsEnabled(boolean _enabled)
	{
		AppCore.log(LogType.VERBOSE, LOG_TAG, "setInAppNotificationsEnabled(" + _enabled + ")");
	}
	
	public static void requestPushPermissions()
	{
		AppCore.log(LogType.VERBOSE, LOG_TAG, "requestPushPermissions");
	}
	
	public static void showMessageStream()
	{
		AppCore.log(LogType.VERBOSE, LOG_TAG, "showMessageStream");
		
		 Intent intent = new Intent(AppCore.getPrimaryContext(),CarnivalStreamActivity.class);
		 AppCore.getPrimaryContext().startActivity(intent);
	}
	
	public static void updateMessageCounts()
	{
		AppCore.log(LogType.VERBOSE, LOG_TAG, "updateMessageCounts");
	}
	
	public static void dispatchMessageCount()
	{
		AppCore.log(LogType.VERBOSE, LOG_TAG, "dispatchMessageCount");
		
		// Sends the cached count without querying the SDK, so it reflects the last broadcast
		// received or the value read in initialise.
		CarnivalLabsManager_Bridge.updateMessageCountsCB(sm_unreadMessageCount);
	}
	
	public static void addTag(final String _tag)
	{
		AppCore.log(LogType.VERBOSE, LOG_TAG, "addTag('"+ _tag + "')");
		
		// setTags replaces the whole tag list, so the tag is appended to the list read first,
		// as replaceTag does; a copy already there is not doubled.
		replaceTag(_tag, _tag);
	}
	
	public static void removeTag(final String _tag)
	{
		AppCore.log(LogType.VERBOSE, LOG_TAG, "removeTag('"+ _tag + "')");
		
    	Carnival.getTagsWithResponse(new Carnival.TagsHandler() {
	        @Override
	        public void onSuccess(List<String> _tags) {
	        	
	        	List<String> newTags = new ArrayList<String>();
	        	
	        	boolean foundTag = false;
	        	
	        	AppCore.log(LogType.VERBOSE, LOG_TAG, "removeTag/getTags Succeeded");
	        	
	        	// filter out any tags matching the tag we're removing
	        	for(int index = 0;index < _tags.size();index++)
	        	{
	        		// TextUtils.equals compares by content and accepts null. Every copy of the tag
	        		// is dropped, so [a, b, a] with a removed gives [b].
	        		if(!TextUtils.equals(_tag, _tags.get(index)))
	        		{
	        			newTags.add(_tags.get(index));
	        		}
	        		else
	        		{
	        			foundTag = true;
	        		}
	        	}
	        	
	        	// Nothing is written back when the tag was absent, so removing a missing tag costs
	        	// only the fetch.
	        	if(foundTag)
	        	{
	        		AppCore.log(LogType.VERBOSE, LOG_TAG, "removeTag - found old tag, set new tag list");
	        		
	        		Carnival.setTagsWithResponse(newTags, new Carnival.TagsHandler() {
	        	        @Override
	        	        public void onSuccess(List<String> _tags) {

	        	        	AppCore.log(LogType.VERBOSE, LOG_TAG, "removeTag - setTags Succeeded");

	        	        	// Logs the list the SDK returned after the write, one line per tag
	        	        	// with its index.
	        	        	for(int index = 0;index < _tags.size();index++)
	        	        	{
	        	        		AppCore.log(LogType.VERBOSE, LOG_TAG, "Tag'" + index +" = '"+_tags.get(index)+"'");
	        	        	}
	        	        }
	        	        @Override
	        	        public void onFailure(Error _error) {
	        	        	AppCore.log(LogType.VERBOSE, LOG_TAG, "removeTag - setTags Failed: "+_error.toString());
	        	        }
	        	    });
	        	}
	        }
	        // A failed fetch ends the operation with a log line; no write is attempted.
	        @Override
	        public void onFailure(Error _error) {
	        	AppCore.log(LogType.VERBOSE, LOG_TAG, "removeTag Failed: "+_error.toString());
	        }
	    });
	}
	
	public static void replaceTag(final String _oldTag, final String _newTag)
	{
		AppCore.log(LogType.VERBOSE, LOG_TAG, "replaceTag('"+ _oldTag + "', '"+ _newTag + "')");
		
    	Carnival.getTagsWithResponse(new Carnival.TagsHandler() {
	        @Override
	        public void onSuccess(List<String> _tags) {
	        	
	        	List<String> newTags = new ArrayList<String>();
	        	
	        	AppCore.log(LogType.VERBOSE, LOG_TAG, "replaceTag/getTags Succeeded");
	        	
	        	// filter out any tags matching the tag we're replacing
	        	for(int index = 0;index < _tags.size();index++)
	        	{
	        		// Every copy of the old tag is dropped before the new one is appended; for
	        		// example, [a, b, a] with replaceTag(a, c) becomes [b, c].
	        		if(!TextUtils.equals(_oldTag, _tags.get(index)))
	        		{
	        			newTags.add(_tags.get(index));
	        		}
	        	}
	        	
	        	// append the replacement tag
        		newTags.add(_newTag);
        		
        		// The list is written even when the old tag was not found, so replaceTag(x, c) on
        		// [a] gives [a, c].
        		Carnival.setTagsWithResponse(newTags, new Carnival.TagsHandler() {
        	        @Override
        	        public void onSuccess(List<String> _tags) {

        	        	AppCore.log(LogType.VERBOSE, LOG_TAG, "replaceTag - setTags Succeeded");

        	        	for(int index = 0;index < _tags.size();index++)
        	        	{
        	        		AppCore.log(LogType.VERBOSE, LOG_TAG, "Tag'" + index +" = '"+_tags.get(index)+"'");
        	        	}
        	        }
        	        @Override
        	        public void onFailure(Error _error) {
        	        	AppCore.log(LogType.VERBOSE, LOG_TAG, "replaceTag - setTags Failed: "+_error.toString());
        	        }
        	    });

	        }
	        @Override
	        public void onFailure(Error _error) {
	        	AppCore.log(LogType.VERBOSE, LOG_TAG, "replaceTag Failed: "+_error.toString());
	        }
	    });
	}
}
