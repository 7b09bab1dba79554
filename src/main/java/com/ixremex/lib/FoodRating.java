package com.ixremex.lib;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// The rating page of an ordered menu item: the page of url_link (opened by OrderList with userid and url_link)
public class FoodRating extends simpleActivity {
	private WebView webView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_food_rating);
		actionBar.setSubtitle("Rating");

		webView = (WebView) findViewById(R.id.rating_web);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			webView.loadUrl(extras.getString("url_link", ""));
	}
}
