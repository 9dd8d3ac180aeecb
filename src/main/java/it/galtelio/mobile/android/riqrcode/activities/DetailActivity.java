package it.galtelio.mobile.android.riqrcode.activities;

import android.os.Bundle;
import android.util.Log;

import it.galtelio.mobile.android.riqrcode.R;
import it.galtelio.mobile.android.riqrcode.fragment.DetailFragment;
import it.galtelio.mobile.android.riqrcode.model.Documento;

public class DetailActivity extends FirstDetailActivity {

	public static final String EXTRA_DOCUMENTO = "it.galtelio.extra.documento";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On a fresh start the document comes from the intent; after recreation only the document
		// is read back from the key FirstDetailActivity saves under.
		if(savedInstanceState == null) {
			// ottiene il documento
			mDocumento = (Documento) getIntent().getSerializableExtra(
					EXTRA_DOCUMENTO);
			Bundle args = new Bundle();
			args.putSerializable(
					"it.galtelio.bundle.documento_scanned",
					mDocumento);
			DetailFragment fragment = new DetailFragment();
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment).commit();
		} else {
			mDocumento = (Documento) savedInstanceState
					.getSerializable("it.galtelio.bundle.documento_scanned");
		}
	}

	/**
	 * Left empty, so a document handed over by onResume is ignored here and none is posted through
	 * the handler.
	 */
	@Override
	public void onRetrieveDatiVisura(Documento documento) {

	}

	@Override
	protected void doBindService() {
		// The service is bound only while the PDF is not on the device: path null or the
		// "downloading" marker.
		if (mDocumento.getPathPdfDevice() == null || "downloading".equals(mDocumento.getPathPdfDevice())) {
			super.doBindService();
		}
	}

	@Override
	protected void doUnbindService() {
		// The base class unbinds only what it bound; an IllegalArgumentException from unbinding is
		// only logged.
		try {
			super.doUnbindService();
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "Unbind non necessario");
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
}
