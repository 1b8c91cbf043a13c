/*
 * Shows one traffic news page: reads a URL from the starting intent's extra under BUNDLE_ID_URL
 * and loads it into the layout's WebView, leaving the view blank when no URL was passed.
 */
package com.lorsatro.carAid;

import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 交通资讯详情页面：在WebView中显示资讯的url
 */
public class TrafficNewActivity extends ParentActivity {
	/**
	 * 资讯地址的id
	 */
	public static final String BUNDLE_ID_URL = "url";
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android throws if a window feature is requested
		// after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.driver_car_traffic_new_item);
		webView = (WebView) findViewById(R.id.news_webview);
		// Links open inside this page, not in the browser.
		webView.setWebViewClient(new WebViewClient());
		String url = getIntent().getStringExtra(BUNDLE_ID_URL);
		// getStringExtra returns null when the extra is absent, so loadUrl is skipped.
		if (url != null) {
			webView.loadUrl(url);
		}
	}
}
