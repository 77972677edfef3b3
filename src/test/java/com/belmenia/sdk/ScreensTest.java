/*
 * Tests the message stream, single message and fake phone call activities against the test server.
 * Robolectric shadows report what each WebView loaded and which activities were started. Each test
 * starts the engine first and polls with waitFor while SDK threads fetch messages, post reads and
 * record events. The stream test drives the page's WebViewClient and its JavaScript bridge to
 * open, call and delete messages. The message test checks loading, read broadcasts, sharing, deep
 * links and outside links. The call test steps the call screen from ringing through connected to
 * declined.
 */
package com.belmenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.belmenia.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** The message stream, message and fake phone call screens. */
public class ScreensTest extends SdkTestCase {

    /**
     * Returns the data passed in the last loadDataWithBaseURL call on the view, or null before any
     * such call. This lets waitFor poll until the page HTML has been handed to the view.
     */
    private static String loaded(WebView webView) {
        return shadowOf(webView).getLastLoadDataWithBaseURL() == null ? null : shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Reads the registered device's unread count from the server. The tests poll it because reads
     * are posted from SDK threads, not at once.
     */
    private int unreadOnServer() throws Exception {
        return server("/messages/unread_count.json").getInt("unread_count");
    }

    @Test
    public void theStreamScreenShowsTheMessagesAndActsOnThem() throws Exception {
        // With no started engine, the stream activity finishes itself already during create().
        assertTrue("not started: it finishes at once",
                Robolectric.buildActivity(CarnivalStreamActivity.class).create().get().isFinishing());

        startEngine();
        CarnivalStreamActivity stream = Robolectric.buildActivity(CarnivalStreamActivity.class).setup().get();
        WebView webView = stream.findViewById(R.id.webView);
        waitFor(() -> loaded(webView) != null);
        assertTrue(loaded(webView).contains("Welcome to the beach"));

        // Message links in the stream are built as the base URL, /v6/devices/, the device id,
        // /messages/, the message id and a type query. The type decides which screen opens.
        String base = BASE_URL + "/v6/devices/" + Device.fromCache().getDeviceId() + "/messages/";
        // true means the client handled the URL itself. For a text message it starts
        // MessageActivity with the full URI as its EXTRA_MESSAGE_URI extra.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, base + "m-text?type=text_message"));
        Intent message = shadowOf(stream).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), message.getComponent().getClassName());
        assertEquals(base + "m-text?type=text_message", message.getStringExtra("EXTRA_MESSAGE_URI"));
        // The fake call link starts its activity only after SDK work, so the test waits for it. It
        // then checks the caller name taken from the m-call message.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, base + "m-call?type=fake_call_message");
        waitFor(() -> shadowOf(stream).peekNextStartedActivity() != null);
        assertEquals("General Norbedor", shadowOf(stream).getNextStartedActivity().getStringExtra(FakePhoneCallActivity.EXTRA_CALLER_NAME));

        // The page's JavaScript bridge is registered under the name CarnivalSdk. Reflection calls
        // its deleteMessage the way page script would.
        Object page = shadowOf(webView).getJavascriptInterface("CarnivalSdk");
        Method delete = page.getClass().getMethod("deleteMessage", String.class);
        delete.setAccessible(true);
        // The call runs on a separate thread, as bridge calls from page script do. The thread is
        // joined before the looper is idled, so the dialog the call posts is shown before
        // ShadowAlertDialog is read.
        Thread javaScript = new Thread(() -> {
            try {
                delete.invoke(page, "m-link");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        javaScript.start();
        javaScript.join();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(stream.getString(R.string.carnival_delete_message_question), shadowOf(confirm).getMessage().toString());
        // Confirming deletes the message on the server and then tells the page, through a
        // javascript: URL, to remove m-link from the stream. The test waits for that URL and then
        // checks that the server's message list no longer holds the id.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "javascript:Carnival.removeMessageFromStream(\"m-link\")".equals(shadowOf(webView).getLastLoadedUrl()));
        assertFalse(server("/messages.json").toString().contains("\"m-link\""));

        // After the page is reported finished, the test expects the server's unread count to reach
        // zero.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, BASE_URL);
        waitFor(() -> unreadOnServer() == 0);
        // recorded() counts code 2000 events both kept locally and already posted, and five are
        // expected once the stream has been handled.
        assertEquals(5, recorded("2000"));
    }

    @Test
    public void theMessageScreenLoadsStylesAndMarksTheMessage() throws Exception {
        startEngine();
        // getMessages with a null handler fills the SDK's message cache. The message screen looks
        // up m-text there by its id, so the test waits until the cache holds it.
        Carnival.getMessages(null);
        waitFor(() -> Carnival.getInstance().getCachedMessage("m-text") != null);
        final List<String> read = new ArrayList<String>();
        // Read notices go through the local broadcast manager. The receiver is registered before
        // the screen is built and collects the id of each message it hears about.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                read.add(intent.getStringExtra(Carnival.EXTRA_MESSAGE_ID));
            }
        }, new IntentFilter(Carnival.ACTION_MESSAGE_READ));

        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class,
                new Intent(app, MessageActivity.class).putExtra("com.belmenia.sdk.MESSAGE_ID", "m-text")).setup().get();
        WebView webView = screen.findViewById(R.id.webView);
        waitFor(() -> loaded(webView) != null);
        assertTrue(loaded(webView).contains("Your first wave of reinforcements has landed."));
        assertEquals("Welcome to the beach", screen.getActionBar().getTitle().toString());
        assertEquals(1, read.size());
        // Only the start of the id is checked, so any extra text after m-text in the broadcast
        // still passes.
        assertTrue(read.get(0).startsWith("m-text"));
        // onCreateOptionsMenu is given a RoboMenu directly so the share item's visibility can be
        // read. It is visible for m-text, which the other test shows to be shareable.
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        assertTrue("shareable", menu.findItem(R.id.menu_item_share).isVisible());
        // Opening the message is expected to lower the server's unread count to five, and to
        // record one 2001 event.
        waitFor(() -> unreadOnServer() == 5);
        assertEquals(1, recorded("2001"));

        // For the deep-link message, create() alone is enough: the screen finishes and starts an
        // activity whose data is the message's link.
        MessageActivity deepLink = Robolectric.buildActivity(MessageActivity.class,
                new Intent(app, MessageActivity.class).putExtra("com.belmenia.sdk.MESSAGE_ID", "m-deep")).create().get();
        assertTrue(deepLink.isFinishing());
        assertEquals("beachhead://store/offer", shadowOf(deepLink).getNextStartedActivity().getDataString());

        String link = BASE_URL + "/v6/devices/" + Device.fromCache().getDeviceId() + "/messages/m-link?type=link_message";
        // A screen given a URI instead of an id loads that URL straight into its WebView. The menu
        // then hides sharing for the link message.
        MessageActivity linked = Robolectric.buildActivity(MessageActivity.class,
                new Intent(app, MessageActivity.class).putExtra("EXTRA_MESSAGE_URI", link)).setup().get();
        assertEquals(link, shadowOf((WebView) linked.findViewById(R.id.webView)).getLastLoadedUrl());
        RoboMenu linkMenu = new RoboMenu(linked);
        linked.onCreateOptionsMenu(linkMenu);
        assertFalse("not shareable", linkMenu.findItem(R.id.menu_item_share).isVisible());

        // a page of the same host loads in place; another host, even one that holds it, opens outside
        WebView linkView = linked.findViewById(R.id.webView);
        // false leaves the load to the WebView itself. true means the client started an activity
        // with the URL as its data, which the next assertion reads.
        assertFalse(shadowOf(linkView).getWebViewClient().shouldOverrideUrlLoading(linkView, "http://127.0.0.1:8108/patch-notes-2.html"));
        assertTrue(shadowOf(linkView).getWebViewClient().shouldOverrideUrlLoading(linkView, "http://127.0.0.10/news.html"));
        assertEquals("http://127.0.0.10/news.html", shadowOf(linked).getNextStartedActivity().getDataString());
    }

    @Test
    public void theFakeCallRingsConnectsAndIsDeclined() throws Exception {
        startEngine();
        Carnival.getMessages(null);
        waitFor(() -> Carnival.getInstance().getCachedMessage("m-call") != null);
        // buildBundle turns the cached call message into the extras the call screen reads, so
        // m-call must be fetched into the cache first.
        Intent intent = new Intent(app, FakePhoneCallActivity.class)
                .putExtras(FakePhoneCallActivity.buildBundle(Carnival.getInstance().getCachedMessage("m-call")));
        ActivityController<FakePhoneCallActivity> call = Robolectric.buildActivity(FakePhoneCallActivity.class, intent).setup();
        FakePhoneCallActivity screen = call.get();
        assertEquals("General Norbedor", ((TextView) screen.findViewById(R.id.callerNameTextView)).getText().toString());
        TextView status = screen.findViewById(R.id.callStatusTextView);
        assertEquals("Incoming orders", status.getText().toString());
        // Opening the call screen marks the message read on the server, which leaves five unread.
        waitFor(() -> unreadOnServer() == 5);

        // Accepting hides the accept button, shows the connecting status and starts the video. The
        // status changes to connected only once the video's prepared listener runs.
        screen.findViewById(R.id.callAcceptButton).performClick();
        assertEquals(screen.getString(R.string.carnival_call_status_connecting), status.getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.callAcceptButton).getVisibility());
        VideoView video = screen.findViewById(R.id.videoView);
        assertTrue(video.isPlaying());
        // The test calls the registered prepared listener itself with a new MediaPlayer, as if the
        // video had become ready. This also hides the gradient image.
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(screen.getString(R.string.carnival_call_status_connected), status.getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.gradientImageView).getVisibility());

        // Declining ends the call by finishing the activity.
        screen.findViewById(R.id.callDeclineButton).performClick();
        assertTrue(screen.isFinishing());
    }
}
