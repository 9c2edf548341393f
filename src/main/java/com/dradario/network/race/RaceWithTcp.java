/*
 * Sorts the active TCP endpoints into groups by weight and runs one RaceExecutor per group, from
 * the highest weight down. It stops at the first group that has a winner. Each group waits at most
 * 10 s, and a group with no winner falls through to the next lower weight. All failures go into
 * the shared ConnectErrorEntity's TCP failure list. The error type is cleared at the start and set
 * to "20" here only when every group fails.
 */
package com.dradario.network.race;

import com.dradario.network.entity.ConnectErrorEntity;
import com.dradario.network.entity.IMServerListEntity;
import com.dradario.network.entity.RaceTcpResultEntity;
import com.dradario.network.race.base.BaseRaceTask;
import com.dradario.network.race.base.EnhancedRaceResult;
import com.dradario.network.race.base.RaceExecutor;
import com.dradario.network.race.base.RaceFailure;
import com.dradario.network.util.Utils;
import com.logan.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * TCP 竞速核心类，按权重分组并发握手 TCP 服务端点（ECDH），选出最快完成握手的服务。
 */
public class RaceWithTcp {

  public final String appId;
  public final IMServerListEntity serverList;
  public final ConnectErrorEntity connectError;

  public RaceWithTcp(String appId, IMServerListEntity serverList, ConnectErrorEntity connectError) {
    this.appId = appId;
    this.serverList = serverList;
    this.connectError = connectError;
  }

  /**
   * Races the active TCP endpoints group by group (highest weight first). The result holds the
   * winner's "ip:port" and every active TCP endpoint, the winner first and the others in their
   * order, since the IM SDK connects in list order; null with error type "20" when all fail.
   */
  public RaceTcpResultEntity startRace() {
    // Clears any error type left in the shared error entity by an earlier run.
    connectError.getErrorCodeBuilder().clearInitializationErrorType();
    // Reverse order puts the highest weight first. Weights 10, 5, 5, 1 give group 10, then group 5
    // with two endpoints, then group 1; endpoints of equal weight race each other.
    Map<Integer, List<IMServerListEntity.IMServerEndpoint>> groups = new TreeMap<>(Collections.reverseOrder());
    List<String> endpointIpPorts = new ArrayList<>();
    // Inactive endpoints are left out of both the race and the returned list.
    List<IMServerListEntity.IMServerEndpoint> tcpEndpoints = serverList == null ? new ArrayList<>() : serverList.getEndpoints("tcp");
    for (IMServerListEntity.IMServerEndpoint endpoint : tcpEndpoints) {
      if (endpoint.isActive()) {
        endpointIpPorts.add(endpoint.getIp() + ":" + endpoint.getPort());
        groups.computeIfAbsent(endpoint.getWeight(), weight -> new ArrayList<>()).add(endpoint);
      }
    }
    Logger.info("NetWork->RaceWithTcp", "TCP Racing: Starting with " + endpointIpPorts.size() + " active endpoints in " + groups.size() + " groups");
    for (List<IMServerListEntity.IMServerEndpoint> group : groups.values()) {
      List<BaseRaceTask<RaceTcpResultEntity>> tasks = new ArrayList<>();
      for (IMServerListEntity.IMServerEndpoint endpoint : group) {
        tasks.add(new RaceTcpByECDHTask(appId, endpoint.getIp() + ":" + endpoint.getPort(), endpoint.getWeight(), connectError));
      }
      EnhancedRaceResult<RaceTcpResultEntity> result = new RaceExecutor<>("NetWork->RaceWithTcp", tasks, 10L, TimeUnit.SECONDS, connectError.getTcpFailure()).executeRace();
      if (result.getFastestResult() != null) {
        String winner = result.getFastestResult().getUrl();
        Logger.info("NetWork->RaceWithTcp", "raceTcpServerGroup success, winner=" + winner);
        // Moves the winner to the front and keeps the rest in order: [a, b, c] with winner b
        // becomes [b, a, c]. remove drops only the first match, so a duplicate address stays
        // further down.
        endpointIpPorts.remove(winner);
        endpointIpPorts.add(0, winner);
        return new RaceTcpResultEntity(winner, endpointIpPorts);
      }
      // A group without a winner logs its metrics, and the loop moves on to the next lower weight.
      Logger.error("NetWork->RaceWithTcp", "raceTcpServerGroup failed, Metrics=" + Utils.formatMetrics("NetWork->RaceWithTcp", result.getMetrics()));
    }
    Logger.error("NetWork->RaceWithTcp", "TCP Racing FAILED: all TCP groups failed for appId=" + appId);
    // Adds one summary entry after the tasks' own entries. With no active TCP endpoints there are
    // no groups, and the method comes straight here.
    connectError.getTcpFailure().add(new RaceFailure("NetWork->RaceWithTcp", new RuntimeException("All TCP service groups failed")));
    connectError.getErrorCodeBuilder().withInitializationErrorType("20");
    return null;
  }
}
