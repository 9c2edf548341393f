/*
 * Keeps a TCP-only copy of the server list plus one quality record per active endpoint, and uses
 * those records to pick the best endpoint and to decide when the server list or the HTTPDNS race
 * should be refreshed. updateServerList must run first: it sets the running flag, builds the
 * quality records, stamps both refresh times and starts the detection service, and until then most
 * queries return null or false. Quality records start unavailable and become available only
 * through recordPingResult. The refresh checks change counters and baselines on every call, so how
 * often they are polled affects when they fire. resetDetection clears the flag, counters and
 * bestServer, but keeps the server list and quality records.
 */
package com.dradario.network.quality;

import android.content.Context;

import com.dradario.network.entity.IMServerListEntity;
import com.dradario.network.entity.IMServerListEntity.IMServerEndpoint;
import com.logan.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 网络质量检测器实现类
 * 负责管理网络质量检测，包括：
 * 1. 判断是否应该开启质量检测
 * 2. 使用质量检测服务获取服务器质量数据
 * 3. 判断是否应该重新调度
 * 4. 提供最佳服务器信息
 */
public class NetworkQualityDetectorImpl implements NetworkQualityDetector {

    // 上下文
    public final Context context;

    // 质量检测服务
    public final NetworkQualityDetectionService detectionService;

    // 状态标志
    public final AtomicBoolean running;

    // 监听器
    public NetworkQualityListener listener;

    // 最佳服务器
    public IMServerEndpoint bestServer;

    // 服务器列表
    public IMServerListEntity serverList;

    // 服务器质量数据列表
    public final List<ServerQualityData> serverQualityList;

    // 触发条件相关字段
    public final AtomicLong lastFullRefreshTime;
    /**
     * Start of the 30-minute window. Unlike lastFullRefreshTime, isTimeConditionTriggered moves it
     * forward each time that window fires.
     */
    public final AtomicLong lastCheckTime;
    /**
     * Number of consecutive isQualityDropped calls whose current score was under 70. It goes back
     * to zero on a good score or when it fires.
     */
    public int lowQualityCount;
    /**
     * Read and zeroed only by isServerStatusTriggered, which fires once this or errorCount reaches
     * 3.
     */
    public int unreachableCount;
    public int errorCount;
    /**
     * Latency baseline for the jump check in isQualityDropped. Zero means no baseline yet, so the
     * next call only records one.
     */
    public long lastLatency;
    /**
     * Last network type name seen, compared against the live value by isNetworkTypeChanged.
     */
    public String networkType;

    public NetworkQualityDetectorImpl(Context context) {
        this.context = context;
        // Passes this detector to the detection service so the service can call back into it.
        this.detectionService = NetworkQualityDetectionService.getInstance(context, this);
        this.running = new AtomicBoolean(false);

        // 初始化触发条件相关字段
        this.lastFullRefreshTime = new AtomicLong(0);
        this.lastCheckTime = new AtomicLong(0);
        // CopyOnWriteArrayList iterators work on a snapshot, so the loops over this list do not
        // fail when initializeServerQualityData clears and refills it.
        this.serverQualityList = new CopyOnWriteArrayList<>();
        this.lowQualityCount = 0;
        this.unreachableCount = 0;
        this.errorCount = 0;
        this.lastLatency = 0;
        // Runs last because getCurrentNetworkType reads the context field assigned above.
        initNetworkType();
    }

    @Override
    public void registerListener(NetworkQualityListener listener) {
        this.listener = listener;
        // The same listener goes to the service, so callbacks can come from either object.
        this.detectionService.setListener(listener);
    }

    @Override
    public void updateServerList(IMServerListEntity serverList) {
        // 检查输入参数
        if (serverList == null || serverList.getImServers() == null || serverList.getImServers().isEmpty()) {
            Logger.warn("NetWork->NetworkQualityDetectorImpl", "startDetection: 启动网络质量检测 - 服务器列表为空");
            return;
        }

        // 过滤出只包含tcp协议的服务器
        List<IMServerEndpoint> tcpServers = new ArrayList<>();
        for (IMServerEndpoint server : serverList.getImServers()) {
            // Null endpoints and endpoints with no protocols value are dropped along with those
            // lacking "tcp".
            if (server != null && server.getProtocols() != null && server.getProtocols().contains("tcp")) {
                tcpServers.add(server);
            }
        }

        // 如果所有服务器都不支持tcp协议，则直接返回
        if (tcpServers.isEmpty()) {
            Logger.warn("NetWork->NetworkQualityDetectorImpl", "startDetection: 启动网络质量检测 - 过滤后无TCP协议服务器");
            return;
        }

        // 创建新的服务器列表实体，只包含支持tcp协议的服务器
        IMServerListEntity filteredList = new IMServerListEntity();
        // Only the filtered endpoints are set on the new entity. The caller's entity is not
        // stored.
        filteredList.setImServers(tcpServers);

        // 保存服务器列表
        this.serverList = filteredList;

        // 初始化服务器质量数据
        initializeServerQualityData();

        // 启动检测
        running.set(true);

        // 初始化触发条件相关字段
        lastFullRefreshTime.set(System.currentTimeMillis());
        lastCheckTime.set(System.currentTimeMillis());

        // The service receives the filtered list, so it never probes non-TCP endpoints.
        detectionService.startDetection(filteredList);
        Logger.info("NetWork->NetworkQualityDetectorImpl", "startDetection: 启动网络质量检测 - 服务器数量: " + filteredList.getImServers().size());
    }

    @Override
    public void resetDetection() {
        // With the flag cleared, getBestEndpoint, findBetterServer and both refresh checks return
        // null or false until updateServerList runs again.
        running.set(false);
        detectionService.stopDetection();

        // 重置触发条件相关字段
        lowQualityCount = 0;
        unreachableCount = 0;
        errorCount = 0;
        // Clearing bestServer makes the next findBetterServer result a new baseline rather than a
        // reported change.
        bestServer = null;

        Logger.info("NetWork->NetworkQualityDetectorImpl", "stopDetection: 停止网络质量检测");
    }

    @Override
    public boolean isDetectionEnabled() {
        // 检查检测器是否正在运行
        if (!running.get()) {
            return false;
        }
        // 检查是否有有效的服务器数据
        if (serverQualityList.isEmpty()) {
            return false;
        }
        // 检查是否有可用服务器
        for (ServerQualityData data : serverQualityList) {
            // A record counts only after a successful ping, so right after updateServerList this
            // returns false.
            if (data.isAvailable()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public IMServerEndpoint getBestEndpoint() {
        // This local shadows the field, so this method never changes the stored bestServer, unlike
        // findBetterServer.
        IMServerEndpoint bestServer = null;
        int maxScore = -1;
        long minLatency = Long.MAX_VALUE;

        // 检查检测器是否正在运行且有服务器列表
        if (!running.get() || serverList == null) {
            Logger.debug("NetWork->NetworkQualityDetectorImpl", "getBestAvailableServer: 检测器未运行或无服务器列表");
            return null;
        }

        // 如果没有服务器质量数据，返回null
        if (serverQualityList.isEmpty()) {
            Logger.debug("NetWork->NetworkQualityDetectorImpl", "getBestAvailableServer: 无质量数据");
            return null;
        }

        // 遍历所有服务器质量数据，找出最佳服务器
        for (ServerQualityData qualityData : serverQualityList) {
            // 跳过不可用的服务器
            if (!qualityData.isAvailable()) {
                continue;
            }

            // 获取服务器的质量评分和延迟
            int score = qualityData.getScore();
            long latency = qualityData.getLatency();

            // 比较服务器质量
            // 优先选择评分更高的，评分相同时选择延迟更低的
            if (score > maxScore || (score == maxScore && latency < minLatency)) {
                maxScore = score;
                minLatency = latency;
                // 根据服务器ID查找对应的服务器实体
                bestServer = findEndpointById(qualityData.getServerId());
            }
        }

        // 记录日志并返回结果
        if (bestServer != null) {
            Logger.debug("NetWork->NetworkQualityDetectorImpl", "getBestAvailableServer: 找到最佳服务器 - " + bestServer.getServerId() + ", 质量评分: " + maxScore + ", 延迟: " + minLatency + "ms");
        } else {
            Logger.debug("NetWork->NetworkQualityDetectorImpl", "getBestAvailableServer: 未找到可用的最佳服务器");
        }

        return bestServer;
    }

    @Override
    public IMServerEndpoint findBetterServer() {
        // The result comes from the service, not from getBestEndpoint. A value is returned only
        // when its serverId differs from the stored one. With A stored and B found, B is stored
        // and returned, and a repeat call that finds B returns null.
        if (running.get() && serverList != null) {
            // 从检测服务获取当前最佳服务器
            IMServerEndpoint currentBest = detectionService.getBestAvailableServer();
            if (currentBest != null) {
                // 如果当前最佳服务器与之前的不同，则记录并返回
                if (bestServer == null) {
                    // The first endpoint found becomes the baseline and the method still returns
                    // null.
                    bestServer = currentBest;
                    Logger.info("NetWork->NetworkQualityDetectorImpl", "checkForBetterServer: 暂未找到更优的服务器");
                } else if (!currentBest.getServerId().equals(bestServer.getServerId())) {
                    bestServer = currentBest;
                    Logger.info("NetWork->NetworkQualityDetectorImpl", "checkForBetterServer: 发现更优服务器 - " + bestServer.getServerId());
                    return bestServer;
                } else {
                    Logger.info("NetWork->NetworkQualityDetectorImpl", "checkForBetterServer: 暂未找到更优的服务器");
                }
            } else {
                Logger.info("NetWork->NetworkQualityDetectorImpl", "checkForBetterServer: 暂未找到更优的服务器");
            }
        }
        return null;
    }

    @Override
    public boolean shouldRerunHttpDnsRace() {
        // 检查是否正在运行
        if (!running.get()) {
            return false;
        }

        // 如果所有服务器都不可达，需要重新HTTPDNS竞速
        if (allServersUnreachable()) {
            Logger.info("NetWork->NetworkQualityDetectorImpl", "shouldRefreshNavigationNodes: 所有服务器不可达 - 需要重新HTTPDNS竞速");
            return true;
        }

        // 如果是手动触发的，需要重新HTTPDNS竞速
        if (isManualTrigger()) {
            Logger.info("NetWork->NetworkQualityDetectorImpl", "shouldRefreshNavigationNodes: 手动触发 - 需要重新HTTPDNS竞速");
            return true;
        }

        // 如果应用状态变化，需要重新HTTPDNS竞速
        if (isAppStateChanged()) {
            Logger.info("NetWork->NetworkQualityDetectorImpl", "shouldRefreshNavigationNodes: 应用状态变化 - 需要重新HTTPDNS竞速");
            return true;
        }

        return false;
    }

    @Override
    public boolean shouldRefreshServerList() {
        // 检查是否正在运行
        if (!running.get()) {
            return false;
        }

        // 检查时间条件
        if (isTimeConditionTriggered()) {
            Logger.info("NetWork->NetworkQualityDetectorImpl", "shouldRefreshIMServerList: 时间条件触发 - 需要刷新IM服务器列表");
            return true;
        }

        // 检查网络变化条件
        if (isNetworkTypeChanged()) {
            Logger.info("NetWork->NetworkQualityDetectorImpl", "shouldRefreshIMServerList: 网络变化条件触发 - 需要刷新IM服务器列表");
            return true;
        }

        // 检查质量下降条件
        if (isQualityDropped()) {
            Logger.info("NetWork->NetworkQualityDetectorImpl", "shouldRefreshIMServerList: 质量下降条件触发 - 需要刷新IM服务器列表");
            return true;
        }

        // 检查服务器状态条件
        if (isServerStatusTriggered()) {
            Logger.info("NetWork->NetworkQualityDetectorImpl", "shouldRefreshIMServerList: 服务器状态条件触发 - 需要刷新IM服务器列表");
            return true;
        }

        return false;
    }

    /**
     * 计算服务器评分
     *
     * @param endpoint 服务器节点
     * @return 评分 (0-100)
     */
    public final int calculateScore(IMServerEndpoint endpoint) {
        // 从权重计算基础评分
        int baseScore = 50 + (endpoint.getWeight() - 50) / 2;

        // 考虑负载因素 (负载越低，评分越高)
        int loadPenalty = endpoint.getLoad() > 0 ? endpoint.getLoad() / 10 : 0;

        // 计算综合评分
        int score = baseScore - loadPenalty;

        // 确保评分在0-100范围内
        return Math.max(0, Math.min(100, score));
    }

    /**
     * 根据ID查找服务器节点
     *
     * @param serverId 服务器ID
     * @return 服务器节点，未找到返回null
     */
    public final IMServerEndpoint findEndpointById(String serverId) {
        if (serverList == null || serverList.getImServers() == null) {
            return null;
        }

        for (IMServerEndpoint endpoint : serverList.getImServers()) {
            // The first endpoint with an equal serverId is returned, so a duplicate ID further
            // down the list is never reached.
            if (endpoint != null && endpoint.getServerId().equals(serverId)) {
                return endpoint;
            }
        }

        return null;
    }

    /**
     * 根据ID查找服务器质量数据
     *
     * @param serverId 服务器ID
     * @return 服务器质量数据，未找到返回null
     */
    public final ServerQualityData findQualityDataById(String serverId) {
        for (ServerQualityData data : serverQualityList) {
            // A linear scan that returns the first match. An unknown or null ID gives null.
            if (data.getServerId().equals(serverId)) {
                return data;
            }
        }

        return null;
    }

    /**
     * 获取激活的服务器节点列表
     *
     * @return 激活服务器节点列表
     */
    public final List<IMServerEndpoint> getActiveEndpoints() {
        // A new list on every call. It is empty when no server list is held.
        List<IMServerEndpoint> activeEndpoints = new ArrayList<>();

        if (serverList == null || serverList.getImServers() == null) {
            return activeEndpoints;
        }

        for (IMServerEndpoint endpoint : serverList.getImServers()) {
            if (endpoint.isActive()) {
                activeEndpoints.add(endpoint);
            }
        }

        return activeEndpoints;
    }

    /**
     * 获取当前网络类型
     *
     * @return 网络类型，如 "WIFI", "MOBILE" 等
     */
    public final String getCurrentNetworkType() {
        try {
            // Reads the legacy active NetworkInfo type name, such as "WIFI" or "MOBILE".
            android.net.ConnectivityManager connectivityManager =
                    (android.net.ConnectivityManager) context.getSystemService(
                            Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null) {
                android.net.NetworkInfo activeNetwork =
                        connectivityManager.getActiveNetworkInfo();

                if (activeNetwork != null) {
                    return activeNetwork.getTypeName();
                }
            }
        } catch (Exception e) {
            Logger.warn("NetWork->NetworkQualityDetectorImpl", "getCurrentNetworkType: 获取网络类型失败 - " + e.getMessage());
        }

        // Having no active network or hitting an exception both give "UNKNOWN", so going offline
        // and back counts as two network changes.
        return "UNKNOWN";
    }

    /**
     * 获取当前延迟
     *
     * @return 当前延迟
     */
    public final long getCurrentLatency() {
        if (bestServer == null) {
            return 0;
        }

        // The measured latency from the quality record is used first. The endpoint's own latency
        // is the fallback, for example for an inactive endpoint, which never gets a record.
        ServerQualityData data = findQualityDataById(bestServer.getServerId());
        if (data != null) {
            return data.getLatency();
        }

        return bestServer.getLatency();
    }

    /**
     * 获取当前质量评分
     *
     * @return 当前质量评分
     */
    public final int getCurrentScore() {
        if (bestServer == null) {
            return 0;
        }

        ServerQualityData data = findQualityDataById(bestServer.getServerId());
        if (data != null) {
            return data.getScore();
        }

        // The fallback score comes from weight and load. With weight 80 and load 30, the base is
        // 50 + 30/2 = 65 and the penalty is 30/10 = 3, giving 62.
        return calculateScore(bestServer);

    }

    /**
     * 初始化网络类型
     */
    public final void initNetworkType() {
        networkType = getCurrentNetworkType();
    }

    /**
     * 初始化服务器质量数据
     */
    public final void initializeServerQualityData() {
        // Old records are dropped, so earlier ping history is lost whenever the list is replaced.
        serverQualityList.clear();

        if (serverList != null && serverList.getImServers() != null) {
            for (IMServerEndpoint endpoint : serverList.getImServers()) {
                // 只创建激活的服务器的质量数据
                if (endpoint != null && endpoint.isActive()) {
                    ServerQualityData qualityData = new ServerQualityData(endpoint);
                    serverQualityList.add(qualityData);
                }
            }
        }

        Logger.debug("NetWork->NetworkQualityDetectorImpl", "initializeServerQualityData: 初始化了 " + serverQualityList.size() + " 个服务器质量数据");
    }

    /**
     * 记录检测服务的一次 ping 结果
     */
    public final void recordPingResult(String serverId, long latency, boolean success) {
        ServerQualityData data = findQualityDataById(serverId);
        // Results for IDs that have no record, such as inactive or filtered-out servers, are
        // ignored.
        if (data == null) {
            return;
        }
        // A failure marks the server unavailable but keeps its last latency. penaltyCount only
        // grows until the records are rebuilt.
        data.available = success;
        data.lastUpdateTime = System.currentTimeMillis();
        if (success) {
            data.latency = latency;
            data.successCount++;
        } else {
            data.penaltyCount++;
        }
    }

    /**
     * 所有服务器不可达检查
     */
    public final boolean allServersUnreachable() {
        List<IMServerEndpoint> endpoints = getActiveEndpoints();
        int unreachableCount = 0;

        for (IMServerEndpoint endpoint : endpoints) {
            ServerQualityData qualityData = findQualityDataById(endpoint.getServerId());
            // Active endpoints without a record are not counted as unreachable.
            if (qualityData != null && !qualityData.isAvailable()) {
                unreachableCount++;
            }
        }

        return unreachableCount >= endpoints.size();
    }

    /**
     * 检查应用状态是否变化
     */
    public final boolean isAppStateChanged() {

        return false;
    }

    /**
     * 检查是否手动触发
     */
    public final boolean isManualTrigger() {

        return false;
    }

    /**
     * 检查网络类型是否变化
     */
    public final boolean isNetworkTypeChanged() {
        String currentNetworkType = getCurrentNetworkType();
        // The stored type is updated here, so each change is reported only once.
        if (!currentNetworkType.equals(networkType)) {
            networkType = currentNetworkType;
            return true;
        }

        return false;
    }

    /**
     * 检查质量下降
     */
    public final boolean isQualityDropped() {
        int currentScore = getCurrentScore();
        // With no bestServer the score is 0, which also counts as low. Five such calls in a row
        // return true on the fifth, and any score of 70 or more resets the run.
        if (currentScore < 70) {
            lowQualityCount++;
            if (lowQualityCount >= 5) {
                lowQualityCount = 0;
                return true;
            }
        } else {
            lowQualityCount = 0;
        }

        // A call that fires on low quality returns before this point, so the latency baseline is
        // left unchanged on that call.
        if (lastLatency > 0) {
            long currentLatency = getCurrentLatency();
            // A rise of more than 1000 ms over the last recorded latency fires once; the new
            // latency becomes the baseline for the next call.
            if (currentLatency - lastLatency > 1000) {
                lastLatency = currentLatency;
                return true;
            }
        }

        // The baseline follows every call, so a steady climb of 900 ms per call never crosses the
        // 1000 ms step.
        lastLatency = getCurrentLatency();

        return false;
    }

    /**
     * 检查是否触发
     */
    public final boolean isServerStatusTriggered() {
        // When both counters are at 3 or more, only unreachableCount is zeroed here, and
        // errorCount fires on the next call.
        if (unreachableCount >= 3) {
            unreachableCount = 0;
            return true;
        }

        if (errorCount >= 3) {
            errorCount = 0;
            return true;
        }

        return false;
    }

    /**
     * 检查是否触发
     */
    public final boolean isTimeConditionTriggered() {
        // The two windows are 7,200,000 ms and 1,800,000 ms. lastFullRefreshTime is set only by
        // updateServerList, so once two hours pass every call returns true until the list is
        // updated again.
        long currentTime = System.currentTimeMillis();

        // 检查是否超过2小时
        if (lastFullRefreshTime.get() > 0 &&
                currentTime - lastFullRefreshTime.get() > 2 * 60 * 60 * 1000) {
            return true;
        }

        // 检查是否超过30分钟
        if (lastCheckTime.get() > 0 &&
                currentTime - lastCheckTime.get() > 30 * 60 * 1000) {
            // Moving the stamp forward makes the 30-minute condition fire at most once per window.
            lastCheckTime.set(currentTime);
            return true;
        }

        return false;
    }

    /**
     * 服务器质量数据类
     * 记录单个服务器的质量信息
     */
    public static class ServerQualityData {
        public final String serverId;
        public long latency;
        public boolean available;
        public long lastUpdateTime;
        public int penaltyCount;
        public int successCount;

        public ServerQualityData(IMServerEndpoint endpoint) {
            this.serverId = endpoint.getServerId();
            // Starts from the latency reported on the endpoint until a successful ping replaces
            // it.
            this.latency = endpoint.getLatency();
            this.available = false; // 初始状态设为不可用
            this.lastUpdateTime = System.currentTimeMillis();
            this.penaltyCount = 0;
            this.successCount = 0;
        }

        public String getServerId() { return serverId; }
        public long getLatency() { return latency; }
        public boolean isAvailable() { return available; }

        /**
         * An unavailable server always scores 0. Otherwise, at 850 ms with 2 penalties and 6
         * successes, the score is 100 - (850-600)/10 - 10 + 3 = 68.
         */
        public int getScore() {
            if (!available) return 0;

            // 基础评分 100分
            int score = 100;
            if (latency > 600) {
                // 减去超出600ms部分，每10ms扣1分
                score -= (int)((latency - 600) / 10);
            }

            // 惩罚因子：每次惩罚减少5分
            if (penaltyCount > 0) {
                score -= penaltyCount * 5;
            }

            // 成功因子：成功次数超过3次，加分
            if (successCount > 3) {
                // Because of the clamp below, this bonus only offsets latency or penalty
                // deductions and never pushes the score past 100.
                score += Math.min(10, successCount - 3); // 最多加10分
            }

            return Math.max(0, Math.min(100, score));
        }
    }
}
