/*
 * Tests the ad library against an in-process ad server on port 8089, with advertising-id requests
 * bound to AdvertisingIdService through Robolectric. setUp waits out library threads left by
 * earlier tests and resets the library's static fields by reflection; tearDown waits for
 * "UpdateConf" threads and stops the server. Most tests start MenuActivity, which hands control to
 * the library, and then wait for its background work via await, which idles the main looper. The
 * rest unit-test Base64Util, AdsConfigJson, HashUtil, ParcelCreatorAdapter and AdImageStore
 * directly.
 */
package unnamed;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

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
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ad library as the game starts it: the launcher hands its activity to ActivityHub, which
 * reads the advertising id (adid stand-in) and fetches the config and images (AdServer stand-in).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdLibraryTest {
    /**
     * The Robolectric application of the current test; files, preferences and the package manager
     * are read through it.
     */
    private Application app;
    /**
     * Only set by tests that need the ad server; null means there is nothing to stop.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // An earlier test's impression or config threads could still count into this test's
        // stats, so they end first.
        Thread test = Thread.currentThread();
        // Waits until no other thread has a stack frame in a class starting with "unnamed.", which
        // also covers the game's own classes in that package.
        await(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(thread -> thread.getKey() != test
            && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith("unnamed."))));
        app = RuntimeEnvironment.getApplication();
        // A bindService for the advertising-id intent connects in-process to a new
        // AdvertisingIdService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(AdvertisingIdService.intent(),
            new ComponentName("com.google.android.gms", "adid.AdvertisingIdService"), new AdvertisingIdService());
        // The library keeps its state in statics, which outlive each test's application.
        setStatic(ConfigManager.class, "config", null);
        setStatic(ConfigManager.class, "statusCode", null);
        setStatic(StatsStore.class, "currentDay", null);
        // The cache is reset to an empty map rather than null.
        setStatic(StatsStore.class, "cache", new HashMap<String, Integer>());
        PublisherKeyHolder.setPublisherKey(null);
    }

    @After
    public void tearDown() throws Exception {
        // Each config-update thread gets up to five seconds to finish before the server it talks
        // to is stopped.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("UpdateConf")) {
                thread.join(5000);
            }
        }
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void launcherFetchesConfigAndCachesImages() throws Exception {
        server = AdServer.start(8089);
        // A device without Wi-Fi has no Wi-Fi network info.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        Robolectric.buildActivity(MenuActivity.class).setup();
        // Ad 101 has both orientations cached, 102 only portrait and 103 only landscape; the
        // assert further down shows the other two files are never written.
        await(() -> cached(101, "PORT") && cached(101, "LAND") && cached(102, "PORT") && cached(103, "LAND"));

        // The server logs each request as its method, path and body; the body of the first config
        // PUT is parsed from its first '{'.
        String request = AdServer.requests.stream().filter(r -> r.startsWith("PUT /sdk/v1/updateConf {")).findFirst().get();
        JSONObject sent = new JSONObject(request.substring(request.indexOf('{')));
        assertEquals("net.alnero.alien20", sent.getString("p"));
        assertEquals(AdServer.KEY, sent.getString("pk"));
        assertEquals(AdvertisingIdService.ID, sent.getString("ai"));
        assertTrue(sent.has("w") && sent.has("s") && sent.has("l") && sent.has("v") && sent.has("sv"));
        assertFalse(sent.getBoolean("uw"));
        // A null status means the config is ready and valid.
        assertNull(ConfigManager.getInstance().getStatus());
        AdsConfig config = ConfigManager.getInstance().getConfig();
        assertEquals(3, config.availableAds.size());
        assertEquals(Arrays.asList(101L, 102L, 103L), config.adsOrderList);
        // The config saved on the device loads back to the same JSON as the one just fetched.
        assertEquals(AdsConfigJson.toJson(config).toString(), AdsConfigJson.toJson(AdsConfig.load()).toString());
        assertFalse(cached(102, "LAND") || cached(103, "PORT"));

        // The next config drops ad 102: its file goes, the others stay.
        AdServer.ads.remove(AdServer.ad("102"));
        ConfigManager.getInstance().forceFetchConfig();
        await(() -> !cached(102, "PORT"));
        assertTrue(cached(101, "PORT") && cached(103, "LAND"));
    }

    @Test
    public void imageStoreRefusesBadFiles() {
        AvailableAd ad = new AvailableAd();
        ad.adId = 7;
        // Neither buffer of zero bytes is accepted as an image, whether 4000 or 9000 bytes long.
        assertFalse(AdImageStore.saveAdImage(app, new ByteArrayInputStream(new byte[4000]), ad, DisplayType.PORT));
        assertFalse(AdImageStore.saveAdImage(app, new ByteArrayInputStream(new byte[9000]), ad, DisplayType.PORT));
        // Neither the image nor its temp file is left.
        assertFalse(Arrays.toString(app.fileList()).contains("ABZ-Ad_7_"));
    }

    @Test
    public void statusNamesEachFailure() throws Exception {
        ConfigManager manager = ConfigManager.getInstance();
        // With the hub created but no fetch yet, the status is CONFIG_NOT_READY.
        ActivityHub.getInstance(app);
        assertEquals(AdErrorCode.CONFIG_NOT_READY, manager.getStatus());

        // The server is not running yet, so the launcher's fetch ends in NO_NETWORK_AVAILABLE.
        Robolectric.buildActivity(MenuActivity.class).setup();
        await(() -> manager.getStatus() == AdErrorCode.NO_NETWORK_AVAILABLE);

        server = AdServer.start(8089);
        // A publisher key the server does not know is sent in "pk" and gives
        // INVALID_PUBLISHER_KEY.
        PublisherKeyHolder.setPublisherKey("another-key");
        manager.forceFetchConfig();
        await(() -> manager.getStatus() == AdErrorCode.INVALID_PUBLISHER_KEY);
        assertTrue(AdServer.requests.stream().anyMatch(r -> r.contains("\"pk\":\"another-key\"")));

        // A config kept for 0 s has expired as soon as it arrives.
        PublisherKeyHolder.setPublisherKey(null);
        // "ce" and "a2c" are set on the next config the server sends.
        AdServer.conf.put("ce", "0");
        AdServer.conf.put("a2c", "0");
        manager.forceFetchConfig();
        await(() -> manager.getStatus() == AdErrorCode.CONFIG_EXPIRED);

        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.applicationInfo.metaData.remove("unnamed.PUBLISHER_KEY");
        // The manifest is read at each getStatus call, so the change shows without a new fetch.
        assertEquals(AdErrorCode.MISSING_PUBLISHER_KEY, manager.getStatus());
        info.requestedPermissions = new String[] { "android.permission.ACCESS_NETWORK_STATE" };
        // Both faults are present at this point and the permission one is reported, so it is
        // checked before the key.
        assertEquals(AdErrorCode.MISSING_INTERNET_PERMISSION_IN_MANIFEST, manager.getStatus());
    }

    @Test
    public void advertisingIdFromServiceIsStored() throws Exception {
        // A new application has no recorded start until the launcher's start has read the
        // advertising id.
        assertFalse(StatsStore.hasRecordedStart(app));
        Robolectric.buildActivity(MenuActivity.class).setup();
        await(() -> StatsStore.hasRecordedStart(app));
        assertEquals(AdvertisingIdService.ID, StatsStore.getStoredAdId(app));
    }

    @Test
    public void startWithAnotherKeyResetsStatsAndFetchesConfig() throws Exception {
        server = AdServer.start(8089);
        Robolectric.buildActivity(MenuActivity.class).setup();
        await(() -> ConfigManager.getInstance().getStatus() == null && StatsStore.hasRecordedStart(app));
        // One impression makes the total 1; the stored id is then overwritten so that a fresh read
        // would show.
        StatsStore.recordImpression((AvailableAd) ConfigManager.getInstance().getConfig().availableAds.get(0));
        app.getSharedPreferences("ABZ-stats", 0).edit().putString("ai", "earlier-id").commit();

        // A start within a day of the last one reads no advertising id and keeps the counters.
        Robolectric.buildActivity(MenuActivity.class).setup();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("earlier-id", StatsStore.getStoredAdId(app));
        assertEquals(1, StatsStore.getTotal());

        // Another key in the manifest: the counters are cleared, the config is fetched at once
        // though it is fresh, and the advertising id is read again.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
            .applicationInfo.metaData.putString("unnamed.PUBLISHER_KEY", "another-key");
        Robolectric.buildActivity(MenuActivity.class).setup();
        // The counters are cleared during setup itself, before any waiting; the fetch with the new
        // key and the id read happen afterwards.
        assertEquals(0, StatsStore.getTotal());
        await(() -> AdServer.requests.stream().anyMatch(r -> r.contains("\"pk\":\"another-key\""))
            && AdvertisingIdService.ID.equals(StatsStore.getStoredAdId(app)));
    }

    @Test
    public void countersFollowImpressionsRoundsAndDays() throws Exception {
        server = AdServer.start(8089);
        Robolectric.buildActivity(MenuActivity.class).setup();
        await(() -> ConfigManager.getInstance().getStatus() == null);
        AvailableAd ad = (AvailableAd) ConfigManager.getInstance().getConfig().availableAds.get(0);
        // Four impressions of the first ad, with an order list of three ads.
        for (int i = 0; i < 4; i++) {
            StatsStore.recordImpression(ad);
        }
        assertEquals(4, StatsStore.getTodayCount(ad));
        assertEquals(4, StatsStore.getTotalCountForAd(ad));
        assertEquals(4, StatsStore.getTotal());
        // Three ads in the order list: "c" ran 1, 2, 3 and began a second round at 1.
        assertEquals(1, StatsStore.getCurrentCount());
        assertEquals(1, StatsStore.getCrCount());
        assertEquals(1, StatsStore.getCrTotal());

        // A new day clears today's counts and "crto"; totals, "c" and "cr" stay.
        setStatic(StatsStore.class, "currentDay", new Date(DateProvider.now().getTime() - 86400000L));
        assertEquals(0, StatsStore.getTodayCount(ad));
        assertEquals(0, StatsStore.getTotal());
        assertEquals(0, StatsStore.getCrTotal());
        assertEquals(4, StatsStore.getTotalCountForAd(ad));
        assertEquals(1, StatsStore.getCrCount());
        assertEquals(1, StatsStore.getCurrentCount());

        // A config whose order list changes resets the rotation.
        AdServer.conf.put("aol", "[103,102,101]");
        ConfigManager.getInstance().forceFetchConfig();
        await(() -> StatsStore.getCurrentCount() == 0 && StatsStore.getCrCount() == 0);

        // An impression under an empty order list leaves "c" past its end; a longer list resets it.
        AdServer.conf.put("aol", "[]");
        ConfigManager.getInstance().forceFetchConfig();
        await(() -> ConfigManager.getInstance().getConfig().adsOrderList.isEmpty());
        // With an empty list the impression still raises "c" to 1.
        StatsStore.recordImpression(ad);
        assertEquals(1, StatsStore.getCurrentCount());
        AdServer.conf.put("aol", "[101,102,103]");
        ConfigManager.getInstance().forceFetchConfig();
        await(() -> StatsStore.getCurrentCount() == 0 && ConfigManager.getInstance().getConfig().adsOrderList.size() == 3);
    }

    @Test
    public void base64RoundTripsAndRejectsBadInput() {
        // "A" is encoded with standard padding.
        assertEquals("QQ==", Base64Util.encodeString("A"));
        // Inputs of 0 to 3 bytes cover every padding case, and the JSON text covers braces, quotes
        // and slashes.
        for (String text : new String[] { "", "A", "AB", "ABC", "{\"pi\":42,\"bu\":\"http://x/{o}.jpg\"}" }) {
            assertEquals(text, Base64Util.decodeString(Base64Util.encodeString(text)));
        }
        // A length that is not a multiple of four, a character outside the alphabet and a
        // non-ASCII character each throw IllegalArgumentException.
        for (String bad : new String[] { "QQ=", "QQ*=", "QQ\u00e9=" }) {
            try {
                Base64Util.decodeString(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void configJsonRoundTripsAndRejectsMissingKeys() throws Exception {
        AdsConfig config = new AdsConfig();
        config.minDiagForTablet = 6.5;
        config.downloadAdBaseUrl = "http://x/{o}.jpg";
        config.byAdBuddizLinkUrl = "http://x/about";
        config.inactivePlacementIds.add("off");
        AvailableAd ad = new AvailableAd();
        ad.adId = 5;
        ad.appPackage = "com.example.app";
        ad.linkUrl = "http://x/click";
        ad.orientation = DisplayType.BOTH;
        config.availableAds.add(ad);
        JSONObject json = AdsConfigJson.toJson(config);
        // A null adsOrderList is left out of the JSON and comes back as null.
        assertFalse(json.has("adsOrderList"));
        AdsConfig back = AdsConfigJson.fromJson(json);
        assertNull(back.adsOrderList);
        assertEquals(json.toString(), AdsConfigJson.toJson(back).toString());

        // A raw ArrayList holding a Long, the way the config field stores the list.
        config.adsOrderList = new ArrayList(Arrays.asList(5L));
        assertEquals(Arrays.asList(5L), AdsConfigJson.fromJson(AdsConfigJson.toJson(config)).adsOrderList);

        // A JSON object missing a required key gives null rather than a partial config.
        json.remove("nbMaxDisplayTotal");
        assertNull(AdsConfigJson.fromJson(json));
        // A NaN diagonal makes toJson return null.
        config.minDiagForTablet = Double.NaN;
        assertNull(AdsConfigJson.toJson(config));
    }

    @Test
    public void hashesAndParcelCreatorFollowTheirComments() {
        // Digests come back as lower-case hex; null input gives null and an unknown algorithm
        // gives an empty string.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtil.hashString("MD5", "abc"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", HashUtil.hashString("SHA-1", "abc"));
        assertNull(HashUtil.hashString("MD5", null));
        assertEquals("", HashUtil.hashString("NO-SUCH", "abc"));

        ParcelCreatorAdapter<String> adapter = new ParcelCreatorAdapter<String>(new ParcelCreator<String>() {
            public String createFromParcel(Parcel in, ClassLoader loader) {
                return in.readString() + " " + loader;
            }

            public String[] newArray(int size) {
                return new String[size];
            }
        });
        Parcel parcel = Parcel.obtain();
        parcel.writeString("ad");
        parcel.setDataPosition(0);
        // The one-argument createFromParcel passes a null class loader to the wrapped creator, as
        // the text "ad null" shows; newArray is passed straight through.
        assertEquals("ad null", adapter.createFromParcel(parcel));
        assertEquals(3, adapter.newArray(3).length);
        parcel.recycle();
    }

    /**
     * Builds an ad with only its id set, enough for the file-cache lookup by id and orientation.
     */
    private boolean cached(long id, String orientation) {
        AvailableAd ad = new AvailableAd();
        ad.adId = id;
        return AdFileCache.isCached(app, ad, DisplayType.valueOf(orientation));
    }

    /** Runs the main looper (service bindings arrive there) until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // A limit of 15 seconds of real time; each round idles the main looper, where service
        // bindings and posted results arrive.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Writes a private static field by reflection; the null target is what field.set takes for a
     * static field.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
