/*
 * Robolectric tests for the RSS news screens: the list rows, opening a page on a phone and in two
 * panes, a list view rebuilt while loading, gzip answers, failed fetches and the parser on its
 * own. setUp resets the static feed cache of RssListFragment by reflection. Tests that reroute
 * plain HTTP through a local proxy with the standard http.proxy* system properties rely on the
 * @After method to clear them. openFeed waits for the two-entry feed, and rowText and tap build
 * rows through the adapter.
 */
package it.galtelio.mobile.android.riqrcode;

import static it.galtelio.mobile.android.riqrcode.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.sun.net.httpserver.HttpServer;

import it.galtelio.mobile.android.riqrcode.activities.RssDetailActivity;
import it.galtelio.mobile.android.riqrcode.activities.RssListActivity;
import it.galtelio.mobile.android.riqrcode.fragment.RssDetailFragment;
import it.galtelio.mobile.android.riqrcode.fragment.RssListFragment;
import it.galtelio.mobile.android.riqrcode.handler.RssHandler;
import it.galtelio.mobile.android.riqrcode.model.RssEntry;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class RssFeedTest {

    /**
     * The three JVM proxy properties, in the order viaProxy sets them; noProxy clears all three.
     */
    private static final String[] PROXY = {"http.proxyHost", "http.proxyPort", "http.nonProxyHosts"};
    private static final String FIRST_TEXT = "Sabato 6 aprile dalle 22:00 alle 24:00 il recupero dei documenti tramite QR code"
            + " non sarà disponibile per un intervento di manutenzione.";

    private ActivityController<RssListActivity> controller;
    private RssListActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
        // the fragment caches the feed in static fields across instances
        for (String name : new String[] {"articles", "rssService"}) {
            Field field = RssListFragment.class.getDeclaredField(name);
            field.setAccessible(true);
            // Without this reset a feed or service cached by an earlier test would be reused and
            // the fetch under test would not run.
            field.set(null, null);
        }
    }

    @After
    public void noProxy() {
        for (String key : PROXY) System.clearProperty(key);
    }

    /** Sends the app's plain HTTP through a proxy on the given port, localhost included. */
    private static void viaProxy(int port) {
        System.setProperty(PROXY[0], "localhost");
        System.setProperty(PROXY[1], String.valueOf(port));
        // An empty nonProxyHosts replaces the default exemption of local hosts, so requests to
        // localhost go through the proxy too.
        System.setProperty(PROXY[2], "");
    }

    private void openFeed() throws Exception {
        controller = Robolectric.buildActivity(RssListActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(android.R.id.list);
        // The feed is fetched in the background, so this polls until the adapter exists and holds
        // both entries.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
    }

    private String rowText(int position, int id) {
        // Rows are built with getView and no recycled view, instead of reading the list's
        // children, which exist only after layout.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private void tap(int position) {
        // The position doubles as the row id passed to the click listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    // The feed from the server, newest first, rows with title, date and text; a tap opens the page.
    @Test
    public void feedListsNewsAndOpensThePage() throws Exception {
        openFeed();
        // Row 0 is the newer item, so this also checks newest-first ordering.
        assertEquals("Manutenzione programmata del servizio", rowText(0, R.id.article_title_text));
        assertEquals(FIRST_TEXT, rowText(0, R.id.article_desc_text));
        assertEquals("Visure e schede persona consultabili dallo smartphone", rowText(1, R.id.article_title_text));
        assertEquals("12/03/2024", rowText(1, R.id.article_listing_smallprint));
        tap(1);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(RssDetailActivity.class.getName(), detail.getComponent().getClassName());
        RssDetailActivity page = Robolectric.buildActivity(RssDetailActivity.class, detail).setup().get();
        WebView web = page.findViewById(R.id.webview);
        assertEquals("https://notizie.example/riqrcode/nuovo-servizio", shadowOf(web).getLastLoadedUrl());
        // The detail activity takes its title from the tapped entry's title.
        assertEquals("Visure e schede persona consultabili dallo smartphone", page.getTitle().toString());
    }

    // Two panes: the page opens in container_detail beside the list.
    @Test
    @Config(qualifiers = "sw600dp")
    public void twoPaneOpensThePageBesideTheList() throws Exception {
        openFeed();
        tap(0);
        // With sw600dp the list activity shows two panes. Running pending transactions commits the
        // detail fragment before it is looked up.
        activity.getSupportFragmentManager().executePendingTransactions();
        RssDetailFragment detail = (RssDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_detail);
        WebView web = detail.getView().findViewById(R.id.webview);
        assertEquals("https://notizie.example/riqrcode/manutenzione-aprile", shadowOf(web).getLastLoadedUrl());
        // In two-pane mode the tap opens no separate activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // turning the device keeps the restored page and one back-stack entry
        controller.recreate();
        // After recreation exactly one back-stack entry remains, so the restored detail is not
        // added a second time.
        assertEquals(1, controller.get().getSupportFragmentManager().getBackStackEntryCount());
    }

    // The list's view built again (e.g. from the back stack) while the feed loads still shows the feed.
    @Test
    public void listViewBuiltAgainWhileLoadingShowsTheFeed() throws Exception {
        PausedExecutorService net = new PausedExecutorService();
        // The AsyncTask fetch is held in the paused executor until runAll. The back-stack replace
        // and pop therefore happen while loading is still pending, and the popped-back list gets a
        // new view that must still receive the feed.
        ShadowPausedAsyncTask.overrideExecutor(net);
        activity = Robolectric.buildActivity(RssListActivity.class).setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        fm.beginTransaction().replace(R.id.container, new Fragment()).addToBackStack(null).commit();
        fm.executePendingTransactions();
        fm.popBackStackImmediate();
        net.runAll();
        ListView news = activity.findViewById(android.R.id.list);
        waitFor(() -> news.getAdapter() != null && news.getAdapter().getCount() == 2);
    }

    // A gzip-encoded answer is inflated before parsing.
    @Test
    public void gzipFeedIsRead() throws Exception {
        // A one-slot array lets the handler lambda pass the observed encoding back to the test
        // thread.
        String[] encoding = new String[1];
        HttpServer gzipProxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        gzipProxy.createContext("/", ex -> {
            // The proxy fetches the absolute request URI itself with NO_PROXY, so it does not loop
            // through the system properties. It asks for gzip and relays the still-compressed body
            // with its Content-Encoding unchanged.
            HttpURLConnection c = (HttpURLConnection) new URL(ex.getRequestURI().toString()).openConnection(Proxy.NO_PROXY);
            c.setRequestProperty("Accept-Encoding", "gzip");
            byte[] body = c.getInputStream().readAllBytes();
            encoding[0] = c.getContentEncoding();
            ex.getResponseHeaders().set("Content-Encoding", encoding[0]);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        gzipProxy.start();
        try {
            viaProxy(gzipProxy.getAddress().getPort());
            openFeed();
        } finally {
            gzipProxy.stop(0);
        }
        // "gzip" proves the body really arrived compressed, so the matching row text shows the app
        // inflated it before parsing.
        assertEquals("gzip", encoding[0]);
        assertEquals(FIRST_TEXT, rowText(0, R.id.article_desc_text));
    }

    // A failed fetch shows the feed error text in the empty view.
    @Test
    public void failedFetchShowsTheError() throws Exception {
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            // Binding port 0 and closing the socket yields a port with nothing listening, so the
            // proxied connection fails.
            closed = s.getLocalPort();
        }
        viaProxy(closed);
        activity = Robolectric.buildActivity(RssListActivity.class).setup().get();
        ListView news = activity.findViewById(android.R.id.list);
        String error = activity.getString(R.string.error_rss);
        // The error text is set asynchronously after the fetch fails, hence the poll.
        waitFor(() -> error.equals(((TextView) news.getEmptyView()).getText().toString()));
        assertEquals(View.VISIBLE, news.getEmptyView().getVisibility());
    }

    // Only items make entries; the date is read, a description without the wrapper is kept.
    @Test
    public void handlerReadsItemsOnly() throws Exception {
        // The channel has its own title and link outside any item, and only the single item must
        // become an entry. The item has no pubDate, only dc:date, whose value getPubDate must
        // return.
        String feed = "<rss xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel><title>Canale</title><link>https://c.example</link>"
                + "<item><title>Breve</title><link>https://n.example/1</link><description>Testo breve</description>"
                + "<dc:creator>Redazione</dc:creator><dc:date>2024-01-02T10:00:00Z</dc:date></item></channel></rss>";
        RssHandler handler = new RssHandler();
        handler.parse(new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)));
        List<RssEntry> entries = handler.getEntryList();
        assertEquals(1, entries.size());
        RssEntry e = entries.get(0);
        // Joining the four fields with "|" compares title, link, description and date in one
        // assertion.
        assertEquals("Breve|https://n.example/1|Testo breve|2024-01-02T10:00:00Z",
                e.getTitle() + "|" + e.getLink() + "|" + e.getDescription() + "|" + e.getPubDate());
    }
}
