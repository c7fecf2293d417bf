/*
 * Represents one downloadable content package. It parses the JSON config and decides whether
 * cellular data may be used, then builds a manifest and a file download queue from them. init()
 * loads the manifest, and on a transient failure retries on a timer whose delay grows fourfold
 * each time. It reports readiness or errors through the owner's callback. download() starts the
 * queue only after the manifest is initialized, and setComplete() shuts the element down. The
 * available flag stays false if construction fails and gates manifest loading and eligibility for
 * activity.
 */
package com.lantatra.dlc;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.mivofen.ane.Extension;
import com.lantatra.dlc.connection.ConnectionStatus;
import com.lantatra.dlc.service.DownloaderService;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DLCElement {

	public interface DLCElementCallback {
		void onManifestReady(DLCElement element);
		void onManifestError(DLCElement element, String error, int errorCode);
	}

	/**
	 * Initial retry delay in milliseconds; resetRetriesTimers restores retryInitDelay to this
	 * value after retries have multiplied it.
	 */
	private final int	RETRY_INIT_DELAY			= 1000;	// 1 second
	private int			retryInitDelay				= RETRY_INIT_DELAY;

	private String		id;
	private DownloaderService context;
	private DLCQueueManager dlcQueue;
	private DLCManifest	manifest;
	private int			priority;

	/**
	 * Counts load attempts since the last successful load or reset; canBeActive compares it with
	 * allowedManifestRetries.
	 */
	private int currentManifestRetries;
	private int allowedManifestRetries;

	private boolean available;
	/**
	 * True while a retry timer is pending, so canLoadManifest refuses to start an overlapping
	 * load.
	 */
	private boolean waitingManifestRetry;
	private TimerWrapper timer;

	private DLCElementCallback managerHandler;
	private boolean forceUpdate;

	private JSONObject config;

	private boolean canUseCellularData;

	/**
	 * Any config, package or manifest failure is reported through fatalError and leaves available
	 * false, so callers must check isAvailable before using the element.
	 */
	public DLCElement(DownloaderService context, String id, int priority, String config, int allowedManifestRetries,
						DLCElementCallback manifestHandler, int allowedFilesRetries,
						DLCQueueManager.QueueHandler queueHandler, boolean forceUpdate) {

		this.context = context;
		this.id = id;
		this.priority = priority;
		available = false;
		this.managerHandler = manifestHandler;
		this.allowedManifestRetries = allowedManifestRetries;
		this.forceUpdate = forceUpdate;

		try {
			this.config = new JSONObject(config);

			// An "allowCellularAccess" key in the config wins; otherwise the app manifest's
			// DLCAllowsCellularAccess meta-data flag is used, false when the app declares no
			// meta-data.
			Bundle metaData = this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			canUseCellularData = (this.config.has("allowCellularAccess")) ? this.config.getBoolean("allowCellularAccess") :
					metaData != null && metaData.getBoolean("DLCAllowsCellularAccess");

			manifest = new DLCManifest(this.context, this.id, this.config, canUseCellularData);

			dlcQueue = new DLCQueueManager(context, allowedFilesRetries, canUseCellularData);
			dlcQueue.setHandler(queueHandler);

			timer = new TimerWrapper();

			// Set last, so a failure in any step above keeps the element unavailable.
			available = true;

		} catch (JSONException e) {
			throwInitException(e.getMessage());
		} catch (PackageManager.NameNotFoundException e) {
			throwInitException(e.getMessage());
		} catch (DLCManifest.InitializationException e) {
			throwInitException(e.getMessage());
		}
	}

	/**
	 * A load may start only when none is running, none has succeeded and no retry is already
	 * scheduled.
	 */
	private boolean canLoadManifest() {
		return available && !manifest.isInitializing() && !manifest.IsInitialized() &&
				!waitingManifestRetry;
	}

	/**
	 * Holds at most one java.util.Timer; each schedule creates a new Timer thread, so cancel
	 * should come first to release the earlier one.
	 */
	private class TimerWrapper {

		private Timer timer;

		public void cancel() {
			if(timer != null) {
				timer.cancel();
				timer = null;
			}
		}

		public void schedule(TimerTask task, int delay) {
			if(timer != null) {
				Extension.warn("trying to schedule timer again with no previous cancellation");
			}
			timer = new Timer();
			timer.schedule(task, delay);
		}
	}

	private void throwInitException(String msg) {
		context.fatalError(
				"com.lantatra.dlc.DLC_INIT_ERROR",
				"Cannot access config or metadata: " + msg,
				DLC.CONFIG_ERROR,
				id
		);
	}

    /**
     * Eligible only while manifest and file retries remain and the network allows it; when
     * cellular is disallowed, Wi-Fi must be on.
     */
    public boolean canBeActive() {
		return available && currentManifestRetries < allowedManifestRetries &&
				!dlcQueue.allowedFilesRetriesReached() &&
				(canUseCellularData || ConnectionStatus.isWifiEnabled(context));
    }

	public boolean canUseCellularData() {
		return canUseCellularData;
	}

	public void download() {
		if(manifest.IsInitialized()) {
			dlcQueue.start();
		}
	}

    public String getId() {
		return id;
	}

    public DLCManifest getManifest() {
		return manifest;
	}

	public int getPriority() {
		return priority;
    }

    /**
     * A lower number means higher priority, and null loses to anything: priority 1 beats priority
     * 2, and any element beats null.
     */
    public boolean hasMorePriorityThan(DLCElement dlc) {
		return dlc == null || this.priority < dlc.getPriority();
    }

	public void init() {

		if(manifest.IsInitialized()) {

			managerHandler.onManifestReady(this);

		}
		else if(canLoadManifest()) {

			// Counted before loading, so with 3 allowed retries the element leaves canBeActive
			// after its third failing attempt.
			currentManifestRetries++;

			manifest.load(new DLCManifest.ManifestCallback() {

				@Override
				public void onReady(Boolean dispatchEvent) {

					currentManifestRetries = 0;

					if (dispatchEvent) {

						// manifest was successfully loaded
						context.dispatchEvent(
								"com.lantatra.dlc.DLC_MANIFEST_READY",
								Tools.getRelativePath(manifest.getFile(), Tools.getExternalDLCPath(context)),
								manifest.getFile().getAbsolutePath(),
								id
						);
					}

					// The queue is filled only once the manifest has loaded, which is why
					// download() checks IsInitialized.
					dlcQueue.init(manifest);

					managerHandler.onManifestReady(DLCElement.this);
				}

				@Override
				public void onError(String error, int errorCode) {

					// A non-null error is fatal: the element is disabled and not retried. A null
					// error is treated as transient and scheduled for retry.
					if(error != null) {

						available = false;

						context.fatalError(
								"com.lantatra.dlc.DLC_MANIFEST_ERROR",
								error,
								errorCode,
								Tools.getRelativePath(manifest.getFile(), Tools.getExternalDLCPath(context)),
								manifest.getFile().getAbsolutePath(),
								id
						);

					}
					else {

						waitingManifestRetry = true;

						timer.cancel();

						if(available) {
							timer.schedule(new TimerTask() {

								@Override
								public void run() {
									// The one-shot timer's thread ends here.
									timer.cancel();
									waitingManifestRetry = false;
									// The delay grows fourfold per retry (1000 ms, then 4000, then
									// 16000) until resetRetriesTimers restores it.
									retryInitDelay = retryInitDelay * 4;
									// Runs on the timer thread; canLoadManifest passes again
									// because waitingManifestRetry was just cleared.
									DLCElement.this.init();
								}
							}, retryInitDelay);
						}
					}

					// The owner hears about every failure, fatal or transient, and decides whether
					// to switch the active DLC.
					managerHandler.onManifestError(DLCElement.this, error, errorCode);

				}
			}, forceUpdate);
		}

	}

    public boolean isAvailable() {
		return available;
    }

	public void resetRetriesCounters() {
		currentManifestRetries = 0;
		dlcQueue.resetFilesRetriesCounter();
	}

	/**
	 * Restores the backoff delay as well as the counters.
	 */
	public void resetRetriesTimers() {
		retryInitDelay = RETRY_INIT_DELAY;
		resetRetriesCounters();
	}

	/**
	 * Final shutdown: the element becomes unavailable, so canLoadManifest and canBeActive refuse
	 * it from then on.
	 */
	public void setComplete() {
		available = false;
		manifest.deleteBakFiles();
		timer.cancel();
		dlcQueue.stop();
	}

	public void setFilesPriority(Map<String, FileDownloadPriority> filesPriority) {
		dlcQueue.setFilesPriority(filesPriority);
	}

	public void setPause(boolean pause) {
		dlcQueue.setPause(pause);
	}

}
