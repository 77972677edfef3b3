/*
 * Checks that the system manager reads memory figures, the device id and CPU usage from the
 * device, opens URLs through a view intent and builds alerts for the engine. Each alert button
 * answers the engine with its own text and closes the dialog. Also checks that the web page screen
 * loads its page with JavaScript on.
 */
package com.norbedor.beachhead.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import com.norbedor.beachhead.AppTestCase;
import com.norbedor.beachhead.R;
import com.norbedor.beachhead.activities.WebViewActivity;
import com.norbedor.beachhead.core.AppCore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** System services and the web page screen. */
public class SystemManagerTest extends AppTestCase {

    @Test
    public void systemFiguresComeFromTheDevice() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 512L * 1024 * 1024;
        memory.threshold = 64L * 1024 * 1024;
        memory.lowMemory = true;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Memory figures come back as floats in bytes, so 512 MiB available reads as 536870912.
        assertEquals(512f * 1024 * 1024, SystemManager.getAvailableMemory(), 0f);
        assertEquals(64f * 1024 * 1024, SystemManager.getLowMemoryThreshold(), 0f);
        assertTrue(SystemManager.getLowMemoryFlag());

        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0de1b2");
        // The secure Android id is returned upper-cased.
        assertEquals("5F3A9C0DE1B2", SystemManager.getDeviceID());
        float cpu = SystemManager.getCpuUsage();
        // Even the first call must give a percentage from 0 to 100.
        assertTrue("a percentage from the first call: " + cpu, cpu >= 0 && cpu <= 100);
    }

    @Test
    public void urlsOpenInAViewIntent() {
        SystemManager.openURL("https://beachhead.example/news");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://beachhead.example/news", started.getDataString());
    }

    @Test
    public void anAlertShowsTheButtonsWithTextAndEachAnswersTheEngine() {
        // The negative text is a separately built empty string, not the literal, so the hidden
        // button must come from checking its content rather than its reference.
        SystemManager.showAlert("Low fuel", "Return to base?", "Yes", new String(""), "Later");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Return to base?", shadowOf(dialog).getMessage().toString());
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertFalse("an empty button text shows no button", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());

        // Clicking a button sends its own text back to the engine and closes the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idleMain();
        assertEngineGot("SystemManager_Bridge.showAlertCB(\"Later\")");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theWebPageScreenLoadsItsPageWithJavaScript() {
        AppCore.exitMainLoop();
        // setup drives the screen through create, start and resume, so its page load has happened
        // before the checks.
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        WebView webView = screen.findViewById(R.id.webView1);
        assertNotNull(webView);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The screen is built without any intent extras, so the page it loads comes from the
        // screen itself.
        assertEquals("http://www.studio.example", shadowOf(webView).getLastLoadedUrl());
    }
}
