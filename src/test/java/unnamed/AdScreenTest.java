/*
 * Drives AdActivity under Robolectric against a local HTTP server on port 8089 that records every
 * request. The tests check which ad is picked, what the screen shows, the impression and click
 * reports it sends, and the counters in StatsStore. Each test first starts MenuActivity and waits
 * until four image files are in app storage, then opens AdActivity with a placement id. Helpers
 * reach the root view, the AdDialog held by the image's click listener, and the recorded requests
 * by prefix.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import adid.AdvertisingIdService;
import adserver.AdServer;
import com.sun.net.httpserver.HttpServer;
import net.alnero.alien20.MenuActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.AdLibraryTest.await;
import static unnamed.AdLibraryTest.setStatic;

/**
 * The ad screen as a caller opens it (AdActivity with a placement id), after the launcher has
 * fetched the config and cached the images from the AdServer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdScreenTest {
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Reuses AdLibraryTest's setup so library state starts as it does there, then clears the
        // last show time so the first open here doesn't count as following an open in an earlier
        // test.
        new AdLibraryTest().setUp();
        setStatic(AdDialog.class, "lastShowCallTime", null);
        // start reloads ads.txt and forgets earlier requests, so changes a test makes to conf
        // don't carry over; tearDown stops the server so the port is free again.
        server = AdServer.start(8089);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for exchanges still open.
        server.stop(0);
    }

    @Test
    public void adShowsCachedImageAndCountsImpression() throws Exception {
        startLibrary();
        Activity activity = open("menu");
        // The order list starts with ad 101.
        AvailableAd ad = dialog(activity).ad;
        assertEquals(101, ad.adId);
        ImageView image = (ImageView) root(activity).getChildAt(0);
        // Compares pixels with the cached portrait file decoded the same way, so the shown image
        // must be the one cached in app storage.
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeStream(activity.openFileInput("ABZ-Ad_101_PORT.jpg"))));

        // The report is sent off the main thread, so the test polls; the trailing space ends the
        // path, since each request is stored as method, URI and body joined by spaces.
        await(() -> request("POST /sdk/v1/adImpression/42 ") != null);
        JSONObject sent = body("POST /sdk/v1/adImpression/42 ");
        assertEquals("menu", sent.getString("p"));
        assertEquals(101, sent.getLong("i"));
        assertEquals(1, sent.getInt("vc"));
        assertEquals(1, StatsStore.getTodayCount(ad));
        assertEquals(1, StatsStore.getTotalCountForAd(ad));
        assertEquals(1, StatsStore.getTotal());
        assertEquals(1, StatsStore.getCurrentCount());

        // A request 500 ms later shows the next ad of the order list; one right after it is ignored.
        Thread.sleep(500);
        assertEquals(102, dialog(open("menu")).ad.adId);
        assertTrue(open("menu").isFinishing());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeRotationPassesOverPortraitOnlyAd() throws Exception {
        startLibrary();
        List<Long> shown = new ArrayList<>();
        for (int i = 1; i <= 4; i++) {
            // Each round waits until the total reaches the round number, so the next pick sees the
            // counters moved on, then sleeps 500 ms so the next open isn't ignored as too soon.
            shown.add(dialog(open("menu")).ad.adId);
            int count = i;
            await(() -> StatsStore.getTotal() == count);
            Thread.sleep(500);
        }
        // "c" runs 1, 2, 3, 1: ad 102 at position 1 has no landscape image, so 103 stands in.
        assertEquals(Arrays.asList(101L, 103L, 103L, 101L), shown);
        // The fourth show is at position 1 again, which the current count of 1 reflects.
        assertEquals(1, StatsStore.getCurrentCount());
        assertEquals(1, StatsStore.getCrCount());
    }

    @Test
    public void inactivePlacementOrSpentLimitShowsNothing() throws Exception {
        // Set before startLibrary so the first fetched config carries it; conf values are raw
        // JSON, so "1" arrives as the number 1.
        AdServer.conf.put("mdtt", "1");
        startLibrary();
        assertTrue(open("menu_off").isFinishing());
        assertFalse(open("menu").isFinishing());
        await(() -> StatsStore.getTotal() == 1);
        Thread.sleep(500);
        // Today's limit of one impression is spent.
        Activity activity = open("menu");
        assertTrue(activity.isFinishing());
        // No content view was set, so the content frame has no first child.
        assertNull(root(activity));

        // Every ordered ad's app is installed: the order list is left empty and nothing shows.
        AdServer.conf.put("mdtt", "20");
        // Installs, through Robolectric's package manager, the apps named in the ads' package
        // fields.
        for (String app : new String[] { "com.example.starminer", "com.example.cavequest", "com.example.roadrally" }) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        // The refetch also carries mdtt back at 20, so the daily limit no longer blocks and only
        // the order list decides.
        ConfigManager.getInstance().forceFetchConfig();
        await(() -> ConfigManager.getInstance().getConfig().adsOrderList.isEmpty());
        // Sleeping past the gap means the refusal that follows comes from the empty order list,
        // not from opening too soon.
        Thread.sleep(500);
        assertTrue(open("menu").isFinishing());
    }

    @Test
    public void tapOnAdReportsClickClosesAdAndOpensMarketLink() throws Exception {
        startLibrary();
        Activity activity = open("menu");
        root(activity).getChildAt(0).performClick();
        // The loading layout shows right after the tap, while the link is still being followed.
        assertEquals(View.VISIBLE, dialog(activity).loadingLayout.getVisibility());
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The server answers the click link with a 302 to a market URL for the ad's package, so
        // this intent shows that the redirect was followed to its target.
        assertEquals("market://details?id=com.example.starminer", intent.getDataString());
        // The link's placeholders were filled with the advertising id, its hash and the Android id.
        String id = AdvertisingIdService.ID;
        // The prefix ends at android=, so any Android id value still matches.
        assertTrue(request("GET /click/101?aid=" + id + "&aidsha1=" + HashUtil.hashString("SHA-1", id) + "&android=") != null);
        await(() -> request("POST /sdk/v1/adClick/42 ") != null);
        assertEquals(101, body("POST /sdk/v1/adClick/42 ").getLong("i"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void marketLinkNoAppTakesOpensItsWebForm() throws Exception {
        startLibrary();
        Activity activity = open("menu");
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.starminer"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        // With activity checks on, only intents that resolve can start; only the https form was
        // given a resolver, so the market link fails and its web form is opened.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        root(activity).getChildAt(0).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void closeFadesOutFinishesAndCancelsPendingDownload() throws Exception {
        startLibrary();
        Activity activity = open("menu");
        AdDialog dialog = dialog(activity);
        // Port 0 picks a free port; the socket accepts the connection but never answers, so the
        // download stays pending.
        try (ServerSocket silent = new ServerSocket(0)) {
            dialog.ad.linkUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/click";
            root(activity).getChildAt(0).performClick();
            // The link's server takes the request and never answers.
            Socket pending = silent.accept();
            // Reading one byte proves the request has arrived before the close.
            pending.getInputStream().read();
            // The close button acts once more than 5 s have passed since the click, even within
            // the click's millisecond.
            dialog.lastClickTime -= 5001;
            root(activity).getChildAt(2).performClick();
            // Waits up to 5 s for the download thread to end once close cancels it; the next
            // assertion fails if it is still blocked on the socket.
            dialog.downloader.thread.join(5000);
            assertFalse(dialog.downloader.thread.isAlive());
            pending.close();
        }
        assertTrue(dialog.downloader.cancelled);
        // The 350 ms fade ends by finishing the screen.
        assertFalse(activity.isFinishing());
        // Advances the paused main looper's clock by 400 ms, past the 350 ms fade, which runs the
        // posted end of the fade.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(activity.isFinishing());
        // No activity was started, so the cancelled download never opened the link.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void infoLinkOpensConfigLink() throws Exception {
        startLibrary();
        Activity activity = open("menu");
        // The info link starts its intent directly on the click, so no await is needed.
        root(activity).getChildAt(3).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The server builds this address from the config's "ba" field and the request's Host
        // header.
        assertEquals("http://127.0.0.1:8089/about", intent.getDataString());
    }

    /** Starts the launcher, which fetches the config and caches the ads' images. */
    private static void startLibrary() throws Exception {
        Robolectric.buildActivity(MenuActivity.class).setup();
        // Waits for both images of 101, the portrait one of 102 and the landscape one of 103, so
        // that no test opens the screen before caching ends.
        await(() -> Arrays.stream(new String[] { "101_PORT", "101_LAND", "102_PORT", "103_LAND" })
            .allMatch(name -> RuntimeEnvironment.getApplication().getFileStreamPath("ABZ-Ad_" + name + ".jpg").isFile()));
    }

    private static Activity open(String placeId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdActivity.class).putExtra(AdActivity.PLACE_ID, placeId);
        // setup runs the activity through create, start and resume, so the ad screen is fully
        // built or already finishing on return.
        return Robolectric.buildActivity(AdActivity.class, intent).setup().get();
    }

    private static ViewGroup root(Activity activity) {
        // The first child of the content frame is the view the screen set, or null when it set
        // none.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static AdDialog dialog(Activity activity) {
        // The AdDialog is reached through the image's click listener, cast to AdClickListener.
        return ((AdClickListener) shadowOf(root(activity).getChildAt(0)).getOnClickListener()).dialog;
    }

    private static String request(String prefix) {
        // The list copies on write, so iterating while server threads append sees a snapshot and
        // returns the earliest matching request.
        for (String request : AdServer.requests) {
            if (request.startsWith(prefix)) {
                return request;
            }
        }
        // Null until the server has recorded such a request, which the await calls poll on.
        return null;
    }

    private static JSONObject body(String prefix) throws Exception {
        String request = request(prefix);
        // For the impression and click posts, the first brace starts the recorded JSON body.
        return new JSONObject(request.substring(request.indexOf('{')));
    }
}
