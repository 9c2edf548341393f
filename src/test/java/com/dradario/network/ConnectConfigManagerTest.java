package com.dradario.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import com.dradario.network.entity.ConnectConfigEntity;
import com.dradario.network.entity.ConnectErrorEntity;
import com.dradario.network.entity.IMServerListEntity;
import com.dradario.network.exception.ConnectException;
import com.logan.LoganHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

import standin.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ConnectConfigManagerTest {
    private final ConnectConfigManager manager = ConnectConfigManager.getInstance();

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        manager.kvStore = null; // each test has its own Application and preferences
        // Besides the preference entries, this also drops every cached IM server list, as
        // freshAndClearCaches checks through getCachedAppIds.
        manager.clearConnectCache();
    }

    /**
     * Opens the same preference file the manager writes, so tests can inspect raw keys such as
     * "connect_config_v3demo" for app "demo".
     */
    private SharedPreferences kv() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("KV_Network_V3", Context.MODE_PRIVATE);
    }

    @Test
    public void fetchRacesTheAppsServersAndCachesTheConfig() {
        ConnectConfigEntity config = manager.fetchConnectConfig("demo", false);

        assertEquals("127.0.0.1:18090", config.getRacTcpResult().getUrl());
        assertEquals(Collections.singletonList("127.0.0.1:18090"), config.getRacTcpResult().getUrlList());
        assertEquals("http://127.0.0.1:18080", config.getRacHttpResult().getUrl());
        assertEquals("tenant-demo", config.getRacHttpResult().getTenantCode());
        // An empty type code marks success; the failure tests expect "00", "10", "11" or "20"
        // here.
        assertEquals("", config.getErrorCodeBuilder().getErrorTypeCode());
        assertEquals("http://127.0.0.1:18080/logan/upload", LoganHelper.getUploadUrl());
        assertTrue(kv().getString("connect_config_v3demo", "").contains("127.0.0.1:18090"));
    }

    @Test
    public void imServerListIsCachedPerAppUnlessForcedFresh() throws Exception {
        // Fetching first fills the IM server list cache for "demo"; without it the call below has
        // nothing cached and an empty node list to ask.
        manager.fetchConnectConfig("demo", false);
        IMServerListManager lists = IMServerListManager.getInstance();

        assertEquals("im-1", lists.getOrFreshIMServerList("demo", Collections.emptyList(), "US", false, new ConnectErrorEntity()).getImServers().get(0).getServerId());
        try {
            // With forceFresh true the cache is skipped, and the empty list of navigation nodes
            // leaves the request nowhere to go, so an IOException is the expected outcome.
            lists.getOrFreshIMServerList("demo", Collections.emptyList(), "US", true, new ConnectErrorEntity());
            fail("forceFresh must not use the cache");
        } catch (java.io.IOException expected) {
            // no navigation node to ask
        }
    }

    @Test
    public void loadRacesAGivenListAndDecryptsTheConfig() {
        ConnectConfigEntity config = manager.loadConnectConfig("demo-secure", TestSupport.list("http@127.0.0.1:18081", "tcp@127.0.0.1:18097", "tcp@127.0.0.1:18090"), false);

        assertEquals("http://127.0.0.1:18081", config.getRacHttpResult().getUrl());
        assertEquals("127.0.0.1:18090", config.getRacTcpResult().getUrl()); // the second TCP server wins
        assertEquals(Arrays.asList("127.0.0.1:18090", "127.0.0.1:18097"), config.getRacTcpResult().getUrlList()); // BootInfo's TCP list, in connect order
        assertEquals("tenant-demo", config.getRacHttpResult().getTenantCode());
        // After the load above, building the "demo" config for region "EU" with a null list still
        // yields the TCP server at 18090.
        assertEquals("127.0.0.1:18090", manager.buildConnectConfig("demo", "EU", null, false).getRacTcpResult().getUrl());
    }

    @Test
    public void freshAndClearCaches() {
        manager.fetchConnectConfig("demo", false);
        // Refreshing "demo-secure" writes its own cache key, so two apps are cached before the
        // clearing steps below.
        manager.freshConnectConfig("demo-secure", "US", true);
        assertTrue(kv().contains("connect_config_v3demo-secure"));

        // Clearing one app removes only that app's preference key and IM server list;
        // "demo-secure" keeps both.
        manager.clearConnectCacheForApp("demo");
        assertFalse(kv().contains("connect_config_v3demo"));
        assertTrue(kv().contains("connect_config_v3demo-secure"));
        assertEquals(Collections.singletonList("demo-secure"), IMServerListManager.getInstance().getCachedAppIds());

        manager.clearConnectCache();
        assertTrue(kv().getAll().isEmpty());
        assertTrue(IMServerListManager.getInstance().getCachedAppIds().isEmpty());
    }

    @Test
    public void navigationFailuresEndInTypeZeroZero() {
        // An unknown app id and an unknown region ("XX") both fail during navigation, before any
        // race, and both give type "00".
        assertConnectFails("00", () -> manager.fetchConnectConfig("no-such-app", false));
        assertConnectFails("00", () -> manager.buildConnectConfig("demo", "XX", null, false));
    }

    /**
     * Passes a Runnable, which can throw no checked exception, so ConnectException must be
     * unchecked for this helper to compile. Besides the type code, it checks that the full built
     * code starts with "01".
     */
    private static void assertConnectFails(String type, Runnable build) {
        try {
            build.run();
            fail("expected ConnectException");
        } catch (ConnectException e) {
            assertEquals(type, e.getConnectError().getErrorCodeBuilder().getErrorTypeCode());
            assertTrue(e.getConnectError().getErrorCodeBuilder().build().startsWith("01"));
        }
    }

    /**
     * The error entity is filled in by raceIMServers itself, so the helper reads the type code
     * after the race reports no success.
     */
    private String raceFailureType(IMServerListEntity list) {
        ConnectErrorEntity error = new ConnectErrorEntity();
        assertFalse(manager.raceIMServers("demo", list, error).isSuccess());
        return error.getErrorCodeBuilder().getErrorTypeCode();
    }

    @Test
    public void raceFailuresSetTheirErrorTypes() throws Exception {
        // With the HTTP entry at 18097 the race ends with "10"; with the TCP entry at 18097 and a
        // working HTTP server it ends with "20".
        assertEquals("10", raceFailureType(TestSupport.list("http@127.0.0.1:18097", "tcp@127.0.0.1:18090")));
        assertEquals("20", raceFailureType(TestSupport.list("http@127.0.0.1:18080", "tcp@127.0.0.1:18097")));

        // Port 0 lets the OS choose a free port. The server answers code 200, but its data field
        // cannot be decrypted, which the race reports as "11".
        HttpServer garbage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        garbage.createContext("/", exchange -> {
            byte[] body = "{\"code\":200,\"data\":\"not-a-cipher\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        garbage.start();
        try {
            assertEquals("11", raceFailureType(TestSupport.list("http@127.0.0.1:" + garbage.getAddress().getPort(), "tcp@127.0.0.1:18090")));
        } finally {
            garbage.stop(0);
        }
    }

    @Test
    public void aFailedListIsRetriedWithFreshNavigation() {
        // Both entries use 18097, so this list cannot win, yet the result holds "im-1" and TCP
        // 18090: after the failure the manager gets a fresh list through navigation and races that
        // one.
        ConnectConfigEntity config = manager.loadConnectConfig("demo", TestSupport.list("http@127.0.0.1:18097", "tcp@127.0.0.1:18097"), false);

        assertEquals("im-1", config.getImServerList().getImServers().get(0).getServerId());
        assertEquals("127.0.0.1:18090", config.getRacTcpResult().getUrl());
    }

    @Test
    public void detectRegionFollowsTheTimeZoneThenTheLanguage() {
        // Time zone and locale defaults are JVM-wide, so they are restored in finally and later
        // tests do not run in Tokyo.
        TimeZone saved = TimeZone.getDefault();
        Locale savedLocale = Locale.getDefault();
        try {
            // A Shanghai time zone with a US locale still gives "CN", so the time zone outranks
            // the language in this case.
            assertEquals("CN", regionIn("Asia/Shanghai", Locale.US));
            assertEquals("US", regionIn("America/New_York", Locale.US));
            assertEquals("EU", regionIn("Europe/Berlin", Locale.GERMANY));
            assertEquals("AP", regionIn("Asia/Tokyo", Locale.JAPAN));
        } finally {
            TimeZone.setDefault(saved);
            Locale.setDefault(savedLocale);
        }
    }

    /**
     * Sets both JVM defaults before calling detectRegion, because detectRegion takes no arguments
     * and reads these defaults.
     */
    private String regionIn(String timeZone, Locale locale) {
        TimeZone.setDefault(TimeZone.getTimeZone(timeZone));
        Locale.setDefault(locale);
        return manager.detectRegion();
    }
}
