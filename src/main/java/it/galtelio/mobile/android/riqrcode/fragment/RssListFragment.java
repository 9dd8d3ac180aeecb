/*
 * Lists RSS feed entries. onCreate either starts an RssService call for the feed URL or reuses the
 * list kept from an earlier instance. The result arrives on a Handler, which checks the call id
 * and the destroyed flag, then sorts the entries with RssEntryComparator and installs a new
 * RssListAdapter. The article list, the last call id and the running service are static, so they
 * are shared across instances and outlive a recreated fragment. A tap on an entry is passed to the
 * host when it implements OnClickRssListener.
 */
package it.galtelio.mobile.android.riqrcode.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import it.galtelio.mobile.android.riqrcode.R;
import it.galtelio.mobile.android.riqrcode.adapter.RssListAdapter;
import it.galtelio.mobile.android.riqrcode.listener.OnClickRssListener;
import it.galtelio.mobile.android.riqrcode.model.RssEntry;
import it.galtelio.mobile.android.riqrcode.service.RssService;
import it.galtelio.mobile.android.riqrcode.util.RssEntryComparator;

import java.util.Collections;
import java.util.List;
import java.util.Random;

public class RssListFragment extends ListFragment {

	private static final String TAG = "RssListFragment";
	/**
	 * Sorted feed cache shared by all instances; once it is set, onCreate skips the network call.
	 */
	private static List<RssEntry> articles = null;
	private static Random rnd = new Random();
	/**
	 * Id of the latest request. A response whose arg2 differs is ignored, so an older call that
	 * finishes late cannot overwrite the list.
	 */
	private static int lastCallId;
	/**
	 * Non-null only while a request is pending; each response clears it, and onViewCreated points
	 * it at the current instance's handler.
	 */
	private static RssService rssService;
	private OnClickRssListener mListener = null;
	
	private boolean destroyed = false;

	// Gestisce l'informazione della risposta del servizio esposto dalla
	// classe invocata.
	private Handler mRssListResultHandler = new Handler() {

		@Override
		public void handleMessage(Message message) {
			// Struttura messaggio di risposta:
			// Message.arg2 = call_id
			// case
			// Message.what = 1 (successo)
			// Message.obj = List<RssEntry>
			// case
			// Message.what = 2 (errore)

			rssService = null;

			// Verifico se la gestione della risposta si riferisce all'ultima
			// chiamata fatta al servizio.
			if (!destroyed && lastCallId == message.arg2) {
				switch (message.what) {
				case RssService.RSS_OK:
					loadArticleList((List<RssEntry>) message.obj);
					break;
				case RssService.RSS_ERROR:
					// setEmptyText casts the list's empty view to TextView, so fragment_rss_list
					// must supply a TextView as the empty view.
					setEmptyText(getListView().getEmptyView(), getResources()
							.getString(R.string.error_rss));
					break;
				default:
					super.handleMessage(message);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
		// With a cached list, loadArticleList runs before the view exists; a ListFragment keeps
		// the adapter and applies it once its list view is created.
		if (articles == null)
			refreshList();
		else {
			Log.d(TAG, "Non riscarico la lista...");
			loadArticleList(articles);
		}
	}

	@Override
	public void onDestroyView() {
		// Con questo flag non processo le response dei servizi quando la
		// view è stata distrutta.
		destroyed = true;
		super.onDestroyView();
	}

	private void setEmptyText(View emptyView, String error_rss) {
		((TextView) emptyView).setText(error_rss);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_rss_list, container, false);

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// A view built again, e.g. from the back stack, takes the responses again.
		destroyed = false;
		if (rssService != null) {
			// A request started by an earlier instance then reports to this instance's handler,
			// which holds the same static lastCallId.
			rssService.setHandler(mRssListResultHandler);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof OnClickRssListener) {
			mListener = (OnClickRssListener) activity;
		}

	}

	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {
		Log.d(TAG, "Cliccato news " + position);
		if (null != mListener) {
			RssEntry rssEntry = (RssEntry) getListAdapter().getItem(position);
			mListener.OnClickRss(rssEntry);
		}
	}

	public void loadArticleList(List<RssEntry> result) {
		// The list is sorted in place, so after this call the caller's list and the static cache
		// are the same object.
		articles = result;
		Collections.sort(articles, new RssEntryComparator());
		RssListAdapter adapter = new RssListAdapter(getActivity(), articles);
		setListAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	private void refreshList() {
		callService();
	}

	private void callService() {
		// Setting a new id before creating the service makes any response from an earlier service
		// fail the id check.
		lastCallId = rnd.nextInt();

		rssService = new RssService(lastCallId, getActivity(),
				mRssListResultHandler);
		// invoco il servizio passando l'url del feed
		rssService.execute(getString(R.string.url_rss));
	}
}
