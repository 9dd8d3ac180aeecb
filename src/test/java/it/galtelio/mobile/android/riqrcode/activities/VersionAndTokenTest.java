/*
 * Tests ScanListActivity's start-up version check and its session-token handling against a local
 * test server. Before each test the server starts and the download service is bound. The activity
 * is then set up, and the test waits until both the version model and a server-shaped token in
 * default shared preferences have arrived. Version replies are fed straight to
 * onRetrieveCheckVersion, and dialogs are read through ShadowDialog. The main looper is idled by
 * hand so that handlers which re-show a dialog have run before each check. Token age is changed by
 * rewriting the stored timestamp, and the controller's stop and restart replay the lifecycle.
 */
package it.galtelio.mobile.android.riqrcode.activities;

import static it.galtelio.mobile.android.riqrcode.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import it.galtelio.mobile.android.riqrcode.AppTestSupport;
import it.galtelio.mobile.android.riqrcode.R;
import it.galtelio.mobile.android.riqrcode.model.CheckVersionModelOut;
import it.galtelio.mobile.android.riqrcode.util.dialog.CommonsDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VersionAndTokenTest {

    /**
     * A real server token is 32 characters of letters, digits, underscore or hyphen; the empty
     * default never matches, so this also proves a token was stored.
     */
    private static final String SERVER_TOKEN = "[A-Za-z0-9_-]{32}";
    private SharedPreferences prefs;
    private ActivityController<ScanListActivity> controller;
    private ScanListActivity activity;

    @Before
    public void start() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.bindDownloadService();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // setup drives the activity through create, start and resume, which launches both start-up
        // requests.
        controller = Robolectric.buildActivity(ScanListActivity.class).setup();
        activity = controller.get();
        // Both start-up replies arrive asynchronously, so the test must wait for each before any
        // assertion.
        waitFor(() -> activity.checkVersionModelOut != null && token().matches(SERVER_TOKEN));
        while (shadowOf(activity).getNextStartedActivity() != null) continue; // the storage permission request
    }

    /**
     * Returns the empty string when no token has been stored yet.
     */
    private String token() {
        return prefs.getString("IC_Token_memory", "");
    }

    /**
     * Builds the JSON the parser expects under data.android, with values concatenated raw, so
     * avviso must not contain a quote or backslash. For example, model("4.1", "5.0", false, "x")
     * gives
     * {"data":{"android":{"minimumVersion":"4.1","latestVersion":"5.0","mandatory":false,"avviso":"x"}}}.
     */
    private static CheckVersionModelOut model(String min, String latest, boolean mandatory, String avviso) {
        return new CheckVersionModelOut("{\"data\":{\"android\":{\"minimumVersion\":\"" + min + "\",\"latestVersion\":\""
                + latest + "\",\"mandatory\":" + mandatory + ",\"avviso\":\"" + avviso + "\"}}}");
    }

    /**
     * Returns null if no dialog was ever shown or the latest one is no longer showing. The cast
     * assumes the latest dialog is an androidx AlertDialog.
     */
    private static AlertDialog shownNotice() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Runs the tasks queued on the main looper, such as work posted while a dialog is being
     * cancelled.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The start-up check reads the server's versione.json; app 4.0 = latest shows nothing.
    @Test
    public void startupVersionCheckReadsServerDataAndShowsNothing() {
        assertEquals("3.0", activity.checkVersionModelOut.getMinimumVersion());
        assertEquals("4.0", activity.checkVersionModelOut.getLatestVersion());
        assertNull(ShadowDialog.getLatestDialog());
    }

    // Below the minimum the notice is mandatory: dismissing or OK brings it back, no update flow starts.
    @Test
    public void belowMinimumNoticeIsMandatory() {
        // A minimum of 4.1 is above the app's 4.0, so the notice is mandatory even though the
        // server's flag is false.
        activity.onRetrieveCheckVersion(model("4.1", "5.0", false, "Aggiornare l'app"));
        AlertDialog first = shownNotice();
        assertEquals("Aggiornare l'app", message(first));
        first.cancel();
        idle();
        AlertDialog second = shownNotice();
        // Cancelling produces a new dialog instance instead of re-showing the old one.
        assertNotSame(first, second);
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button also replaces the dialog rather than closing it for good.
        assertNotSame(second, shownNotice());
        assertEquals("Aggiornare l'app", message(shownNotice()));
        // No activity was started, so no update flow ran.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // From minimum up to latest the notice follows the server's flag; at or above latest or no notice
    // text show none. Versions compare part by part.
    @Test
    public void versionBranches() {
        // With 3.0 ≤ 4.0 < 5.0 and the flag false, the notice is optional: cancelling closes it
        // and nothing replaces it.
        activity.onRetrieveCheckVersion(model("3.0", "5.0", false, "Nuova versione"));
        AlertDialog optional = shownNotice();
        assertEquals("Nuova versione", message(optional));
        optional.cancel();
        idle();
        assertNull(shownNotice());
        // None of these replaces the dialog. In the first, latest 3.5 is below the app's 4.0. In
        // the second, minimum 4.5 is above the app but avviso is empty. In the third, the app is
        // in range but avviso is empty.
        for (CheckVersionModelOut m : new CheckVersionModelOut[] {model("3.0", "3.5", true, "Sopra"),
                model("4.5", "5.0", true, ""), model("3.0", "5.0", false, "")}) {
            activity.onRetrieveCheckVersion(m);
            idle();
            assertSame(optional, ShadowDialog.getLatestDialog());
        }
        // Minimum 4.0 equals the app version, so the app is in range; the flag set to true makes
        // cancelling bring the notice back.
        activity.onRetrieveCheckVersion(model("4.0", "5.0", true, "Obbligatoria"));
        shownNotice().cancel();
        idle();
        assertEquals("Obbligatoria", message(shownNotice()));
        // Read as one decimal number, 4.9 would exceed 4.10. Compared part by part, 9 < 10, so the
        // notice still shows.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "4.9";
        activity.onRetrieveCheckVersion(model("4.0", "4.10", false, "Nuova 4.10"));
        assertEquals("Nuova 4.10", message(shownNotice()));
    }

    // A reply without the data or android object (an error reply) leaves the model empty: no crash, no notice.
    @Test
    public void replyWithoutVersionDataShowsNothing() {
        // The first reply is an error object; the second has data but no android object.
        for (String reply : new String[] {"{\"error\":\"E03\"}", "{\"data\":{}}"}) {
            activity.onRetrieveCheckVersion(new CheckVersionModelOut(reply));
            idle();
            // The model's fields stay null, so no comparison runs.
            assertNull(activity.checkVersionModelOut.getMinimumVersion());
        }
        assertNull(ShadowDialog.getLatestDialog());
    }

    // App start registers the device; the server's token is kept, reused for 10 minutes,
    // renewed after (scan waits on the dialog, which the new token dismisses).
    @Test
    public void sessionTokenIsRegisteredReusedAndRenewed() throws Exception {
        String first = token();
        // A token stored 9 minutes ago is still inside the 10-minute window.
        prefs.edit().putLong("IC_Token_timestamp", System.currentTimeMillis() - 9 * 60000).commit();
        controller.pause().stop(); // the download service is unbound while stopped, bound again on restart
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
        controller.restart().resume();
        // Restarting binds the service again, with exactly one connection.
        assertEquals(1, shadowOf(activity.getApplication()).getBoundServiceConnections().size());
        activity.findViewById(R.id.fab_scan).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanActivityNew.class.getName(), scan.getComponent().getClassName());
        // The stored token is reused and passed to the scanner as an extra.
        assertEquals(first, scan.getStringExtra("it.galtelio.extra.session.token"));

        // Exactly 10 minutes already counts as expired.
        long expired = System.currentTimeMillis() - 10 * 60000;
        prefs.edit().putLong("IC_Token_timestamp", expired).commit();
        controller.pause().stop().restart().resume();
        activity.findViewById(R.id.fab_scan).performClick();
        // With an expired token no scan starts; a waiting dialog is shown instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Pending fragment transactions are run first so the dialog fragment can be found by its
        // tag.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(CommonsDialog.TAG_DIALOG_WAITING));
        waitFor(() -> !first.equals(token()) && token().matches(SERVER_TOKEN)
                && activity.getSupportFragmentManager().findFragmentByTag(CommonsDialog.TAG_DIALOG_WAITING) == null);
        // The timestamp must be later than one minute before this section began, which proves it
        // was rewritten when the token was renewed.
        assertTrue(prefs.getLong("IC_Token_timestamp", 0) > expired + 9 * 60000);
    }

    // A session-expired error fetches a new token; another error shows its message; no code shows nothing.
    @Test
    public void tokenErrors() throws Exception {
        String first = token();
        // With no code and no message, nothing is shown.
        activity.onICTokenException(null, null);
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        activity.onICTokenException("E02", "Documento non trovato");
        assertEquals("Documento non trovato", message(shownNotice()));
        // Only E01 triggers a token refresh; E02 above only showed its message.
        activity.onICTokenException("E01", "Sessione scaduta");
        waitFor(() -> !first.equals(token()) && token().matches(SERVER_TOKEN));
    }
}
