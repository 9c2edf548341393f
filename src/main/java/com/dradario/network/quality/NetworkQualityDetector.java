package com.dradario.network.quality;

import com.dradario.network.entity.IMServerListEntity;

/**
 * 网络质量检测器接口
 */
public interface NetworkQualityDetector {
    /**
     * 更新IM服务器列表
     */
    void updateServerList(IMServerListEntity endpoints);

    /**
     * 获取当前最佳服务器
     */
    IMServerListEntity.IMServerEndpoint getBestEndpoint();

    /**
     * 注册网络质量监听器
     */
    void registerListener(NetworkQualityListener listener);

    /**
     * 重置检测状态
     */
    void resetDetection();

    /**
     * 检查是否启用网络质量监测
     */
    boolean isDetectionEnabled();

    /**
     * 查找更优的服务器
     *
     * @return 更优服务器端点，如果没有则返回null
     */
    IMServerListEntity.IMServerEndpoint findBetterServer();

    /**
     * 检查是否需要刷新服务器列表
     *
     * @return true: 需要刷新，false: 不需要刷新
     */
    boolean shouldRefreshServerList();

    /**
     * 检查是否需要重新执行HTTPDNS竞速
     *
     * @return true: 需要重新竞速，false: 不需要重新竞速
     */
    boolean shouldRerunHttpDnsRace();

    /**
     * 网络质量监听器接口
     */
    interface NetworkQualityListener {

        /**
         * 当找到更优服务器时调用
         */
        void onBetterServerFound(IMServerListEntity.IMServerEndpoint newEndpoint);

        /**
         * 当需要刷新IM服务器列表时调用
         */
        void onServerListRefreshRequested();

        /**
         * 当需要重新执行HTTPDNS竞速时调用
         */
        void onHttpDnsRaceRequested();
    }
}
