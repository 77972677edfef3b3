/*
 * Shows a single message in a WebView. The message id comes from an intent extra or from the last
 * path segment of the message URI, and the message is then looked up in the local cache. The
 * cached message's colours style the action bar. If its content URL is a non-http deep link, the
 * activity hands it to the system and closes. Otherwise it loads link-type URLs directly or
 * fetches the message HTML in the background. An embedded WebViewClient keeps navigation inside
 * the root host and its subdomains, sends other links to external apps, and builds the share
 * intent once each page finishes.
 */
package com.belmenia.sdk;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.belmenia.R;

import java.io.IOException;
import java.util.Locale;

public final class MessageActivity extends Activity {

	private WebView mWebView;
	private String mRootUrl;
	private Intent mShareIntent;
	private Message mMessage;

    private static final String TAG = MessageActivity.class.getSimpleName();
    /**
     * Filled by buildUri with the API version, the device id and the message id, in that order.
     */
    private static final String baseUri = Global.getBaseURL() + "/v%s/devices/%s/messages/%s.html";

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.carnival_activity_stream);

		// The manifest or theme may already give a title, so the default string is used only when
		// none is set.
		if(TextUtils.isEmpty(getTitle())) {
			setTitle(R.string.carnival_message);
		}

		mRootUrl = getIntent().getStringExtra(Global.EXTRA_MESSAGE_URI);

		String messageId = getIntent().getStringExtra(Carnival.EXTRA_MESSAGE_ID);

		// Falls back to the URI. For ".../messages/abc.html", the id becomes "abc.html", the whole
		// last segment.
		if(TextUtils.isEmpty(messageId)) {
			messageId = getMessageIdFromUri(mRootUrl);
		}

		mMessage = Carnival.getInstance().getCachedMessage(messageId);

		// A null message, when it is not cached yet, gives white text on black with the default
		// title.
		styleActionBar(mMessage);

		 final ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		 progressBar.setIndeterminate(true);

		 // The bar is 18 dp tall and shifted up 7 dp so it overlaps the top edge. At a density of
		 // 2.0 that is 36 px tall with a -14 px margin.
		 FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getPixels(18));
		 layoutParams.setMargins(0, 0 - getPixels(7), 0, 0);
		 progressBar.setLayoutParams(layoutParams);

		 FrameLayout contentView = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
		 contentView.addView(progressBar);

		 mWebView = (WebView) findViewById(R.id.webView);
		 mWebView.setWebViewClient(new MessageWebViewClient());
		 mWebView.setWebChromeClient(new WebChromeClient(){

			 @Override
			 public void onProgressChanged(WebView view, int progress) {
				 // The bar is indeterminate until the first real progress report and determinate
				 // from then on.
				 if (progressBar.isIndeterminate()) {
					 progressBar.setIndeterminate(false);
				 }

				 progressBar.setProgress(progress);
				 // At 100 the bar fades from alpha 1 to 0 over 600 ms. Devices before Honeycomb,
				 // which lack ObjectAnimator, simply hide it.
				 if (progress == 100) {
					 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						 ObjectAnimator anim = ObjectAnimator.ofFloat(progressBar, "alpha", 1.0f, 0.0f);
						 anim.setDuration(600);
						 anim.start();
					 } else {
						 progressBar.setVisibility(View.GONE);
					 }
				 }
			 }
		 });

		// Loading runs only on a fresh start. After recreation, onRestoreInstanceState brings back
		// the WebView state instead of reloading.
		if(savedInstanceState == null) {
			if(mRootUrl != null) {
                // The deep-link test uses the cached message's content URL, not the URI that
                // opened the activity.
                if(mMessage != null && isDeepLink(mMessage.getContentURL())){
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(mMessage.getContentURL());
                    i.setData(uri);
                    startActivity(i);
                    finish();
                } else if (isLinkMessage(mRootUrl)) {
                    mWebView.loadUrl(mRootUrl);
                } else {
                    loadStreamTask.execute(mRootUrl);
                }
			} else if(messageId != null) {
				// Without a URI extra, the page address is built from the id so that loading, the
				// broadcast and the host checks have a root URL.
				mRootUrl = buildUri(messageId);
                if(mMessage != null && isDeepLink(mMessage.getContentURL())){
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(mMessage.getContentURL());
                    i.setData(uri);
                    startActivity(i);
                    finish();
                } else {
                    if (isLinkMessage(mRootUrl)) {
                        mWebView.loadUrl(mRootUrl);
                    } else {
                        loadStreamTask.execute(mRootUrl);
                    }
                }
			}
		    // Uses the query's "type" and the last path segment. If there is no URI and no id,
		    // rootUrl is null and nothing is broadcast.
		    parseUriForBroadcast(mRootUrl);
		}

		// An uncached message is fetched and stored in the cache only. This screen keeps its null
		// mMessage and its default styling.
		if (mMessage == null && !TextUtils.isEmpty(messageId)) {
			WebServicesHelper.getMessage(messageId, new WebServicesHelper.ResponseHandler<Message>() {

				@Override
				public void onSuccess(int statusCode, Message response) {
					Carnival.getInstance().putCachedMessage(response);
				}

				@Override
				public void onFailure(int statusCode, Error response) {

				}
			});
		}

		// Both calls run even when mMessage is null.
		Carnival.registerMessageImpression(CarnivalImpressionType.IMPRESSION_TYPE_DETAIL_VIEW, mMessage);
		Carnival.setMessageRead(mMessage, null);
	}

	private void styleActionBar(@Nullable Message message) {
		int foregroundColour = 0xFFFFFFFF;
		int backgroundColour = 0xFF000000;
		String title = getResources().getString(R.string.carnival_message);

		if (message != null) {
			// The stored colours are six hex digits without "#", so "ff0000" becomes the opaque
			// 0xFFFF0000.
			foregroundColour = Color.parseColor("#" + message.getForegroundColour());
			backgroundColour = Color.parseColor("#" + message.getBackgroundColour());
			title = message.getTitle();
		}

		// The action bar API needs Ice Cream Sandwich, and some themes have no action bar.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && getActionBar() != null) {
			ActionBar actionBar = getActionBar();

			actionBar.setIcon(android.R.color.transparent);
			actionBar.setBackgroundDrawable(new ColorDrawable(backgroundColour));
			actionBar.setDisplayHomeAsUpEnabled(true);

			Spannable text = new SpannableString(title);
			text.setSpan(new ForegroundColorSpan(foregroundColour), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			actionBar.setTitle(text);
		}
	}

	/**
	 * Broadcasts ACTION_MESSAGE_READ with the id and type from the URL. For
	 * ".../abc.html?type=link_message" it sends id "abc.html" and type "link_message". It returns
	 * the id, or "" when the URL is empty.
	 */
	private String parseUriForBroadcast(@Nullable String rootUrl) {
		String messageId = "";

		if (!TextUtils.isEmpty(rootUrl)) {
			String messageType;
			Uri uri = Uri.parse(rootUrl);

			messageType = uri.getQueryParameter("type");
			messageId = uri.getLastPathSegment();
			broadcastMessageViewed(messageId, messageType);
		}

		return messageId;
	}

	private void broadcastMessageViewed(String messageId, String messageType) {
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		Intent intent = new Intent(Carnival.ACTION_MESSAGE_READ);
		intent.putExtra(Carnival.EXTRA_MESSAGE_ID, messageId);
		intent.putExtra(Carnival.EXTRA_MESSAGE_TYPE, messageType);
		broadcastManager.sendBroadcast(intent);
	}

	private String getMessageIdFromUri(@Nullable String rootUrl) {
		String messageId = "";

		if (!TextUtils.isEmpty(rootUrl)) {
			Uri uri = Uri.parse(rootUrl);
			messageId = uri.getLastPathSegment();
		}

		return messageId;
	}

	/**
	 * Converts density-independent pixels to whole device pixels, dropping any fraction.
	 */
	private int getPixels(int dipValue) {
		Resources r = getResources();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics());
	}

	/**
	 * One task instance per activity. Since an AsyncTask can run only once, onCreate starts it at
	 * most once. An IOException leaves the result as "", which loads a blank page.
	 */
	private AsyncTask<String, Void, String> loadStreamTask = new AsyncTask<String, Void, String>() {

		private String url;

		@Override
		protected String doInBackground(String... params) {
			url = params[0];
			String s = "";

			try {
				s = WebServicesHelper.getHtml(url);
			} catch (IOException e) {
			}
			return s;		
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Using the service base URL lets relative links and resources in the HTML resolve
			// against the server. The fetched URL becomes the history entry.
			mWebView.loadDataWithBaseURL(Global.getBaseURL(), result, "text/html", "utf-8", url);
		}
		
	};

    /**
     * The Device is created here only to supply its device id for the path.
     */
    private String buildUri(String messageId){
        Device device = new Device();
        return String.format(Locale.US, baseUri, Global.API_VERSION, device.getDeviceId(), messageId);
    }

    /**
     * True only when the URL's "type" query value matches TYPE_LINK, ignoring case.
     */
    private boolean isLinkMessage(@Nullable String rootUrl) {
        boolean isLink = false;

        if (!TextUtils.isEmpty(rootUrl)) {
            Uri root = Uri.parse(rootUrl);
            String rootType = root.getQueryParameter("type");
            isLink = Message.TYPE_LINK.equalsIgnoreCase(rootType);
        }

        return isLink;
    }

	private boolean isDeepLink(@Nullable String rootUrl){
		boolean isDeepLink = false;

		if(!TextUtils.isEmpty(rootUrl) && rootUrl.length() > 4){
			String url = rootUrl.substring(0, 4);

			if(!url.equalsIgnoreCase("http")){
				isDeepLink = true;
			}
		}

		return isDeepLink;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.message, menu);

		MenuItem shareItem = menu.findItem(R.id.menu_item_share);
		// The share item shows only for a cached message marked shareable.
		if(mMessage != null) {
			shareItem.setVisible(mMessage.isShareable());
		} else {
			shareItem.setVisible(false);
		}
		return true;
	}

	/**
	 * A plain-text send intent whose body is the page link, used by the share menu item.
	 */
	private void setShareIntent(String title, Uri linkUri) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TITLE, title);
		intent.putExtra(Intent.EXTRA_TEXT, linkUri.toString());
		mShareIntent = intent;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
			result = true;
		} else if(itemId == R.id.menu_item_share && mShareIntent != null) {
			startActivity(Intent.createChooser(mShareIntent, null));
			result = super.onOptionsItemSelected(item);
		} else {
		    result =  super.onOptionsItemSelected(item);
        }

		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Pausing and resuming the WebView along with the activity stops its scripts and
			// timers while the activity is hidden.
			mWebView.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mWebView.onPause();
		}
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		mWebView.saveState(outState);
	}

	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mWebView.restoreState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		// Back first moves through the WebView's own history and leaves the activity only from the
		// first page.
		WebBackForwardList webList = mWebView.copyBackForwardList();
		if(webList.getCurrentIndex() > 0) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	private class MessageWebViewClient extends WebViewClient {

		/**
		 * Links stay in the WebView only if their host equals the root host or ends with "." plus
		 * the root host. With root "example.com", "news.example.com" loads here, while
		 * "example.org" or a host-less "mailto:" link opens externally. For a link-type root, the
		 * activity also closes after handing the link off.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String baseUrl;

			if(mMessage != null && !TextUtils.isEmpty(mMessage.getContentURL())) {
				baseUrl = mMessage.getContentURL();
			} else {
				baseUrl = mRootUrl;
			}

			Uri rootUri = Uri.parse(baseUrl);
			Uri uri = Uri.parse(url);

			String messageType = rootUri.getQueryParameter("type");

			boolean preventLoad = false;
			if(TextUtils.isEmpty(uri.getHost()) || !(uri.getHost().equalsIgnoreCase(rootUri.getHost())
					|| uri.getHost().toLowerCase(Locale.ROOT).endsWith("." + rootUri.getHost().toLowerCase(Locale.ROOT)))) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(uri);
				MessageActivity.this.startActivity(i);
				preventLoad = true;

				if (Message.TYPE_LINK.equalsIgnoreCase(messageType)) {
					MessageActivity.this.finish();
				}
			}

			return preventLoad;
		}

		@SuppressLint("NewApi")
		@Override
		public void onReceivedHttpAuthRequest(WebView view, @NonNull HttpAuthHandler handler, String host, String realm) {
			// Answers every HTTP auth challenge with the app key as the user name and an empty
			// password.
			handler.proceed(Carnival.getInstance().getAppKey(), "");
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Rebuilds the share intent after each finished page, so sharing always sends the page
			// currently shown, with the activity title.
			super.onPageFinished(view, url);
			Uri uri = Uri.parse(url);
			setShareIntent(getTitle().toString(), uri);
		}
	}
}
