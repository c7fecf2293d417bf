package com.lantatra.dlc;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.mivofen.ane.Context;
import com.mivofen.ane.Extension;
import com.lantatra.dlc.service.DownloaderService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class DLC extends Context {
    public static final int ALREADY_STARTED_ERROR = -2;
    public static final int CONFIG_ERROR          = -3;
    public static final String DLC_PREFERENCES    = "dlc-preferences";
    public static final int MANIFEST_IO_ERROR     = -6;
    public static final int MANIFEST_JSON_ERROR   = -7;
    public static final int MANIFEST_MISSING_ERROR= -5;
    public static final int METADATA_ERROR        = -4;
    public static final int NO_CONTEXT_ERROR      = -9;
    public static final int NO_SPACE_ERROR        = -8;
    public static final int NO_WIFI_ERROR         = -10;
    public static final int NOT_STARTED_ERROR     = -11;
    private BroadcastReceiver dlcServiceReceiver;
    private Messenger serviceMessenger;
    private Map<String, String[]> bundleFolderLists = new HashMap<String, String[]>();
    private Map<String, Map<String, FileDownloadPriority>> dlcFilesPriorities = new HashMap<String, Map<String, FileDownloadPriority>>();
    private Map<String, Boolean> bundleFiles = new HashMap<String, Boolean>();
    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Extension.debug("DLC service connected");
            serviceMessenger = new Messenger(binder);
            updateFilesPriority();
        }

        public void onServiceDisconnected(ComponentName name) {
            Extension.debug("DLC service disconnected");
            serviceMessenger = null;
            canBind = true;
        }
    };
    private List<DLCData> dlcsData;
    private boolean canBind;

    public DLC() {
        Extension.debug("DLC.DLC()");
        registerFunction("start");
        registerFunction("resolvePath");
        registerFunction("getDirectoryListing");
        registerFunction("setFileDownloadPriority");
        this.dlcsData = new ArrayList<DLCData>();
        this.canBind = true;
    }

    private void bindDownloaderService() {
        Intent intent = generateDownloaderIntent();
        // The service is started on every call, each time with the current list of registered DLCs
        // in its intent.
        getActivity().startService(intent);
        if (this.canBind)
            this.canBind = getActivity().bindService(intent, this.connection, 1) ? false : true;
    }

    /*
        Recursively searches for a file in a folder hierarchy
    */
    private String doFindInDLC(File dir, String filename) {
        // listFiles returns null for a path that is not a readable directory, which would make the
        // loop throw.
        File[] files = dir.listFiles();
        for (File file : files) {
            Extension.debug("looking for file %s at %s. Current file iteration: %s", new Object[] { filename, dir.getName(), file.getName() });
            if (file.isDirectory()) {
                String str = doFindInDLC(file, filename);
                if (str != null)
                    return str;
            } else if (file.getName().equals(filename))
                return file.getAbsolutePath();
        }
        return null;
    }

    private String doFindInPackage(String dir, String filename) {
        String str1 = dir.isEmpty() ? "" : (dir + "/");
        String str2 = str1 + filename;
        String str3 = null;
        try {
            // Only misses are cached after a failed open, hits after a successful one, so each
            // asset path is opened at most once.
            if (!this.bundleFiles.containsKey(str2)) {
                getActivity().getAssets().open(str2).close();
                this.bundleFiles.put(str2, Boolean.valueOf(true));
            }

            // Produces "app:/dir/file" for a subfolder and "app:/file" at the root, for example
            // dir "a/b" and "c.png" give "app:/a/b/c.png".
            str3 = (!((Boolean)this.bundleFiles.get(str2)).booleanValue()) ? null : String.format("app:%s/%s", new Object[] { (dir.length() == 0) ? dir : ("/" + dir), filename });
        } catch (IOException iOException) {
            Extension.debug("Error finding file %s/%s in package. %s", new Object[] { dir, filename, iOException.getMessage() });
            this.bundleFiles.put(str2, Boolean.valueOf(false));
        }
        return str3;
    }

    private Intent generateDownloaderIntent() {
        Intent intent = new Intent(getActivity(), DownloaderService.class);
        JSONArray array = new JSONArray();
        for (DLCData data : this.dlcsData)
            array.put(data.toString());
        intent.putExtra("dlcsData", array.toString());
        return intent;
    }

    private boolean isRegistered(String id) {
        Iterator<DLCData> iterator = this.dlcsData.iterator();
        // Both sides go through generateId, so a null id matches the default DLC.
        id = DLCData.generateId(id);
        while (iterator.hasNext()) {
            if (((DLCData)iterator.next()).getId().equals(id))
                return true;
        }

        return false;
        }

    /*
        Lists the absolute paths of the files directly inside dir whose "app:/" relative path
        is not already in the given list
    */
    private List<String> listDLCDirRecursive(File dir, File rootdir, List<String> listed) {
        List<String> list = new ArrayList<String>();
        File[] files = dir.listFiles();
        if (files != null)
            for (File file : files) {
                // Skips files whose "app:/" path is already listed, so a packaged asset hides a
                // downloaded file of the same relative path. Subdirectories are not entered
                // despite the method name.
                if (!file.isDirectory() && !listed.contains(String.format("app:/%s", new Object[] { Tools.getRelativePath(file, rootdir) })))
                    list.add(file.getAbsolutePath());
            }
        return list;
    }

    private void registerDlc(String id, String config, int priority, boolean forceUpdate, boolean alreadyRegistered) {
        // A forced update replaces the old entry instead of adding a duplicate id.
        if (alreadyRegistered)
            unregisterDlc(id);
        this.dlcsData.add(new DLCData(id, config, priority, forceUpdate));
    }

    private void registerServiceActions() {
        if (this.dlcServiceReceiver != null) {
            Extension.debug("DLC.registerServiceActions - receiver already registered!");
            return;
            }
        this.dlcServiceReceiver = new BroadcastReceiver() {
                // DLC_INIT_ERROR leaves the DLC registered, while manifest errors, file errors and
                // finish remove it so it can be started again.
                public void onReceive(android.content.Context context, Intent intent) {
                    intent.getAction();
                    Extension.debug("DLC.onReceive: %s", new Object[] { intent.getAction() });
                    Bundle et = intent.getExtras();
                    String dlcId = (String)et.get("dlc_id");
                    if (intent.getAction().equals("com.lantatra.dlc.DLC_INIT_ERROR")) {
                        asyncFlashCall((Class)null, (Object)null, "onDLCErrorEventReceived", new Object[] { "event_dlc_init_error", et.get("error_message"), et.get("error_code"), dlcId });
                        return;
                    }
                    if (intent.getAction().equals("com.lantatra.dlc.DLC_MANIFEST_READY")) {
                        asyncFlashCall((Class)null, (Object)null, "onDLCFileEventReceived", new Object[] { "event_dlc_manifest_ready", et.get("relative_filename"), et.get("absolute_filename"), dlcId });
                        return;
                    }
                    if (intent.getAction().equals("com.lantatra.dlc.DLC_MANIFEST_ERROR")) {
                        unregisterDlc(dlcId);
                        asyncFlashCall((Class)null, (Object)null, "onDLCFileErrorEventReceived", new Object[] { "event_dlc_manifest_error", et.get("relative_filename"), et.get("absolute_filename"), et.get("error_message"), et.get("error_code"), dlcId });
                        return;
                    }
                    if (intent.getAction().equals("com.lantatra.dlc.DLC_FILE_READY")) {
                        asyncFlashCall((Class)null, (Object)null, "onDLCFileEventReceived", new Object[] { "event_dlc_file_ready", et.get("relative_filename"), et.get("absolute_filename"), dlcId });
                        return;
                    }
                    if (intent.getAction().equals("com.lantatra.dlc.DLC_FILE_ERROR")) {
                        unregisterDlc(dlcId);
                        asyncFlashCall((Class)null, (Object)null, "onDLCFileErrorEventReceived", new Object[] { "event_dlc_file_error", et.get("relative_filename"), et.get("absolute_filename"), et.get("error_message"), et.get("error_code"), dlcId });
                        return;
                    }
                    if (intent.getAction().equals("com.lantatra.dlc.DLC_FINISH")) {
                        unregisterDlc(dlcId);
                        asyncFlashCall((Class)null, (Object)null, "onDLCEventReceived", new Object[] { "event_dlc_finished", dlcId });
                        return;
                    }
                    // DLC_STOP unbinds the service and unregisters this receiver.
                    if (intent.getAction().equals("com.lantatra.dlc.DLC_STOP"))
                        stop();
                    }
                };

            registerServiceReceiver(new IntentFilter("com.lantatra.dlc.DLC_INIT_ERROR"));
            registerServiceReceiver(new IntentFilter("com.lantatra.dlc.DLC_MANIFEST_READY"));
            registerServiceReceiver(new IntentFilter("com.lantatra.dlc.DLC_MANIFEST_ERROR"));
            registerServiceReceiver(new IntentFilter("com.lantatra.dlc.DLC_FILE_READY"));
            registerServiceReceiver(new IntentFilter("com.lantatra.dlc.DLC_FILE_ERROR"));
            registerServiceReceiver(new IntentFilter("com.lantatra.dlc.DLC_FINISH"));
            registerServiceReceiver(new IntentFilter("com.lantatra.dlc.DLC_STOP"));
    }

    private void registerServiceReceiver(IntentFilter filter) {
        // From API 33 a receiver for these actions must declare that it is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getActivity().registerReceiver(this.dlcServiceReceiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED);
        else
            getActivity().registerReceiver(this.dlcServiceReceiver, filter);
    }

    private void stop() {
        if (this.serviceMessenger != null) {
            Extension.debug("Unbinding DLC service");
            getActivity().unbindService(this.connection);
            this.serviceMessenger = null;
        }
        unregisterServiceActions();
    }

    private void unregisterDlc(String id) {
        int i;
        // The loop stops at the first match or at size; with no match, remove(size) throws and is
        // caught below.
        for (i = 0; i < this.dlcsData.size() && !((DLCData)this.dlcsData.get(i)).getId().equals(id); i++);
        try {
            this.dlcsData.remove(i);
        } catch (Exception exception) {
            Extension.warn("unregisterDlc failed for dlc id %s, this is part of a wrong flow", new Object[] { id });
            exception.printStackTrace();
        }
        Extension.debug("%s dlc unregistered", new Object[] { id });
    }

    private synchronized void unregisterServiceActions() {
        if (this.dlcServiceReceiver != null) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which is only logged.
                getActivity().unregisterReceiver(this.dlcServiceReceiver);
            } catch (IllegalArgumentException illegalArgumentException) {
                Extension.debug(illegalArgumentException.toString());
            }
            this.dlcServiceReceiver = null;
        }
    }

    public void dispose() {
        super.dispose();
        unregisterServiceActions();
    }

    public List<String> getDirectoryListing(String dir) {
        List<String> list = new ArrayList<String>();
        // One trailing slash is dropped so "a/" and "a" share a cache entry and prefix.
        if (dir.endsWith("/"))
            dir = dir.substring(0, dir.length() - 1);
        try {
            String[] array = this.bundleFolderLists.get(dir);
            if (array == null) {
                // Asset listings are cached per folder for the lifetime of this object, including
                // empty results.
                array = getActivity().getAssets().list(dir);
                this.bundleFolderLists.put(dir, array);
            }
            String uriPrefix = (dir.length() == 0) ? "" : (dir + "/");

            for (String f : array) {
                list.add(String.format("app:/%s%s", new Object[] { uriPrefix, f }));
            }
        } catch (IOException iOException) {
            Extension.debug("Error listing files in package at %s. %s", new Object[] { dir, iOException.getMessage() });
        }

        File dlcroot = Tools.getExternalDLCPath(getActivity());
        File dirfile = new File(dlcroot, dir);
        // Packaged entries come first; downloaded files are added after them only when their path
        // is not already listed.
        list.addAll(listDLCDirRecursive(dirfile, dlcroot, new ArrayList<String>(list)));

        return list;
    }

    protected void initContext() {
    }

    public void onStart() {
        bindDownloaderService();
    }

    public void onStop() {
        stop();
    }

    /*
        Resolves a path to a packaged asset or, when it isn't packaged or the DLC copy is
        requested, to a downloaded DLC file
    */
    public String resolvePath(String path, boolean preferDlc) {
        String[] strArray = path.split("/");
        // For "a/b/c.png" the filename is "c.png" and dirPath is "a/b"; a path without a slash
        // gives an empty dirPath.
        int i = Math.max(0, strArray.length - 1);
        String filename = strArray[i];
        String dirPath = (strArray.length == 1) ? "" : path.substring(0, path.lastIndexOf("/"));
        String packagePath = doFindInPackage(dirPath, filename);
        // A packaged path is still returned when preferDlc is set but no DLC copy is found.
        if (packagePath == null || preferDlc) {
            File dlcDir = new File(Tools.getExternalDLCPath(getActivity()), dirPath);
            if (dlcDir.exists()) {
                // Searches all subfolders of dirPath, so a file of the same name deeper in the
                // tree can match.
                String checkFile = doFindInDLC(dlcDir, filename);
                if (checkFile != null)
                    return checkFile;
            }
        }
        return packagePath;
    }

    /*
        Updates the priority of a certain file inside a certain DLC
    */
    public void setFileDownloadPriority(String dlcId, String filepath, int downloadPriority) {
        if (!this.dlcFilesPriorities.containsKey(dlcId))
            this.dlcFilesPriorities.put(dlcId, new HashMap<String, FileDownloadPriority>());
        Map<String, FileDownloadPriority> map = this.dlcFilesPriorities.get(dlcId);
        // Only the first priority given for a file is stored; later calls for the same dlc and
        // file have no effect.
        if (!map.containsKey(filepath)) {
            map.put(filepath, FileDownloadPriority.create(filepath, downloadPriority));
            updateFilesPriority();
            return;
        }
    }

    /*
        Registers a DLC and starts the downloader service; an already started DLC is
        only registered again when a forced update is requested
    */
    public void start(String dlcid, String config, int priority, boolean forceUpdate) {
        (new MigrationTool(getActivity())).start();
        dlcid = DLCData.generateId(dlcid);
        Extension.debug("DLC.start(%s, %s, %d)", new Object[] { dlcid, (config != null) ? config : DLCData.DEFAULT_CONFIG, Integer.valueOf(priority) });
        boolean registered = isRegistered(dlcid);
        // Without forceUpdate a second start of the same id reports error -2 and leaves the
        // running DLC untouched.
        if (!forceUpdate && registered) {
            asyncFlashCall((Class)null, (Object)null, "onDLCErrorEventReceived", new Object[] { "event_dlc_init_error", "DLC already started", Integer.valueOf(-2), dlcid });
            Extension.warn("%s DLC already started", new Object[] { dlcid });
            return;
        }

        registerDlc(dlcid, config, priority, forceUpdate, registered);
        Extension.debug("%s dlc registered%s", new Object[] { dlcid, (forceUpdate ? " [FORCED]" : "") });
        // Receivers are registered before binding so events sent once the service runs are not
        // missed.
        registerServiceActions();
        bindDownloaderService();
    }

    /*
        Sends the stored dlc file priorities to the bound downloader service
    */
    public void updateFilesPriority() {
        // Nothing is sent before the service connects; onServiceConnected sends the stored
        // priorities then.
        if (this.serviceMessenger != null &&
            !this.dlcFilesPriorities.isEmpty()) {
            // What code 1 means is defined by the downloader service.
            Message message = Message.obtain((Handler)null, 1);
            Bundle bundle = new Bundle();
            bundle.putParcelable("filesPriorityMap", FilesPriorityContainerParcelable.build(this.dlcFilesPriorities));
            message.setData(bundle);
            try {
                this.serviceMessenger.send(message);
            } catch (RemoteException remoteException) {
                Extension.warn(remoteException.getMessage());
                remoteException.printStackTrace();
            }
        }
    }
}
