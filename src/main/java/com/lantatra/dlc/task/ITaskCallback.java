package com.lantatra.dlc.task;

/**
 * Reports how a task ended. A null message marks a failure that may be retried.
 */
public interface ITaskCallback
{
    void onError(String message, int errorCode);

    /**
     * Signals success; no result is passed through it.
     */
    void onFinished();
}
