/*
 * No-argument callback; GPlayManager queues these to run on the next connection.
 */
package com.norbedor.beachhead.interfaces;

public interface VoidCallback
{
    public void call();
}
