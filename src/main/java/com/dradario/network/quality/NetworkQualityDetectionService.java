/*
 * Periodically measures TCP handshake latency to each active IM server endpoint. After each round
 * it asks the detector whether to refresh the server list, rerun the HTTPDNS race or switch to a
 * better server, and posts the answer to the listener on the main thread. Control runs
 * startDetection, then startService or restartDetection, then scheduleNextDetection (50 s), then
 * performDetection. performPingDetectionAsync posts one pingServer per metric to the single worker
 * thread, and the last ping calls onDetectionCompleted, which checks exit conditions and schedules
 * the next round. The running, detecting and waitingForNetwork flags and the serverMetrics list
 * are shared by these steps, and getInstance keeps one process-wide instance.
 */
package com.dradario.network.quality;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.dradario.network.entity.ConnectErrorEntity;
import com.dradario.network.entity.IMServerListEntity;
import com.dradario.network.entity.IMServerListEntity.IMServerEndpoint;
import com.dradario.network.race.RaceTcpByECDHTask;
import com.logan.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 网络质量检测服务实现
 * 使用工作线程模型进行ping检查
 */
public class NetworkQualityDetectionService {

    /**
     * Assigned under instanceLock in getInstance; volatile so the unlocked first null check sees a
     * fully constructed instance.
     */
    public static volatile NetworkQualityDetectionService instance;
    public final static Object instanceLock = new Object();
    public final Context context;
    public volatile NetworkQualityDetector detector;
    /**
     * True from startService until stopDetection. Scheduling and detection check it first, so
     * clearing it ends the periodic chain at its next step.
     */
    public final AtomicBoolean running;
    /**
     * While set, performDetection returns at once, so only the checkNetworkAndResume chain stays
     * active until the network returns or detection is stopped.
     */
    public final AtomicBoolean waitingForNetwork; // 等待网络恢复标志
    /**
     * Covers a whole round, from performDetection until the last pingServer of that round reaches
     * onDetectionCompleted; a round that starts while it is set is skipped and rescheduled.
     */
    public final AtomicBoolean detecting; // 检测状态标志
    public final AtomicLong startTime;
    public final AtomicLong lastDetectionTime;
    /**
     * One entry per active endpoint of the current list. CopyOnWriteArrayList iteration works on a
     * snapshot, so the worker thread's loops do not throw if another thread clears the list
     * meanwhile.
     */
    public final List<ServerQualityMetrics> serverMetrics;
    // 未被使用的状态标志
    public final AtomicBoolean reservedFlag;
    public final AtomicBoolean spareFlag;
    public final AtomicBoolean backupFlag;

    /**
     * The last list accepted by startDetection; findEndpointById maps metrics back to endpoints
     * through it.
     */
    public IMServerListEntity serverList;
    public IMServerEndpoint selectedEndpoint;
    public NetworkQualityDetector.NetworkQualityListener listener;
    // 双工作线程模型 - 分离检测逻辑和通知处理
    public HandlerThread workerThread;       // 工作线程：处理检测请求
    public Handler workerHandler;           // 工作线程的Handler
    public Handler mainHandler;         // 主线程Handler，用于通知UI
    // 检测计数器
    public int sampleCount = 0;
    public int sampleIndex = 0;
    public int retryCount = 0;
    // 服务器列表hash码，用于检测列表变化
    public String serverListHash;


    /**
     * initializeService starts the worker thread right away; it lives as long as the instance, so
     * detection can start again after a stop.
     */
    public NetworkQualityDetectionService(Context context, NetworkQualityDetector detector) {
        this.context = context;
        this.detector = detector;
        this.running = new AtomicBoolean(false);
        this.waitingForNetwork = new AtomicBoolean(false); // 初始化网络等待标志
        this.detecting = new AtomicBoolean(false); // 初始化检测状态标志
        this.startTime = new AtomicLong(0);
        this.lastDetectionTime = new AtomicLong(0);
        this.serverMetrics = new CopyOnWriteArrayList<>();
        this.reservedFlag = new AtomicBoolean(false);
        this.spareFlag = new AtomicBoolean(false);
        this.backupFlag = new AtomicBoolean(false);

        initializeService();
    }

    /**
     * Only the first call's context is used. Every call installs its detector, so the rounds report
     * to the newest one.
     */
    public static NetworkQualityDetectionService getInstance(Context context, NetworkQualityDetector detector) {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new NetworkQualityDetectionService(context, detector);
                    Logger.debug("NetWork->NetworkQualityDetectionService", "getInstance: 创建网络质量检测服务单例实例");
                }
            }
        }
        instance.detector = detector;
        return instance;
    }

    /**
     * 设置监听器
     */
    public void setListener(NetworkQualityDetector.NetworkQualityListener listener) {
        this.listener = listener;
    }

    /**
     * 启动检测服务
     */
    public void startDetection(IMServerListEntity endpoints) {
        // A null or empty list is rejected before any state changes, so a running service keeps
        // its previous list and schedule.
        if (endpoints == null || endpoints.getImServers() == null || endpoints.getImServers().isEmpty()) {
            Logger.error("NetWork->NetworkQualityDetectionService", "startDetection: 服务器列表为空");
            return;
        }

        Logger.debug("NetWork->NetworkQualityDetectionService", "startDetection: 启动网络质量检测服务 - 服务器数量: " + endpoints.getImServers().size());

        // 检查服务器列表是否发生变化 - 如果变化才重置部分状态
        String newHash = computeServerListHash(endpoints);

        // serverListHash is null on first use and after cleanupService, so the first call after
        // creation or stopDetection always rebuilds the metrics, while an unchanged list keeps its
        // accumulated success and failure streaks.
        if (!newHash.equals(serverListHash)) {
            // 服务器列表发生变化，需要重新初始化
            Logger.debug("NetWork->NetworkQualityDetectionService", "startDetection: 检测到服务器列表变化，停止之前的检测并重新初始化");

            // 停止当前的检测
            stopCurrentDetection();

            // 清空以前的检测结果，准备重新检测
            clearPreviousResults();

            // 更新哈希值
            this.serverListHash = newHash;

            // 重新初始化服务器质量指标
            initializeServerMetrics(endpoints);
        }

        // 更新服务器列表
        this.serverList = endpoints;

        // 启动或重启检测服务
        if (!running.get()) {
            // startService does not measure immediately; the first round runs 50 seconds later.
            startService();
        } else {
            // 服务已在运行，重启检测循环
            restartDetection();
        }
    }

    /**
     * 启动服务
     */
    public final void startService() {
        // Makes repeated calls harmless by keeping a second call from posting a second detection
        // chain.
        if (running.get()) {
            return;
        }

        running.set(true);
        startTime.set(System.currentTimeMillis());
        // lastDetectionTime starts at the start time and afterwards moves only when a round's exit
        // checks finish without an exception.
        lastDetectionTime.set(System.currentTimeMillis());

        scheduleNextDetection();
        Logger.debug("NetWork->NetworkQualityDetectionService", "startService: 网络质量检测服务已启动");
    }

    /**
     * 停止当前检测
     * 当服务器列表变化时使用，避免完全停止服务
     */
    public final void stopCurrentDetection() {
        Logger.debug("NetWork->NetworkQualityDetectionService", "stopCurrentDetection: 停止当前检测");

        // 清除所有待执行的检测任务；被清除的ping和网络重检不会再结束本轮，所以同时清除检测中和网络等待标志
        if (workerHandler != null) {
            workerHandler.removeCallbacksAndMessages(null);
        }
        detecting.set(false);
        waitingForNetwork.set(false);

        // 重置计数器以便重新开始计数，但不重置服务状态
        sampleCount = 0;
        sampleIndex = 0;
        retryCount = 0;
    }

    /**
     * 停止检测
     */
    public void stopDetection() {
        Logger.debug("NetWork->NetworkQualityDetectionService", "stopDetection: 停止网络质量检测服务");
        // A ping already executing on the worker thread can still finish its round, but
        // scheduleNextDetection then sees running false and posts nothing. The worker thread
        // itself stays alive for a later start.
        running.set(false);
        waitingForNetwork.set(false); // 重置网络等待标志
        detecting.set(false); // 重置检测状态标志
        cleanupService();
    }

    /**
     * 获取最佳可用服务器
     */
    public IMServerEndpoint getBestAvailableServer() {
        // Returns null once stopped, so callers get no stale choice after stopDetection, which
        // also empties the metrics.
        if (!running.get() || serverMetrics.isEmpty()) {
            Logger.debug("NetWork->NetworkQualityDetectionService", "getBestAvailableServer: 服务未运行或无质量数据");
            return null;
        }

        IMServerEndpoint bestEndpoint = null;
        // Starting at -1 means the first reachable server always wins, since calculateScore gives
        // reachable servers 0 to 100.
        int bestScore = -1;
        long bestLatency = Long.MAX_VALUE;

        for (ServerQualityMetrics metrics : serverMetrics) {
            if (!metrics.isReachable()) {
                continue;
            }

            // 计算服务质量评分
            int score = calculateScore(metrics);
            long latency = metrics.getLatency();

            // 使用比较逻辑：
            // 1. 首先比较质量分数（分数越高越好）
            // 2. 如果分数相同，则比较延迟（延迟越低越好）
            boolean isBetter = false;
            // Example: A scores 90 at 700 ms, B scores 90 at 650 ms and C scores 85 at 300 ms. A
            // is taken first, B replaces it on the latency tie-break, and C never wins because
            // score is compared before latency.
            if (score > bestScore) {
                // 当前服务器分数更高，更好
                isBetter = true;
            } else if (score == bestScore) {
                // 分数相同，比较延迟
                if (latency < bestLatency) {
                    // 当前服务器延迟更低，更好
                    isBetter = true;
                }
            }

            if (isBetter) {
                bestScore = score;
                bestLatency = latency;
                // 根据ID查找对应的endpoint，而不是直接转换
                bestEndpoint = findEndpointById(metrics.getServerId());
            }
        }

        if (bestEndpoint != null) {
            Logger.debug("NetWork->NetworkQualityDetectionService", "getBestAvailableServer: 当前最佳服务器 - " + bestEndpoint.getServerId()
                    + ", 质量评分: " + bestScore + ", 延迟: " + bestLatency + "ms");
        } else {
            Logger.debug("NetWork->NetworkQualityDetectionService", "getBestAvailableServer: 未找到可用的最佳服务器");
        }

        return bestEndpoint;
    }

    /**
     * 安排下一次检测 - ping检测始终异步执行
     */
    public final void scheduleNextDetection() {
        // This early return ends the periodic chain after stopDetection.
        if (!running.get()) {
            return;
        }
        // 50秒后进行下一次检测
        workerHandler.postDelayed(this::performDetection, 50000);
    }

    /**
     * 执行网络质量检测
     * ping检测始终异步执行，不阻塞线程
     */
    public final void performDetection() {
        // Returning while waitingForNetwork is set keeps a stray scheduled round from starting a
        // second checkNetworkAndResume chain.
        if (!running.get() || waitingForNetwork.get()) {
            return;
        }

        // 检查网络连接
        if (!isNetworkAvailable()) {
            Logger.debug("NetWork->NetworkQualityDetectionService", "performDetection: 无网络连接，暂停检测");
            // The flag is set before the recheck is posted; checkNetworkAndResume clears it and
            // posts a new performDetection once connectivity returns.
            waitingForNetwork.set(true);
            // 2秒后重新检查网络状态
            workerHandler.postDelayed(this::checkNetworkAndResume, 2000);
            return;
        }

        if (serverList == null || serverList.getImServers() == null || serverList.getImServers().isEmpty()) {
            Logger.error("NetWork->NetworkQualityDetectionService", "performDetection: 服务器列表为空");
            // An empty list does not stop the service; it only waits for the next 50-second slot.
            scheduleNextDetection();
            return;
        }

        // 检查是否正在检测中
        // 如果当前正在检测中，跳过本次检测
        if (detecting.get()) {
            Logger.debug("NetWork->NetworkQualityDetectionService", "performDetection: 检测正在进行中，跳过本次检测");
            // A round still waiting for its pings is left alone, and this call only books another
            // attempt 50 seconds later.
            scheduleNextDetection();
            return;
        }

        // 执行检测 - ping检测完全异步
        Logger.debug("NetWork->NetworkQualityDetectionService", "performDetection: 开始执行网络质量检测 - 服务器数量: " + serverList.getImServers().size());

        try {
            // 标记开始检测
            detecting.set(true);

            // 异步执行检测，在方法内部管理计数器
            performPingDetectionAsync();

        } catch (Exception e) {
            // 发生异常时安排下一次检测
            Logger.error("NetWork->NetworkQualityDetectionService", "performDetection: 检测过程中发生异常 - " + e.getMessage());

            // 标记检测结束
            detecting.set(false);
            scheduleNextDetection();
        }
    }

    /**
     * 异步执行ping检测 - 使用原子计数器管理完成状态
     */
    public final void performPingDetectionAsync() {
        // Metrics can be empty even with a non-empty server list when no endpoint is active; the
        // round then ends at once.
        if (serverMetrics.isEmpty()) {
            Logger.debug("NetWork->NetworkQualityDetectionService", "performPingDetectionAsync: 没有服务器需要检测");
            // 标记检测结束
            detecting.set(false);
            scheduleNextDetection();
            return;
        }

        Logger.debug("NetWork->NetworkQualityDetectionService", "performPingDetectionAsync: 开始检测 " + serverMetrics.size() + " 个服务器");

        // 使用原子计数器跟踪完成任务数
        final AtomicInteger completedTasks = new AtomicInteger(0);
        // Fixed before posting; each pingServer compares its completion count against it.
        final int totalServers = serverMetrics.size();

        for (ServerQualityMetrics metrics : serverMetrics) {
            // All pings go to the same single worker thread, so they run one after another rather
            // than in parallel, and the counter only has to recognise the last one.
            workerHandler.post(() -> pingServer(metrics, completedTasks, totalServers));
        }
    }

    /**
     * 检查网络是否恢复，恢复后继续检测
     */
    public final void checkNetworkAndResume() {
        // The first check comes 2 seconds after the network is lost and later ones every 10
        // seconds, until the network returns or the chain is removed.
        if (isNetworkAvailable()) {
            Logger.debug("NetWork->NetworkQualityDetectionService", "checkNetworkAndResume: 网络已恢复，继续检测");
            waitingForNetwork.set(false);
            // Detection resumes immediately instead of after the usual 50 seconds.
            workerHandler.post(this::performDetection);
        } else {
            Logger.debug("NetWork->NetworkQualityDetectionService", "checkNetworkAndResume: 网络仍未恢复，继续等待");
            workerHandler.postDelayed(this::checkNetworkAndResume, 10000);
        }
    }

    /**
     * 计算服务评分（0-100）
     */
    public final int calculateScore(ServerQualityMetrics metrics) {
        // Unreachable servers get -1, below the 0 to 100 range that reachable servers are clamped
        // to.
        if (!metrics.isReachable()) {
            return -1; // 不可达，返回无效分数
        }

        int baseScore = 100;
        long latency = metrics.getLatency();

        // 应用延迟惩罚
        if (latency > 600) {
            // Integer division, so each full 10 ms above 600 costs one point; for example, 845 ms
            // gives (845-600)/10 = 24.
            int penaltyScore = (int) ((latency - 600) / 10);
            baseScore -= penaltyScore;
        }

        // 应用连续失败惩罚
        if (metrics.getConsecutiveFailures() > 0) {
            baseScore -= metrics.getConsecutiveFailures() * 5;
        }

        // 应用稳定性加分
        if (metrics.getConsecutiveSuccesses() > 3) {
            // 给稳定的服务器加分
            baseScore += Math.min(10, metrics.getConsecutiveSuccesses() - 3);
        }

        // Clamp examples: 2000 ms gives 100-140 = -40, returned as 0; 500 ms with 20 successes
        // gives 110, returned as 100.
        return Math.max(0, Math.min(100, baseScore));
    }

    /**
     * 检查退出条件
     */
    public final void checkExitConditions() {
        // 1. 检查IM服务器列表是否需要刷新
        if (detector.shouldRefreshServerList()) {
            // The three checks run in priority order and at most one is reported per round, so a
            // list refresh or HTTPDNS rerun request hides a better-server result in that round.
            Logger.debug("NetWork->NetworkQualityDetectionService", "checkExitConditions: 触发刷新IM服务器列表条件");
            if (listener != null) {
                // Posting to the main looper keeps the callback off the worker thread. The notify
                // method reads listener again there, so a listener cleared in between is not
                // called.
                mainHandler.post(this::notifyRefreshServerList);
            }
            return;
        }

        // 2. 检查是否需要重新HTTPDNS竞速
        if (detector.shouldRerunHttpDnsRace()) {
            Logger.debug("NetWork->NetworkQualityDetectionService", "checkExitConditions: 触发重新HTTPDNS竞速条件");
            if (listener != null) {
                // 通知外部需要刷新HTTPDNS服务器列表
                mainHandler.post(this::notifyRefreshHttpDns);
            }
            return;
        }

        // 3. 检查是否找到更好的服务器
        IMServerEndpoint betterServer = detector.findBetterServer();
        // Asked on the worker thread right after the round's pings were recorded, including
        // recordPingResult when the detector is a NetworkQualityDetectorImpl.
        if (betterServer != null) {
            Logger.debug("NetWork->NetworkQualityDetectionService", "checkExitConditions: 发现更优服务器 - " + betterServer.getServerId());
            if (listener != null) {
                // 在主线程中通知监听器，避免阻塞工作线程
                mainHandler.post(() -> notifyBetterServer(betterServer));
            }
        }
    }

    /**
     * 重新开始检测 - 用于服务器列表变化后重新初始化
     */
    public final void restartDetection() {
        // Used when the service is already running: pending work is dropped and the next round
        // comes a full 50 seconds later, so repeated startDetection calls keep pushing the next
        // round back even if the list did not change.
        Logger.debug("NetWork->NetworkQualityDetectionService", "restartDetection: 重新开始检测");

        // 停止当前检测
        stopCurrentDetection();

        // 重新安排检测
        scheduleNextDetection();
    }

    /**
     * 清理服务资源
     */
    public final void cleanupService() {
        // 移除所有待执行的任务
        if (workerHandler != null) {
            workerHandler.removeCallbacksAndMessages(null);
        }

        // 清空数据；下次启动时重新初始化质量指标
        serverMetrics.clear();
        // A null hash makes the next startDetection treat any list as changed.
        serverListHash = null;

        Logger.debug("NetWork->NetworkQualityDetectionService", "cleanupService: 网络质量检测服务资源已清理");
    }

    /**
     * 初始化服务
     */
    public final void initializeService() {
        // 创建工作线程和Handler，用于非阻塞检测
        workerThread = new HandlerThread("NetworkQualityDetection");
        // The thread has to be started before getLooper, which builds workerHandler.
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        // 主线程Handler，用于通知UI
        mainHandler = new Handler(Looper.getMainLooper());

        Logger.debug("NetWork->NetworkQualityDetectionService", "initializeService: 网络质量检测服务初始化完成");
    }

    /**
     * 初始化服务器质量指标
     */
    public final void initializeServerMetrics(IMServerListEntity endpoints) {
        serverMetrics.clear();

        if (endpoints != null && endpoints.getImServers() != null) {
            for (IMServerEndpoint endpoint : endpoints.getImServers()) {
                // Null and inactive endpoints get no metrics entry, so they are never pinged or
                // chosen, though they still count in computeServerListHash.
                if (endpoint != null && endpoint.isActive()) {
                    ServerQualityMetrics metrics = new ServerQualityMetrics(endpoint);
                    serverMetrics.add(metrics);
                }
            }
        }

        Logger.debug("NetWork->NetworkQualityDetectionService", "initializeServerMetrics: 初始化了 " + serverMetrics.size() + " 个服务器质量数据");
    }

    /**
     * 清除之前的检测结果
     * 当服务器列表变化时，重置所有检测相关数据而不销毁单例
     */
    public final void clearPreviousResults() {
        Logger.debug("NetWork->NetworkQualityDetectionService", "clearPreviousResults: 清除之前的检测结果");

        serverMetrics.clear();
        selectedEndpoint = null;
        // 注意：此处不重置 waitingForNetwork 标志，它由 stopCurrentDetection 连同被清除的网络重检一起清除
    }

    /**
     * 计算服务器列表的哈希值
     */
    public final String computeServerListHash(IMServerListEntity endpoints) {
        if (endpoints == null || endpoints.getImServers() == null) {
            return "";
        }
        // 使用服务器列表来计算hash
        StringBuilder hashBuilder = new StringBuilder();
        for (IMServerEndpoint endpoint : endpoints.getImServers()) {
            if (endpoint != null) {
                // Builds serverId:ip:port; for each endpoint in list order, so the same servers in
                // a different order give a different hash and trigger a full reset.
                hashBuilder.append(endpoint.getServerId()).append(":")
                        .append(endpoint.getIp()).append(":").append(endpoint.getPort()).append(";");
            }
        }
        // Only the String hashCode of the joined text is kept, as decimal text.
        return String.valueOf(hashBuilder.toString().hashCode());
    }

    /**
     * 查找服务器ID对应的endpoint
     */
    public final IMServerEndpoint findEndpointById(String serverId) {
        if (serverList == null || serverList.getImServers() == null) {
            return null;
        }

        for (IMServerEndpoint endpoint : serverList.getImServers()) {
            // Returns the first match, so with duplicate ids the earlier endpoint wins.
            if (endpoint != null && endpoint.getServerId().equals(serverId)) {
                return endpoint;
            }
        }
        return null;
    }


    /**
     * 检查网络是否可用
     */
    public final boolean isNetworkAvailable() {
        try {
            // Any failure, including a missing ConnectivityManager, counts as no network and sends
            // performDetection into the waiting path.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                return activeNetwork != null && activeNetwork.isConnected();
            }
        } catch (Exception e) {
            Logger.error("NetWork->NetworkQualityDetectionService", "isNetworkAvailable: 检查网络状态失败 - " + e.getMessage());
        }
        return false;
    }

    /**
     * 通知刷新服务器列表
     */
    public final void notifyRefreshServerList() {
        // Reads the field once into a local, so the null check and the call use the same listener.
        NetworkQualityDetector.NetworkQualityListener current = listener;
        if (current != null) {
            current.onServerListRefreshRequested();
        }
    }

    /**
     * 通知刷新HTTP DNS
     */
    public final void notifyRefreshHttpDns() {
        NetworkQualityDetector.NetworkQualityListener current = listener;
        if (current != null) {
            current.onHttpDnsRaceRequested();
        }
    }

    /**
     * 通知发现更好服务器
     */
    public final void notifyBetterServer(IMServerEndpoint endpoint) {
        NetworkQualityDetector.NetworkQualityListener current = listener;
        if (current != null) {
            current.onBetterServerFound(endpoint);
        }
    }


    /**
     * 通过TCP握手检测单个服务器的延迟和连通性
     */
    public final void pingServer(ServerQualityMetrics metrics, AtomicInteger completedTasks, int totalServers) {
        long latency = -1;
        boolean isSuccess = false;
        RaceTcpByECDHTask task;
        try {
            // Each ping runs a fresh RaceTcpByECDHTask against ip:port with its own new
            // ConnectErrorEntity, which is not kept afterwards.
            task = new RaceTcpByECDHTask("appId", metrics.getIp() + ":" + metrics.getPort(), 1, new ConnectErrorEntity());
            // Latency is wall-clock time around execute(), which returns its result directly on
            // the worker thread, so the next posted ping starts only after this one returns.
            long tcpStartTime = System.currentTimeMillis();
            if (null == task.execute()) {
                Logger.debug("NetWork->NetworkQualityDetectionService", "检测失败，结果为null tcp=" + metrics.getIp() + ":" + metrics.getPort());
            } else {
                latency = System.currentTimeMillis() - tcpStartTime;
            }
            // Success requires a positive latency: a null result or an exception leaves -1, and a
            // non-null result measured at 0 ms is also recorded as unreachable.
            isSuccess = latency > 0;
        } catch (Exception e) {
            Logger.debug("NetWork->NetworkQualityDetectionService", "检测失败 tcp=" + metrics.getIp() + ":" + metrics.getPort() + "  e=" + e);
        }
        // 记录结果
        metrics.recordResult(latency, isSuccess);
        // Only a NetworkQualityDetectorImpl is handed per-server results here; other detector
        // types do not get them from this method.
        if (detector instanceof NetworkQualityDetectorImpl) {
            ((NetworkQualityDetectorImpl) detector).recordPingResult(metrics.getServerId(), latency, isSuccess);
        }
        Logger.debug("NetWork->NetworkQualityDetectionService", "performPingDetectionAsync: 检测服务器 " + metrics.getServerId()
                + " 延迟: " + latency + "ms, 连通: " + (latency > 0));

        // 增加完成任务数，如果是最后一个任务则通知完成
        int completed = completedTasks.incrementAndGet();
        // Only the ping that brings the count to totalServers runs the completion step.
        if (completed >= totalServers) {
            // 检查是否需要重新刷新服务器列表或重新执行HTTPDNS竞速
            onDetectionCompleted();
        }
    }

    /**
     * 检测完成后处理方法
     * 在所有异步ping检测任务完成后被调用，集中处理退出条件检查
     */
    public final void onDetectionCompleted() {
        Logger.debug("NetWork->NetworkQualityDetectionService", "onDetectionCompleted: 所有服务器检测完成，开始检查跳出条件");

        // The finally block runs even if the detector throws, so detecting is cleared and the
        // periodic chain continues either way; lastDetectionTime is updated only when the checks
        // succeed.
        try {
            // 检查是否需要刷新服务器列表或重新执行HTTPDNS竞速
            checkExitConditions();

            // 更新最后检测时间
            lastDetectionTime.set(System.currentTimeMillis());

        } catch (Exception e) {
            Logger.error("NetWork->NetworkQualityDetectionService", "onDetectionCompleted: 检查跳出条件时发生异常 - " + e.getMessage());
        } finally {
            // 标记检测结束
            detecting.set(false);
            // 安排下一次检测
            scheduleNextDetection();
        }
    }

    /**
     * 服务质量指标类
     */
    public static class ServerQualityMetrics {
        /**
         * Holds one endpoint's address plus its rolling ping state, which recordResult updates
         * from pingServer on the worker thread.
         */
        public final String serverId;
        public final String ip;
        public final int port;
        public long latencyMs;
        public boolean reachable;
        public long lastCheckTime;
        public int consecutiveFailures;
        public int consecutiveSuccesses;

        public ServerQualityMetrics(IMServerEndpoint endpoint) {
            this.serverId = endpoint.getServerId();
            this.ip = endpoint.getIp();
            this.port = endpoint.getPort();
            // Latency starts from the endpoint's value but reachable starts false, so
            // getBestAvailableServer ignores the server until its first successful ping.
            this.latencyMs = endpoint.getLatency();
            this.reachable = false;
            this.lastCheckTime = System.currentTimeMillis();
            this.consecutiveFailures = 0;
            this.consecutiveSuccesses = 0;
        }

        public void recordResult(long latencyMs, boolean reachable) {
            this.latencyMs = latencyMs;
            this.reachable = reachable;
            this.lastCheckTime = System.currentTimeMillis();

            // The two streaks exclude each other, since a success zeroes failures and a failure
            // zeroes successes; for example, S, S, F, S leaves successes 1 and failures 0.
            if (reachable) {
                this.consecutiveSuccesses++;
                this.consecutiveFailures = 0;
            } else {
                this.consecutiveFailures++;
                this.consecutiveSuccesses = 0;
            }
        }

        // Getters
        public String getServerId() {
            return serverId;
        }

        public String getIp() {
            return ip;
        }

        public int getPort() {
            return port;
        }

        public long getLatency() {
            return latencyMs;
        }

        public boolean isReachable() {
            return reachable;
        }

        public int getConsecutiveFailures() {
            return consecutiveFailures;
        }

        public int getConsecutiveSuccesses() {
            return consecutiveSuccesses;
        }
    }
}
