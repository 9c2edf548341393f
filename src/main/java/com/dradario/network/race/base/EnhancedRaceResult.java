/*
 * Pairs the winner's value with the Metrics built by RaceExecutor. taskCount counts every
 * submitted task, while failedCount counts only tasks that finished without a result. So taskCount
 * minus failedCount, minus one if there is a winner, is the number cancelled while still running.
 * For example, 3 tasks with one failed and one winner leave 1 cancelled.
 */
package com.dradario.network.race.base;

/**
 * The outcome of a race: the winner's result (null when none won) and how the race went.
 */
public class EnhancedRaceResult<T> {
  private final T fastestResult;
  private final Metrics metrics;

  public EnhancedRaceResult(T fastestResult, Metrics metrics) {
    this.fastestResult = fastestResult;
    this.metrics = metrics;
  }

  public T getFastestResult() {
    return fastestResult;
  }

  public Metrics getMetrics() {
    return metrics;
  }

  public static class Metrics {
    private final int taskCount;
    private final int failedCount;
    private final boolean timedOut;
    private final String winnerTag;
    /**
     * Wall-clock milliseconds from race start to after the losers were cancelled and the pool shut
     * down.
     */
    private final long elapsedMs;

    public Metrics(int taskCount, int failedCount, boolean timedOut, String winnerTag, long elapsedMs) {
      this.taskCount = taskCount;
      this.failedCount = failedCount;
      this.timedOut = timedOut;
      this.winnerTag = winnerTag;
      this.elapsedMs = elapsedMs;
    }

    public int getTaskCount() {
      return taskCount;
    }

    public int getFailedCount() {
      return failedCount;
    }

    public boolean isTimedOut() {
      return timedOut;
    }

    public String getWinnerTag() {
      return winnerTag;
    }

    public long getElapsedMs() {
      return elapsedMs;
    }
  }
}
