/*
 * Credits screen fragment that inflates activity_credits and picks its two logos and the link
 * colour for night or day mode.
 */
package it.galtelio.mobile.android.riqrcode.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.galtelio.mobile.android.riqrcode.R;
import it.galtelio.mobile.android.riqrcode.activities.ScanListActivity;
import it.galtelio.mobile.android.riqrcode.util.Utility;

public class FragmentCredits extends Fragment {
	public View view;
	ImageView draw_realizzato_da, draw_reg_imprese;
	ScanListActivity activity;
	TextView link_pdf;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_credits, container, false);
		recuperaLayout();
		return view;
	}

	/**
	 * Must run after the view is inflated and after onAttach has set activity. Night mode gets the
	 * white logos and sky_blue link text; day mode gets the standard logos and red text.
	 */
	public void recuperaLayout(){
		link_pdf = (TextView)view.findViewById(R.id.link_pdf);
		draw_realizzato_da = (ImageView)view.findViewById(R.id.draw_realizzato_da);
		if(Utility.isInNightMode(activity)){
			draw_realizzato_da.setImageResource(R.drawable.logo_galtelio_white);
			link_pdf.setTextColor(getResources().getColor(R.color.sky_blue));
		}else{
			draw_realizzato_da.setImageResource(R.drawable.logo_galtelio);
			link_pdf.setTextColor(getResources().getColor(R.color.red));
		}
		draw_reg_imprese = (ImageView)view.findViewById(R.id.draw_reg_imprese);
		if(Utility.isInNightMode(activity)){
			draw_reg_imprese.setImageResource(R.drawable.logo_ri_white);
		}else{
			draw_reg_imprese.setImageResource(R.drawable.logo_ri);
		}
	}
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Requires a ScanListActivity host; recuperaLayout reads this field for the night-mode
		// check, and onAttach runs before onCreateView.
		this.activity = (ScanListActivity) context;
	}
}
