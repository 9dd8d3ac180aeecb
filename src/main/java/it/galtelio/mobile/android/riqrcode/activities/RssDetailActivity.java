/*
 * Shows one RSS entry. On first creation it adds an RssDetailFragment to R.id.container with the
 * URL from EXTRA_URL as its argument. The title from EXTRA_TITLE becomes the activity title when
 * the options menu is created.
 */
package it.galtelio.mobile.android.riqrcode.activities;

import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import it.galtelio.mobile.android.riqrcode.R;
import it.galtelio.mobile.android.riqrcode.fragment.RssDetailFragment;

public class RssDetailActivity extends AppCompatActivity {

	public static final String EXTRA_TITLE = "it.galtelio.riqrcode.extra.rss.detail.title";
	public static final String EXTRA_URL = "it.galtelio.riqrcode.extra.rss.detail.url";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);
		// After a recreation the fragment manager restores the fragment, so adding a new one is
		// skipped.
		if (savedInstanceState == null) {
			Fragment fragment = new RssDetailFragment();
			Bundle args = new Bundle();
			args.putString("it.reim.qrcode.url.rss",
					getIntent().getStringExtra(
							RssDetailActivity.EXTRA_URL));
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // The title is set at menu creation, so a null extra leaves a null title.
        this.setTitle(getIntent().getStringExtra(EXTRA_TITLE));
		return super.onCreateOptionsMenu(menu);
	}

}
