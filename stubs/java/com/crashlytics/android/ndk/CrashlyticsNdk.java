/*
 * Stand-in for Crashlytics' NDK kit.
 */
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

/**
 * Empty: installs no native crash handler.
 */
public class CrashlyticsNdk extends Kit {
}
