/*
 * Robolectric tests of the enterprise manager singleton: racing for an app's boot info, failure
 * messages and codes, entering enterprise mode, a refresh asked for by the network quality
 * detector, and the periodic system-config pull. The manager, the SpManager flags and the config
 * store keep their values between tests, so setUp resets them each time. Asynchronous work is
 * awaited by polling a condition while draining the main looper, and the pull schedule is
 * shortened by swapping the manager's scheduler for one that runs its first task at once.
 */
package com.dorlatra.base.racing.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.blankj.utilcode.util.GsonUtils;
import com.dorlatra.base.R;
import com.dorlatra.base.helper.TextFilter;
import com.dorlatra.base.oss.UploadManager;
import com.dorlatra.base.utils.LiveDataBus;
import com.dorlatra.base.utils.SpManager;
import com.dorlatra.jimsdk.http.HttpEngine;
import com.dorlatra.jimsdk.http.model.LoginModel;
import com.dorlatra.jimsdk.model.BootInfo;
import com.dradario.network.ConnectConfigManager;
import com.dradario.network.IMServerListManager;
import com.dradario.network.entity.NetRaceEntity;
import com.dradario.network.quality.NetworkQualityDetectorImpl;
import com.logan.code.ErrorCodeInfo;
import com.owen.im.OIM;
import com.owen.im.internal.listener.SimpleConnectListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class EnterpriseManagerEXTest {
    /**
     * The singleton is shared by every test, so its inEnterprise and refreshing flags are reset in
     * setUp.
     */
    private final EnterpriseManagerEX manager = EnterpriseManagerEX.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * These four fields are filled by the racing callback; onMain records whether that callback
     * ran on the main thread.
     */
    private BootInfo bootInfo;
    private String errorMessage;
    private ErrorCodeInfo errorInfo;
    private boolean onMain;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        // Static and singleton fields can keep values from an earlier test, so they are reset
        // before each one.
        ConnectConfigManager.getInstance().kvStore = null;
        SpManager.showFileHelper = false;
        SpManager.cachedFileHelperEnabled = false;
        manager.inEnterprise = false;
        manager.refreshing = false;
    }

    /**
     * Polls done up to 600 times with 50 ms sleeps, about 30 s, idling the main looper each round
     * so posted callbacks run; a final idle flushes what the last round left. A timeout returns
     * quietly and leaves the failure to the assertions.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * errorMessage is cleared first because the wait ends on a non-null message; a success reports
     * an empty string, so it ends the wait too.
     */
    private void race(String appId) throws InterruptedException {
        errorMessage = null;
        manager.startRacingForApp(context, appId, false, (info, errors, message, code) -> {
            bootInfo = info;
            errorInfo = code;
            onMain = Looper.myLooper() == Looper.getMainLooper();
            errorMessage = message;
        });
        await(() -> errorMessage != null);
    }

    @Test
    public void racingForAnAppGivesItsBootInfo() throws Exception {
        // A successful race: empty message, no error code, callback on the main thread, and the
        // manager marked as in enterprise.
        race("demo");

        assertTrue(onMain);
        assertEquals("", errorMessage);
        assertNull(errorInfo);
        assertEquals("127.0.0.1:18090", bootInfo.getTcpAddress());
        assertEquals(Arrays.asList("127.0.0.1:18090"), bootInfo.getTcpList());
        assertEquals("tenant-demo", bootInfo.getConfigInfo().getTenantCode());
        assertEquals("im-1", bootInfo.getIMServerListEntity().getImServers().get(0).getServerId());
        assertTrue(manager.inEnterprise);
    }

    @Test
    public void racingFailuresGiveTheirMessageAndCode() throws Exception {
        // An unknown app gives the boot_oss_error text with full code 010000; the demo-down app
        // gives the boot_get_config_error text with a code whose last two digits are 10.
        race("no-such-app");
        assertNull(bootInfo);
        assertEquals(context.getString(R.string.boot_oss_error), errorMessage);
        assertEquals("010000", errorInfo.getFullCode());

        race("demo-down");
        assertEquals(context.getString(R.string.boot_get_config_error), errorMessage);
        assertTrue(errorInfo.getFullCode().endsWith("10"));
    }

    @Test
    public void enteringEnterpriseClearsCachesAndStopsDetection() throws Exception {
        race("demo");
        // A finished race leaves a network quality detector in place, which enterEnterprise must
        // remove.
        assertNotNull(IMServerListManager.getInstance().getNetworkQualityDetector());

        manager.enterEnterprise();

        assertTrue(manager.inEnterprise);
        assertNull(IMServerListManager.getInstance().getNetworkQualityDetector());
        assertTrue(IMServerListManager.getInstance().getCachedAppIds().isEmpty());
        // The network key-value preferences file must be empty after entering enterprise.
        assertTrue(context.getSharedPreferences("KV_Network_V3", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void detectorRefreshSavesBootInfoAndConnectsOim() throws Exception {
        SpManager.getInstance().setCurrentAppId("demo");
        race("demo");
        List<Integer> statuses = new ArrayList<>();
        // Records each connection status change of the IM client so the test can wait for status 1
        // after the refresh.
        OIM.getInstance().getConnectionManager().addConnectListener(new SimpleConnectListener() {
            @Override
            public void onConnectStatusChanged(int status) {
                statuses.add(status);
            }
        });

        NetworkQualityDetectorImpl detector = (NetworkQualityDetectorImpl) IMServerListManager.getInstance().getNetworkQualityDetector();
        // Calls the detector's listener directly, as the detector does when it asks for a new
        // server list.
        detector.listener.onServerListRefreshRequested();
        await(() -> statuses.contains(1));

        assertEquals("127.0.0.1:18090", SpManager.getInstance().getBootInfo().getTcpAddress());
        // The statuses must be exactly 0 then 1, in that order, with no others.
        assertEquals(Arrays.asList(0, 1), statuses);
        assertNotNull(OIM.getInstance().getSessionId());
        assertFalse(manager.refreshing);
        assertNotNull(IMServerListManager.getInstance().getNetworkQualityDetector());

        // With no current app id, refreshNavigationNodes must not leave the manager in the
        // refreshing state.
        SpManager.getInstance().setCurrentAppId("");
        manager.refreshNavigationNodes();
        assertFalse(manager.refreshing);
    }

    /** Runs one config pull at once against the given host; later pulls keep their 1-5 minute delay. */
    private void pullOnce(String hostUrl) throws Exception {
        // The subclass counts schedule calls on this executor; only the first is given delay 0,
        // and later ones keep the delay they ask for.
        manager.scheduler = new ScheduledThreadPoolExecutor(1) {
            private int calls;

            @Override
            public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
                return super.schedule(command, calls++ == 0 ? 0 : delay, unit);
            }
        };
        // The entity names the host the pull goes to; the wait ends when the saved boot info's
        // config url equals that host.
        manager.startPullSystemConfigTimer(new NetRaceEntity(hostUrl, "dns", 100));
        await(() -> hostUrl.equals(SpManager.getInstance().getBootInfo().getConfigInfo().getUrl()));
        for (int i = 0; i < 20; i++) { // the role and group answers come in beside the config's
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Cancels the rescheduled pull so it cannot run during later tests.
        manager.cancelScheduledTasks();
    }

    @Test
    public void configPullSavesConfigAndRoleAuthority() throws Exception {
        // Seeds boot info pointing at the first host with an old tenant code, so pulling from the
        // second host changes both the config url and the tenant.
        SpManager.getInstance().saveBootInfo(GsonUtils.fromJson("{\"configInfo\":{\"url\":\"http://127.0.0.1:18080\",\"tenantCode\":\"old\"}}", BootInfo.class));
        SpManager.getInstance().saveLoginModel(new LoginModel("u1001"));
        List<Object> shown = new ArrayList<>();
        LiveDataBus.get().with("showFileHelper").observeForever(shown::add);
        shown.clear(); // an event of an earlier test may still be held by the bus

        pullOnce("http://127.0.0.1:18081");
        assertEquals("http://127.0.0.1:18081", SpManager.getInstance().getBootInfo().getConfigInfo().getUrl());
        assertEquals("tenant-demo", SpManager.getInstance().getBootInfo().getConfigInfo().getTenantCode());
        // After the first pull, which moves the config to a new host, HttpEngine's static client
        // field is null; after the second pull, back to the first host, it is set.
        assertNull(ReflectionHelpers.getStaticField(HttpEngine.class, "client"));
        assertEquals("http://127.0.0.1:18081/biz/oss/v1/upload", UploadManager.getInstance().getUploadUrl());
        // The pull also sets the upload address under the new host, the text filter words, the
        // file-helper flag, the role authority (group creation on, group send off) and the group
        // active configuration.
        assertEquals(Arrays.asList("spam", "scam"), TextFilter.getWords());
        assertTrue(SpManager.showFileHelper);
        assertTrue(SpManager.getInstance().isCreateGroupEnabled());
        assertFalse(SpManager.getInstance().isGroupSendEnabled());
        assertTrue(context.getSharedPreferences("sp_manager", Context.MODE_PRIVATE).getString("group_active_configuration", "").contains("activeDays"));
        // The first pull posts exactly one showFileHelper event; the second pull posts none, so
        // the count stays at 1.
        assertEquals(1, shown.size());

        pullOnce("http://127.0.0.1:18080");
        assertEquals("http://127.0.0.1:18080", SpManager.getInstance().getBootInfo().getConfigInfo().getUrl());
        assertNotNull(ReflectionHelpers.getStaticField(HttpEngine.class, "client"));
        assertEquals(1, shown.size());
    }
}
