/*
 * Robolectric tests of two pieces. The first is RaceDNSTask, which resolves a host through an HTTP
 * DNS service using either OkHttp or Netty (the boolean flag) and records failures in a
 * ConnectErrorEntity. The second is network quality detection, which ConnectConfigManager starts
 * and stops and whose detector IMServerListManager holds. Detection tests move the main Looper's
 * clock forward in 50 s steps, wait real time for pings made on other threads, and then run what
 * those threads posted back. They record each listener callback and mark those that arrive off the
 * main thread. Restarts, list changes during a round and a missing network must all leave
 * detection enabled.
 */
package com.dradario.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dradario.network.entity.ConnectErrorEntity;
import com.dradario.network.entity.IMServerListEntity;
import com.dradario.network.exception.ConnectException;
import com.dradario.network.quality.NetworkQualityDetector;
import com.dradario.network.race.RaceDNSTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import standin.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class RaceAndDetectionTest {
    /**
     * Takes the first row of the build's HTTP DNS services. Index 0 is used as the base URL and
     * index 3 as the secret that works; indices 1 and 2 are passed through unchanged.
     */
    private static final String[] DNS = BuildConfig.HTTP_DNS_SERVICES[0];

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    /**
     * Every task resolves the same host; only the base URL, secret, transport and error entity
     * vary between tests.
     */
    private RaceDNSTask dnsTask(String baseUrl, String secret, boolean netty, ConnectErrorEntity error) {
        return new RaceDNSTask(DNS[1], DNS[2], secret, baseUrl, "nav-us.dorlatra.test", netty, 1, error);
    }

    @Test
    public void dnsTaskResolvesOverOkHttpAndNetty() throws Exception {
        // Each transport must resolve the host to the single address 127.0.0.1.
        for (boolean netty : new boolean[]{false, true}) {
            assertArrayEquals(new String[]{"127.0.0.1"}, dnsTask(DNS[0], DNS[3], netty, new ConnectErrorEntity()).execute());
        }
    }

    @Test
    public void dnsTaskWithAWrongKeyRecordsAnOssFailure() throws Exception {
        for (boolean netty : new boolean[]{false, true}) {
            ConnectErrorEntity error = new ConnectErrorEntity();
            try {
                // A wrong secret must make execute throw ConnectException, with type "00" and
                // exactly one OSS failure recorded.
                dnsTask(DNS[0], "wrong-secret", netty, error).execute();
                fail("the stand-in must refuse a wrong key");
            } catch (ConnectException expected) {
                assertEquals("00", error.getErrorCodeBuilder().getErrorTypeCode());
                assertEquals(1, error.getOssFailure().size());
            }
        }
    }

    @Test
    public void cancelledDnsTaskEndsWithoutRecordingAFailure() throws Exception {
        // The socket is bound but never accepts or replies, so a request to it hangs until the
        // task is cancelled.
        try (ServerSocket silent = new ServerSocket(0)) {
            for (boolean netty : new boolean[]{false, true}) {
                ConnectErrorEntity error = new ConnectErrorEntity();
                RaceDNSTask task = dnsTask("http://127.0.0.1:" + silent.getLocalPort(), DNS[3], netty, error);
                Future<String[]> running = Executors.newSingleThreadExecutor().submit(task::execute);
                // The wait gives the task time to start its request, so cancel interrupts a
                // running call rather than one not yet begun.
                Thread.sleep(300);
                task.cancel();
                try {
                    // Future.get wraps what execute threw in an ExecutionException. The cause must
                    // be ConnectException, and because cancelling is not a failure the OSS failure
                    // list stays empty.
                    running.get();
                    fail("a cancelled task has no result");
                } catch (ExecutionException e) {
                    assertTrue(e.getCause() instanceof ConnectException);
                    assertTrue(error.getOssFailure().isEmpty());
                }
            }
        }
    }

    /** Runs detection rounds of 50 s each and returns what the listener was told, on the main thread. */
    private List<String> detect(IMServerListEntity list, int rounds) throws Exception {
        List<String> events = new ArrayList<>();
        ConnectConfigManager manager = ConnectConfigManager.getInstance();
        // Stopping first discards any detector left by an earlier test, so the listener below goes
        // on the detector this start creates.
        manager.stopNetworkQualityDetection();
        manager.startNetworkQualityDetection(list);
        IMServerListManager.getInstance().getNetworkQualityDetector().registerListener(new NetworkQualityDetector.NetworkQualityListener() {
            @Override
            public void onBetterServerFound(IMServerListEntity.IMServerEndpoint endpoint) {
                // The " off-main" suffix makes every expected-event assertion also check that
                // callbacks are delivered on the main thread.
                events.add("better " + endpoint.getServerId() + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off-main"));
            }

            @Override
            public void onServerListRefreshRequested() {
                events.add("refreshList" + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off-main"));
            }

            @Override
            public void onHttpDnsRaceRequested() {
                events.add("httpDns" + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off-main"));
            }
        });
        // Each round advances the main Looper by 50 s so the scheduled round fires. It then sleeps
        // 1.5 s of real time for the background pings and idles again to run the callbacks they
        // posted.
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return events;
    }

    @Test
    public void detectionAsksForHttpDnsOnlyWhenNoServerAnswers() throws Exception {
        // A single server at 18090 that answers gives no events over two rounds. The best endpoint
        // is "s0", the id TestSupport gives the first entry.
        assertEquals(new ArrayList<>(), detect(TestSupport.list("tcp@127.0.0.1:18090"), 2));
        assertTrue(IMServerListManager.getInstance().getNetworkQualityDetector().isDetectionEnabled());
        assertEquals("s0", IMServerListManager.getInstance().getNetworkQualityDetector().getBestEndpoint().getServerId());
        // a restart after a stop, on the same list, measures it again
        detect(TestSupport.list("tcp@127.0.0.1:18090"), 1);
        assertTrue(IMServerListManager.getInstance().getNetworkQualityDetector().isDetectionEnabled());

        // a restart after a stop, on another list, still runs its rounds
        assertEquals(List.of("httpDns"), detect(TestSupport.list("tcp@127.0.0.1:18097"), 1));
        ConnectConfigManager.getInstance().stopNetworkQualityDetection();
        // After a stop the manager no longer holds a detector, so the getter returns null.
        assertFalse(IMServerListManager.getInstance().getNetworkQualityDetector() != null);
    }

    /** The list changes (as a refreshed IM server list does) while the service is running. */
    private boolean nextRoundRunsAfterAListChange() throws Exception {
        // Starts again without stopping, which swaps the list into the running detector.
        // TestSupport.setUp then restores a connected Wi-Fi network and the clock moves to the
        // next round; the 6 s sleep covers that round's pings.
        ConnectConfigManager.getInstance().startNetworkQualityDetection(TestSupport.list("tcp@127.0.0.1:18090"));
        TestSupport.setUp(); // the network is there
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        Thread.sleep(6000);
        return IMServerListManager.getInstance().getNetworkQualityDetector().isDetectionEnabled();
    }

    @Test
    public void aListChangeMidRoundOrWhileWaitingForTheNetworkKeepsDetectionRunning() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            // the round's first ping waits on a server that never answers, the second is queued
            detect(TestSupport.list("tcp@127.0.0.1:" + silent.getLocalPort(), "tcp@127.0.0.1:18090"), 1);
            assertTrue(nextRoundRunsAfterAListChange());
        }

        // With no active network the detector waits instead of pinging. The list then changes
        // during that wait, and nextRoundRunsAfterAListChange reconnects the network.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        detect(TestSupport.list("tcp@127.0.0.1:18097"), 1);
        assertTrue(nextRoundRunsAfterAListChange());
    }
}
