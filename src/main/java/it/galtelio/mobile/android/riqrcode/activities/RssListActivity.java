/*
 * Lists RSS entries in one pane or two. Two-pane mode is found by the presence of
 * R.id.container_detail in the inflated layout. In two panes a click replaces the detail pane and
 * records the URL in viewUrl, which is saved and read back on recreation. In one pane a click
 * starts RssDetailActivity with the entry's link and title.
 */
package it.galtelio.mobile.android.riqrcode.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import it.galtelio.mobile.android.riqrcode.R;
import it.galtelio.mobile.android.riqrcode.fragment.RssDetailFragment;
import it.galtelio.mobile.android.riqrcode.fragment.RssListFragment;
import it.galtelio.mobile.android.riqrcode.listener.OnClickRssListener;
import it.galtelio.mobile.android.riqrcode.model.RssEntry;

public class RssListActivity extends AppCompatActivity implements OnClickRssListener {

	private static final String TAG = RssListActivity.class.getSimpleName();
	/**
	 * Set once in onCreate from the layout, so it follows whichever layout variant was inflated.
	 */
	private boolean doubleView = false;
	private static final String BUNDLE_LAST_VIEW = "it.galtelio.riqrcode.bundle.rss.url.last";
	/**
	 * The URL last loaded into the detail pane; it is null until an entry is opened in two-pane
	 * mode.
	 */
	private String viewUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_list);
		doubleView = findViewById(R.id.container_detail) != null;
		// The list fragment is added only on first creation; after that the fragment manager
		// restores it.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new RssListFragment()).commit();
		} else {
			viewUrl = savedInstanceState.getString(BUNDLE_LAST_VIEW);
			// The detail is reloaded only in two-pane mode and only when the fragment manager has
			// not restored it; in one pane viewUrl is kept but nothing is shown.
			if (viewUrl != null && doubleView
					&& getSupportFragmentManager().findFragmentById(R.id.container_detail) == null) {
				Log.d(TAG, "Precarica viewUrl = " + viewUrl);
				loadDetailFragment(viewUrl);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores null when nothing has been opened, and onCreate skips the reload in that case.
		outState.putString(BUNDLE_LAST_VIEW, viewUrl);
	}

	@Override
	public void OnClickRss(RssEntry entry) {
		// The same click opens the entry in place in two panes, or in a new activity in one pane.
		if (doubleView) {
			loadDetailFragment(entry.getLink());
		} else {
			Intent i = new Intent(this, RssDetailActivity.class);
			i.putExtra(RssDetailActivity.EXTRA_URL, entry.getLink());
			i.putExtra(RssDetailActivity.EXTRA_TITLE, entry.getTitle());
			startActivity(i);
		}
	}

	private void loadDetailFragment(String url) {
		this.viewUrl = url;
		Fragment fragment = new RssDetailFragment();
		Bundle args = new Bundle();
        args.putString("it.reim.qrcode.url.rss",url);
		fragment.setArguments(args);
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.replace(R.id.container_detail, fragment);
		// Every opened entry goes on the back stack. For example, after opening A and then B, back
		// undoes the replacement and shows A again.
		ft.addToBackStack(null);
		ft.commit();
	}

}
