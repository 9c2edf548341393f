package com.dradario.network.race.base;

import com.dradario.network.entity.ConnectErrorEntity;
import com.dradario.network.exception.ConnectException;

import java.util.List;

/**
 * One contestant of a race. execute() returns the result or throws; cancel() stops it when another
 * task has won.
 */
public abstract class BaseRaceTask<T> {
  public final String TAG = "NetWork->" + getClass().getSimpleName();
  public final int priority;
  public final ConnectErrorEntity connectError;

  protected BaseRaceTask(int priority, ConnectErrorEntity error) {
    this.priority = priority;
    this.connectError = error;
  }

  public abstract T execute() throws Exception;

  public abstract void cancel();

  public abstract List<RaceFailure> getFailureList();

  public int getPriority() {
    return priority;
  }

  public abstract String getTag();

  public ConnectException updateConnectError(String errorType, String message) {
    return updateConnectError(errorType, message, true);
  }

  /**
   * Builds the exception a failed task throws. A real failure sets the error type and is added to
   * the task's failure list; a cancelled task (recordFailure false) leaves both alone.
   */
  public ConnectException updateConnectError(String errorType, String message, boolean recordFailure) {
    ConnectException exception = new ConnectException(message, connectError);
    if (recordFailure) {
      connectError.getErrorCodeBuilder().withInitializationErrorType(errorType);
      List<RaceFailure> failures = getFailureList();
      synchronized (failures) {
        failures.add(new RaceFailure(getTag(), exception));
      }
    }
    return exception;
  }
}
