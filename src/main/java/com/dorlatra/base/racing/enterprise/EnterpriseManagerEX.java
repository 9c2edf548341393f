/*
 * Runs the start-up "racing" that turns an app id into a BootInfo, and keeps that BootInfo fresh
 * afterwards, all through one singleton. startRacing resets the error state and moves to the IO
 * pool, fetchConnectConfig loads a ConnectConfigEntity and builds a BootInfo from it, and
 * finishRacing posts the result to the RacingCallback on the main thread. Once a fetch succeeds,
 * inEnterprise is set and network quality detection starts; its listener calls back into
 * refreshIMServerList or refreshNavigationNodes, which refetch, save the cache and restart
 * detection. A separate single-thread scheduler reloads system, role and group configuration at
 * random 1 to 5 minute intervals, and resetAndStartSystemConfigTimer must create it before
 * startPullSystemConfigTimer runs.
 */
package com.dorlatra.base.racing.enterprise;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.blankj.utilcode.constant.TimeConstants;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.Utils;
import com.doo.lat.LatM;
import com.google.gson.reflect.TypeToken;
import com.dradario.network.ConnectConfigManager;
import com.dradario.network.IMServerListManager;
import com.dradario.network.entity.ConnectConfigEntity;
import com.dradario.network.entity.ConnectErrorEntity;
import com.dradario.network.entity.HttpDataEntity;
import com.dradario.network.entity.IMServerListEntity;
import com.dradario.network.entity.NetRaceEntity;
import com.dradario.network.entity.RaceHttpResultEntity;
import com.dradario.network.exception.ConnectException;
import com.dradario.network.quality.NetworkQualityDetector;
import com.dradario.network.race.base.RaceFailure;
import com.logan.Logger;
import com.logan.RecordHelper;
import com.logan.code.ErrorCodeBuilder;
import com.owen.im.OIM;
import com.dorlatra.base.R;
import com.dorlatra.base.helper.TextFilter;
import com.dorlatra.base.http.api.GetConfigApi;
import com.dorlatra.base.http.api.GroupActiveConfigurationApi;
import com.dorlatra.base.http.api.UserRoleAuthorityApi;
import com.dorlatra.base.oss.UploadManager;
import com.dorlatra.base.racing.interfaces.RacingCallback;
import com.dorlatra.base.racing.models.BootErrorInfo;
import com.dorlatra.base.utils.LiveDataBus;
import com.dorlatra.base.utils.SpManager;
import com.dorlatra.jimsdk.http.HttpEngine;
import com.dorlatra.jimsdk.http.HttpListener;
import com.dorlatra.jimsdk.http.SimpleHttpCallback;
import com.dorlatra.jimsdk.http.core.HttpData;
import com.dorlatra.jimsdk.http.model.LoginModel;
import com.dorlatra.jimsdk.model.BootInfo;
import com.dorlatra.jimsdk.utils.LoggerUploadUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class EnterpriseManagerEX {
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a half-built
     * instance to another thread.
     */
    public static volatile EnterpriseManagerEX instance;

    /**
     * Text shown to the user for the last failed race; startRacing sets it to "" and
     * updateErrorMessage fills it from errorCode's type code.
     */
    public String errorMessage = "";
    /**
     * Error code for the current race: startRacing creates it, handleException replaces it with
     * the failure's builder, and finishRacing and notifyCallback read it, so it must be non-null
     * before they run.
     */
    public volatile ErrorCodeBuilder errorCode = null;
    public volatile ErrorCodeBuilder configErrorCode = null;
    /**
     * Guard shared by refreshIMServerList and refreshNavigationNodes so only one refresh is
     * dispatched at a time; each task, and fetchConnectConfig, clears it in a finally block.
     */
    public volatile boolean refreshing = false;
    public volatile boolean inEnterprise = false; // 标记是否进入企业模式，只有进入后才启动网络检测定时任务
    // 线程调度器
    public ScheduledExecutorService scheduler;
    /**
     * Latest pending run of the system config chain, replaced on every reschedule so
     * cancelScheduledTasks can stop whichever run is waiting.
     */
    public ScheduledFuture<?> scheduledTask;

    // IMServerListEntity更新监听器
    public final NetworkQualityDetector.NetworkQualityListener networkQualityListener =
            new NetworkQualityDetector.NetworkQualityListener() {
                // Registered with the detector by setupNetworkQualityListener; both refresh
                // callbacks go through the same inEnterprise, refreshing and app id guards.
                @Override
                public void onServerListRefreshRequested() {
                    Logger.info("NetWork->EnterpriseManagerEX", "onNeedRefreshIMServerList triggered");
                    // 触发刷新IMServerListEntity的逻辑
                    refreshIMServerList();
                }

                @Override
                public void onHttpDnsRaceRequested() {
                    Logger.info("NetWork->EnterpriseManagerEX", "onNeedRefreshNavigationNodes triggered");
                    refreshNavigationNodes();
                }

                // Only logged; the endpoint is not stored or applied here.
                @Override
                public void onBetterServerFound(IMServerListEntity.IMServerEndpoint newIMServerEndpoint) {
                    Logger.info("NetWork->EnterpriseManagerEX", "onBetterServerFound: "+ newIMServerEndpoint);
                }
            };

    /**
     * Lazy singleton: the lock is taken only while instance is still null, and the second null
     * check stops two threads that passed the first check from each building an instance.
     */
    public static EnterpriseManagerEX getInstance() {
        if (instance == null) {
            synchronized (EnterpriseManagerEX.class) {
                if (instance == null) {
                    instance = new EnterpriseManagerEX();
                }
            }
        }
        return instance;
    }

    /**
     * 取消定时任务
     */
    public void cancelScheduledTasks() {
        // cancel(true) interrupts the run if it is in progress, not just a waiting one.
        if (scheduledTask != null) {
            scheduledTask.cancel(true);
        }
        // After shutdownNow the executor takes no new work, so the chain in
        // startPullSystemConfigTimer stops rescheduling itself; resetAndStartSystemConfigTimer
        // must create a new executor before the timer can run again.
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
    }

    /**
     * Applies a refreshed config only while in enterprise mode and only if appId still equals the
     * stored current app id, so a refresh that finishes after the user switched apps is dropped; a
     * null appId or current id also skips.
     */
    public final void updateBusinessCache(String appId, ConnectConfigEntity connectConfig) {
        if (!inEnterprise) {
            Logger.info("NetWork->EnterpriseManagerEX", "updateBusinessCache: not enter enterprise, skip");
            return;
        }
        String curAppId = SpManager.getInstance().getCurrentAppId();
        if (!(appId != null && curAppId != null && appId.equals(curAppId))) {
            Logger.warn("NetWork->EnterpriseManagerEX", "updateBusinessCache: appId is not equals curAppId, skip");
            return;
        }
        try {
            // No separate HTTP config is passed, so the config info comes from the entity's own
            // race result.
            BootInfo bootInfo = buildBootInfo(connectConfig, null);
            Logger.info("NetWork->EnterpriseManagerEX", "updateBusinessCache success, " + bootInfo);
            SpManager.getInstance().saveBootInfo(bootInfo);
            // The new TCP list is pushed to the live connection manager as well as saved, so the
            // running connection sees it without a restart.
            OIM.getInstance().getConnectionManager().updateTcpList(bootInfo.getTcpList());
        } catch (Exception e) {
            Logger.error("NetWork->EnterpriseManagerEX", "updateBusinessCache failed, e=" + e);
        }
    }

    /**
     * Copies the server list and race results into a fresh BootInfo; OSS info is always cleared
     * and the TCP address and list are set only when a TCP race result exists.
     */
    public final BootInfo buildBootInfo(@NonNull ConnectConfigEntity connectConfig, RaceHttpResultEntity bootConfigInfo) {
        BootInfo bootInfo = new BootInfo();
        bootInfo.setOssInfo(null);
        bootInfo.setIMServerListEntity(connectConfig.getImServerList());
        // An explicit bootConfigInfo wins over the entity's own HTTP race result; with both null
        // the config info stays unset and the log reports hasHttpConfig=false.
        if (Objects.nonNull(bootConfigInfo)) {
            bootInfo.setConfigInfo(bootConfigInfo);
        } else if (Objects.nonNull(connectConfig.getRacHttpResult())) {
            bootInfo.setConfigInfo(connectConfig.getRacHttpResult());
        }
        if (Objects.nonNull(connectConfig.getRacTcpResult())) {
            bootInfo.setTcpAddress(connectConfig.getRacTcpResult().getUrl());
            bootInfo.setTcpList(connectConfig.getRacTcpResult().getUrlList());
        }
        Logger.info("NetWork->EnterpriseManagerEX", "buildBootInfo success, tcpUrl=" + bootInfo.getTcpAddress() + ", hasHttpConfig=" + (bootInfo.getConfigInfo() != null));
        return bootInfo;
    }

    /**
     * 标记进入企业域名模式
     */
    public void enterEnterprise() {
        setEnterpriseMode(true);
    }

    /**
     * 企业模式开关
     */
    public void setEnterpriseMode(boolean inEnterprise) {
        // The connect cache is cleared in both modes; passing false does only this and leaves
        // inEnterprise as it was.
        ConnectConfigManager.getInstance().clearConnectCache();
        if (inEnterprise) {
            this.inEnterprise = true;
            // 取消已有的系统配置定时任务
            cancelScheduledTasks();
            // 重置网络质量检测器状态
            ConnectConfigManager.getInstance().stopNetworkQualityDetection();
        }
    }

    /**
     * Maps the two-character error type code to a string resource, e.g. "10" (set by
     * handleException for wrapped exceptions) gives boot_get_config_error; any unlisted code
     * leaves errorMessage unchanged, so it stays "" after startRacing.
     */
    public final void updateErrorMessage() {
        final String errorType = errorCode.getErrorTypeCode();
        switch (errorType) {
            case "10":
            case "11":
                errorMessage = StringUtils.getString(R.string.boot_get_config_error);
                break;
            case "00":
            case "02":
            case "03":
                errorMessage = StringUtils.getString(R.string.boot_oss_error);
                break;
            case "20":
                errorMessage = StringUtils.getString(R.string.boot_im_connect_error);
                break;
            case "01":
                errorMessage = StringUtils.getString(R.string.boot_server_id_not_exist);
                break;
            default:
                break;
        }
    }

    /**
     * Turns any failure into a ConnectException: a ConnectException keeps its own error builder,
     * anything else is wrapped with initialization error type "10", a RaceFailure and a message
     * carrying the exception text and stack, with "null" when e is null.
     */
    public final void handleException(String tag, String msg, Exception e) {
        ConnectException ex;
        if (e instanceof ConnectException) {
            ex = (ConnectException) e;
        } else {
            ConnectErrorEntity connectError = new ConnectErrorEntity();
            connectError.getErrorCodeBuilder().withInitializationErrorType("10");
            connectError.getHttpFailure().add(new RaceFailure("handleException", e));
            String errMsg = msg + ", e= " + (e == null ? "null" : e.getMessage()) +
                    ", stack= " + (e == null ? "null" : Arrays.toString(e.getStackTrace()));
            ex = new ConnectException(errMsg, connectError);
        }
        // Replacing errorCode here is what makes finishRacing see a non-empty type code and pick
        // an error message.
        errorCode = ex.getConnectError().getErrorCodeBuilder();
        // The record uses errorMessage as it stands now; updateErrorMessage runs later in
        // finishRacing.
        RecordHelper.getInstance().recordError(tag, ex.toString(), errorMessage, errorCode.buildInfo().getFullCode(), OIM.getInstance().getSessionId());
    }

    public final void notifyCallback(final RacingCallback callback, final BootInfo bootInfo,
                                final List<BootErrorInfo> errors) {
        if (callback != null) {
            // Error details go to the callback only when there is no BootInfo; a successful race
            // passes null for them.
            callback.onResult(bootInfo, errors, errorMessage, bootInfo != null ? null : errorCode.buildInfo());
        }
    }

    /**
     * Runs on the IO pool and picks one of three sources in order: a given server list (QR code
     * mode), a non-empty region, or a plain fetch by app id; for example a null list with region
     * "" takes the third branch.
     */
    public final void fetchConnectConfig(IMServerListEntity imServerList, String currentAppId, boolean forceFresh, String region, final RacingCallback callback) {
        ConnectConfigManager.getInstance().clearConnectCache();
        BootInfo bootInfo = null;
        try {
            ConnectConfigEntity connectConfig;
            if (imServerList != null) {
                connectConfig = ConnectConfigManager.getInstance().loadConnectConfig(currentAppId, imServerList, forceFresh);
                Logger.info("NetWork->EnterpriseManagerEX", "getConnectConfigFromQRCode V3 success, config=" + connectConfig.toString());
            } else if (region != null && !region.isEmpty()) {
                connectConfig = ConnectConfigManager.getInstance().buildConnectConfig(currentAppId, region, null, forceFresh);
                Logger.info("NetWork->EnterpriseManagerEX", "getConnectConfigWithRegion V3 success, config=" + connectConfig.toString());
            } else {
                connectConfig = ConnectConfigManager.getInstance().fetchConnectConfig(currentAppId, forceFresh);
                Logger.info("NetWork->EnterpriseManagerEX", "getConnectConfig V3 success, config=" + connectConfig.toString());
            }
            // Kept apart from errorCode, so warnings carried by a successful config do not mark
            // the race as failed.
            configErrorCode = connectConfig.getErrorCodeBuilder();
            bootInfo = buildBootInfo(connectConfig, null);
            // Must be set before setupNetworkQualityListener, whose first guard skips when
            // inEnterprise is false.
            this.inEnterprise = true;
            if (bootInfo.getIMServerListEntity() != null) {
                setupNetworkQualityListener(bootInfo.getIMServerListEntity());
            }
        } catch (Exception e) {
            // On any exception bootInfo stays null, so the callback gets the error info built by
            // handleException.
            e.printStackTrace();
            Logger.error("NetWork->EnterpriseManagerEX", "getConnectConfig V3 failed, e=" + e);
            handleException(currentAppId, "getConnectConfig V3 failed", e);
        } finally {
            refreshing = false;
        }
        // Reached on success and failure alike, after refreshing has been cleared, so the caller
        // is always answered.
        finishRacing(currentAppId, bootInfo, null, callback);
    }

    /**
     * Forces a fresh fetch for the app; a null config or a config without a server list leaves the
     * saved BootInfo untouched.
     */
    public final void refreshIMServerListTask(String currentAppId) {
        try {
            ConnectConfigEntity connectConfig = ConnectConfigManager.getInstance().fetchConnectConfig(currentAppId, true);
            if (connectConfig != null && connectConfig.getImServerList() != null) {
                updateBusinessCache(currentAppId, connectConfig);
            } else {
                Logger.warn("NetWork->EnterpriseManagerEX", "refreshIMServerList failed: connectConfig is null");
            }
        } catch (Exception e) {
            Logger.error("NetWork->EnterpriseManagerEX", "refreshIMServerList failed, e=" + e);
        } finally {
            refreshing = false;
        }
        // Detection restarts from the saved BootInfo even when the refresh failed, so the detector
        // keeps running on the last known list.
        BootInfo cached = SpManager.getInstance().getBootInfo();
        if (cached != null && cached.getIMServerListEntity() != null) {
            setupNetworkQualityListener(cached.getIMServerListEntity());
        }
    }

    /**
     * Differs from refreshIMServerListTask only in clearing this app's cached connect config
     * first, so the fetch cannot reuse the cached entry.
     */
    public final void refreshNavigationNodesTask(String currentAppId) {
        try {
            ConnectConfigManager.getInstance().clearConnectCacheForApp(currentAppId);
            ConnectConfigEntity connectConfig = ConnectConfigManager.getInstance().fetchConnectConfig(currentAppId, true);
            if (connectConfig != null && connectConfig.getImServerList() != null) {
                updateBusinessCache(currentAppId, connectConfig);
            } else {
                Logger.warn("NetWork->EnterpriseManagerEX", "refreshNavigationNodes failed: connectConfig is null");
            }
        } catch (Exception e) {
            Logger.error("NetWork->EnterpriseManagerEX", "refreshNavigationNodes failed, e=" + e);
        } finally {
            refreshing = false;
        }
        BootInfo cached = SpManager.getInstance().getBootInfo();
        if (cached != null && cached.getIMServerListEntity() != null) {
            setupNetworkQualityListener(cached.getIMServerListEntity());
        }
    }

    /**
     * Runs on the thread that did the fetch; the error message is resolved there and only the
     * callback is moved to the main thread.
     */
    public final void finishRacing(String currentAppId, final BootInfo bootInfo, final List<BootErrorInfo> errors, final RacingCallback callback) {
        // An empty type code means no error was recorded in this race, so errorMessage keeps the
        // value startRacing gave it.
        if (!"".equals(errorCode.getErrorTypeCode())) {
            updateErrorMessage();
        }
        ThreadUtils.getMainHandler().post(() -> notifyCallback(callback, bootInfo, errors));
    }

    public final void startRacing(Context context, String currentAppId,
                             IMServerListEntity imServerList, String region,
                             boolean forceFresh, @Nullable RacingCallback callback) {
        // Every race starts from a clean error state, so a failure from an earlier race cannot
        // leak into this callback.
        errorMessage = "";
        errorCode = ErrorCodeBuilder.create();
        configErrorCode = ErrorCodeBuilder.create();
        errorCode.withModule("01");
        // Used only for the log line and follows the same order as the branches in
        // fetchConnectConfig.
        String mode = imServerList != null ? "qr_code" : ((region != null && !region.isEmpty()) ? "region_specified" : "normal");
        Logger.info("NetWork->EnterpriseManagerEX", "racing V3 start, appId=" + currentAppId + ", mode=" + mode + ", region=" + region + ", hasIMServerList=" + (imServerList != null) + ", forceFresh=" + forceFresh);
        // The network work moves to the IO pool; this method returns at once and the result
        // arrives later through the callback.
        ThreadUtils.getIoPool().execute(() -> fetchConnectConfig(imServerList, currentAppId, forceFresh, region, callback));
    }

    /**
     * App-only race: with no server list and no region, fetchConnectConfig takes its plain fetch
     * branch.
     */
    public void startRacingForApp(Context context, String appId, boolean forceFresh, @Nullable RacingCallback callback) {
        startRacing(context, appId, null, null, forceFresh, callback);
    }

    /**
     * Called from the detector's listener; skipped outside enterprise mode, while another refresh
     * runs, or when no current app id is stored.
     */
    public final void refreshIMServerList() {
        if (!inEnterprise) {
            Logger.info("NetWork->EnterpriseManagerEX", "refreshIMServerList: not enter enterprise, skip");
            return;
        }
        if (refreshing) {
            Logger.info("NetWork->EnterpriseManagerEX", "refreshIMServerList: already refreshing, skip");
            return;
        }

        String currentAppId = SpManager.getInstance().getCurrentAppId();
        if (TextUtils.isEmpty(currentAppId)) {
            Logger.warn("NetWork->EnterpriseManagerEX", "refreshIMServerList: currentAppId is empty, skip");
            return;
        }
        // Set before dispatching so a second trigger arriving before the task starts is already
        // skipped.
        refreshing = true;
        Logger.info("NetWork->EnterpriseManagerEX", "refreshIMServerList start, appId=" + currentAppId);
        ThreadUtils.getIoPool().execute(() -> refreshIMServerListTask(currentAppId));
    }

    /**
     * Same guards and refreshing flag as refreshIMServerList, so the two kinds of refresh never
     * run together.
     */
    public final void refreshNavigationNodes() {
        if (!inEnterprise) {
            Logger.info("NetWork->EnterpriseManagerEX", "refreshNavigationNodes: not enter enterprise, skip");
            return;
        }
        if (refreshing) {
            Logger.info("NetWork->EnterpriseManagerEX", "refreshNavigationNodes: already refreshing, skip");
            return;
        }

        String currentAppId = SpManager.getInstance().getCurrentAppId();
        if (TextUtils.isEmpty(currentAppId)) {
            Logger.warn("NetWork->EnterpriseManagerEX", "refreshNavigationNodes: currentAppId is empty, skip");
            return;
        }
        refreshing = true;
        Logger.info("NetWork->EnterpriseManagerEX", "refreshNavigationNodes start, appId=" + currentAppId);
        ThreadUtils.getIoPool().execute(() -> refreshNavigationNodesTask(currentAppId));
    }

    /**
     * 设置网络质量监听器，监听IMServerListEntity更新事件
     */
    public final void setupNetworkQualityListener(IMServerListEntity imServerList) {
        // 只有在进入企业模式后才启动网络检测
        if (!inEnterprise) {
            Logger.info("NetWork->EnterpriseManagerEX", "setupNetworkQualityListener: not enter enterprise, skip");
            return;
        }
        if (imServerList == null) {
            Logger.info("NetWork->EnterpriseManagerEX", "setupNetworkQualityListener failed: imServerList is null");
            return;
        }
        try {
            // Detection is skipped only when the navigation config explicitly disables it; a
            // missing meta or config counts as enabled.
            if (imServerList.getNavigationMeta() != null
                    && imServerList.getNavigationMeta().getConfig() != null
                    && !imServerList.getNavigationMeta().getConfig().isEnableNetworkDetect()) {
                Logger.info("NetWork->EnterpriseManagerEX", "NavigationConfig: EnableNetworkDetect is false");
                return;
            }
            // 先停止现有的检测器
            ConnectConfigManager.getInstance().stopNetworkQualityDetection();

            // 启动网络质量检测
            ConnectConfigManager.getInstance().startNetworkQualityDetection(imServerList);

            if (IMServerListManager.getInstance().getNetworkQualityDetector() != null) {
                IMServerListManager.getInstance().getNetworkQualityDetector().registerListener(networkQualityListener);
                Logger.info("NetWork->EnterpriseManagerEX", "NetworkQualityListener setup success, list= " + imServerList);
            } else {
                Logger.warn("NetWork->EnterpriseManagerEX", "setupNetworkQualityListener failed: detector is null");
            }
        } catch (Exception e) {
            Logger.error("NetWork->EnterpriseManagerEX", "setupNetworkQualityListener failed, e=" + e);
        }
    }

    /**
     * Reads the scheduler field, so resetAndStartSystemConfigTimer must have created it; the first
     * run waits a random 1 to 5 minutes as well.
     */
    public final void startPullSystemConfigTimer(NetRaceEntity host) {
        Logger.debug("startPullSystemConfigTimer V3, host=" + host);
        // The chain stays on the scheduler it starts on, so a reset that shuts that one down ends it.
        ScheduledExecutorService chainScheduler = scheduler;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // 拉取系统配置
                    HttpEngine.request(new GetConfigApi(), new SimpleHttpCallback<String>(new HttpListener<>()) {
                        @Override
                        public void onSucceed(String result) {
                            // A null body is ignored; any parse failure below is only printed and
                            // the saved BootInfo is left as it was.
                            if (null == result) return;
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                String dataStr = jsonObject.optString("data", "");
                                RaceHttpResultEntity configInfo = null;
                                // A non-empty string "data" that does not start with "{" is passed
                                // through LatM.dis and then parsed as RaceHttpResultEntity; a JSON
                                // object in "data" is parsed directly through the generic wrapper.
                                if (!TextUtils.isEmpty(dataStr) && jsonObject.opt("data") instanceof String && !dataStr.startsWith("{")) {
                                    HttpDataEntity<String> httpData = GsonUtils.fromJson(result, new TypeToken<HttpDataEntity<String>>() {}.getType());
                                    try {
                                        configInfo = GsonUtils.fromJson(LatM.getInstance().dis(Utils.getApp(), httpData.getData()), RaceHttpResultEntity.class);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    HttpDataEntity<RaceHttpResultEntity> httpData = GsonUtils.fromJson(result, new TypeToken<HttpDataEntity<RaceHttpResultEntity>>() {}.getType());
                                    configInfo = httpData.getData();
                                }
                                if (configInfo != null) {
                                    // The pulled config carries the host URL this timer was
                                    // started with, so later requests keep using that host.
                                    configInfo.setUrl(host.getUrl());
                                    SpManager.getInstance().setGroupMessageInterval(configInfo.getGroupMessageInterval());
                                    // Assumes a BootInfo was saved by an earlier race, since its
                                    // config info is read without a null check.
                                    BootInfo bootInfo = SpManager.getInstance().getBootInfo();
                                    // A tenant change is assumed when there was no previous config
                                    // or the tenant code differs; only then is the HTTP engine
                                    // reset, so a config with the same tenant keeps the engine as
                                    // it is.
                                    boolean tenantChanged = (bootInfo.getConfigInfo() == null) || !Objects.equals(bootInfo.getConfigInfo().getTenantCode(), configInfo.getTenantCode());
                                    bootInfo.setConfigInfo(configInfo);
                                    SpManager.getInstance().saveBootInfo(bootInfo);
                                    if (tenantChanged) {
                                        HttpEngine.reset();
                                    }
                                    UploadManager.getInstance().refresh();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFail(Exception e) {
                            e.printStackTrace();
                        }
                    });

                    // 已登录时向服务器查询角色权限并拉取群组活动配置
                    LoginModel loginModel = SpManager.getInstance().getLoginModel();
                    // Role and group requests are sent only for a stored login with a non-empty
                    // user UID; a logged-out user gets only the system config pull.
                    if (loginModel != null && !TextUtils.isEmpty(loginModel.getUserUID())) {
                        TextFilter.refresh();
                        HttpEngine.request(new UserRoleAuthorityApi().setUserUid(loginModel.getUserUID()), new SimpleHttpCallback<HttpData<UserRoleAuthorityApi.UserRoleAuthorityBean>>(new HttpListener<>()) {
                            @Override
                            public void onFail(Exception e) {
                                if (e != null && e.getMessage() != null) {
                                    LoggerUploadUtil.upload(e);
                                }
                            }

                            @Override
                            public void onSucceed(HttpData<UserRoleAuthorityApi.UserRoleAuthorityBean> data) {
                                if (data != null && data.getData() != null) {
                                    SpManager.getInstance().saveUserRoleAuthority(data.getData());
                                    // Both events are posted on every successful role fetch,
                                    // whatever the content.
                                    LiveDataBus.get().with("updateChatUpFile").setValue("");
                                    LiveDataBus.get().with("showTeam").setValue("");
                                    boolean oldCache = SpManager.cachedFileHelperEnabled;
                                    boolean currCache = SpManager.showFileHelper;
                                    // Compares the cached flag with the current one and posts
                                    // showFileHelper only when it changed, e.g. cached false and
                                    // current true updates the cache and posts once.
                                    if (oldCache == currCache) return;
                                    SpManager.cachedFileHelperEnabled = currCache;
                                    LiveDataBus.get().with("showFileHelper").setValue("");
                                }
                            }
                        });

                        // 拉取群组活动配置
                        HttpEngine.enqueue(new GroupActiveConfigurationApi(), new SimpleHttpCallback<HttpData<GroupActiveConfigurationApi.Result>>(new HttpListener<>()) {
                            @Override
                            public void onFail(Exception e) {
                            }

                            @Override
                            public void onSucceed(HttpData<GroupActiveConfigurationApi.Result> data) {
                                if (data != null && data.getData() != null) {
                                    SpManager.getInstance().saveGroupActiveConfiguration(data.getData());
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // 随机 1~5 分钟后再次拉取
                    if (!chainScheduler.isShutdown()) {
                        // Random delay between 60000 and just under 300000 ms; for example
                        // Math.random() = 0.5 gives 60000 + 0.5 * 240000 = 180000 ms, three
                        // minutes.
                        long interval = (long) (1 * TimeConstants.MIN + Math.random() * 4 * TimeConstants.MIN);
                        scheduledTask = chainScheduler.schedule(this, interval, TimeUnit.MILLISECONDS);
                    }
                }
            }
        };
        long interval = (long) (1 * TimeConstants.MIN + Math.random() * 4 * TimeConstants.MIN);
        scheduledTask = scheduler.schedule(task, interval, TimeUnit.MILLISECONDS);
    }

    /**
     * Shutting down the old scheduler ends its chain, because that chain checks its own captured
     * scheduler; the new single-thread pool then runs exactly one fresh chain.
     */
    public void resetAndStartSystemConfigTimer(NetRaceEntity host) {
        UploadManager.getInstance().refresh();
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
        scheduler = Executors.newScheduledThreadPool(1);
        startPullSystemConfigTimer(host);
    }

}
