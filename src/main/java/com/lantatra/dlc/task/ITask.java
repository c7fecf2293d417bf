package com.lantatra.dlc.task;

/**
 * One unit of work in a DLC queue; DLCQueueManager runs the tasks in ascending priority order.
 */
public interface ITask
{
    void execute(ITaskCallback callback);

    Object getData();

    int getPriority();

    /**
     * RemoveOldFilesTask returns its class name, so the type names the implementation.
     */
    String getType();

    void setPriority(int value);
}
