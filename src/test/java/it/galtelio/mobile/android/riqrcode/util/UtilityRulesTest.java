/*
 * Pins the behaviour of small Utility helpers and Documento's file-size formatting: tokenising,
 * lenient number parsing, the mail choosers and base64 encoding. It runs under Robolectric because
 * the mail helpers need a real Activity to start their choosers from.
 */
package it.galtelio.mobile.android.riqrcode.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import it.galtelio.mobile.android.riqrcode.model.Documento;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilityRulesTest {

    // The backup dates (dd-MM-yyyy) are split by 1-based position; empty tokens are skipped.
    @Test
    public void tokenizerPicksOneBasedNonEmptyTokens() {
        // Splitting "05-06-2024" on "-" gives "05" at position 1 and "2024" at position 3.
        assertEquals("05", Utility.tokenizerStringIntSelctor("05-06-2024", "-", 1));
        assertEquals("2024", Utility.tokenizerStringIntSelctor("05-06-2024", "-", 3));
        // In "a;;b" the empty token between the separators is skipped, so position 2 is "b".
        assertEquals("b", Utility.tokenizerStringIntSelctor("a;;b", ";", 2));
        // A position past the last token, or an empty input, gives null.
        assertNull(Utility.tokenizerStringIntSelctor("05-06-2024", "-", 4));
        assertNull(Utility.tokenizerStringIntSelctor("", "-", 1));
    }

    // Numbers parse, anything else (empty, null, text) gives -1.
    @Test
    public void numbersParseOrGiveMinusOne() {
        // A leading zero still parses.
        assertEquals(6, Utility.getIntFromString("06"));
        assertEquals(-1, Utility.getIntFromString("sei"));
        assertEquals(-1, Utility.getIntFromString(null));
        assertEquals(3.5f, Utility.getFlotFromString("3.5"), 0f);
        // Two dots are not a valid float, so the result is -1.
        assertEquals(-1f, Utility.getFlotFromString("4.0.1"), 0f);
        assertEquals(-1f, Utility.getFlotFromString(""), 0f);
    }

    // The mail helpers open one chooser, addressed to the recipient they are given (latest first).
    @Test
    public void mailHelpersAddressTheGivenRecipientOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Utility.sendEmailByAddress("uno@example.it", activity);
        Utility.sendEmailBackupAutomaticFile("due@example.it", "/tmp/backup", activity);
        for (String to : new String[] {"due@example.it", "uno@example.it"}) {
            // The chooser's EXTRA_INTENT carries the mail intent, and the loop expects the second
            // helper's recipient before the first's.
            Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertArrayEquals(new String[] {to}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        }
        // Each helper started exactly one activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void stringToBase64Encodes() {
        // The expected encoding ends with a newline.
        assertEquals("Y2lhbw==\n", Utility.stringToBase64("ciao"));
    }

    // The server's size is in KB; it is shown with the unit of its order of magnitude.
    @Test
    public void fileSizeIsFormattedByMagnitude() {
        Documento d = new Documento();
        // Sizes are in KB. 0 gives "0 B" with no decimal; 500 stays in KB; 1024 KB is 1.0 MB; 1536
        // KB is 1.5 MB; 2097152 KB is 2048 MB, which is 2.0 GB.
        String[][] cases = {{"0", "0 B"}, {"500", "500.0 KB"}, {"1024", "1.0 MB"}, {"1536", "1.5 MB"}, {"2097152", "2.0 GB"}};
        for (String[] c : cases) {
            d.setDimFile(c[0]);
            assertEquals(c[1], d.getDimFileFormatted());
        }
    }
}
