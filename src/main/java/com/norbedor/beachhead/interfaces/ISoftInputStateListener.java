package com.norbedor.beachhead.interfaces;

/**
 * This callback interface is used to pass ON-SCREEN KEYBOARD state information to the application.
 * This is useful for dynamically adjusting the application UI to accommodate the keyboard.
 */
public interface ISoftInputStateListener
{

	/**
	 * The height passed is the most recent keyboard height reported to the listener.
	 */
	void onSoftKeyboardOpened(int heightMostRecentlyChanged);

	void onSoftKeyboardClosed();

}
