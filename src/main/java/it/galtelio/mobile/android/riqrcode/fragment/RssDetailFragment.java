/*
 * Shows one RSS article by loading, in a WebView, the URL passed in the fragment arguments under
 * BUNDLE_URL.
 */
package it.galtelio.mobile.android.riqrcode.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import it.galtelio.mobile.android.riqrcode.R;

public class RssDetailFragment extends Fragment {
	
	public static final String BUNDLE_URL = "it.reim.qrcode.url.rss";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	    View v = inflater.inflate(R.layout.fragment_rss, container, false);	    
	    
	    WebView webView = (WebView)v.findViewById(R.id.webview);	

	    // Overview mode together with a wide viewport opens the page zoomed out to fit the screen
	    // width.
	    webView.getSettings().setLoadWithOverviewMode(true);
	    webView.getSettings().setUseWideViewPort(true);
	    
	    // Arguments holding a BUNDLE_URL string must be set before the fragment is shown;
	    // otherwise getArguments returns null here.
	    Bundle b = getArguments();
	    
	    webView.loadUrl(b.getString(BUNDLE_URL));
	     	   
	    return v;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setHasOptionsMenu(false);
	}
	

}
