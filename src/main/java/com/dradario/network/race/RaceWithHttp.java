/*
 * Picks one HTTP server by racing the active endpoints of an IMServerListEntity, one weight group
 * at a time. startRace() prepares the HTTPS certificate and groups the active endpoints by weight,
 * highest first. For each group it runs one RaceHttpTask per endpoint through a RaceExecutor with
 * a 10 second limit. The first group that yields a result wins, and lower-weight groups are not
 * tried. The winning result also carries the ip:port list of every active endpoint. Failures and
 * the initialization error type are written into the shared ConnectErrorEntity, which each task
 * also receives.
 */
package com.dradario.network.race;

import com.dradario.network.entity.ConnectErrorEntity;
import com.dradario.network.entity.IMServerListEntity;
import com.dradario.network.entity.NetRaceEntity;
import com.dradario.network.entity.RaceHttpResultEntity;
import com.dradario.network.https.HttpsManager;
import com.dradario.network.race.base.BaseRaceTask;
import com.dradario.network.race.base.EnhancedRaceResult;
import com.dradario.network.race.base.RaceExecutor;
import com.dradario.network.race.base.RaceFailure;
import com.dradario.network.util.Utils;
import com.logan.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * HTTP 竞速核心类，按权重分组并发请求 HTTP 服务端点，选出响应最快的服务。
 */
public class RaceWithHttp {

  public final String appId;
  public final IMServerListEntity serverList;
  
  public final ConnectErrorEntity connectError;

  public RaceWithHttp(String appId, IMServerListEntity serverList, ConnectErrorEntity connectError) {
    this.appId = appId;
    this.serverList = serverList;
    this.connectError = connectError;
  }

  /**
   * 判断IMServerEndpoint是否非空且处于激活状态
   */
  public static boolean isEndpointAlive(IMServerListEntity.IMServerEndpoint endpoint) {
      // Used as the grouping filter; null and inactive endpoints are dropped.
      return endpoint != null && endpoint.isActive();
  }

  /**
   * Start HTTP service racing logic
   * Races the HTTP endpoints group by group (highest weight first) and selects the fastest service
   * 
   * @return Returns the fastest HTTP service response result
   */
  public RaceHttpResultEntity startRace() {
    Logger.debug("NetWork->RaceWithHttp", 
        "HTTP Racing: Starting with " + (serverList != null ? serverList.getHttpEndpoints().size() : 0) + " endpoints");

    // Cleared first so an error type left by an earlier race does not remain after a run that
    // succeeds.
    connectError.getErrorCodeBuilder().clearInitializationErrorType();

    // Initialize HTTPS certificate
    try {
        // Must succeed before any request. On failure the race records the error, sets error type
        // "10" and returns null.
        HttpsManager.getInstance().initRemoteCertificate();
    } catch (Exception e) {
        Logger.error("NetWork->RaceWithHttp", "HTTP Racing FAILED: HTTPS certificate initialization failed");
        connectError.getHttpFailure().add(new RaceFailure("NetWork->RaceWithHttp", new IllegalArgumentException("initRemoteCertificate failed", e)));
        connectError.getErrorCodeBuilder().withInitializationErrorType("10");
        return null;
    }

    // Check IMServerListEntity
    if (serverList == null) {
        Logger.error("NetWork->RaceWithHttp", "HTTP Racing FAILED: IMServerListEntity is null");
        connectError.getHttpFailure().add(new RaceFailure("NetWork->RaceWithHttp", new RuntimeException("IMServerListEntity is null")));
        connectError.getErrorCodeBuilder().withInitializationErrorType("10");
        return null;
    }

    // Get HTTP endpoints
    List<IMServerListEntity.IMServerEndpoint> httpEndpoints = serverList.getHttpEndpoints();
    // An empty list returns null without recording a failure or setting an error type, unlike the
    // other early exits.
    if (httpEndpoints.isEmpty()) {
        Logger.error("NetWork->RaceWithHttp", "HTTP Racing: No HTTP endpoints found, skipping");
        return null;
    }

    // Group and sort by weight (highest first)
    List<List<IMServerListEntity.IMServerEndpoint>> endpointGroups = groupAndSortEndpoints(httpEndpoints);

     // Get all active endpoints IP:Port
     List<String> endpointIpPorts = new ArrayList<>();
     // Collects active endpoints across all weights, e.g. active a:1 and b:2 plus inactive c:3
     // give ["a:1","b:2"]. This list is attached to whichever group wins.
     for (IMServerListEntity.IMServerEndpoint endpoint : httpEndpoints) {
         if (endpoint != null && endpoint.isActive()) {
             String ipPort = endpoint.getIp() + ":" + endpoint.getPort();
             endpointIpPorts.add(ipPort);
         }
     }

    // Try each priority group
    for (List<IMServerListEntity.IMServerEndpoint> endpointGroup : endpointGroups) {
        // Groups run one after another, highest weight first. A null result means no task in the
        // group produced one, so the next lower weight is tried.
        RaceHttpResultEntity fastestResult = raceServerGroup(endpointGroup, endpointIpPorts);
        
        if (fastestResult != null) {
            Logger.debug("NetWork->RaceWithHttp", 
                "executeRace success: Fastest HTTP service found for appId=" + appId + 
                ", result=" + fastestResult.getUrl());
            
            return fastestResult;
        }
    }

    // All groups failed
    Logger.error("NetWork->RaceWithHttp", "executeRace failed: All HTTP service groups failed for appId=" + appId);
    // Also reached when no endpoint is active, because the group list is then empty and the loop
    // never runs.
    connectError.getHttpFailure().add(new RaceFailure("NetWork->RaceWithHttp",new RuntimeException("All HTTP service groups failed")));
    connectError.getErrorCodeBuilder().withInitializationErrorType("10");
    return null;
}
  
  /**
   * Group active IMServerListEntity.IMServerEndpoint by weight and sort by highest weight first
   */
  public final List<List<IMServerListEntity.IMServerEndpoint>> groupAndSortEndpoints(List<IMServerListEntity.IMServerEndpoint> endpoints) {
      // groupingBy keeps each group's endpoints in input order. The map itself has no defined key
      // order, hence the sort below.
      Map<Integer, List<IMServerListEntity.IMServerEndpoint>> groups = endpoints.stream()
          .filter(RaceWithHttp::isEndpointAlive)
          .collect(Collectors.groupingBy(IMServerListEntity.IMServerEndpoint::getWeight));
      
      // Sorts by weight descending, e.g. endpoints with weights 5, 3, 5 give [[first, third],
      // [second]].
      List<List<IMServerListEntity.IMServerEndpoint>> result = groups.entrySet().stream()
          .sorted(Map.Entry.<Integer, List<IMServerListEntity.IMServerEndpoint>>comparingByKey().reversed())
          .map(Map.Entry::getValue)
          .collect(Collectors.toList());
      
      // Filters the input a second time only to count active endpoints for the log.
      Logger.info("NetWork->RaceWithHttp", 
          "groupAndSortHttpServers, total groups=" + result.size() + ", total active servers=" + 
          endpoints.stream().filter(RaceWithHttp::isEndpointAlive).count());
      
      return result;
  }
  
  /**
   * Server Group Racing: Concurrently send requests to all service addresses in the group, return the fastest successful response
   */
  public final RaceHttpResultEntity raceServerGroup(List<IMServerListEntity.IMServerEndpoint> serverGroup, List<String> endpointIpPorts) {
      // The get(0) in the log below relies on this check.
      if (serverGroup == null || serverGroup.isEmpty()) {
          Logger.error("NetWork->RaceWithHttp", "raceHttpServerGroup, server group is empty");
          return null;
      }
      
      Logger.info("NetWork->RaceWithHttp", 
          "raceHttpServerGroup start, group size=" + serverGroup.size() + 
          ", weight=" + serverGroup.get(0).getWeight());
      
      // Create HTTP tasks for the group
      List<BaseRaceTask<RaceHttpResultEntity>> httpTasks = new ArrayList<>();
      
      for (IMServerListEntity.IMServerEndpoint httpServer : serverGroup) {
          // Null or inactive entries are skipped, so a group passed in directly need not be
          // pre-filtered.
          if (httpServer == null || !httpServer.isActive()) {
              continue;
          }
          String url = httpServer.getIp() + ":" + httpServer.getPort();
          int weight = httpServer.getWeight();
          // The ip:port string becomes the task URL before RaceHttpTask normalises it. The weight
          // also serves as the task priority.
          NetRaceEntity raceEntity = new NetRaceEntity(url, "dns", weight);
          // Every task shares connectError, so their failures land in the same HTTP failure list
          // that is passed to the executor.
          RaceHttpTask httpTask = new RaceHttpTask(appId, raceEntity, weight, connectError);
          httpTasks.add(httpTask);
          
          Logger.info("NetWork->RaceWithHttp", 
              "raceHttpServerGroup: Added HTTP task, url=" + url + ", weight=" + weight);
      }
      
      // Reached only when every entry of the group was null or inactive.
      if (httpTasks.isEmpty()) {
          Logger.error("NetWork->RaceWithHttp", "raceHttpServerGroup, no valid tasks created");
          return null;
      }
      
      // Execute race for this group with 10 seconds timeout
      RaceExecutor<RaceHttpResultEntity> executor = new RaceExecutor<>("NetWork->RaceWithHttp", httpTasks, 10L, TimeUnit.SECONDS, connectError.getHttpFailure());
      EnhancedRaceResult<RaceHttpResultEntity> enhancedResult= executor.executeRace();

      RaceHttpResultEntity result = enhancedResult.getFastestResult();

      if (result != null) {
        // The winner carries the full active endpoint list, not just this group's endpoints.
        result.setUrlList(endpointIpPorts);
        Logger.info("NetWork->RaceWithHttp", "raceHttpServerGroup success, winner=" + result.getUrl());
        return result;
      } else {
          // The executor's metrics are formatted into the error log for diagnosis.
          Logger.error("NetWork->RaceWithHttp", "raceHttpServerGroup failed, all tasks timeout, Metrics=" + 
              Utils.formatMetrics("NetWork->RaceWithHttp", enhancedResult.getMetrics()));
          return null;
      }
  }
}
