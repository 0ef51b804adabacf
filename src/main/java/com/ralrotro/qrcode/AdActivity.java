/*
 * Shows a web page whose address arrives as the data URI of the launching Intent. onCreate sets up
 * the toolbar and WebView, then loadUrlFromIntent accepts only URIs with the custom scheme prefix.
 * It strips the fixed prefix, URL-decodes the rest and loads it with JavaScript and zoom enabled,
 * and onNewIntent repeats the load for a reused instance. Both the toolbar home button and the
 * back key first walk back through the page history and, once it is empty, open ScanActivity and
 * finish.
 */
package com.ralrotro.qrcode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;

public class AdActivity extends AppCompatActivity {

	private WebView webView;
	private boolean initialized;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ad);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		initView();
		loadUrlFromIntent();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			if (webView.canGoBack()) {
				webView.goBack();
				return true;
			} else {
				Intent intent = new Intent(this, ScanActivity.class);
				this.startActivity(intent);
				this.finish();
			}
		}

		return super.onOptionsItemSelected(item);
	}
	
	private void initView(){
		System.out.println("init view ########");
		webView = this.findViewById(R.id.webView);
		// Marks the WebView as found so that onNewIntent does not look it up again.
		initialized = true;
	}
	
	private void loadUrlFromIntent(){
		Intent intent = getIntent();
		Uri uri = intent.getData();
		if (uri != null) {
			String urlStr = uri.toString();
			if(!TextUtils.isEmpty(urlStr) && urlStr.startsWith("lbscomidotoolsqrcode")) {
				WebSettings webSettings = webView.getSettings();
				webSettings.setJavaScriptEnabled(true);
				webSettings.setSupportZoom(true);
				webView.requestFocus();
				// Removes the fixed prefix wherever it occurs; a URI with the scheme but another
				// form keeps its whole text, which is then decoded and loaded. Decoding turns %2F
				// into / and + into a space.
				String encodedUrl = urlStr.replace("lbscomidotoolsqrcode://browser?url=", "");
				webView.loadUrl(URLDecoder.decode(encodedUrl));
				webView.setWebViewClient(new UrlWebViewClient());
			} else {
				Log.e("AdActivity", "url = " + urlStr + " is invalid ##########");
			}
		}
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		System.out.println("onNewIntent ########");
		if(!initialized) {
			initView();
		}
		loadUrlFromIntent();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a held back key counts, so auto-repeat does not pop several
		// pages at once.
		if((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
				webView.goBack();
				return true;
			} else {
				Intent intent = new Intent(this, ScanActivity.class);
				this.startActivity(intent);
				this.finish();
			}
		}
		return false;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	class UrlWebViewClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return super.shouldOverrideUrlLoading(view, url);
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
		
	}
}
