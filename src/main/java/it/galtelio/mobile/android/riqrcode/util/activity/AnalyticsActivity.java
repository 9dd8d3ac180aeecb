/*
 * Base activity that adds nothing to AppCompatActivity beyond a private log tag.
 */
package it.galtelio.mobile.android.riqrcode.util.activity;

import androidx.appcompat.app.AppCompatActivity;

public class AnalyticsActivity extends AppCompatActivity {

    private static final String TAG = AnalyticsActivity.class.getSimpleName();

}
