package com.garririx.client.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.garririx.client.R;
import com.garririx.client.activities.FeedsActivity;
import com.garririx.client.data.Configuration;
import com.garririx.client.data.Networking;
import com.garririx.client.data.SearchQuery;
import com.garririx.client.data.Storage;

/**
 * Pages in the home view need JavaScript, so the lint warning about enabling it is silenced for
 * the whole class.
 */
@SuppressLint("SetJavaScriptEnabled")
public class HomeFragment extends TrackedFragment implements BaseTabListFragment.ViewPagerLifecycle {

	private static final String tag = "HomeFragment";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance survives configuration changes, but onCreateView still runs again and
		// rebuilds both web views and their clients.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		final View view = inflater.inflate(R.layout.frag_home, container, false);
		
		CookieManager cookieManager = CookieManager.getInstance();
		WebView body = (WebView) view.findViewById(R.id.webview_home);
		
		// allow scripting
		body.getSettings().setJavaScriptEnabled(true);
		
		// Zoom out to fit in the webview (and no higher)
		Point size = new Point();
		getActivity().getWindowManager().getDefaultDisplay().getSize(size);
		// The scale is the display width over 524 px: a 1080 px wide display gives about 2.06 and
		// an initial scale of 338.
		float scale = (size.x / 524f);
		body.setInitialScale((int)((scale * 100) * 1.642f));
		
		// cf:// links open an activity, everything else loads inside the webview
		body.setWebViewClient(new WebViewClient() {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
		    	
		    	Log.i(tag,"URL: " + url);
		    	
		    	if(url.startsWith("cf://")){
		    		SearchQuery searchQuery = new SearchQuery(url);
		    		Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url)).putExtra("SQ", searchQuery);
		    		startActivity(intent);
		    	} else
		    		webView.loadUrl(url);
		    	
		        // Returning true stops the WebView from loading the URL itself, so every other URL
		        // has to go through the explicit loadUrl above.
		        return true;
		    }
		});
		
		String homeUrl = Configuration.getHomePageURL();
		// If no user id is stored, the cookie is still set, with "-1".
		String userid = Storage.readStringFromSharedPrefs("Login", "CF_USERID", "-1");
		cookieManager.setCookie(Configuration.getHomePageURL(), "CF_USERID = " + userid);
		
		Log.i(tag,"loading home URL: \"" + homeUrl + "\"");
		
		// load the webview
		body.loadUrl(homeUrl);
		
		// special handling for the banner, if it exists in the sync data
		String bannerUrl = Configuration.getBannerUrl();
		// An empty URL means there is no banner. The value must not be null, or this call throws.
		if(!bannerUrl.equalsIgnoreCase("")){
			Log.i(tag,"loading banner URL: \"" + bannerUrl + "\"");
			
			// show it
			final RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.rl_banner);
			rl.setVisibility(View.VISIBLE);
			
			// set the close button functionality
			Button closeBanner = (Button) view.findViewById(R.id.button_close_banner);
			closeBanner.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View v){
					// Clearing the configured URL keeps the check above from showing the banner
					// again when the view is rebuilt.
					Configuration.nukeBannerUrl();
					rl.setVisibility(View.GONE);
				}	
			});
			
			// load the banner
			WebView banner = (WebView) view.findViewById(R.id.webview_banner);
			banner.getSettings().setJavaScriptEnabled(true);
			banner.setWebViewClient(new WebViewClient() {
			    @Override
			    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			    	
			    	// The first navigation out of the banner, whatever its URL, closes it and
			    	// opens the feeds screen instead.
			    	rl.setVisibility(View.GONE);
						
					// ban from showing again
					Configuration.nukeBannerUrl();
			    	
			    	// forward to the feed activity
			    	getActivity().startActivity(new Intent(getActivity(),FeedsActivity.class));
			    	
			        return true;
			    }
			});
			
			// The banner request carries the same headers as the app's API calls.
			banner.loadUrl(Configuration.getBannerUrl(),Networking.getHeaderMap());
		}
		
		return view;
	}

	@Override
	public void pagerOnResume() {}	
	
}
