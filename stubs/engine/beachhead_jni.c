/*
 * Stand-in for the game engine, libBeachheadJNI.so (the game's native build is not part of this
 * project). It has one function for each native method of every *_Bridge class. Each prints one
 * line with the bridge, the method and its arguments, and appends that line to the file named by
 * the environment variable BEACHHEAD_ENGINE_LOG when it is set, so tests can read what the engine
 * received. The key getters answer placeholder keys of the forms the SDKs accept, and
 * isConsumable answers by the rule in README.md.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define KEY_getAdColonyAppId "app0000000000000000000000"
#define KEY_getAdColonyZoneStore "vz00000000000000000001"
#define KEY_getAdColonyZoneInternal "vz00000000000000000002"
#define KEY_getAdColonyZoneExternal "vz00000000000000000003"
#define KEY_getTapjoyConnect "TjStandInSdkKey0000000000000000000000000000000000"
#define KEY_getAdjustAppToken "abc123def456"
#define KEY_getMixPanelToken "0123456789abcdef0123456789abcdef"

static void record(const char *format, ...)
{
    char line[4096];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof(line), format, args);
    va_end(args);

    printf("[engine] %s\n", line);
    fflush(stdout);

    const char *path = getenv("BEACHHEAD_ENGINE_LOG");
    if (path != NULL && path[0] != '\0') {
        FILE *file = fopen(path, "a");
        if (file != NULL) {
            fprintf(file, "%s\n", line);
            fclose(file);
        }
    }
}

static const char *chars(JNIEnv *env, jstring value)
{
    return value != NULL ? (*env)->GetStringUTFChars(env, value, NULL) : "null";
}

static void release(JNIEnv *env, jstring value, const char *chars)
{
    if (value != NULL) {
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_AppMain_1Bridge_initialiseNativeApp(JNIEnv *env, jclass cls, jobject assetManager, jstring externalFilesDir, jint windowWidth, jint windowHeight, jint windowDPI, jint osType)
{
    const char *externalFilesDir_c = chars(env, externalFilesDir);
    record("AppMain_Bridge.initialiseNativeApp(%s, \"%s\", %d, %d, %d, %d)", assetManager ? "AssetManager" : "null", externalFilesDir_c, (int) windowWidth, (int) windowHeight, (int) windowDPI, (int) osType);
    release(env, externalFilesDir, externalFilesDir_c);
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_AppMain_1Bridge_disposeNativeApp(JNIEnv *env, jclass cls)
{
    record("AppMain_Bridge.disposeNativeApp()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_AppMain_1Bridge_jniInit(JNIEnv *env, jclass cls)
{
    record("AppMain_Bridge.jniInit()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_AppMain_1Bridge_jniDispose(JNIEnv *env, jclass cls)
{
    record("AppMain_Bridge.jniDispose()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_AppMain_1Bridge_onCreate(JNIEnv *env, jclass cls)
{
    record("AppMain_Bridge.onCreate()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_AppMain_1Bridge_onStart(JNIEnv *env, jclass cls)
{
    record("AppMain_Bridge.onStart()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_AppMain_1Bridge_onRestart(JNIEnv *env, jclass cls)
{
    record("AppMain_Bridge.onRestart()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_AppMain_1Bridge_onResume(JNIEnv *env, jclass cls)
{
    record("AppMain_Bridge.onResume()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_AppMain_1Bridge_onSurfaceCreated(JNIEnv *env, jclass cls, jobject nativeSurface)
{
    record("AppMain_Bridge.onSurfaceCreated(%s)", nativeSurface ? "Surface" : "null");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_AppMain_1Bridge_onSurfaceChanged(JNIEnv *env, jclass cls, jobject nativeSurface, jint format, jint width, jint height)
{
    record("AppMain_Bridge.onSurfaceChanged(%s, %d, %d, %d)", nativeSurface ? "Surface" : "null", (int) format, (int) width, (int) height);
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_AppMain_1Bridge_onSurfaceDestroyed(JNIEnv *env, jclass cls, jobject nativeSurface)
{
    record("AppMain_Bridge.onSurfaceDestroyed(%s)", nativeSurface ? "Surface" : "null");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_AppMain_1Bridge_onWindowFocusChanged(JNIEnv *env, jclass cls, jboolean hasFocus)
{
    record("AppMain_Bridge.onWindowFocusChanged(%s)", hasFocus ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_AppMain_1Bridge_onPause(JNIEnv *env, jclass cls)
{
    record("AppMain_Bridge.onPause()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_AppMain_1Bridge_onStop(JNIEnv *env, jclass cls)
{
    record("AppMain_Bridge.onStop()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_AppMain_1Bridge_onDestroy(JNIEnv *env, jclass cls)
{
    record("AppMain_Bridge.onDestroy()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_AppMain_1Bridge_tick(JNIEnv *env, jclass cls)
{
    record("AppMain_Bridge.tick()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_GPlayManager_1Bridge_jniInit(JNIEnv *env, jclass cls)
{
    record("GPlayManager_Bridge.jniInit()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_GPlayManager_1Bridge_jniDispose(JNIEnv *env, jclass cls)
{
    record("GPlayManager_Bridge.jniDispose()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_GPlayManager_1Bridge_signInCallback(JNIEnv *env, jclass cls)
{
    record("GPlayManager_Bridge.signInCallback()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_GPlayManager_1Bridge_signOutCallback(JNIEnv *env, jclass cls)
{
    record("GPlayManager_Bridge.signOutCallback()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_InputManager_1Bridge_jniInit(JNIEnv *env, jclass cls)
{
    record("InputManager_Bridge.jniInit()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_InputManager_1Bridge_jniDispose(JNIEnv *env, jclass cls)
{
    record("InputManager_Bridge.jniDispose()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_InputManager_1Bridge_touchDown(JNIEnv *env, jclass cls, jint fingerNum, jfloat x, jfloat y)
{
    record("InputManager_Bridge.touchDown(%d, %.3f, %.3f)", (int) fingerNum, (double) x, (double) y);
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_InputManager_1Bridge_touchMove(JNIEnv *env, jclass cls, jint fingerNum, jfloat x, jfloat y)
{
    record("InputManager_Bridge.touchMove(%d, %.3f, %.3f)", (int) fingerNum, (double) x, (double) y);
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_InputManager_1Bridge_touchUp(JNIEnv *env, jclass cls, jint fingerNum, jfloat x, jfloat y)
{
    record("InputManager_Bridge.touchUp(%d, %.3f, %.3f)", (int) fingerNum, (double) x, (double) y);
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_InputManager_1Bridge_touchCancel(JNIEnv *env, jclass cls, jint fingerNum, jfloat x, jfloat y)
{
    record("InputManager_Bridge.touchCancel(%d, %.3f, %.3f)", (int) fingerNum, (double) x, (double) y);
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_InputManager_1Bridge_moveVelocityChanged(JNIEnv *env, jclass cls, jfloat moveDist_X, jfloat moveDist_Y)
{
    record("InputManager_Bridge.moveVelocityChanged(%.3f, %.3f)", (double) moveDist_X, (double) moveDist_Y);
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_InputManager_1Bridge_zoomIn(JNIEnv *env, jclass cls, jfloat zoom, jfloat centreX, jfloat centreY)
{
    record("InputManager_Bridge.zoomIn(%.3f, %.3f, %.3f)", (double) zoom, (double) centreX, (double) centreY);
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_InputManager_1Bridge_zoomOut(JNIEnv *env, jclass cls, jfloat zoom, jfloat centreX, jfloat centreY)
{
    record("InputManager_Bridge.zoomOut(%.3f, %.3f, %.3f)", (double) zoom, (double) centreX, (double) centreY);
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_InputManager_1Bridge_handleHardwareBackButton(JNIEnv *env, jclass cls)
{
    record("InputManager_Bridge.handleHardwareBackButton()");
}

JNIEXPORT jstring JNICALL Java_com_norbedor_beachhead_bridge_KeyManager_1Bridge_getAdColonyAppId(JNIEnv *env, jclass cls)
{
    record("KeyManager_Bridge.getAdColonyAppId()");
    return (*env)->NewStringUTF(env, KEY_getAdColonyAppId);
}

JNIEXPORT jstring JNICALL Java_com_norbedor_beachhead_bridge_KeyManager_1Bridge_getAdColonyZoneStore(JNIEnv *env, jclass cls)
{
    record("KeyManager_Bridge.getAdColonyZoneStore()");
    return (*env)->NewStringUTF(env, KEY_getAdColonyZoneStore);
}

JNIEXPORT jstring JNICALL Java_com_norbedor_beachhead_bridge_KeyManager_1Bridge_getAdColonyZoneInternal(JNIEnv *env, jclass cls)
{
    record("KeyManager_Bridge.getAdColonyZoneInternal()");
    return (*env)->NewStringUTF(env, KEY_getAdColonyZoneInternal);
}

JNIEXPORT jstring JNICALL Java_com_norbedor_beachhead_bridge_KeyManager_1Bridge_getAdColonyZoneExternal(JNIEnv *env, jclass cls)
{
    record("KeyManager_Bridge.getAdColonyZoneExternal()");
    return (*env)->NewStringUTF(env, KEY_getAdColonyZoneExternal);
}

JNIEXPORT jstring JNICALL Java_com_norbedor_beachhead_bridge_KeyManager_1Bridge_getTapjoyConnect(JNIEnv *env, jclass cls)
{
    record("KeyManager_Bridge.getTapjoyConnect()");
    return (*env)->NewStringUTF(env, KEY_getTapjoyConnect);
}

JNIEXPORT jstring JNICALL Java_com_norbedor_beachhead_bridge_KeyManager_1Bridge_getAdjustAppToken(JNIEnv *env, jclass cls)
{
    record("KeyManager_Bridge.getAdjustAppToken()");
    return (*env)->NewStringUTF(env, KEY_getAdjustAppToken);
}

JNIEXPORT jstring JNICALL Java_com_norbedor_beachhead_bridge_KeyManager_1Bridge_getMixPanelToken(JNIEnv *env, jclass cls)
{
    record("KeyManager_Bridge.getMixPanelToken()");
    return (*env)->NewStringUTF(env, KEY_getMixPanelToken);
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_LocalNotification_1Bridge_jniInit(JNIEnv *env, jclass cls)
{
    record("LocalNotification_Bridge.jniInit()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_LocalNotification_1Bridge_jniDispose(JNIEnv *env, jclass cls)
{
    record("LocalNotification_Bridge.jniDispose()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_NetworkManager_1Bridge_jniInit(JNIEnv *env, jclass cls)
{
    record("NetworkManager_Bridge.jniInit()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_NetworkManager_1Bridge_jniDispose(JNIEnv *env, jclass cls)
{
    record("NetworkManager_Bridge.jniDispose()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_NetworkManager_1Bridge_isInternetEnabledCB(JNIEnv *env, jclass cls, jboolean is_internet_enabled)
{
    record("NetworkManager_Bridge.isInternetEnabledCB(%s)", is_internet_enabled ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_ParseManager_1Bridge_jniInit(JNIEnv *env, jclass cls)
{
    record("ParseManager_Bridge.jniInit()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_ParseManager_1Bridge_jniDispose(JNIEnv *env, jclass cls)
{
    record("ParseManager_Bridge.jniDispose()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_ParseManager_1Bridge_authenticateFacebookCB(JNIEnv *env, jclass cls, jboolean success, jstring facebookId, jstring errorMessage)
{
    const char *facebookId_c = chars(env, facebookId);
    const char *errorMessage_c = chars(env, errorMessage);
    record("ParseManager_Bridge.authenticateFacebookCB(%s, \"%s\", \"%s\")", success ? "true" : "false", facebookId_c, errorMessage_c);
    release(env, facebookId, facebookId_c);
    release(env, errorMessage, errorMessage_c);
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_ParseManager_1Bridge_loginAsGuestCB(JNIEnv *env, jclass cls, jboolean success, jstring userId, jstring errorMessage)
{
    const char *userId_c = chars(env, userId);
    const char *errorMessage_c = chars(env, errorMessage);
    record("ParseManager_Bridge.loginAsGuestCB(%s, \"%s\", \"%s\")", success ? "true" : "false", userId_c, errorMessage_c);
    release(env, userId, userId_c);
    release(env, errorMessage, errorMessage_c);
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_ParseManager_1Bridge_checkCachedLogInCB(JNIEnv *env, jclass cls, jboolean success, jstring userId, jstring errorMessage)
{
    const char *userId_c = chars(env, userId);
    const char *errorMessage_c = chars(env, errorMessage);
    record("ParseManager_Bridge.checkCachedLogInCB(%s, \"%s\", \"%s\")", success ? "true" : "false", userId_c, errorMessage_c);
    release(env, userId, userId_c);
    release(env, errorMessage, errorMessage_c);
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_ParseManager_1Bridge_setUsernameCB(JNIEnv *env, jclass cls, jboolean success, jstring username, jstring errorMessage)
{
    const char *username_c = chars(env, username);
    const char *errorMessage_c = chars(env, errorMessage);
    record("ParseManager_Bridge.setUsernameCB(%s, \"%s\", \"%s\")", success ? "true" : "false", username_c, errorMessage_c);
    release(env, username, username_c);
    release(env, errorMessage, errorMessage_c);
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_SDLMain_1Bridge_jniInit(JNIEnv *env, jclass cls)
{
    record("SDLMain_Bridge.jniInit()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_SDLMain_1Bridge_jniDispose(JNIEnv *env, jclass cls)
{
    record("SDLMain_Bridge.jniDispose()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_SoftInputManager_1Bridge_jniInit(JNIEnv *env, jclass cls)
{
    record("SoftInputManager_Bridge.jniInit()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_SoftInputManager_1Bridge_jniDispose(JNIEnv *env, jclass cls)
{
    record("SoftInputManager_Bridge.jniDispose()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_SoftInputManager_1Bridge_handleSoftInput_1KeyEvent(JNIEnv *env, jclass cls, jint lastKeyPressed, jint keyAction)
{
    record("SoftInputManager_Bridge.handleSoftInput_KeyEvent(%d, %d)", (int) lastKeyPressed, (int) keyAction);
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_SystemManager_1Bridge_jniInit(JNIEnv *env, jclass cls)
{
    record("SystemManager_Bridge.jniInit()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_SystemManager_1Bridge_jniDispose(JNIEnv *env, jclass cls)
{
    record("SystemManager_Bridge.jniDispose()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_SystemManager_1Bridge_showAlertCB(JNIEnv *env, jclass cls, jstring url)
{
    const char *url_c = chars(env, url);
    record("SystemManager_Bridge.showAlertCB(\"%s\")", url_c);
    release(env, url, url_c);
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_TapjoyManager_1Bridge_jniInit(JNIEnv *env, jclass cls)
{
    record("TapjoyManager_Bridge.jniInit()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_TapjoyManager_1Bridge_jniDispose(JNIEnv *env, jclass cls)
{
    record("TapjoyManager_Bridge.jniDispose()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_advertising_AdColonyManager_1Bridge_jniInit(JNIEnv *env, jclass cls)
{
    record("AdColonyManager_Bridge.jniInit()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_advertising_AdColonyManager_1Bridge_jniDispose(JNIEnv *env, jclass cls)
{
    record("AdColonyManager_Bridge.jniDispose()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_advertising_AdColonyManager_1Bridge_onVirtualCurrencyReward(JNIEnv *env, jclass cls, jboolean success, jint amount)
{
    record("AdColonyManager_Bridge.onVirtualCurrencyReward(%s, %d)", success ? "true" : "false", (int) amount);
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_advertising_CarnivalLabsManager_1Bridge_jniInit(JNIEnv *env, jclass cls)
{
    record("CarnivalLabsManager_Bridge.jniInit()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_advertising_CarnivalLabsManager_1Bridge_jniDispose(JNIEnv *env, jclass cls)
{
    record("CarnivalLabsManager_Bridge.jniDispose()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_advertising_CarnivalLabsManager_1Bridge_updateMessageCountsCB(JNIEnv *env, jclass cls, jint messageCount)
{
    record("CarnivalLabsManager_Bridge.updateMessageCountsCB(%d)", (int) messageCount);
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_metrics_CrashlyticsManager_1Bridge_jniInit(JNIEnv *env, jclass cls)
{
    record("CrashlyticsManager_Bridge.jniInit()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_metrics_CrashlyticsManager_1Bridge_jniDispose(JNIEnv *env, jclass cls)
{
    record("CrashlyticsManager_Bridge.jniDispose()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_metrics_CrashlyticsManager_1Bridge_ndk_1init(JNIEnv *env, jclass cls)
{
    record("CrashlyticsManager_Bridge.ndk_init()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_metrics_CrashlyticsManager_1Bridge_initialiseCB(JNIEnv *env, jclass cls)
{
    record("CrashlyticsManager_Bridge.initialiseCB()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_metrics_MixPanelManager_1Bridge_jniInit(JNIEnv *env, jclass cls)
{
    record("MixPanelManager_Bridge.jniInit()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_metrics_MixPanelManager_1Bridge_jniDispose(JNIEnv *env, jclass cls)
{
    record("MixPanelManager_Bridge.jniDispose()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_metrics_MixPanelManager_1Bridge_initialiseCB(JNIEnv *env, jclass cls)
{
    record("MixPanelManager_Bridge.initialiseCB()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_purchasing_PurchaseManager_1Bridge_jniInit(JNIEnv *env, jclass cls)
{
    record("PurchaseManager_Bridge.jniInit()");
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_purchasing_PurchaseManager_1Bridge_jniDispose(JNIEnv *env, jclass cls)
{
    record("PurchaseManager_Bridge.jniDispose()");
}

JNIEXPORT jboolean JNICALL Java_com_norbedor_beachhead_bridge_purchasing_PurchaseManager_1Bridge_isConsumable(JNIEnv *env, jclass cls, jstring itemId)
{
    const char *itemId_c = chars(env, itemId);
    record("PurchaseManager_Bridge.isConsumable(\"%s\")", itemId_c);
    /* the rule: every item is consumable but the unlocks (ids starting "unlock") */
    jboolean consumable = itemId != NULL && strncmp(itemId_c, "unlock", 6) != 0;
    release(env, itemId, itemId_c);
    return consumable;
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_purchasing_PurchaseManager_1Bridge_onPurchaseItemComplete(JNIEnv *env, jclass cls, jint responseCode, jstring itemId, jstring receiptId)
{
    const char *itemId_c = chars(env, itemId);
    const char *receiptId_c = chars(env, receiptId);
    record("PurchaseManager_Bridge.onPurchaseItemComplete(%d, \"%s\", \"%s\")", (int) responseCode, itemId_c, receiptId_c);
    release(env, itemId, itemId_c);
    release(env, receiptId, receiptId_c);
}

JNIEXPORT void JNICALL Java_com_norbedor_beachhead_bridge_purchasing_PurchaseManager_1Bridge_onLoadPurchaseItemsComplete(JNIEnv *env, jclass cls)
{
    record("PurchaseManager_Bridge.onLoadPurchaseItemsComplete()");
}
