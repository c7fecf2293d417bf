/*
 * Keeps the DLC elements ordered by priority and chooses which one downloads. addDLC builds each
 * element with callbacks that route manifest and queue events back here. Those callbacks remove
 * failed or finished elements and reselect the active DLC. Selection takes the first element in
 * priority order that canBeActive. If none qualifies, it resets every counter and takes the first
 * available one, pausing the previous active element when the choice changes. The list is
 * synchronized, and every walk over it holds its lock.
 */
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

	public interface DownloadFileHandler {
		void onDLCsCompleted();
	}

	/**
	 * Limits handed to every new element: manifest load attempts, and file retries for its queue.
	 */
	public static final int ALLOWED_MANIFEST_RETRIES	= 3;
	public static final int ALLOWED_FILES_RETRIES		= 4;

	private DownloaderService context;
	private final List<DLCElement> dlcs;
	private DLCElement activeDlc;
	private DownloadFileHandler downloadedFileHandler;

	public DLCElementsHandler(DownloaderService context, DownloadFileHandler downloadedFileHandler) {
		this.context = context;
        this.downloadedFileHandler = downloadedFileHandler;
        dlcs = Collections.synchronizedList(new ArrayList<DLCElement>());
	}

	/**
	 * Without forceUpdate an id already in the list is rejected, so duplicates are ignored. With
	 * forceUpdate adding is always allowed, and addDLC replaces the old element.
	 */
	private boolean canBeAdded(DLCData dlcData) {
		boolean available = true;

		if(!dlcData.forceUpdate()) {
			String id = dlcData.getId();
			synchronized (dlcs) {
				boolean idmatched = false;
				Iterator<DLCElement> iterator = dlcs.iterator();
				while(iterator.hasNext() && !idmatched) {
					if(iterator.next().getId().equals(id)) {
						idmatched = true;
					}
				}
				available = !idmatched;
			}
		}

		return available;
	}

	/**
	 * Reselects first, so the download starts on whichever element is now eligible.
	 */
	private void continueDownload(){
		searchActiveDLC();
		downloadActiveDLC();
	}

	private void downloadActiveDLC() {

		if(activeDlc != null) {
			activeDlc.setPause(false);
			activeDlc.download();
		}

	}

	private DLCElement getDlc(String dlcId) {
		DLCElement dlc = null;
		synchronized (dlcs) {
			Iterator<DLCElement> iterator = dlcs.iterator();
			while(dlc == null && iterator.hasNext()) {
				DLCElement element = iterator.next();
				if(element.getId().equals(dlcId)) {
					dlc = element;
				}
			}
		}

		return dlc;
	}

	private int getRemainingDlcs() {
		int remainingDlcs = 0;

		synchronized (dlcs) {
			for(DLCElement dlc : dlcs) {
				if(dlc.isAvailable()) {
					remainingDlcs++;
				}
			}
		}

		return remainingDlcs;
	}

	/**
	 * Walks past every element that outranks the new one and inserts before the first that does
	 * not. With priorities [1, 2, 2, 5], a new 2 goes in at index 1, ahead of the existing 2s.
	 */
	private void insertByPriority(DLCElement dlc) {
        int index = 0;
        synchronized (dlcs) {
            Iterator<DLCElement> iterator = dlcs.iterator();
            boolean found = false;
            while (iterator.hasNext() && !found) {
                DLCElement next = iterator.next();
                if (next.hasMorePriorityThan(dlc)) {
                    index++;
                }
                else {
                    found = true;
                }
            }
            dlcs.add(index, dlc);
        }

		Extension.debug("%s dlc added to dlcs handler", dlc.getId());
	}

	/**
	 * setComplete runs first so the element's timer and queue stop before it leaves the list; a
	 * null from getDlc is ignored.
	 */
	private void removeDLC(DLCElement dlc) {
		if(dlc != null) {
			dlc.setComplete();
			dlcs.remove(dlc);
			Extension.debug("%s dlc removed from dlcs handler", dlc.getId());
		}
	}

	private void searchActiveDLC() {
		DLCElement actualDlc = null;

		synchronized (dlcs) {
			Iterator<DLCElement> iterator = dlcs.iterator();
			while(iterator.hasNext() && actualDlc == null) {
				DLCElement dlc = iterator.next();
				if(dlc.canBeActive()) {
					actualDlc = dlc;
					Extension.debug("active dlc will be " + actualDlc.getId());
				}
			}

			// When no element is eligible, every counter is reset and the first available element
			// is chosen anyway, so downloading does not stall once all have used their retries.
			// The result stays null if none is available.
			if(actualDlc == null) {
				for(DLCElement dlc : dlcs) {
					dlc.resetRetriesCounters();
					if(actualDlc == null && dlc.isAvailable()) {
						actualDlc = dlc;
						Extension.debug("active dlc will be " + actualDlc.getId());
					}
				}
			}
		}

		// Shared delays are reset only when the active element actually changes.
		if(activeDlc != actualDlc) {
			if(activeDlc != null) {
				activeDlc.setPause(true);
			}

			activeDlc = actualDlc;

			SharedDelayHandler.resetDelay(SharedDelayHandler.MANIFEST);
			SharedDelayHandler.resetDelay(SharedDelayHandler.FILES);
		}

	}

	public void addDLC(final DLCData dlc) {
		final String dlcId = dlc.getId();

		if(canBeAdded(dlc)) {
			if(dlc.forceUpdate()) {
				// Drops any existing element with the same id before its replacement is built.
				removeDLC(getDlc(dlc.getId()));
			}
			final DLCElement dlcElement = new DLCElement(context, dlcId, dlc.getPriority(), dlc.getConfig(), ALLOWED_MANIFEST_RETRIES,
			new DLCElement.DLCElementCallback() {
				@Override
				public void onManifestError(DLCElement element, String error, int errorCode) {
					// A non-null error is fatal, so the element is dropped; a null error means the
					// element is retrying by itself.
					if (error != null) {
						removeDLC(element);
					}

					// Only reselect when the failing element is the active one and has now
					// exhausted its eligibility; the new active DLC goes on downloading.
					if(element == activeDlc && !activeDlc.canBeActive()) {
						continueDownload();
					}
				}

				@Override
				public void onManifestReady(DLCElement element) {
					Extension.debug(element.getId() + " manifest ready");
					// A newly ready element that outranks the current one triggers reselection.
					// Counters on both are reset so that canBeActive considers them afresh.
					if(element.hasMorePriorityThan(activeDlc)) {
						if(activeDlc != null) {
							Extension.debug("%s dlc has higher priority than active dlc [%s], sorting dlcs",
									element.getId(), activeDlc.getId());

							activeDlc.setPause(true);
							activeDlc.resetRetriesCounters();

						}
						element.resetRetriesCounters();
						searchActiveDLC();
					}

					// Only the active element downloads; other ready elements wait with their
					// queues initialized.
					if(activeDlc == element) {
						downloadActiveDLC();
					}
				}
					}, ALLOWED_FILES_RETRIES, new DLCQueueManager.QueueHandler() {

					@Override
					public void onAllowedFilesRetriesReached() {
						// This element has used up its file retries, so another eligible element
						// may take over.
						continueDownload();
					}

					@Override
					public void onDLCFinished() {

						Extension.debug("%s dlc completed!", dlcId);

						// Treats the finishing element as the active one before removing it by id.
						activeDlc.setComplete();

						context.dispatchEvent(
								"com.lantatra.dlc.DLC_FINISH",
								null,
								0,
								dlcId
						);

						removeDLC(getDlc(dlcId));

						// Only available elements are counted; when none remain, the owner is told
						// that everything finished.
						if(getRemainingDlcs() == 0) {

							downloadedFileHandler.onDLCsCompleted();

						}
						else {
							continueDownload();
						}
					}

					@Override
					public void onFileError(File file, String error, int errorCode) {

						context.fatalError(
								"com.lantatra.dlc.DLC_FILE_ERROR",
								error,
								errorCode,
								Tools.getRelativePath(file, Tools.getExternalDLCPath(context)),
								file.getAbsolutePath(),
								dlcId
						);

						// The failed element is dropped here, but no new active element is
						// selected.
						removeDLC(getDlc(dlcId));

					}

					@Override
					public void onFileFinished(File file) {

						context.dispatchEvent(
								"com.lantatra.dlc.DLC_FILE_READY",
								Tools.getRelativePath(file, Tools.getExternalDLCPath(context)),
								file.getAbsolutePath(),
								dlcId
						);

				}
			}, dlc.forceUpdate());

			// An element whose construction failed is never added to the list.
			if(dlcElement.isAvailable()) {
				insertByPriority(dlcElement);
			}

		}

	}

	/**
	 * On Wi-Fi, everything is reinitialized with retries and delays reset. Otherwise only an
	 * active element that may not use cellular data is paused.
	 */
	public void handleConnectionStatus() {

		if(ConnectionStatus.isWifiEnabled(context)) {
			init(true);
		}
		else {
			if(activeDlc != null && !activeDlc.canUseCellularData()) {
				activeDlc.setPause(true);
			}
		}

	}

	public void init() {
		init(false);
	}

	/**
	 * Selects the active element before initializing; manifests that are already loaded call
	 * onManifestReady, which starts the active one downloading.
	 */
	public void init(boolean resetFlag) {

		searchActiveDLC();

        // A copy, since an element whose manifest fails at once is removed from dlcs during init.
        Iterator<DLCElement> iterator = new ArrayList<DLCElement>(dlcs).iterator();
		if(resetFlag) {
			SharedDelayHandler.resetDelay(SharedDelayHandler.MANIFEST);
			SharedDelayHandler.resetDelay(SharedDelayHandler.FILES);
		}

		while(iterator.hasNext()) {
			DLCElement dlc = iterator.next();
			if(resetFlag) {
				dlc.resetRetriesTimers();
			}
			dlc.init();
		}
	}

	/**
	 * Ids with no matching element are skipped.
	 */
	public void setFilesPriority(Map<String, Map<String, FileDownloadPriority>> filesPriority) {
		Iterator<String> iterator = filesPriority.keySet().iterator();
		while(iterator.hasNext()) {
			String dlcId = iterator.next();
			DLCElement dlc = getDlc(dlcId);
			if(dlc != null) {
				dlc.setFilesPriority(filesPriority.get(dlcId));
			}
		}
	}
}
