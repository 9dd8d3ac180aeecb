/*
 * Renders the document list to an image. The test server's documents are fetched by QR code and
 * inserted through DocumentiProvider, the activity is started, and the decor view is measured,
 * laid out and drawn at the configured screen size.
 */
package it.galtelio.mobile.android.riqrcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ListView;

import it.galtelio.mobile.android.riqrcode.activities.ScanListActivity;
import it.galtelio.mobile.android.riqrcode.model.Documento;
import it.galtelio.mobile.android.riqrcode.provider.DocumentiProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app: the document service stand-in, then ScanListActivity with its real resources,
 * provider and database, after the stand-in's documents were fetched and stored as a scan stores
 * them. The screen is drawn to target/screens/scan_list.png.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.bindDownloadService();
        // AppTestSupport.fetch returns one Documento per code given; inserting each through the
        // provider is what fills the list with three rows.
        for (Documento d : AppTestSupport.fetch("RIQR-VIS-7F3A9C21", "RIQR-VIS-2B8D4E60", "RIQR-PER-5C1E7A93")) {
            RuntimeEnvironment.getApplication().getContentResolver().insert(DocumentiProvider.CONTENT_URI_INSERT, d.asValues());
        }
        ScanListActivity a = Robolectric.buildActivity(ScanListActivity.class).setup().get();
        ListView list = a.findViewById(android.R.id.list);
        // The list fills asynchronously, so drawing waits until all three rows are present.
        AppTestSupport.waitFor(() -> list.getCount() == 3);

        DisplayMetrics m = a.getResources().getDisplayMetrics();
        View root = a.getWindow().getDecorView();
        // EXACTLY specs force the full display size, 720 by 1280 pixels for w360dp-h640dp at
        // xhdpi's 2x density.
        root.measure(View.MeasureSpec.makeMeasureSpec(m.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(m.heightPixels, View.MeasureSpec.EXACTLY));
        // Layout must follow measure before draw, otherwise views would be drawn at zero size.
        root.layout(0, 0, m.widthPixels, m.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(m.widthPixels, m.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens/scan_list.png");
        // mkdirs creates target/screens when missing; its result is ignored, and opening the
        // stream fails if the folder could not be made.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(png.getAbsolutePath());
    }
}
