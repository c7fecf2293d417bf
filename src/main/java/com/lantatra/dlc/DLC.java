/*
 * Connects a Unity script to a background DownloaderService that fetches downloadable content.
 * start records a DLCData entry, registers one broadcast receiver for seven service actions, then
 * starts and binds the service with every recorded entry serialized as JSON. Broadcasts are
 * forwarded to Unity through asyncFlashCall, and error and finish broadcasts drop the matching
 * entry. resolvePath and getDirectoryListing look in the app assets first, caching the results,
 * and then in the external DLC folder. Per-file download priorities build up in a nested map that
 * is sent over a Messenger while the service is connected; canBind and serviceMessenger carry the
 * binding state between start, the connection callbacks and stop.
 */
package com.lantatra.dlc;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.mivofen.ane.Context;
import com.mivofen.ane.Extension;
import com.lantatra.dlc.service.DownloaderService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class DLC extends Context {
	public static final String DLC_PREFERENCES = "dlc-preferences";
	/**
	 * Negative codes reported to Unity as the error code argument of error events; start reports
	 * ALREADY_STARTED_ERROR itself.
	 */
	public static final int ALREADY_STARTED_ERROR = -2;
	public static final int CONFIG_ERROR = -3;
	public static final int METADATA_ERROR = -4;
	public static final int MANIFEST_MISSING_ERROR = -5;
	public static final int MANIFEST_IO_ERROR = -6;
	public static final int MANIFEST_JSON_ERROR = -7;
	public static final int NO_SPACE_ERROR = -8;
	public static final int NO_CONTEXT_ERROR = -9;
	public static final int NO_WIFI_ERROR = -10;
	public static final int NOT_STARTED_ERROR = -11;

	/**
	 * Non-null only while registered, which stops registerServiceActions from registering a second
	 * receiver.
	 */
	private BroadcastReceiver dlcServiceReceiver;
	/**
	 * Asset listings keyed by directory path without a trailing slash; an entry is never refreshed
	 * once stored.
	 */
	private Map<String, String[]> bundleFolderLists = new HashMap<String, String[]>();
	/**
	 * Every entry here is serialized into the service intent on each bind.
	 */
	private List<DLCData> dlcsData;
	/**
	 * True while no bind is in effect; set false only when bindService reports success.
	 */
	private boolean canBind;
	/**
	 * Set between onServiceConnected and a disconnect or stop; updateFilesPriority sends nothing
	 * while it is null.
	 */
	private Messenger serviceMessenger;
	/**
	 * Maps DLC id to absolute file path to priority; the whole map is resent on every update.
	 */
	private Map<String, Map<String, FileDownloadPriority>> dlcFilesPriorities = new HashMap<String, Map<String, FileDownloadPriority>>();
	/**
	 * Caches both hits and misses, so an asset that failed to open is not opened again.
	 */
	private Map<String, Boolean> bundleFiles = new HashMap<String, Boolean>();

	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			Extension.debug("DLC service connected");
			serviceMessenger = new Messenger(service);
			// Pushes priorities that were set before the service connected.
			updateFilesPriority();
		}

		public void onServiceDisconnected(ComponentName className) {
			Extension.debug("DLC service disconnected");
			serviceMessenger = null;
			// Lets the next bindDownloaderService call bind again.
			canBind = true;
		}
	};

	public DLC() {
		Extension.debug("DLC.DLC()");
		registerFunction("start");
		registerFunction("resolvePath");
		registerFunction("getDirectoryListing");
		registerFunction("setFileDownloadPriority");
		dlcsData = new ArrayList<DLCData>();
		canBind = true;
	}

	@Override
    protected void initContext() {
    }

	@Override
	public void onStart() {
		bindDownloaderService();
	}

	@Override
	public void onStop() {
		// dlcsData is kept, so the next onStart passes the same entries to the service again.
		stop();
	}

	/**
	 * Linear scan that stops at the first entry whose id matches the generated form of id.
	 */
	private boolean isRegistered(String id) {
		boolean dlcFound = false;
		Iterator<DLCData> it = dlcsData.iterator();
		id = DLCData.generateId(id);
		while (it.hasNext() && !dlcFound) {
			dlcFound = it.next().getId().equals(id);
		}
		return dlcFound;
	}

	public void start(String id, String config, int priority,
	        boolean forceUpdate) {
		// MigrationTool runs on every call, including calls rejected as already started.
		new MigrationTool(getActivity()).start();
		
		id = DLCData.generateId(id);
		Extension.debug("DLC.start(%s, %s, %d)", id, (config != null)
				? config : DLCData.DEFAULT_CONFIG, priority);
		boolean dlcRegistered = isRegistered(id);
		// A forced start replaces an existing entry instead of failing.
		if(!forceUpdate && dlcRegistered) {
			asyncFlashCall(null, null, "onDLCErrorEventReceived",
			        "event_dlc_init_error", "DLC already started",
					ALREADY_STARTED_ERROR, id);
			Extension.warn("%s DLC already started", id);
		} else {
			registerDlc(id, config, priority, forceUpdate, dlcRegistered);
			Extension.debug("%s dlc registered%s", id, (forceUpdate)
					? " [FORCED]" : "");
			// Receivers are registered before binding so that broadcasts the service sends right
			// away are not missed.
			registerServiceActions();
			bindDownloaderService();
		}
	}

	private void registerDlc(String id, String config, int priority,
	        boolean forceUpdate, boolean dlcRegistered) {
		// Removing and then appending moves a forced DLC to the end of the list.
		if(dlcRegistered) {
			unregisterDlc(id);
		}
		dlcsData.add(new DLCData(id, config, priority, forceUpdate));
	}

	private void unregisterDlc(String id) {
		int i = 0;
		// If id is absent, i ends equal to the size; for example, with two entries remove(2)
		// throws, and the catch only logs it.
		while(i < dlcsData.size() && !dlcsData.get(i).getId().equals(id)) {
			++i;
		}
		try {
			dlcsData.remove(i);
		} catch(Exception e) {
			Extension.warn(
			        "unregisterDlc failed for dlc id %s, this is part of a wrong flow",
			        id);
			e.printStackTrace();
		}
		Extension.debug("%s dlc unregistered", id);
	}

	private void stop() {
		// When canBind is false a bind is in effect; the service started with startService is only
		// unbound, not stopped, here.
		if(!canBind) {
			Extension.debug("Unbinding DLC service");
			// Unbinds once bindService has succeeded, connected yet or not; receivers are
			// unregistered either way.
			getActivity().unbindService(connection);
			serviceMessenger = null;
			// The next start binds again, to the service instance it starts.
			canBind = true;
		}
		unregisterServiceActions();
	}

	private void registerServiceActions() {
		if(dlcServiceReceiver != null) {
			Extension.debug("DLC.registerServiceActions - receiver already registered!");
		} else {
			// One receiver object serves all seven actions; unregisterReceiver later removes every
			// one of its filters at once.
			dlcServiceReceiver = new BroadcastReceiver() {
				public void onReceive(android.content.Context context,
				        Intent intent) {
					String action = intent.getAction();
					Extension.debug("DLC.onReceive: %s", action);
					Bundle bundle = intent.getExtras();
					// Reads the extras without a null check, so each broadcast must carry a dlc_id
					// extra.
					String dlcId = (String)bundle.get("dlc_id");
					if(action.equals("com.lantatra.dlc.DLC_INIT_ERROR")) {
						asyncFlashCall(null, null, "onDLCErrorEventReceived",
						        "event_dlc_init_error",
						        bundle.get("error_message"),
						        bundle.get("error_code"), dlcId);
					} else if(action
					        .equals("com.lantatra.dlc.DLC_MANIFEST_READY")) {
						asyncFlashCall(null, null, "onDLCFileEventReceived",
						        "event_dlc_manifest_ready",
						        bundle.get("relative_filename"),
						        bundle.get("absolute_filename"), dlcId);
					} else if(action
					        .equals("com.lantatra.dlc.DLC_MANIFEST_ERROR")) {
						// Manifest errors, file errors and finish drop the entry, so a later start
						// without force is accepted again.
						unregisterDlc(dlcId);
						asyncFlashCall(null, null, "onDLCFileErrorEventReceived",
						        "event_dlc_manifest_error",
						        bundle.get("relative_filename"),
						        bundle.get("absolute_filename"),
						        bundle.get("error_message"),
						        bundle.get("error_code"), dlcId);
					} else if(action
					        .equals("com.lantatra.dlc.DLC_FILE_READY")) {
						asyncFlashCall(null, null, "onDLCFileEventReceived",
						        "event_dlc_file_ready",
						        bundle.get("relative_filename"),
						        bundle.get("absolute_filename"), dlcId);
					} else if(action
					        .equals("com.lantatra.dlc.DLC_FILE_ERROR")) {
						unregisterDlc(dlcId);
						asyncFlashCall(null, null, "onDLCFileErrorEventReceived",
						        "event_dlc_file_error",
						        bundle.get("relative_filename"),
						        bundle.get("absolute_filename"),
						        bundle.get("error_message"),
						        bundle.get("error_code"), dlcId);
					} else if(action
					        .equals("com.lantatra.dlc.DLC_FINISH")) {
						unregisterDlc(dlcId);
						asyncFlashCall(null, null, "onDLCEventReceived",
						        "event_dlc_finished", dlcId);
					} else if(action
					        .equals("com.lantatra.dlc.DLC_STOP")) {
						// Unbinds and unregisters this receiver from inside its own onReceive.
						stop();
					}
				}
			};
			registerDlcReceiver("com.lantatra.dlc.DLC_INIT_ERROR");
			registerDlcReceiver("com.lantatra.dlc.DLC_MANIFEST_READY");
			registerDlcReceiver("com.lantatra.dlc.DLC_MANIFEST_ERROR");
			registerDlcReceiver("com.lantatra.dlc.DLC_FILE_READY");
			registerDlcReceiver("com.lantatra.dlc.DLC_FILE_ERROR");
			registerDlcReceiver("com.lantatra.dlc.DLC_FINISH");
			registerDlcReceiver("com.lantatra.dlc.DLC_STOP");
		}
	}

	private void registerDlcReceiver(String action) {
		IntentFilter filter = new IntentFilter(action);
		// From Android 13 the flag limits the receiver to the app's own broadcasts; older versions
		// lack the flag.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(dlcServiceReceiver, filter,
			        android.content.Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(dlcServiceReceiver, filter);
		}
	}

	/**
	 * Clearing the field afterwards lets registerServiceActions build a new receiver; an
	 * IllegalArgumentException from a receiver that was not registered is only logged.
	 */
	private synchronized void unregisterServiceActions() {
		if(dlcServiceReceiver != null) {
			try {
				getActivity().unregisterReceiver(dlcServiceReceiver);
			} catch(IllegalArgumentException e) {
				Extension.debug(e.toString());
			}
			dlcServiceReceiver = null;
		}
	}

	private Intent generateDownloaderIntent() {
		Intent intent = new Intent(getActivity(), DownloaderService.class);
		JSONArray data = new JSONArray();
		for(DLCData dlcData : dlcsData) {
			// Each entry goes in as a string element, so two DLCs give a JSON array of two
			// strings.
			data.put(dlcData.toString());
		}
		intent.putExtra("dlcsData", data.toString());
		return intent;
	}

	private void bindDownloaderService() {
		Intent intent = generateDownloaderIntent();
		// Starting on every call passes the current list even when a bind is already in effect.
		getActivity().startService(intent);
		if(canBind) {
			// If bindService returns false, canBind stays true and the next call tries to bind
			// again.
			canBind = !getActivity().bindService(intent, connection,
			        android.content.Context.BIND_AUTO_CREATE);
		}
	}
	
	public String resolvePath(String path, boolean cacheOnly) {
		File dlcDir;
		String dirPath;
		String filename;
		// For "levels/one/map.json" the filename is "map.json" and dirPath is "levels/one"; a bare
		// "map.json" gives an empty dirPath.
		String[] parts = path.split("/");
		filename = parts[Math.max(0, parts.length - 1)];
		if(parts.length == 1) {
			dirPath = "";
		} else {
			dirPath = path.substring(0, path.lastIndexOf("/"));
		}
		String packagePath = doFindInPackage(dirPath, filename);
		String externalPath = null;
		// The external folder is searched when the asset is missing or cacheOnly is set, and an
		// external match wins over the package path, which may be null.
		if(packagePath == null || cacheOnly) {
			dlcDir = new File(Tools.getExternalDLCPath(getActivity()), dirPath);
			if(dlcDir.exists()) {
				externalPath = doFindInDLC(dlcDir, filename);
				if(externalPath != null) {
					return externalPath;
				}
			}
		}
		return packagePath;
	}
	
	private String doFindInPackage(String dlcDirPath, String filename) {			
		// The lookup key has no leading slash, matching the asset manager's relative paths.
		String filePath = String.format("%s%s", dlcDirPath.isEmpty() ? "" : dlcDirPath + "/", filename);
		try {
			if(!bundleFiles.containsKey(filePath)) {
				InputStream is = getActivity().getAssets().open(filePath);
				is.close();
				bundleFiles.put(filePath, true);
			}
			if(bundleFiles.get(filePath)) {
				// Gives "app:/map.json" for an empty directory and "app:/levels/map.json" for
				// "levels".
				return String.format("app:%s/%s", (dlcDirPath.length() == 0) ? dlcDirPath : "/" + dlcDirPath, filename);
			}
		} catch (IOException e) {
			Extension.debug("Error finding file %s/%s in package. %s", dlcDirPath, filename, e.getMessage());
			bundleFiles.put(filePath, false);
		}
		return null;
	}
	
	/**
	 * Depth-first search that returns the first file with that name at any depth below dlcDir, in
	 * listFiles order.
	 */
	private String doFindInDLC(File dlcDir, String filename) {	
		for(File f : dlcDir.listFiles()) {
			Extension.debug("looking for file %s at %s. Current file iteration: %s", filename, dlcDir.getName(), f.getName());
			if(f.isDirectory()) {
				String fileInFolderPath = doFindInDLC(f, filename);
				if(fileInFolderPath != null) {
					return fileInFolderPath;
				}
			} else {		
				if(f.getName().equals(filename)) {
					return f.getAbsolutePath();
				}
			}
		}
		return null;
	}

	public List<String> getDirectoryListing(String dirPath) {
		List<String> dlcDirectoryList = new ArrayList<String>();

		// "levels/" becomes "levels", so both forms share one cache entry and one external folder.
		if(dirPath.endsWith("/")) {
			dirPath = dirPath.substring(0, dirPath.length() - 1);
		}
		try {
			String[] files = bundleFolderLists.get(dirPath);
			if(files == null) {
				files = getActivity().getAssets().list(dirPath);
				bundleFolderLists.put(dirPath, files);
			}
			String dirName = (dirPath.length() == 0) ? "" : dirPath + "/";
			for(String f : files) {
				// An asset file "a.json" in "levels" is listed as "app:/levels/a.json"; asset
				// subdirectory names returned by the asset listing are added the same way.
				dlcDirectoryList.add(String.format("app:/%s%s", dirName, f));
			}
		} catch(IOException e) {
			Extension.debug("Error listing files in package at %s. %s", dirPath, e.getMessage());
		}
		
		File externalDLCFolder = Tools.getExternalDLCPath(getActivity());
		// A copy of the asset entries is passed so external files that shadow an asset are left
		// out.
		List<String> files = listDLCDirRecursive(new File(externalDLCFolder, dirPath), externalDLCFolder, new ArrayList<String>(dlcDirectoryList));
		dlcDirectoryList.addAll(files);
		return dlcDirectoryList;	
	}
	
	/**
	 * Lists only the direct files of currentFolder and skips subfolders; returns absolute paths,
	 * not app:/ forms.
	 */
	private List<String> listDLCDirRecursive(File currentFolder, File baseFolder, List<String> alreadyExisting) {
		List<String> files = new ArrayList<String>();
		File[] children = currentFolder.listFiles();
		if(children != null) {
			for(File f : children) {
				if(f.isDirectory()) {
					continue;
				}
				String filePath = String.format("app:/%s", Tools.getRelativePath(f, baseFolder));
				// Matches when the app:/ form built from the path relative to baseFolder equals an
				// asset entry.
				if(!alreadyExisting.contains(filePath)) {
					files.add(f.getAbsolutePath());
				}
			}
		}
		return files;
	}

	public void setFileDownloadPriority(String dlcId, String absoluteFilePath,
	        int priority) {
		// Search existing dlcId or create a new entry
		if(!dlcFilesPriorities.containsKey(dlcId)) {
			dlcFilesPriorities.put(dlcId,
			        new HashMap<String, FileDownloadPriority>());
		}
		// search existing file in dlcId and create priority entry
		Map<String, FileDownloadPriority> dlcFiles = dlcFilesPriorities
		        .get(dlcId);
		// Only the first priority for a path is kept; a later call for the same path changes
		// nothing and sends nothing.
		if(!dlcFiles.containsKey(absoluteFilePath)) {
			dlcFiles.put(absoluteFilePath,
			        FileDownloadPriority.create(absoluteFilePath, priority));
			updateFilesPriority();
		}
	}

	public void updateFilesPriority() {
		if(serviceMessenger != null) {
			if(!dlcFilesPriorities.isEmpty()) {
				// Message code 1 carries the whole priority map; nothing is sent while
				// disconnected or while the map is empty.
				Message msg = Message.obtain(null, 1);
				msg.setData(bundlePriorityFiles());
				try {
					serviceMessenger.send(msg);
				} catch(RemoteException e) {
					Extension.warn(e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}

	private Bundle bundlePriorityFiles() {
		Bundle data = new Bundle();
		FilesPriorityContainerParcelable dlcPriorityFiles = FilesPriorityContainerParcelable
		        .build(dlcFilesPriorities);
		data.putParcelable("filesPriorityMap",
		        dlcPriorityFiles);
		return data;
	}

	@Override
	public void dispose() {
		super.dispose();
		// Only the receivers are removed here; unbinding is done by stop.
		unregisterServiceActions();
	}
}
