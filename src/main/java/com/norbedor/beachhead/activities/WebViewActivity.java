/*
 * Shows one web page with JavaScript enabled in the web view of the webview layout, loading a
 * fixed address when created.
 */
package com.norbedor.beachhead.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.norbedor.beachhead.R;

public class WebViewActivity extends Activity
{
	@Override
	public void onCreate(Bundle _savedInstanceState)
	{
		super.onCreate(_savedInstanceState);
		
		setContentView(R.layout.webview);
		
		m_webView = (WebView) findViewById(R.id.webView1);
		
		WebSettings webSettings = m_webView.getSettings();
		
		webSettings.setJavaScriptEnabled(true);
		
		// The page loads on every creation, including recreation, because the saved state is never
		// restored into the web view.
		m_webView.loadUrl("http://www.studio.example");		
	}
	
	private WebView m_webView;	
}
