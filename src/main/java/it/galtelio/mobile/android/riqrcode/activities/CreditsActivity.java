/*
 * Shows the credits layout and makes the link TextViews listed in mGoWeb clickable.
 */
package it.galtelio.mobile.android.riqrcode.activities;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import it.galtelio.mobile.android.riqrcode.R;

public class CreditsActivity extends AppCompatActivity{

    final int[] mGoWeb = {R.id.link_gpl, R.id.link_pdf};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits);

        // Without LinkMovementMethod the links in each text are drawn but tapping them opens
        // nothing.
        for(int linkId : mGoWeb){
            TextView textView = (TextView) findViewById(linkId);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
