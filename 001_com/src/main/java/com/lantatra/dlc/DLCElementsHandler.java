package com.lantatra.dlc;

import com.mivofen.ane.Extension;
import com.lantatra.dlc.connection.ConnectionStatus;
import com.lantatra.dlc.service.DownloaderService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DLCElementsHandler {
	/**
	 * Retry budgets passed to each new DLCElement for file downloads and manifest fetches.
	 */
	public static final int ALLOWED_FILES_RETRIES = 4;
    public static final int ALLOWED_MANIFEST_RETRIES = 3;
	private DownloaderService context;
	private final List<DLCElement> dlcs;
	private DownloadFileHandler downloadedFileHandler;
	private DLCElement activeDlc;

	public DLCElementsHandler(DownloaderService context,
			DownloadFileHandler downloadedFileHandler) {
		super();
		this.context = context;
		this.downloadedFileHandler = downloadedFileHandler;
		// Synchronized list, but iteration still needs an explicit lock on dlcs.
		dlcs = Collections.synchronizedList(new ArrayList<DLCElement>());
	}

	private boolean canBeAdded(DLCData dlcData) {
		boolean isNotDuplicate = true;
		// With forceUpdate the duplicate check is skipped and the existing element is replaced
		// below.
		if(!dlcData.forceUpdate()) {			
			String id = dlcData.getId();
			synchronized(dlcs) {
				Iterator<DLCElement> it = dlcs.iterator();
				boolean duplicatedFound = false;
				while(it.hasNext() && !duplicatedFound) {
					duplicatedFound = it.next().getId().equals(id);
				}
				isNotDuplicate = !duplicatedFound;
			}
		}
		return isNotDuplicate;
	}

	private void insertByPriority(DLCElement newDlc) {
		int pos = 0;
		synchronized(dlcs) {
			Iterator<DLCElement> it = dlcs.iterator();
			boolean searching = true;
			while(it.hasNext() && searching) {
				// The new DLC goes after every element that outranks it, so equal priorities keep
				// insertion order.
				if(it.next().hasMorePriorityThan(newDlc)) {
					pos++;
				} else {
					searching = false;
				}
			}
		}
		dlcs.add(pos, newDlc);
		Extension.debug("%s dlc added to dlcs handler", newDlc.getId());
	}

	public void addDLC(DLCData dlcData) {
		final String id = dlcData.getId();
		final int priority = dlcData.getPriority();
		String predefinedConfig = dlcData.getConfig();
		if(canBeAdded(dlcData)) {
			boolean forceUpdate = dlcData.forceUpdate();
			if(forceUpdate) {
				removeDLC(getDlc(dlcData.getId()));
			}
			DLCElement newDlc = new DLCElement(context, id, priority, predefinedConfig, ALLOWED_MANIFEST_RETRIES, new DLCElement.DLCElementCallback() {
				@Override
				public void onManifestReady(DLCElement element) {
					Extension.debug(element.getId() + " manifest ready");
					// A newly ready manifest that outranks the active DLC pauses it and triggers a
					// fresh choice of active DLC.
					if(element.hasMorePriorityThan(activeDlc)) {
						if(activeDlc != null) {
							Extension
									.debug(
											"%s dlc has higher priority than active dlc [%s], sorting dlcs",
											element.getId(), activeDlc.getId());
							activeDlc.setPause(true);
							activeDlc.resetRetriesCounters();
						}
						element.resetRetriesCounters();
						searchActiveDLC();
					}
					if(activeDlc == element) {
						downloadActiveDLC();
					}
				}

				@Override
				public void onManifestError(DLCElement element, String url, int statusCode) {
					// The DLC is removed only when the error names a url; otherwise it stays for
					// retry.
					if(url != null) {
						removeDLC(element);
					}
					if(element == activeDlc
							&& !activeDlc.canBeActive()) {
						searchActiveDLC();
					}
				}

			}, ALLOWED_FILES_RETRIES, new DLCQueueManager.QueueHandler() {

				@Override
				public void onFileFinished(File file) {
					context.dispatchEvent(
							"com.lantatra.dlc.DLC_FILE_READY", Tools
									.getRelativePath(file, Tools
											.getExternalDLCPath(context)), file
									.getAbsolutePath(), id);
				}

				@Override
				public void onFileError(File file, String url, int statusCode) {
					context.fatalError("com.lantatra.dlc.DLC_FILE_ERROR",
							url, statusCode, Tools.getRelativePath(file, Tools
									.getExternalDLCPath(context)), file
									.getAbsolutePath(), id);
					removeDLC(getDlc(id));
				}

				@Override
				public void onDLCFinished() {
					Extension.debug("%s dlc completed!", id);
					activeDlc.setComplete();
					context.dispatchEvent(
							"com.lantatra.dlc.DLC_FINISH", null, 0, id);
					removeDLC(getDlc(id));
					// Only DLCs still available count; when none remain the handler reports all
					// done.
					int remainingDlcs = getRemainingDlcs();
					if(remainingDlcs == 0) {
						downloadedFileHandler.onDLCsCompleted();
					} else {
						continueDownload();
					}
				}

				@Override
				public void onAllowedFilesRetriesReached() {
					continueDownload();
				}

			}, forceUpdate);
			if(newDlc.isAvailable()) {
				insertByPriority(newDlc);
			}
		}
	}

	private void removeDLC(DLCElement dlc) {
		if(dlc != null) {
			dlc.setComplete();
			dlcs.remove(dlc);
			Extension.debug("%s dlc removed from dlcs handler", dlc.getId());
		}
	}

	private int getRemainingDlcs() {
		int remainingDlcs = 0;
		for(DLCElement dlcData : dlcs) {
			if(dlcData.isAvailable()) {
				++remainingDlcs;
			}
		}
		return remainingDlcs;
	}

	private void continueDownload() {
		searchActiveDLC();
		downloadActiveDLC();
	}

	public void init(boolean resetTimers) {
		searchActiveDLC();
		// searchActiveDLC runs first so each element is initialised with the active choice already
		// made.
		Iterator<DLCElement> it = dlcs.iterator();
		if(resetTimers) {
			SharedDelayHandler.resetDelay(SharedDelayHandler.MANIFEST);
			SharedDelayHandler.resetDelay(SharedDelayHandler.FILES);
		}
		while(it.hasNext()) {
			DLCElement dlcInstance = it.next();
			if(resetTimers) {
				dlcInstance.resetRetriesTimers();
			}
			dlcInstance.init();
		}
	}
	
	public void init() {
		init(false);
	}
	
	private void downloadActiveDLC() {
		if(activeDlc != null) {
			activeDlc.setPause(false);
			activeDlc.download();
		}
	}

	private void searchActiveDLC() {
		Iterator<DLCElement> it = dlcs.iterator();
		DLCElement dlcInstance = null;
		DLCElement newActiveDLC = null;
		boolean found = false;
		while(it.hasNext() && !found) {
			dlcInstance = it.next();
			if(dlcInstance.canBeActive()) {
				Extension.debug("active dlc will be " + dlcInstance.getId());
				newActiveDLC = dlcInstance;
				found = true;
			}
		}
		// When no DLC can be active, retry counters are reset for all and the first available one
		// is taken anyway.
		if(!found) {
			it = dlcs.iterator();
			while(it.hasNext()) {
				dlcInstance = it.next();
				dlcInstance.resetRetriesCounters();
				if(newActiveDLC == null && dlcInstance.isAvailable()) {
					Extension.debug("active dlc will be " + dlcInstance.getId());
					newActiveDLC = dlcInstance;
				}
			}
		}
		// Shared retry delays restart only when the active DLC actually changes.
		if(activeDlc != newActiveDLC) {
			if(activeDlc != null) {
				activeDlc.setPause(true);
			}
			activeDlc = newActiveDLC;
			SharedDelayHandler.resetDelay(SharedDelayHandler.MANIFEST);
			SharedDelayHandler.resetDelay(SharedDelayHandler.FILES);
		}
	}

	public void handleConnectionStatus() {
		if(ConnectionStatus.isWifiEnabled(context)) {
			init(true);
		} else if(activeDlc != null && !activeDlc.canUseCellularData()) {
			activeDlc.setPause(true);
		}
	}
	
	private DLCElement getDlc(String dlcId) {
		synchronized(dlcs) {
			Iterator<DLCElement> it = dlcs.iterator();
			DLCElement dlcElement = null;
			while(dlcElement == null && it.hasNext()) {
				DLCElement dlc = it.next();
				if(dlc.getId().equals(dlcId)) {
					dlcElement = dlc;
				}
			}
			return dlcElement;
		}
	}

	public void setFilesPriority(Map<String, Map<String, FileDownloadPriority>> dlcFilesPriorities) {
		for(String dlcId : dlcFilesPriorities.keySet()) {
			DLCElement dlc = getDlc(dlcId);
			if(dlc != null) {
				dlc.setFilesPriority(dlcFilesPriorities.get(dlcId));
			}
		}
	}

	public interface DownloadFileHandler {
		void onDLCsCompleted();
	}
}
