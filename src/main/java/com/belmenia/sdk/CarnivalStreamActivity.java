/*
 * Shows the message stream in a WebView and lets the page delete messages. onCreate first checks
 * that Carnival is started, then lays a progress bar over the window content, enables JavaScript,
 * installs the link-handling client and the "CarnivalSdk" bridge, and requests the stream HTML.
 * WebServicesHelper delivers that HTML, and it is loaded on the UI thread. Taps on stream links
 * never navigate in place: StreamWebViewClient opens a separate activity for each. Each finished
 * page load records stream impressions. The webView field is shared by onCreate, the lifecycle
 * methods and the bridge, which posts script calls back into the page after a delete.
 */
package com.belmenia.sdk;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.belmenia.R;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * <p>
 * The CarnivalStreamActivity shows a Message Stream in a {@link WebView}.
 * It is provided as convenience for Carnival Customers who wish to provide
 * to their users a 'Message Inbox' like mechanism.
 * </p>
 *
 * <p>
 * CarnivalStreamActivity makes use of client-server APIs to retrieve
 * the HTML that displays the Carnival messages.
 * </p>
 */
@Deprecated
@SuppressWarnings("NullableProblems")
public final class CarnivalStreamActivity extends Activity {
    /**
     * Tag used for every log line written by this activity and its inner classes.
     */
    private static final String TAG = CarnivalStreamActivity.class.getSimpleName();
    /**
     * Assigned only when onCreate finds Carnival started; onResume, onPause and the request
     * callbacks all read it.
     */
    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the SDK has not been started, the activity logs and finishes without setting a layout
        // or creating the WebView.
        if (!Carnival.getInstance().isStarted()) {
            Log.e(TAG, getString(R.string.carnival_error_carnival_not_started));
            this.finish();
        } else {
            // The default title is used only when none was supplied, for example by a manifest
            // label.
            if (TextUtils.isEmpty(getTitle())) {
                setTitle(R.string.carnival_messages);
            }

            setContentView(R.layout.carnival_activity_stream);

            setupActionBar();

            // The bar is built in code and added to the window's content frame, so it sits on top
            // of the inflated layout rather than inside it.
            final ProgressBar progressBar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
            progressBar.setIndeterminate(true);
            FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, getPixels(18));
            // A negative top margin of 7dp shifts the 18dp-tall bar upward within the content
            // frame.
            lParams.setMargins(0, 0 - getPixels(7), 0, 0);
            progressBar.setLayoutParams(lParams);

            final FrameLayout content = (FrameLayout) getWindow().getDecorView().findViewById(
                android.R.id.content);
            content.addView(progressBar);

            webView = (WebView) findViewById(R.id.webView);
            final WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webView.setWebViewClient(new StreamWebViewClient());
            // Page script reaches the bridge under the name CarnivalSdk, for example as
            // CarnivalSdk.deleteMessage(id).
            webView.addJavascriptInterface(new WebAppInterface(this, webView), "CarnivalSdk");

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    // The bar stays indeterminate until the first progress report, then becomes
                    // determinate.
                    if (progressBar.isIndeterminate()) {
                        progressBar.setIndeterminate(false);
                    }

                    // The horizontal bar's default maximum is 100, the same scale as progress.
                    progressBar.setProgress(progress);

                    // When loading completes, the bar fades from alpha 1 to 0 over 600 ms on
                    // Honeycomb and later; older versions hide it with GONE instead.
                    if (progress == 100) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            ObjectAnimator anim = ObjectAnimator.ofFloat(progressBar, "alpha", 1f,
                                0f);
                            anim.setDuration(600);
                            anim.start();
                        } else {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }
            });

            // The stream HTML is fetched once per onCreate; the response is passed back through
            // the handler below.
            WebServicesHelper.getStreamHtml(
                new WebServicesHelper.ResponseHandler<String>() {
                    @Override
                    public void onSuccess(int statusCode, final String response) {
                        // WebView calls must run on the UI thread, so the load is posted there
                        // instead of being made inside the callback.
                        CarnivalStreamActivity.this.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Relative links in the HTML resolve against the Global base
                                    // URL, so shouldOverrideUrlLoading receives absolute URLs it
                                    // can parse.
                                    webView.loadDataWithBaseURL(Global.getBaseURL(),
                                        response, "text/html", "utf-8", null);
                                }
                            });
                    }

                    @Override
                    public void onFailure(int statusCode, Error error) {
                        // A failed fetch is only logged; no retry or user message follows.
                        Log.e(TAG,
                            "Failed to load message stream: " + error.getLocalizedMessage());
                    }
                });
        }
    }

    private static String toJsStringLiteral(String value) {
        return JSONObject.quote(String.valueOf(value)).replace("%", "\\u0025");
    }

    /**
     * Converts density-independent pixels to pixels for the current display, truncating the
     * result. Example: 18dp at density 2.0 gives 36 px.
     */
    private int getPixels(int dipValue) {
        Resources r = getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            dipValue, r.getDisplayMetrics());
    }

    /**
     * Only the superclass runs here, so a new intent does not reload the stream.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Set up the {@link android.app.ActionBar}, if the API is available.
     */
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        // getActionBar can be null, for example under a theme without an action bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
            && getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = false;

        switch (menuItem.getItemId()) {
            // The Up arrow enabled in setupActionBar arrives as android.R.id.home and closes this
            // screen.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(menuItem);
                break;
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // WebView.onResume and onPause exist from Honeycomb on, so older versions skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onPause();
        }
    }

    /**
     * JavaScript bridge object; it keeps the activity context for dialogs and the WebView for
     * calling back into the page.
     */
    private class WebAppInterface {
        WebView mWebView;
        Context mContext;

        WebAppInterface(Context context, WebView webView) {
            mWebView = webView;
            mContext = context;
        }

        /**
         * Called from page JavaScript on a WebView background thread; the dialog is built and
         * shown on the UI thread.
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void deleteMessage(final String messageId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(R.string.carnival_delete_message);
                    builder.setMessage(R.string.carnival_delete_message_question);
                    // Only OK sends the delete request; Cancel just dismisses the dialog.
                    builder.setPositiveButton(R.string.carnival_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                deleteMessageRequest(messageId);
                            }
                        });
                    builder.setNegativeButton(R.string.carnival_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            });
        }

        /**
         * Shows a progress dialog while the server delete runs; both outcomes dismiss it before
         * anything else happens.
         */
        private void deleteMessageRequest(final String messageId) {
            final ProgressDialog progress = ProgressDialog
                .show(
                    mContext,
                    getString(R.string.carnival_delete_message),
                    getString(R.string.carnival_deleting_message),
                    true
                );
            WebServicesHelper.deleteMessage(
                messageId,
                new WebServicesHelper.ResponseHandler<Void>() {
                    @Override
                    public void onSuccess(int statusCode, Void response) {
                        progress.dismiss();
                        // Runs on the WebView's thread and calls the page's
                        // Carnival.removeMessageFromStream with the quoted id, so the item is
                        // removed without reloading the stream. Example: id abc gives
                        // javascript:Carnival.removeMessageFromStream("abc").
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                mWebView.loadUrl(String.format("javascript:Carnival.removeMessageFromStream(%s)", toJsStringLiteral(messageId)));
                            }
                        });
                    }

                    @Override
                    public void onFailure(int statusCode, Error error) {
                        progress.dismiss();

                        // The failure alert is built on the UI thread; the message stays in the
                        // stream.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                builder.setTitle(R.string.carnival_delete_message);
                                builder.setMessage(R.string.carnival_delete_message_failed);
                                builder.setPositiveButton(R.string.carnival_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                                builder.create().show();
                            }
                        });
                    }
                }
            );
        }
    }

    /**
     * Intercepts every link the stream page opens and records impressions once a page has loaded.
     */
    private class StreamWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The last path segment is taken as the message id and the "type" query parameter as
            // the media type. Example: .../messages/42?type=t gives the id 42 and the type t.
            Uri messageUri = Uri.parse(url);

            // Get message id and media type
            String messageId = messageUri.getLastPathSegment();
            String mediaType = messageUri.getQueryParameter("type");

            // Fake-call messages need the full message to build the call screen, so they are
            // fetched first. A failed fetch only logs, and no screen opens.
            if (Message.TYPE_FAKE_CALL_MESSAGE.equals(mediaType)) {
                WebServicesHelper.getMessage(
                    messageId,
                    new WebServicesHelper.ResponseHandler<Message>() {
                        @Override
                        public void onSuccess(int statusCode, Message response) {
                            Intent i = new Intent(
                                CarnivalStreamActivity.this,
                                FakePhoneCallActivity.class
                            );
                            Bundle fpcBundle = FakePhoneCallActivity.buildBundle(response);
                            i.putExtras(fpcBundle);
                            startActivity(i);
                        }

                        @Override
                        public void onFailure(int statusCode, Error error) {
                            Log.e(TAG, "Failed to fetch the message detail of the Fake Call.");
                        }
                    }
                );
            } else {
                // Every other type opens MessageActivity with the raw URL in the message-URI
                // extra.
                Intent i = new Intent(CarnivalStreamActivity.this,
                    MessageActivity.class);
                i.putExtra(Global.EXTRA_MESSAGE_URI, url);
                startActivity(i);
            }

            // Returning true for every URL stops the WebView from navigating itself, so the stream
            // page stays loaded.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Each finished page load fetches the message list and records a stream-view
            // impression for every message in it.
            Carnival.getMessages(
                new Carnival.MessagesHandler() {
                    @Override
                    public void onSuccess(ArrayList<Message> messages) {
                        for (Message message : messages) {
                            Carnival.registerMessageImpression(
                                CarnivalImpressionType.IMPRESSION_TYPE_STREAM_VIEW,
                                message
                            );
                            // Passes the whole fetched list, with a null handler, to
                            // setMessagesRead.
                            Carnival.setMessagesRead(messages, null);
                        }
                    }

                    // A failed fetch is ignored, so no impressions or read marks are recorded.
                    @Override
                    public void onFailure(Error error) {
                    }
                }
            );
        }
    }
}
