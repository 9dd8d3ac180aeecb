package it.galtelio.mobile.android.riqrcode;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import it.galtelio.mobile.android.riqrcode.activities.ScanListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.bindDownloadService();
        ScanListActivity a = Robolectric.buildActivity(ScanListActivity.class).setup().get();
        ListView list = a.findViewById(android.R.id.list);
        assertTrue(list != null);
    }
}
