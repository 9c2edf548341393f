/*
 * Submits every task to its own pool thread, then takes results in finishing order through a
 * CompletionService. It stops when one result is non-null, when all tasks have finished, or when
 * the single deadline passes. Tasks still running are then cancelled with their cancel(), and
 * shutdownNow interrupts the pool. The failures list is shared with the tasks, so every add locks
 * on it, as BaseRaceTask does.
 */
package com.dradario.network.race.base;

import com.dradario.network.exception.ConnectException;
import com.logan.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs the tasks at the same time. The first non-null result wins and the other tasks are
 * cancelled. Failures the tasks did not record themselves, and a timeout, go to the given list.
 */
public class RaceExecutor<T> {
  private final String tag;
  private final List<BaseRaceTask<T>> tasks;
  private final long timeout;
  private final TimeUnit unit;
  private final List<RaceFailure> failures;

  public RaceExecutor(String tag, List<BaseRaceTask<T>> tasks, long timeout, TimeUnit unit, List<RaceFailure> failures) {
    this.tag = tag;
    this.tasks = tasks;
    this.timeout = timeout;
    this.unit = unit;
    this.failures = failures;
  }

  public EnhancedRaceResult<T> executeRace() {
    long start = System.currentTimeMillis();
    long deadline = start + unit.toMillis(timeout);
    // One thread per task so all start together. Math.max(1, …) is needed because a fixed pool of
    // zero threads is rejected, which an empty task list would otherwise ask for.
    ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, tasks.size()));
    CompletionService<T> completion = new ExecutorCompletionService<>(pool);
    // Maps each future back to its task for the tag and for cancelling; whatever remains after the
    // loop is the set of unfinished tasks.
    Map<Future<T>, BaseRaceTask<T>> running = new HashMap<>();
    for (BaseRaceTask<T> task : tasks) {
      running.put(completion.submit(task::execute), task);
    }
    T winner = null;
    BaseRaceTask<T> winnerTask = null;
    int failed = 0;
    boolean timedOut = false;
    try {
      for (int done = 0; done < tasks.size() && winner == null; done++) {
        // The wait shrinks to the time left before one deadline, so the timeout covers the whole
        // race rather than each completion. Once the time is used up, a negative wait returns at
        // once.
        Future<T> future = completion.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        if (future == null) {
          timedOut = true;
          break;
        }
        BaseRaceTask<T> task = running.remove(future);
        try {
          winner = future.get();
          if (winner != null) {
            winnerTask = task;
          } else {
            // A null result counts as a failure, and the race goes on.
            failed++;
          }
        } catch (ExecutionException e) {
          failed++;
          // A ConnectException comes from a task that recorded itself, or chose not to because it
          // was cancelled, so only other errors are added here.
          if (!(e.getCause() instanceof ConnectException)) {
            addFailure(new RaceFailure(task.getTag(), e.getCause()));
          }
        }
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag and falls through, so the unfinished tasks are still
      // cancelled.
      Thread.currentThread().interrupt();
    }
    if (timedOut) {
      addFailure(new RaceFailure(tag, new TimeoutException("race timed out after " + unit.toMillis(timeout) + "ms, unfinished=" + running.size())));
    }
    // After a win this cancels the losers; after a timeout, the tasks that never finished.
    for (BaseRaceTask<T> task : running.values()) {
      task.cancel();
    }
    pool.shutdownNow();
    EnhancedRaceResult.Metrics metrics = new EnhancedRaceResult.Metrics(tasks.size(), failed, timedOut,
        winnerTask != null ? winnerTask.getTag() : null, System.currentTimeMillis() - start);
    Logger.debug(tag, "executeRace finished, winner=" + metrics.getWinnerTag() + ", failed=" + failed + ", timedOut=" + timedOut);
    return new EnhancedRaceResult<>(winner, metrics);
  }

  private void addFailure(RaceFailure failure) {
    synchronized (failures) {
      failures.add(failure);
    }
  }
}
