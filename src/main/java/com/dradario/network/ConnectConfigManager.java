/*
 * Builds a per-app connection configuration by resolving navigation nodes for a region, fetching
 * the IM server list, racing HTTP and then TCP endpoints, and caching the winning pair in MMKV.
 * buildConnectConfig drives the steps. executeRacingAndBuildResultWithRetry adds one outer retry
 * that clears the app's cache and refetches a forced-fresh server list. Inside it,
 * raceIMServersWithRetry runs up to three rounds with jittered exponential backoff. One
 * ConnectErrorEntity is created per build and passed through the steps, which append failures and
 * set error-type and sub-module codes on it. Region comes from an IP check, then the default
 * locale, then "US"; backoff sleeps block the calling thread.
 */
package com.dradario.network;

import android.text.TextUtils;

import com.blankj.utilcode.util.GsonUtils;
import com.dradario.network.entity.ConnectConfigEntity;
import com.dradario.network.entity.ConnectErrorEntity;
import com.dradario.network.entity.IMServerListEntity;
import com.dradario.network.entity.NavigationNodeEntity;
import com.dradario.network.entity.RaceHttpResultEntity;
import com.dradario.network.entity.RaceTcpResultEntity;
import com.dradario.network.exception.ConnectException;
import com.dradario.network.quality.NetworkQualityDetectorImpl;
import com.dradario.network.race.RaceWithHttp;
import com.dradario.network.race.RaceWithTcp;
import com.dradario.network.race.base.RaceFailure;
import com.dradario.network.util.Utils;
import com.logan.LoganHelper;
import com.logan.Logger;
import com.logan.RecordHelper;
import com.tencent.mmkv.MMKV;

import java.util.List;
import java.util.Locale;

/**
 * Lazily created shared entry point; it holds the MMKV handle and the updater, and delegates node
 * and server-list work to NavTcpConfigManager and IMServerListManager.
 */
public class ConnectConfigManager {

    /**
     * Written only by getInstance; reading it directly can give null before the first getInstance
     * call.
     */
    public static ConnectConfigManager instance;

    /**
     * success is true only when both the TCP and the HTTP result are non-null
     * with non-empty URLs.
     */
    public static class IMServiceRacingResult {
        public final RaceTcpResultEntity tcpResult;
        public final RaceHttpResultEntity httpResult;
        public final boolean success;

        public IMServiceRacingResult(RaceTcpResultEntity tcpResult, RaceHttpResultEntity httpResult, boolean success) {
            this.tcpResult = tcpResult;
            this.httpResult = httpResult;
            this.success = success;
        }

        public RaceHttpResultEntity getHttpResult() {
            return httpResult;
        }

        public RaceTcpResultEntity getTcpResult() {
            return tcpResult;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    /**
     * Started at the beginning of every buildConnectConfig call, including the forced rebuilds
     * from freshConnectConfig.
     */
    public final ConnectConfigUpdater updater = new ConnectConfigUpdater();

    /**
     * Opened on first use by getKvStore; other methods go through that getter rather than this
     * field so the store exists before they touch it.
     */
    public MMKV kvStore;

    /**
     * Double-checked lazy creation: the first null check skips locking once the instance exists,
     * and the second check inside the class lock stops two racing threads from each creating one.
     */
    public static ConnectConfigManager getInstance() {
        if (instance == null) {
            synchronized (ConnectConfigManager.class) {
                if (instance == null) {
                    instance = new ConnectConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * Called only after a successful race, before the config is cached, so upload targets change
     * only when a usable server pair was found. A null list, navigation meta or config is a silent
     * no-op.
     */
    public final void applyNavigationUrls(IMServerListEntity imServerList) {
        if (imServerList == null ||
                imServerList.getNavigationMeta() == null ||
                imServerList.getNavigationMeta().getConfig() == null) {
            return;
        }

        IMServerListEntity.NavigationConfig config = imServerList.getNavigationMeta().getConfig();

        String loganUrl = null;
        String sentryUrl = null;
        // Only the first entry of each list is used; the rest are ignored.
        if (config.getLoganUrls() != null && !config.getLoganUrls().isEmpty()) {
            loganUrl = config.getLoganUrls().get(0);
        }
        if (config.getSentryUrls() != null && !config.getSentryUrls().isEmpty()) {
            sentryUrl = config.getSentryUrls().get(0);
        }

        // Empty strings are skipped like nulls, and each update has its own try so a Logan failure
        // does not stop the Sentry DSN update.
        if (!TextUtils.isEmpty(loganUrl)) {
            try {
                LoganHelper.updateUploadUrl(loganUrl);
                Logger.info("NetWork->ConnectConfigManager", "Logan URL updated: " + loganUrl);
            } catch (Exception e) {
                Logger.warn("NetWork->ConnectConfigManager", "Failed to update Logan config: " + e.getMessage());
            }
        }

        // Failures here are only logged; the method never throws to the racing flow.
        if (!TextUtils.isEmpty(sentryUrl)) {
            try {
                RecordHelper.updateDsn(sentryUrl);
                Logger.info("NetWork->ConnectConfigManager", "Sentry DSN updated: " + sentryUrl);
            } catch (Exception e) {
                Logger.warn("NetWork->ConnectConfigManager", "Failed to update Record config: " + e.getMessage());
            }
        }
    }

    /**
     * Exponential delay, capped, then multiplied by a random factor in [1, 1 + jitterFactor). With
     * the racing values base 50, multiplier 1.5 and jitter 0.2: attempt 1 gives 50 and a result in
     * 50..59, attempt 2 gives 75 and 75..89. Because jitter is applied after the cap, the result
     * can reach maxDelayMs * (1 + jitterFactor), up to 1199 for a cap of 1000.
     */
    public final long calculateBackoffDelay(int attempt, long baseDelayMs, long maxDelayMs, double multiplier, double jitterFactor) {
        // 计算基础延迟 (指数退避)
        double delay = baseDelayMs * Math.pow(multiplier, attempt - 1);

        // 限制最大延迟
        long delayCapped = (long) Math.min(delay, maxDelayMs);

        // 添加随机抖动
        double jitter = (Math.random() * jitterFactor) + 1.0;
        // Casting to long truncates, so a factor just under 1.2 on 50 still yields 59.
        long finalDelay = (long) (delayCapped * jitter);

        // The value logged as baseDelay is the uncapped exponential delay, not baseDelayMs.
        Logger.info("NetWork->ConnectConfigManager", "calculateBackoffDelay, attempt=" + attempt + ", baseDelay=" + delay + ", maxDelay=" + maxDelayMs + ", finalDelay=" + finalDelay);

        return finalDelay;
    }

    /**
     * Wipes the whole MMKV store, not just connect-config keys, and every app's cached server
     * list.
     */
    public void clearConnectCache() {
        Logger.important("NetWork->ConnectConfigManager", "clearConnectCache");
        clearConnectConfigCache();
        IMServerListManager.getInstance().clearAllCache();
    }

    /**
     * Narrow variant: removes only this app's cached config key and server-list cache; the retry
     * path and freshConnectConfig use it before refetching.
     */
    public void clearConnectCacheForApp(String appId) {
        Logger.important("NetWork->ConnectConfigManager", "clearConnectCache, appId=" + appId);
        updateConnectConfigCache(appId, null);
        IMServerListManager.getInstance().clearCache(appId);
    }

    /**
     * Synchronized on this manager, like updateConnectConfigCache, so a clear cannot interleave
     * with a cache write.
     */
    public final synchronized void clearConnectConfigCache() {
        try {
            // clearAll empties the persisted store; clearMemoryCache then drops MMKV's in-memory
            // copy. Exceptions are logged and swallowed.
            getKvStore().clearAll();
            getKvStore().clearMemoryCache();
            Logger.info("NetWork->ConnectConfigManager", "clearConnectConfigCache success");
        } catch (Exception e) {
            Logger.error("NetWork->ConnectConfigManager", "clearConnectConfigCache failed, e=" + e);
        }
    }

    /**
     * Falls through IP check, then locale, then the fixed default; each step's exception is caught
     * so a failure only moves on to the next step.
     */
    public final String detectRegion() {
        try {
            // 方案1: 基于IP归属地判断
            String region = detectRegionByIp();
            if (region != null) {
                Logger.info("NetWork->ConnectConfigManager", "detectRegion by IP: " + region);
                return region;
            }
        } catch (Exception e) {
            Logger.error("NetWork->ConnectConfigManager", "detectRegion by IP failed, e=" + e);
        }

        // Reached when the IP check returned null, which is every case other than a positive China
        // result.
        try {
            // 方案2: 基于语言设置判断
            String region = detectRegionByLanguage();
            if (region != null) {
                Logger.info("NetWork->ConnectConfigManager", "detectRegion by language: " + region);
                return region;
            }
        } catch (Exception e) {
            Logger.error("NetWork->ConnectConfigManager", "detectRegion by language failed, e=" + e);
        }

        // 默认方案
        Logger.info("NetWork->ConnectConfigManager", "detectRegion default: US");
        // Result for any locale not mapped by detectRegionByLanguage, for example English with
        // country "IN".
        return "US";
    }

    /**
     * Returns "CN" when the check reports China. Otherwise it returns null, including when the
     * check throws, so detectRegion goes on to the language step.
     */
    public final String detectRegionByIp() {
        // 检测IP归属地
        try {
            boolean isInCN = Utils.isInChina();
            if (isInCN) {
                return "CN";
            }
        } catch (Exception e) {
            Logger.error("NetWork->ConnectConfigManager", "detectRegion by ip failed, e=" + e);
        }

        return null;
    }

    /**
     * Maps the default Locale to a region code, or null when no rule matches. Language is checked
     * first, with the country used only for English.
     */
    public final String detectRegionByLanguage() {
        // 检测语言设置和国家
        try {
            String language = Locale.getDefault().getLanguage();
            String country = Locale.getDefault().getCountry();

            // 基于语言和国家的启发式判断
            if ("zh".equals(language)) {
                // Any Chinese locale maps to CN regardless of country.
                return "CN";
            } else if ("en".equals(language)) {
                // 英语用户，根据国家进一步细分
                if ("US".equals(country)) {
                    return "US";
                } else if ("GB".equals(country) || "AU".equals(country) || "CA".equals(country)) {
                    // English with a country other than US, GB, AU or CA is not returned here and
                    // falls through to the checks below, which do not list "en", so the method
                    // returns null.
                    return "EU"; // 主要英语地区归类为EU
                }
            }
            // Reached for non-English locales and for English locales with unmatched countries.
            if ("de".equals(language) || "fr".equals(language) ||
                    "es".equals(language) || "it".equals(language) || "ru".equals(language)) {
                return "EU"; // 主要欧洲语言
            } else if ("ja".equals(language) || "ko".equals(language) ||
                    "th".equals(language) || "vi".equals(language) || "id".equals(language)) {
                return "AP"; // 主要亚太语言
            }

        } catch (Exception e) {
            Logger.error("NetWork->ConnectConfigManager", "detectRegionByLanguage failed, e=" + e);
        }

        // Null tells detectRegion to use its "US" default.
        return null;
    }

    /**
     * Entry with the outer retry counter at zero, so one navigation refresh is allowed before
     * failing.
     */
    public final ConnectConfigEntity executeRacingAndBuildResult(String appId,
                                                                 IMServerListEntity imServerList,
                                                                 ConnectErrorEntity errorEntity,
                                                                 String region) {
        return executeRacingAndBuildResultWithRetry(appId, imServerList, errorEntity, region, 0);
    }

    /**
     * Runs the inner racing, which itself tries up to three rounds. On failure at attempt 0 it
     * clears the app cache, fetches nodes and a forced-fresh server list, and recurses with
     * attempt 1. A second failure throws, so there are at most two outer passes and six race
     * rounds. On success it builds the config, applies navigation URLs and caches the result.
     */
    public final ConnectConfigEntity executeRacingAndBuildResultWithRetry(String appId,
                                                                         IMServerListEntity imServerList,
                                                                         ConnectErrorEntity errorEntity,
                                                                         String region,
                                                                         int retryAttempt) {
        try {
            Logger.info("NetWork->ConnectConfigManager", "executeRacingAndBuildResultWithRetry, step1: IM server racing, attempt=" + (retryAttempt + 1));
            IMServiceRacingResult racingResult = raceIMServers(appId, imServerList, errorEntity);

            // A null result comes from an interrupted backoff sleep and is handled like a failed
            // race, so it also triggers the navigation refresh.
            if (racingResult != null && racingResult.isSuccess()) {
                RaceTcpResultEntity tcpResult = racingResult.getTcpResult();
                RaceHttpResultEntity httpResult = racingResult.getHttpResult();

                ConnectConfigEntity connectConfig = new ConnectConfigEntity();
                connectConfig.setRacTcpResult(tcpResult);
                connectConfig.setRacHttpResult(httpResult);
                connectConfig.setImServerList(imServerList);
                // The config carries the same error-code builder that racing just updated with the
                // sub-module classification.
                connectConfig.setErrorCodeBuilder(errorEntity.getErrorCodeBuilder());

                // Navigation URLs are applied from the list that actually won, which after a retry
                // is the fresh list.
                applyNavigationUrls(imServerList);

                // Persisted before returning, so a cache write failure is only logged and does not
                // fail the connect.
                updateConnectConfigCache(appId, connectConfig);

                Logger.info("NetWork->ConnectConfigManager", "Racing SUCCESS: " + "TCP=" + tcpResult.getUrl() + ", HTTP=" + (httpResult != null ? httpResult.getUrl() : "null"));

                return connectConfig;
            } else {
                Logger.error("NetWork->ConnectConfigManager", "executeRacingAndBuildResultWithRetry, IM server racing failed, attempt=" + (retryAttempt + 1));

                // Caps the outer retry at one refresh; from attempt 1 on, a failed race ends the
                // flow.
                if (retryAttempt >= 1) {
                    Logger.error("NetWork->ConnectConfigManager", "executeRacingAndBuildResultWithRetry, all retries exhausted, IM server racing failed");
                    throw new ConnectException("IM server racing failed after all retries", errorEntity);
                }

                Logger.info("NetWork->ConnectConfigManager", "executeRacingAndBuildResultWithRetry, retry with fresh navigation config, attempt=" + (retryAttempt + 1));

                // Drops the stale cached config and server list first, so the refetch below cannot
                // return the same cached list.
                clearConnectCacheForApp(appId);

                List<NavigationNodeEntity> navigationNodes = getNavigationNodes(region, errorEntity);
                if (navigationNodes == null || navigationNodes.isEmpty()) {
                    Logger.error("NetWork->ConnectConfigManager", "executeRacingAndBuildResultWithRetry, failed to get fresh navigation nodes");
                    throw new ConnectException("Failed to get fresh navigation nodes", errorEntity);
                }

                // forceFresh is passed as true here whatever the caller originally requested.
                IMServerListEntity freshImServerList = getOrFreshIMServerList(appId, navigationNodes, region, true, errorEntity);
                if (freshImServerList == null) {
                    Logger.error("NetWork->ConnectConfigManager", "executeRacingAndBuildResultWithRetry, failed to get fresh IM server list");
                    throw new ConnectException("Failed to get fresh IM server list", errorEntity);
                }

                // Recursion carries the same errorEntity, so failures from both passes accumulate
                // in one place.
                return executeRacingAndBuildResultWithRetry(appId, freshImServerList, errorEntity, region, retryAttempt + 1);
            }
        } catch (ConnectException e) {
            Logger.error("NetWork->ConnectConfigManager", "executeRacingAndBuildResultWithRetry failed, appId=" + appId + ", attempt=" + (retryAttempt + 1) + ", e=" + e.getMessage());
            // ConnectExceptions thrown above, including from the recursive call, are rethrown
            // unchanged and logged once more at each level.
            throw e;
        } catch (Exception e) {
            Logger.error("NetWork->ConnectConfigManager", "executeRacingAndBuildResultWithRetry unexpected error, appId=" + appId + ", attempt=" + (retryAttempt + 1) + ", e=" + e);
            // Any other exception is wrapped with error type "20", replacing whatever type racing
            // had set.
            errorEntity.getErrorCodeBuilder().withInitializationErrorType("20");
            throw new ConnectException("Unexpected error: " + e.getMessage(), errorEntity);
        }
    }

    /**
     * The flag only appears in the log; the build always runs with forceFresh true and no supplied
     * list, after this app's cache entries are cleared.
     */
    public ConnectConfigEntity freshConnectConfig(String appId, String region, boolean forceRefreshNavigation) {
        Logger.important("NetWork->ConnectConfigManager", "freshConnectConfig, appId=" + appId + ", region=" + region + ", freshByUpdater=" + forceRefreshNavigation);
        clearConnectCacheForApp(appId);
        // Passing null makes buildConnectConfig fetch navigation nodes and the server list before
        // racing.
        return buildConnectConfig(appId, region, null, true);
    }

    /**
     * Returns a one-character classification: "0" without a TCP winner or list, "8" or "9" for a
     * fallback endpoint (CN or other region), otherwise "3" when the prefix is "6" and "1" for
     * every other prefix.
     */
    public final String classifyErrorCode(RaceTcpResultEntity tcpResult, IMServerListEntity imServerList, ConnectErrorEntity connectError) {
        // connectError is not checked for null here; it is read only on the non-fallback path.
        if (tcpResult == null || imServerList == null) {
            return "0";
        }

        String tcpUrl = tcpResult.getUrl();
        if (TextUtils.isEmpty(tcpUrl)) {
            return "0";
        }

        // Region is detected again here, so it can differ from the region the build was started
        // with.
        String currentRegion = detectRegion();

        // Matching is against the fallback list for this freshly detected region.
        boolean isFromFallback = isFromFallbackEndpoints(tcpUrl, currentRegion);
        if (isFromFallback) {
            if ("CN".equalsIgnoreCase(currentRegion)) {
                return "8";
            } else {
                return "9";
            }
        } else {
            String errorPrefix = getErrorCodePrefix(connectError);

            // Prefixes "5" and "4" give the same "1" as the final default; only "6" changes the
            // result.
            if ("5".equals(errorPrefix)) {
                return "1";
            } else if ("6".equals(errorPrefix)) {
                return "3";
            } else if ("4".equals(errorPrefix)) {
                return "1";
            }

            return "1";
        }
    }

    /**
     * Synchronized on the manager, and the inner MMKV class lock additionally serializes the open
     * with other code locking MMKV.class. MMKV must be initialized before the first call.
     */
    public final synchronized MMKV getKvStore() {
        if (kvStore == null) {
            synchronized (MMKV.class) {
                // All keys written by this class live in this one store, which
                // clearConnectConfigCache wipes entirely.
                kvStore = MMKV.mmkvWithID("KV_Network_V3");
            }
        }
        return kvStore;
    }

    /**
     * Region is detected on each call; a non-null list skips navigation and server-list fetching
     * and goes straight to racing.
     */
    public ConnectConfigEntity loadConnectConfig(String appId, IMServerListEntity imServerList, boolean forceFresh) {
        return buildConnectConfig(appId, detectRegion(), imServerList, forceFresh);
    }

    /**
     * Full build from navigation onward for the detected region.
     */
    public ConnectConfigEntity fetchConnectConfig(String appId, boolean forceFresh) {
        return buildConnectConfig(appId, detectRegion(), null, forceFresh);
    }

    /**
     * Orchestrates one build: navigation nodes (step 1) and server list (step 2) only when
     * imServerList is null, then racing with retries (step 3). forceFresh affects only the
     * server-list fetch. Every failure surfaces as a ConnectException carrying this call's error
     * entity; success returns a config whose TCP and HTTP winners both have URLs.
     */
    public ConnectConfigEntity buildConnectConfig(String appId, String region, IMServerListEntity imServerList, boolean forceFresh) {
        Logger.info("NetWork->ConnectConfigManager", "=== V3 ConnectConfig Start ===");
        Logger.important("NetWork->ConnectConfigManager", "AppId: " + appId + ", Region: " + region + ", ImServerList: " + imServerList + ", ForceFresh: " + forceFresh);

        // Runs on every build, before any network step, whether or not the build later succeeds.
        updater.start();

        // Fresh per call so codes and failure lists from earlier builds never leak into this one.
        ConnectErrorEntity connectError = new ConnectErrorEntity();

        try {
            // A supplied list is trusted as is; its server count is not checked here.
            if (imServerList == null) {
                Logger.info("NetWork->ConnectConfigManager", ">>> Step 1: DNS Resolution & Navigation Nodes");
                List<NavigationNodeEntity> navigationNodes = getNavigationNodes(region, connectError);
                if (navigationNodes == null || navigationNodes.isEmpty()) {
                    Logger.error("NetWork->ConnectConfigManager", "Step 1 FAILED: No navigation nodes available, errorCode=" + connectError.getErrorCodeBuilder().build());
                    throw new ConnectException("Failed to get navigation nodes", connectError);
                }
                Logger.info("NetWork->ConnectConfigManager", "Step 1 SUCCESS: Got " + navigationNodes.size() + " navigation nodes");

                Logger.info("NetWork->ConnectConfigManager", ">>> Step 2: IM Server List Fetching");
                // getOrFreshIMServerList returns null unless the list has at least one server, so
                // the size call in the success log below is on a non-empty list.
                imServerList = getOrFreshIMServerList(appId, navigationNodes, region, forceFresh, connectError);
                if (imServerList == null) {
                    Logger.error("NetWork->ConnectConfigManager", "Step 2 FAILED: No IM server list available, errorCode=" + connectError.getErrorCodeBuilder().build());
                    // Set again here even though getOrFreshIMServerList already set "00" on its
                    // own failures.
                    connectError.getErrorCodeBuilder().withInitializationErrorType("00");
                    throw new ConnectException("Failed to get IM server list", connectError);
                }
                Logger.info("NetWork->ConnectConfigManager", "Step 2 SUCCESS: Got " + imServerList.getImServers().size() + " IM servers");
            }

            Logger.info("NetWork->ConnectConfigManager", ">>> Step 3: Server Racing & Result Building");
            // This step throws its own ConnectException on failure and never returns null.
            ConnectConfigEntity connectConfig = executeRacingAndBuildResult(appId, imServerList, connectError, region);

            Logger.important("NetWork->ConnectConfigManager", "=== V3 ConnectConfig SUCCESS ===");
            Logger.important("NetWork->ConnectConfigManager", "TCP: " + (connectConfig.getRacTcpResult() != null ? connectConfig.getRacTcpResult().getUrl() : "null"));
            Logger.important("NetWork->ConnectConfigManager", "HTTP: " + (connectConfig.getRacHttpResult() != null ? connectConfig.getRacHttpResult().getUrl() : "null"));

            return connectConfig;
        } catch (ConnectException e) {
            Logger.error("NetWork->ConnectConfigManager", "V3 ConnectConfig FAILED，ErrorCode: " + connectError.getErrorCodeBuilder().build() + ", Message: " + e.getMessage());

            // Rethrown without wrapping so the error entity and message from the failing step
            // reach the caller.
            throw e;
        } catch (Exception e) {
            Logger.error("NetWork->ConnectConfigManager", "V3 ConnectConfig FAILED，EXCEPTION: " + e.getMessage());

            // Unexpected exceptions, such as a null from a supplied list's getImServers, are
            // wrapped with error type "00".
            connectError.getErrorCodeBuilder().withInitializationErrorType("00");
            throw new ConnectException("Unexpected error: " + e.getMessage(), connectError);
        }
    }

    /**
     * Takes the first character of the current sub-module code, but only when the code has at
     * least two characters; a single-character code such as "5" yields "0", as does null.
     */
    public final String getErrorCodePrefix(ConnectErrorEntity connectError) {
        String subModuleCode = connectError.getErrorCodeBuilder().getSubModuleCode();
        if (subModuleCode != null && subModuleCode.length() > 1) {
            return subModuleCode.substring(0, 1);
        }
        return "0";
    }

    /**
     * Returns a non-empty node list or null. Both the empty-result and exception cases set error
     * type "00"; only the exception case also records a RaceFailure in the OSS failure list.
     */
    public final List<NavigationNodeEntity> getNavigationNodes(String region, ConnectErrorEntity errorEntity) {
        Logger.info("NetWork->ConnectConfigManager", "getNavigationNodes, region=" + region);
        try {
            // Empty and null results are treated the same.
            List<NavigationNodeEntity> result = NavTcpConfigManager.getInstance().getNavigationNodes(region, errorEntity);
            if (result != null && !result.isEmpty()) {
                Logger.info("NetWork->ConnectConfigManager", "getNavigationNodes success, nodes count=" + result.size());
                return result;
            }
            Logger.error("NetWork->ConnectConfigManager", "getNavigationNodes failed, no nodes returned");
            errorEntity.getErrorCodeBuilder().withInitializationErrorType("00");
        } catch (Exception e) {
            Logger.error("NetWork->ConnectConfigManager", "getNavigationNodes exception, e=" + e);
            errorEntity.getOssFailure().add(new RaceFailure("NetWork->ConnectConfigManager", new RuntimeException("getNavigationNodes exception, e=" + e)));
            errorEntity.getErrorCodeBuilder().withInitializationErrorType("00");
        }

        return null;
    }

    /**
     * Same contract as getNavigationNodes: non-null only when the returned list has at least one
     * server, otherwise null with error type "00".
     */
    public final IMServerListEntity getOrFreshIMServerList(String appId, List<NavigationNodeEntity> navigationNodes, String region, boolean forceFresh, ConnectErrorEntity errorEntity) {
        Logger.info("NetWork->ConnectConfigManager", "getOrFreshIMServerList, appId=" + appId + ", forceFresh=" + forceFresh);
        try {
            IMServerListEntity result = IMServerListManager.getInstance().getOrFreshIMServerList(appId, navigationNodes, region, forceFresh, errorEntity);
            // A list whose server collection is null or empty counts as a failure even if the
            // entity itself is present.
            if (result != null && result.getImServers() != null && !result.getImServers().isEmpty()) {
                Logger.info("NetWork->ConnectConfigManager", "getOrFreshIMServerList success, servers count=" + result.getImServers().size());
                return result;
            }
            Logger.error("NetWork->ConnectConfigManager", "getOrFreshIMServerList failed, empty server list");
            errorEntity.getErrorCodeBuilder().withInitializationErrorType("00");
        } catch (Exception e) {
            Logger.error("NetWork->ConnectConfigManager", "getOrFreshIMServerList exception, e=" + e);
            errorEntity.getOssFailure().add(new RaceFailure("NetWork->ConnectConfigManager", new RuntimeException("getOrFreshIMServerList exception, e=" + e)));

            errorEntity.getErrorCodeBuilder().withInitializationErrorType("00");
        }

        return null;
    }

    /**
     * Starts the racing rounds at attempt 0 of 3.
     */
    public final IMServiceRacingResult raceIMServers(String appId, IMServerListEntity imServerList, ConnectErrorEntity errorEntity) {
        Logger.info("NetWork->ConnectConfigManager", "raceIMServers start, appId=" + appId);

        return raceIMServersWithRetry(appId, imServerList, errorEntity, 0);
    }

    /**
     * One round races HTTP first and runs TCP only if HTTP produced a URL, so a round can fail on
     * HTTP without touching TCP. Either failure hands off to retryRacingAfterFailure, which sleeps
     * and re-enters here until three rounds are used. Each retry reruns both races from the start.
     */
    public final IMServiceRacingResult raceIMServersWithRetry(String appId, IMServerListEntity imServerList, ConnectErrorEntity errorEntity, int retryAttempt) {
        Logger.info("NetWork->ConnectConfigManager", "raceIMServersWithRetry start, attempt=" + (retryAttempt + 1) + "/3, appId=" + appId);

        Logger.info("NetWork->ConnectConfigManager", "raceIMServersWithRetry step1: HTTP racing, attempt=" + (retryAttempt + 1));
        RaceHttpResultEntity httpResult = null;
        try {
            // A new racer is built each round from the same server list and error entity.
            httpResult = new RaceWithHttp(appId, imServerList, errorEntity).startRace();
        } catch (Exception e) {
            Logger.error("NetWork->ConnectConfigManager", "HTTP racing exception, e=" + e);
            // HTTP exceptions are recorded in the error entity's TCP failure list, alongside TCP
            // racing exceptions.
            errorEntity.getTcpFailure().add(new RaceFailure("NetWork->ConnectConfigManager", new RuntimeException("HTTP racing exception, attempt=" + (retryAttempt + 1) + ", e=" + e)));
        }

        // A result with an empty URL is a failure just like a null result or an exception.
        if (httpResult == null || TextUtils.isEmpty(httpResult.getUrl())) {
            Logger.warn("NetWork->ConnectConfigManager", "raceIMServersWithRetry failed, HTTP racing failed, attempt=" + (retryAttempt + 1) + ", httpResult=" + (httpResult != null ? httpResult.getUrl() : "null"));
            // Retry settings: 3 rounds, 50 ms base, 1000 ms cap, ×1.5 per attempt, up to 20%
            // jitter.
            return retryRacingAfterFailure("HTTP", httpResult, null, retryAttempt, 3, 50L, 1000L, 1.5, 0.2, appId, imServerList, errorEntity);
        }

        Logger.info("NetWork->ConnectConfigManager", "raceIMServersWithRetry step2: TCP racing, attempt=" + (retryAttempt + 1));
        RaceTcpResultEntity tcpResult = null;
        try {
            // Only reached with a usable HTTP winner in hand.
            tcpResult = new RaceWithTcp(appId, imServerList, errorEntity).startRace();
        } catch (Exception e) {
            Logger.error("NetWork->ConnectConfigManager", "TCP racing exception, e=" + e);
            errorEntity.getTcpFailure().add(new RaceFailure("NetWork->ConnectConfigManager", new RuntimeException("TCP racing exception, attempt=" + (retryAttempt + 1) + ", e=" + e)));
        }

        if (tcpResult == null || TextUtils.isEmpty(tcpResult.getUrl())) {
            Logger.warn("NetWork->ConnectConfigManager", "raceIMServersWithRetry failed, TCP racing failed, attempt=" + (retryAttempt + 1) + ", tcpResult=" + (tcpResult != null ? tcpResult.getUrl() : "null"));
            // Only the TCP result is passed on, so a failing TCP round drops the HTTP winner from
            // the returned result.
            return retryRacingAfterFailure("TCP", null, tcpResult, retryAttempt, 3, 50L, 1000L, 1.5, 0.2, appId, imServerList, errorEntity);
        }

        Logger.info("NetWork->ConnectConfigManager", "raceIMServersWithRetry success, attempt=" + (retryAttempt + 1) + ", httpWinner=" + httpResult.getUrl() + ", tcpWinner=" + tcpResult.getUrl());
        // The prefix is read before the sub-module is overwritten; classifyErrorCode reads the
        // same unchanged code.
        String errorPrefix = getErrorCodePrefix(errorEntity);
        String classification = classifyErrorCode(tcpResult, imServerList, errorEntity);

        // The new sub-module is prefix plus classification. For example, a current code starting
        // "6" with a non-fallback TCP winner gives "63", while a fallback winner in region CN
        // gives "68". The error type is then cleared because the round succeeded.
        errorEntity.getErrorCodeBuilder().withInitializationSubModule(errorPrefix + classification).clearInitializationErrorType();

        return new IMServiceRacingResult(tcpResult, httpResult, true);
    }

    /**
     * True when the TCP URL contains any non-empty fallback entry for the region as a substring;
     * an empty URL, a null or empty list, or an exception all give false.
     */
    public final boolean isFromFallbackEndpoints(String tcpUrl, String region) {
        if (TextUtils.isEmpty(tcpUrl)) {
            return false;
        }

        try {
            List<String> fallbackEndpoints = NavTcpConfigManager.getInstance().getFallbackEndpoints(region);
            if (fallbackEndpoints != null && !fallbackEndpoints.isEmpty()) {
                for (String fallback : fallbackEndpoints) {
                    // Substring matching: an entry "x" matches any URL containing "x", including a
                    // longer host name that merely contains it.
                    if (!TextUtils.isEmpty(fallback) && tcpUrl.contains(fallback)) {
                        Logger.info("NetWork->ConnectConfigManager", "isFromFallbackEndpoints, url=" + tcpUrl + " matches fallback=" + fallback);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("NetWork->ConnectConfigManager", "isFromFallbackEndpoints failed, url=" + tcpUrl + ", region=" + region + ", e=" + e);
        }

        return false;
    }

    /**
     * With maxAttempts 3, attempts 0 and 1 sleep and re-enter raceIMServersWithRetry with the next
     * attempt, while attempt 2 stops and returns a failed result. The delay is computed from
     * nextAttempt, so the first retry waits about 50..59 ms and the second about 75..89 ms.
     */
    public final IMServiceRacingResult retryRacingAfterFailure(String failureType,
                                                               RaceHttpResultEntity httpResult,
                                                               RaceTcpResultEntity tcpResult,
                                                               int retryAttempt,
                                                               int maxAttempts,
                                                               long delayMs,
                                                               long maxDelayMs,
                                                               double multiplier,
                                                               double jitterFactor,
                                                               String appId,
                                                               IMServerListEntity imServerList,
                                                               ConnectErrorEntity errorEntity) {
        // Continues while at least one of the maxAttempts rounds remains.
        if (retryAttempt < maxAttempts - 1) {
            int nextAttempt = retryAttempt + 1;
            // nextAttempt is at least 1, so the exponent in calculateBackoffDelay is never
            // negative.
            long delay = calculateBackoffDelay(nextAttempt, delayMs, maxDelayMs, multiplier, jitterFactor);

            Logger.info("NetWork->ConnectConfigManager", "raceIMServersWithRetry retry after " + failureType + " failure, delay=" + delay + "ms, attempt=" + nextAttempt);
            try {
                // Blocks the calling thread for the whole delay.
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and null returned; the outer retry treats null as
                // a failed race and goes on to refresh navigation.
                Thread.currentThread().interrupt();
                Logger.warn("NetWork->ConnectConfigManager", "raceIMServersWithRetry interrupted, attempt=" + nextAttempt);
                return null;
            }

            return raceIMServersWithRetry(appId, imServerList, errorEntity, nextAttempt);
        }

        Logger.error("NetWork->ConnectConfigManager", "raceIMServersWithRetry failed, all attempts exhausted after " + failureType + " failure, need to refresh navigation config, errorCode=" + errorEntity.getErrorCodeBuilder().build());

        // The type is filled only when none is set yet, so a type already set by the racers or
        // earlier steps is kept. HTTP failure gives "10", TCP failure gives "20".
        if ("".equals(errorEntity.getErrorCodeBuilder().getErrorTypeCode())) {
            if ("HTTP".equals(failureType)) {
                errorEntity.getErrorCodeBuilder().withInitializationErrorType("10");
            } else {
                errorEntity.getErrorCodeBuilder().withInitializationErrorType("20");
            }
        }

        // success is false, so executeRacingAndBuildResultWithRetry moves to its navigation
        // refresh or throws.
        return new IMServiceRacingResult(tcpResult, httpResult, false);
    }

    /**
     * Replaces any existing detector with a new one each call, then feeds it the given server
     * list; exceptions, including from obtaining the app context, are logged and swallowed.
     */
    public void startNetworkQualityDetection(IMServerListEntity imServerListEntity) {
        try {
            Logger.info("NetWork->ConnectConfigManager", ">>> Start NetworkQualityDetector");
            // Uses the application context from the Blankj utilities so the detector does not hold
            // an activity context.
            IMServerListManager.getInstance().setNetworkQualityDetector(new NetworkQualityDetectorImpl(com.blankj.utilcode.util.Utils.getApp().getApplicationContext()));

            if (IMServerListManager.getInstance().getNetworkQualityDetector() != null) {
                IMServerListManager.getInstance().getNetworkQualityDetector().updateServerList(imServerListEntity);
            }
        } catch (Exception e) {
            Logger.error("NetWork->ConnectConfigManager", "startNetworkQualityDetection exception, e=" + e);
        }
    }

    /**
     * Resets and detaches the current detector before dropping the reference. Safe to call when no
     * detector is set, since only the final set to null runs then.
     */
    public void stopNetworkQualityDetection() {
        if (IMServerListManager.getInstance().getNetworkQualityDetector() != null) {
            IMServerListManager.getInstance().getNetworkQualityDetector().resetDetection();
            // Registering null removes the listener so no callbacks arrive after the stop.
            IMServerListManager.getInstance().getNetworkQualityDetector().registerListener(null);
        }
        IMServerListManager.getInstance().setNetworkQualityDetector(null);
    }

    /**
     * An empty or null appId is ignored. A null entity deletes the app's entry, which is how
     * clearConnectCacheForApp clears it; write failures are logged and not thrown.
     */
    public final synchronized void updateConnectConfigCache(String appId, ConnectConfigEntity connectConfigEntity) {
        if (TextUtils.isEmpty(appId)) {
            return;
        }

        try {
            // The appId is appended with no separator, so appId "abc" uses key
            // "connect_config_v3abc".
            String key = "connect_config_v3" + appId;
            if (connectConfigEntity == null) {
                getKvStore().remove(key);
                Logger.info("NetWork->ConnectConfigManager", "updateConnectConfigCache, remove cache, appId=" + appId);
            } else {
                // Stored as Gson JSON of the whole entity, including the server list and
                // error-code builder.
                getKvStore().putString(key, GsonUtils.toJson(connectConfigEntity));
                Logger.info("NetWork->ConnectConfigManager", "updateConnectConfigCache, save cache, appId=" + appId);
            }
        } catch (Exception e) {
            Logger.error("NetWork->ConnectConfigManager", "updateConnectConfigCache failed, appId=" + appId + ", e=" + e);
        }
    }
}
