/*
 * getNavigationNodes adds two race tasks for each HTTPDNS service (one with the flag false, one
 * true) and runs them in one race capped at 15 seconds. The fastest result's IPs become nodes on
 * the navigation port. When no task wins, it returns an empty list, and getOrFreshIMServerList
 * then throws without sending a request. getFallbackEndpoints reads the region's row of the
 * fallback table.
 */
package com.dradario.network;

import com.dradario.network.entity.ConnectErrorEntity;
import com.dradario.network.entity.NavigationNodeEntity;
import com.dradario.network.race.RaceDNSTask;
import com.dradario.network.race.base.BaseRaceTask;
import com.dradario.network.race.base.EnhancedRaceResult;
import com.dradario.network.race.base.RaceExecutor;
import com.dradario.network.util.Utils;
import com.logan.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Navigation nodes of a region: the region's navigation domain is resolved by racing every
 * configured HTTPDNS service, over OkHttp and over Netty at once.
 */
public class NavTcpConfigManager {
    private static final String TAG = "NetWork->NavTcpConfigManager";
    private static final NavTcpConfigManager INSTANCE = new NavTcpConfigManager();

    public static NavTcpConfigManager getInstance() {
        return INSTANCE;
    }

    public List<NavigationNodeEntity> getNavigationNodes(String region, ConnectErrorEntity errorEntity) {
        // Region "CN" gives "nav-cn.dorlatra.test". Locale.ROOT keeps lowercasing independent of
        // the device locale, and a null region becomes "null".
        String domain = String.format(BuildConfig.NAVIGATION_DOMAIN, String.valueOf(region).toLowerCase(Locale.ROOT));
        List<BaseRaceTask<String[]>> tasks = new ArrayList<>();
        // Priority falls by one for each later service, and a service's two tasks share it: three
        // services give 3, 3, 2, 2, 1, 1.
        int priority = BuildConfig.HTTP_DNS_SERVICES.length;
        for (String[] service : BuildConfig.HTTP_DNS_SERVICES) {
            tasks.add(new RaceDNSTask(service[1], service[2], service[3], service[0], domain, false, priority, errorEntity));
            tasks.add(new RaceDNSTask(service[1], service[2], service[3], service[0], domain, true, priority, errorEntity));
            priority--;
        }
        // Failed tasks are recorded in the error entity's oss failure list, the same list
        // IMServerListManager adds to.
        EnhancedRaceResult<String[]> result = new RaceExecutor<>(TAG, tasks, 15L, TimeUnit.SECONDS, errorEntity.getOssFailure()).executeRace();
        List<NavigationNodeEntity> nodes = new ArrayList<>();
        if (result.getFastestResult() == null) {
            Logger.error(TAG, "getNavigationNodes failed, domain=" + domain + ", " + Utils.formatMetrics(TAG, result.getMetrics()));
            return nodes;
        }
        for (String ip : result.getFastestResult()) {
            nodes.add(new NavigationNodeEntity(ip, BuildConfig.NAVIGATION_PORT));
        }
        Logger.info(TAG, "getNavigationNodes, domain=" + domain + ", nodes=" + nodes);
        return nodes;
    }

    public List<String> getFallbackEndpoints(String region) {
        for (String[] entry : BuildConfig.FALLBACK_ENDPOINTS) {
            if (entry[0].equalsIgnoreCase(region)) {
                return Arrays.asList(entry).subList(1, entry.length);
            }
        }
        // An unknown or null region matches no row and gets an empty, modifiable list.
        return new ArrayList<>();
    }
}
