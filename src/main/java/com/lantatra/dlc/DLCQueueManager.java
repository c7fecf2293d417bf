/*
 * Runs the DLC file work as a queue of ITask objects, one at a time, on Timer threads. init builds
 * the queue from a loaded DLCManifest: a removal task for files that changed since the backup
 * manifest, a download task for each listed file that is missing or fails its stored checksum, and
 * a move task for each bak file. start schedules processTask after a delay from
 * SharedDelayHandler. Each task callback removes the task or retries it and schedules the next
 * run. QueueHandler hears about download results, an exhausted retry budget and the end of the
 * queue.
 */
package com.lantatra.dlc;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivofen.ane.Extension;
import com.lantatra.dlc.task.DownloadFileTask;
import com.lantatra.dlc.task.ITask;
import com.lantatra.dlc.task.ITaskCallback;
import com.lantatra.dlc.task.MovePackageFileTask;
import com.lantatra.dlc.task.RemoveOldFilesTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DLCQueueManager
{
	public interface QueueHandler
	{
		void onDLCFinished();
		void onFileError(File file, String message, int errorCode);
		void onFileFinished(File file);
		void onAllowedFilesRetriesReached();
	}

	/**
	 * Tasks are sorted ascending, so removal (-10) runs before move tasks (10).
	 */
	private static final int PRIORITY_REMOVE_OLD_FILES	= -10;
	private static final int PRIORITY_MOVE_PACKAGE_FILES = 10;
	private static final String TAG = "DLCQueueManager";

	/**
	 * When paused, processTask returns without scheduling, so nothing runs again until
	 * scheduleTimer is called, for example through start.
	 */
	private boolean isPaused;
	/**
	 * Lets a timer run skip processTask while a task is still executing.
	 */
	private boolean processingTask;
    private boolean canUseCellularData;
	private boolean evaluatePriorities;
	/**
	 * Counts consecutive failures reported without a message; any success or aborted task resets
	 * it.
	 */
	private int filesRetries;
	private int allowedFilesRetries;

	private Context context;
	private DLCManifest manifest;
	private List<ITask> tasks;
	private QueueHandler handler;
	private Map<String, FileDownloadPriority> filesDownloadPriority;
	private Timer timer;

	public DLCQueueManager(Context ctx, int filesRetries, boolean canUseCellularData)
	{
		tasks = new ArrayList<ITask>();
		filesDownloadPriority = new HashMap<String, FileDownloadPriority>();
		this.context = ctx;
		this.allowedFilesRetries = filesRetries;
        this.canUseCellularData = canUseCellularData;
		resetFilesRetriesCounter();
	}

	/**
	 * A null checksum always matches. Otherwise the value stored in preferences under the file
	 * name must equal it, ignoring case, and a missing stored value counts as a mismatch.
	 */
	private boolean checksumMatches(String filename, String checksum)
	{
		boolean result = true;

		if (checksum != null)
		{
			SharedPreferences prefs = context.getSharedPreferences(DLC.DLC_PREFERENCES, Context.MODE_PRIVATE);

			if (prefs.contains(filename))
			{
				String val = prefs.getString(filename, null).toLowerCase();
				result = checksum.toLowerCase().equals(val);

				if (result == false)
					Extension.debug("existing file %s wrong checksum. current: %s, expected: %s", filename, val, checksum);
			}
			else
			{
				// no stored checksum value in preferences.
				Extension.debug("file %s no cached checksum", filename);
				result = false;
			}
		}

		return result;
	}

	private void loadTasks()
	{
		// Queued first, so the removal task sits at the head until priorities reorder the list.
		removeOldFiles();

		String contentsPath = Tools.getExternalDLCPath(context).getAbsolutePath();
		String tempPath = Tools.getExternalDLCTempPath(context).getAbsolutePath();
		String contentUrl = manifest.getContentUrl();

		Extension.debug("dlc content url: %s", contentUrl);

		// add download file tasks
		for (Map<String, String> element : manifest.getDlcFiles())
		{
			String filename = element.get("name");
			File file = new File(contentsPath, filename);
			// Names that resolve outside the contents or temp folder, such as "../x", are skipped.
			if (!isInsideFolder(new File(contentsPath), file) || !isInsideFolder(new File(tempPath), new File(tempPath, filename)))
			{
				Extension.debug("skipping dlc file %s outside of dlc folder", filename);
				continue;
			}
			String checksum = element.get("checksum");
			boolean isValidFile = file.exists() && file.canRead();
			// The checksum is checked only for existing readable files; a missing file is
			// downloaded anyway.
			boolean isValidChecksum = isValidFile && checksumMatches(filename, checksum);

			//by default if no urlname entry is found, the filename will be used to fetch the file from server
			String urlName = element.get("urlname");
			if (urlName == null)
			{
				urlName = filename;
			}

			if (!isValidFile || !isValidChecksum)
            {
                DownloadFileTask task = new DownloadFileTask(context, filename, contentUrl + urlName,
                        contentsPath, tempPath, checksum, true, canUseCellularData);
                tasks.add(task);
            }
		}

		// add move from bak files tasks.
		List<String> bakFiles = manifest.getBakFiles();

		if (bakFiles != null)
		{
			for (String file : bakFiles)
			{
				ITask task = new MovePackageFileTask(context, file);
				task.setPriority(PRIORITY_MOVE_PACKAGE_FILES);
				tasks.add(task);
			}
		}

		// Priorities set before init are applied here. The flag is cleared so processTask doesn't
		// sort this list again.
		if (evaluatePriorities == true)
		{
			evaluatePriorities = false;
			processPriorities();
		}
	}

	/**
	 * A separator is appended before the prefix test, so base "/d/dlc" rejects "/d/dlc2/x".
	 * Canonical paths resolve "..", and an IOException counts as outside.
	 */
	private boolean isInsideFolder(File base, File file)
	{
		try
		{
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	private void printTasks()
	{
		for (ITask task : tasks)
			Extension.debug("(%s) %s", task.getType(), task.getData());
	}

	/**
	 * Each priority entry goes to the first download task whose file name contains its name, so
	 * "hero" also matches "hero_big.png". Collections.sort is stable, so equal priorities keep
	 * their queue order.
	 */
	private void processPriorities()
	{
		Extension.debug("before process priorities");
		printTasks();

		Iterator<FileDownloadPriority> it = filesDownloadPriority.values().iterator();

		while (it.hasNext())
		{
			FileDownloadPriority priorityConfig = it.next();
			Extension.debug("processing priority %s", priorityConfig.getFilename());

			boolean found = false;
			for (Iterator<ITask> it2 = tasks.iterator(); (found == false && it2.hasNext());)
			{
				ITask task = it2.next();

				if (task instanceof DownloadFileTask)
				{
					DownloadFileTask dlTask = (DownloadFileTask)task;
					if (dlTask.getFilename().contains(priorityConfig.getFilename()))
					{
						task.setPriority(priorityConfig.getPriority());
						found = true;
					}
				}
			}
		}

		Collections.sort(tasks, new Comparator<ITask>()
		{
			public int compare(ITask o1, ITask o2)
			{
				return (o1.getPriority() - o2.getPriority());
			}
		});

		Extension.debug("after process priorities");
		printTasks();
	}

	/**
	 * Works on the head of the list. An empty queue cancels the timer and reports onDLCFinished.
	 */
	private void processTask(int delay)
	{
		if (isPaused == true)
		{
			Extension.debug("dlc queue is paused");
			return;
		}

		if (evaluatePriorities == true)
		{
			synchronized (tasks)
			{
				processPriorities();
			}
		}

		if (tasks.size() > 0)
		{
			processingTask = true;
			final ITask task = tasks.get(0);

			Extension.debug("dlc queue - processing task type: %s", task.getType());

			task.execute(new ITaskCallback()
			{
				@Override
				public void onError(String message, int errorCode)
				{
					processingTask = false;
					ITask failedTask = null;
					// A non-null message drops the task. For a download the handler gets
					// onFileError and nothing more is scheduled. Other task types fall through to
					// the next scheduled run.
					if (message != null)
					{
						// a failure with a message aborts the task instead of retrying
						Extension.debug("dlc queue - task failed - aborting");
						resetFilesRetriesCounter();
						SharedDelayHandler.resetDelay(SharedDelayHandler.FILES);

						failedTask = tasks.remove(tasks.indexOf(task));

						if (handler != null && failedTask.getType() == "DownloadFile")
						{
							handler.onFileError((File)failedTask.getData(), message, errorCode);
							return;
						}
					}
					else
					{
						// A null message leaves the task at the head for a retry after the next
						// delay. Once the limit is reached the handler is told, and nothing more
						// is scheduled.
						if (filesRetries >= allowedFilesRetries)
						{
							SharedDelayHandler.resetDelay(SharedDelayHandler.FILES);
							Extension.debug("dlc queue - task failed - file retries reached");

							if (handler != null)
								handler.onAllowedFilesRetriesReached();

							return;
						}

						Extension.debug("dlc queue - task failed - retrying");
						filesRetries++;
                    }
					scheduleTimer();
				}

				@Override
				public void onFinished()
				{
					resetFilesRetriesCounter();
					SharedDelayHandler.resetDelay(SharedDelayHandler.FILES);
					Extension.debug("dlc queue - task finished succesfully");

					// The finished task is found with indexOf rather than assumed to be at index
					// 0.
					ITask completedTask = tasks.remove(tasks.indexOf(task));

					if (handler != null && completedTask.getType() == "DownloadFile")
						handler.onFileFinished((File)completedTask.getData());

					processingTask = false;
					scheduleTimer();
				}
			});
		}
		else
		{
			timer.cancel();
			if (this.handler != null)
				this.handler.onDLCFinished();
		}
	}

	/**
	 * No task is added when the manifest has no readable backup, because getFilesToDelete then
	 * returns null.
	 */
	private void removeOldFiles()
	{
		List<String> files = manifest.getFilesToDelete();
		if (files == null)
			return;

		ITask task = new RemoveOldFilesTask(context, files);
		task.setPriority(PRIORITY_REMOVE_OLD_FILES);
		tasks.add(task);
	}

	/**
	 * Cancels any pending timer so at most one scheduled run exists; processTask then runs on the
	 * new Timer's thread.
	 */
	private void scheduleTimer()
	{
		if (timer != null)
			timer.cancel();

		int delay = SharedDelayHandler.getNextDelay(SharedDelayHandler.FILES);
		timer = new Timer();

		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				if (processingTask == false)
					processTask(0);
			}
		}, delay);
		Extension.debug("scheduled task delay: %d", delay);
	}

	// Public methods

	public boolean allowedFilesRetriesReached()
	{
		return filesRetries >= allowedFilesRetries;
	}

	/**
	 * setFilesPriority and setHandler should come first, because loadTasks applies priorities and
	 * handler calls start once tasks run.
	 */
	public void init(DLCManifest manifest)
	{
		this.manifest = manifest;
		loadTasks();

		Extension.debug("dlc queue - total tasks loaded: %d", tasks.size());
	}

	public void resetFilesRetriesCounter()
	{
		filesRetries = 0;
	}

	/**
	 * Replaces the whole map; it takes effect in loadTasks or on the next processTask.
	 */
	public void setFilesPriority(Map<String, FileDownloadPriority> data)
	{
		this.filesDownloadPriority = data;
		evaluatePriorities = true;
	}

	public void setHandler(QueueHandler handler)
	{
		this.handler = handler;
	}

	public void setPause(boolean paused)
	{
		isPaused = paused;
	}

	public void start()
	{
		resetFilesRetriesCounter();
		scheduleTimer();
	}

	/**
	 * Only the pending run is cancelled; a task already executing still calls scheduleTimer from
	 * its callback.
	 */
	public void stop()
	{
		if (timer != null)
			timer.cancel();
	}
}
