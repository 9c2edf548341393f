/*
 * getOrFreshIMServerList returns the cached list unless forced. Otherwise it asks the given
 * navigation nodes in order, and the first answer is cached and returned. Each failed node is
 * recorded in the caller's error entity before the next is tried. ConnectConfigUpdater walks the
 * cached app ids, so an app enters the periodic refresh once its first list is cached here.
 */
package com.dradario.network;

import com.blankj.utilcode.util.GsonUtils;
import com.dradario.network.entity.ConnectErrorEntity;
import com.dradario.network.entity.HttpDataEntity;
import com.dradario.network.entity.IMServerListEntity;
import com.dradario.network.entity.NavigationNodeEntity;
import com.dradario.network.quality.NetworkQualityDetector;
import com.dradario.network.race.base.RaceFailure;
import com.google.gson.reflect.TypeToken;
import com.logan.Logger;

import java.io.IOException;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The IM server list of each app, asked of the navigation nodes in turn and cached per app id.
 * It also holds the network-quality detector that watches the current list.
 */
public class IMServerListManager {
    private static final String TAG = "NetWork->IMServerListManager";
    private static final IMServerListManager INSTANCE = new IMServerListManager();

    /**
     * Concurrent so that the updater's thread and callers can read and write it together. A null
     * app id throws NullPointerException on get or put.
     */
    private final Map<String, IMServerListEntity> cache = new ConcurrentHashMap<>();
    private volatile NetworkQualityDetector networkQualityDetector;

    public static IMServerListManager getInstance() {
        return INSTANCE;
    }

    public void clearAllCache() {
        cache.clear();
    }

    /**
     * Null is skipped because ConcurrentHashMap.remove(null) throws.
     */
    public void clearCache(String appId) {
        if (appId != null) {
            cache.remove(appId);
        }
    }

    public List<String> getCachedAppIds() {
        // A copy, so apps cached or cleared afterwards do not change the list a caller is
        // iterating.
        return new ArrayList<>(cache.keySet());
    }

    public IMServerListEntity getOrFreshIMServerList(String appId, List<NavigationNodeEntity> navigationNodes, String region,
                                                     boolean forceFresh, ConnectErrorEntity errorEntity) throws IOException {
        IMServerListEntity cached = cache.get(appId);
        // With forceFresh, the cache is bypassed even when filled; if every node then fails, the
        // old entry stays, since put happens only on success.
        if (!forceFresh && cached != null) {
            Logger.info(TAG, "getOrFreshIMServerList from cache, appId=" + appId);
            return cached;
        }
        IOException last = null;
        // Nodes are tried in list order and the first success ends the loop. An empty list throws
        // at once, with a null cause.
        for (NavigationNodeEntity node : navigationNodes) {
            try {
                IMServerListEntity list = fetch(node, appId, region);
                cache.put(appId, list);
                return list;
            } catch (IOException e) {
                Logger.warn(TAG, "getOrFreshIMServerList failed, node=" + node + ", e=" + e);
                // errorEntity must be non-null whenever a node fails.
                errorEntity.getOssFailure().add(new RaceFailure(TAG, e));
                last = e;
            }
        }
        // Carries the last node's failure as its cause.
        throw new IOException("no navigation node gave the IM server list of appId=" + appId, last);
    }

    private IMServerListEntity fetch(NavigationNodeEntity node, String appId, String region) throws IOException {
        HttpUrl url = new HttpUrl.Builder().scheme("http").host(node.getIp()).port(node.getPort())
                .addPathSegments("nav/v1/imServerList").addQueryParameter("appId", appId)
                .addQueryParameter("region", region).build();
        // A new client for each fetch, so no connection is reused between nodes or calls.
        OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS);
        if (BuildConfig.USE_NO_PROXY) {
            // NO_PROXY sends the request straight to the node, ignoring any system proxy.
            builder.proxy(Proxy.NO_PROXY);
        }
        try (Response response = builder.build().newCall(new Request.Builder().url(url).get().build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("navigation request failed, response=" + response);
            }
            HttpDataEntity<IMServerListEntity> data = GsonUtils.fromJson(response.body().string(),
                    new TypeToken<HttpDataEntity<IMServerListEntity>>() {}.getType());
            // A code other than 200, or an answer with no data, becomes an IOException, so the
            // loop moves on to the next node.
            if (data == null || data.getCode() != 200 || data.getData() == null) {
                throw new IOException("navigation refused appId=" + appId + ": " + (data == null ? "empty answer" : data.getMsg()));
            }
            return data.getData();
        }
    }

    public NetworkQualityDetector getNetworkQualityDetector() {
        return networkQualityDetector;
    }

    public void setNetworkQualityDetector(NetworkQualityDetector networkQualityDetector) {
        this.networkQualityDetector = networkQualityDetector;
    }
}
