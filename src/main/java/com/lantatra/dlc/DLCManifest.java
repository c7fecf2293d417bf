/*
 * Finds, fetches and caches the download manifest for one DLC id, and gives the queue its file
 * lists and URLs. The constructor reads the optional JSON config and then the app metadata. load
 * takes the manifest from one of three places: the manifest embedded in the config, a fresh
 * download when forced or when requireUpdate says so, or the persisted local file. It reports to
 * the ManifestCallback that load stores. Before the persisted file is replaced, the previous one
 * is copied to a .bak file, and getFilesToDelete compares that copy with the current data. The app
 * version saved in shared preferences under a per-id key decides when a new download is needed.
 */
package com.lantatra.dlc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.mivofen.ane.Extension;
import com.lantatra.dlc.service.DownloaderService;
import com.lantatra.dlc.task.DownloadFileTask;
import com.lantatra.dlc.task.ITaskCallback;
import com.lantatra.json.JSONTools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DLCManifest
{
	/**
	 * onReady receives false only when the manifest came from the config, and true when it was
	 * downloaded or read from the local file.
	 */
	public interface ManifestCallback
	{
		void onReady(Boolean manifestUpdated);
		void onError(String message, int errorCode);
	}

	public static class InitializationException extends Exception
	{
		public InitializationException(String message)
		{
			super(message);
		}
	}

	/**
	 * Used for package info, shared preferences, the external DLC path and fatalError reporting.
	 */
	private DownloaderService context;
	private String id;
    private JSONObject config;
	
	private String baseUrl;
	/**
	 * initializing is true while load runs, including the whole asynchronous download; initialized
	 * becomes true once a manifest has been parsed.
	 */
	private boolean initialized, initializing;
	private boolean useFullVersion;
	/**
	 * Parsed manifest, null until load succeeds; getContentUrl, getDlcFiles and getBakFiles read
	 * it, so they need a successful load first.
	 */
	private Map<String, Object> data;
	private boolean addVersion = true;
    private final boolean canUseCellularData;
	/**
	 * Joined with id in getDlcVersionKey, so each DLC keeps its own stored version.
	 */
	private final String DLC_VERSION_KEY = "dlc_manifest_version";
	private ManifestCallback manifestCallback;

	/**
	 * loadConfigParams runs first so a config baseUrl wins over the DLCServer metadata. A missing
	 * server address raises an Error, which is not an InitializationException.
	 */
	public DLCManifest(DownloaderService context, String id, JSONObject config, boolean canUseCellularData) throws InitializationException
	{
		this.context = context;
		this.id = id;
        this.config = config;
        this.canUseCellularData = canUseCellularData;

		Extension.debug("dlc id is %s", this.id);
		Extension.debug("config=%s", config == null ? "null" : config.toString());

		loadConfigParams();
		loadApplicationInfoParams();
	}
	
	/**
	 * An existing .bak is never overwritten, so it keeps the first backed-up manifest until
	 * deleteBakFiles removes it.
	 */
	private void backupManifest(File source)
	{
		if (getBakFile().exists() )
		{
			Extension.debug("can't backup file %s, another backup exists", source.getAbsolutePath());
		}
		else
		{
			Extension.debug("backup %s to %s", source.getAbsolutePath(), getBakFile().getAbsolutePath());
			Tools.copyFile(source, getBakFile(), true);
		}
	}

	private String createURL()
	{
		// For example, base "B", version "1.2" and id "pack" give "B/1.2/pack/manifest.json".
		String url = getDLCUrl() + getBaseManifestName();
		Extension.debug("manifest URL: %s", url);

		return url;
	}
	
	/**
	 * Returns a new list, because listAllFilesWithChecksumFrom appends to it, or null when the
	 * manifest has no "bak" section.
	 */
	private List<String> getBakFiles(Map<String, Object> manifestData)
	{
		@SuppressWarnings("unchecked")
		Map<String, Object> bak = (Map<String, Object>)manifestData.get("bak");
		return bak != null ? new ArrayList<String>((List<String>)bak.get("files")) : null;
	}
	
	/**
	 * A JSON type error on "manifestFile" is reported as fatal, but the default name is still
	 * returned.
	 */
	private String getBaseManifestName()
	{
		String manifest = null;

        if (config != null && config.has("manifestFile"))
		{
			try
			{
				manifest = config.getString("manifestFile");
			}
			catch(JSONException e)
			{
				context.fatalError("com.lantatra.dlc.DLC_INIT_ERROR", e.getMessage(), DLC.CONFIG_ERROR, id);
			}
        }

		return manifest != null ? manifest : "manifest.json";
	}

	private String getBaseURL()
	{
		return baseUrl;
	}

	/**
	 * Without fullVersion the last dot-separated part is dropped, so "1.2.3" becomes "1.2"; a name
	 * with no dot is kept whole. Returns null when the package info can't be read.
	 */
	public static String getDLCVersion(Context context, boolean fullVersion)
	{
		String result = null;

	    try
	    {
	        String packageName = context.getPackageName();
	        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
	        result = packageInfo.versionName;
	        if (fullVersion == false && result.lastIndexOf(".") != -1) {
	        	result = result.substring(0, result.lastIndexOf("."));
	        }
	    }
	    catch (PackageManager.NameNotFoundException e)
	    {
	        Extension.warn("Can't retrieve app version. %s", e.getMessage());
	    }

		return result;
	}
	
	@SuppressWarnings("unchecked")
	private List<Map<String, String>> getDlcFiles(Map<String, Object> manifestData)
	{
		// Each entry holds "name" and may hold "checksum" and "urlname"; the list is a copy, and
		// it is null without a "dlc" section.
		Map<String, Object> dlc = (Map<String, Object>)manifestData.get("dlc");
		return dlc != null ? new ArrayList<Map<String, String>>((List<Map<String, String>>)dlc.get("files")) : null;
	}

	private String getDlcVersionKey()
	{
		// For id "pack" the key is "dlc_manifest_versionpack".
		return String.format("%s%s", DLC_VERSION_KEY, id);
	}
	
	private String getPersistedLegacyManifestName()
	{
		// With the default name this gives "dlc-manifest.json", which is shared by all ids.
		return String.format("dlc-%s", getBaseManifestName());
	}
	
	private String getPersistedManifestName()
	{
		// For id "pack" this gives "dlc-pack-manifest.json"; the .bak and legacy names also start
		// with "dlc-".
		return String.format("dlc-%s-%s", id, getBaseManifestName());
	}
	
	/**
	 * True only when the manifest's "dlc" section holds "checkLegacyFiles" equal to the string
	 * "true".
	 */
	private boolean hasLegacyFiles()
	{
		if( data != null )
		{
			@SuppressWarnings("unchecked")
			Map<String, String> dlc = (Map<String, String>)data.get("dlc");
			if( dlc != null && dlc.containsKey("checkLegacyFiles") )
				return dlc.get("checkLegacyFiles").equals("true");
		}
		
		return false;
	}
	
	private boolean hasLegacyManifest()
	{
		return getLegacyFile().exists();
	}

	private void loadApplicationInfoParams() throws InitializationException
	{
		PackageManager manager = context.getPackageManager();
		String packageName = context.getPackageName();

		try
		{
			ApplicationInfo info = manager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

			// Metadata is only a fallback when the config gave no baseUrl.
			if (baseUrl == null && info.metaData != null)
				baseUrl = info.metaData.getString("DLCServer");
			
			if (baseUrl == null)
				throw new Error("DLCServer not defined in manifest");
			
			// The trailing slash is stripped because getDLCUrl inserts its own "/" after the base.
			if (baseUrl.endsWith("/"))
				baseUrl = baseUrl.substring(0, baseUrl.length() - 1);

            // Metadata decides the full-version flag only when the config doesn't set it, so the
            // config value wins.
            if (config == null || !config.has("useFullVersionName"))
			{
				useFullVersion = info.metaData != null && info.metaData.getBoolean("DLCUseFullVersionName");
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			context.fatalError("com.lantatra.dlc.DLC_INIT_ERROR", e.getMessage(), DLC.METADATA_ERROR, id);
			throw new InitializationException(e.getMessage());
		}
	}

	private void loadConfigParams() throws InitializationException
	{
        if (config != null)
        {
            try
            {
                if (config.has("baseUrl"))
				{
                    baseUrl = config.getString("baseUrl");
                    if (baseUrl.endsWith("/"))
                        baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
				}

                if (config.has("addVersion"))
				{
					addVersion = config.getBoolean("addVersion");
				}

                if (config.has("useFullVersionName"))
				{
					useFullVersion = config.getBoolean("useFullVersionName");
				}
			}
			catch(JSONException e)
			{
				context.fatalError("com.lantatra.dlc.DLC_INIT_ERROR", e.getMessage(), DLC.CONFIG_ERROR, id);
				throw new InitializationException(e.getMessage());
			}
		}
	}

	/**
	 * On bad JSON the file is deleted, so requireUpdate sees it missing and the next load
	 * downloads again. The error goes to manifestCallback, so load must have set it, and null is
	 * returned.
	 */
	private Map<String, Object> parseManifestData(File file, String manifestString)
	{
		Extension.debug("parsing json: %s", manifestString);
		Map<String, Object> result = null;

		try
		{
			result = JSONTools.jsonToMap(new JSONObject(manifestString));
		}
		catch (JSONException e)
		{
			file.delete();
			manifestCallback.onError(e.getMessage(), DLC.MANIFEST_JSON_ERROR);
		}

		return result;
	}
	
	private boolean readManifest()
	{
		data = getCachedManifestData(getFile(), true);
		return data != null;
	}

	/**
	 * Deletes every plain file in the base path whose name starts with "dlc-", which covers the
	 * persisted, legacy and .bak manifests of every id.
	 */
	private void removeOldManifestFiles()
	{
		File basePath = Tools.getExternalDLCBasePath(context);
		File[] files = basePath.listFiles();

		for (File file : files)
		{
			if (file.isFile() && file.getName().startsWith("dlc-"))
			{
				Extension.debug("Remove old manifest file at: %s", file.getAbsolutePath());
				file.delete();
			}
		}
	}

	/**
	 * An update is needed when the file is missing, no version is stored, or the stored version
	 * differs. For example, stored "1.2" and app "1.3.0" without full version give "1.3", so an
	 * update is needed.
	 */
	private boolean requireUpdate()
	{
		boolean result = false;

		if (getFile().exists() == false)
			result = true;
		else
		{
			SharedPreferences prefs = context.getSharedPreferences(DLC.DLC_PREFERENCES, Context.MODE_PRIVATE);
			
			if (prefs.contains(getDlcVersionKey()) == false)
				result = true;
			else
			{
				String currentVersion = getDLCVersion(context, useFullVersion);
				String prevVersion = prefs.getString(getDlcVersionKey(), null);

				if (currentVersion.equals(prevVersion) == false)
					result = true;
			}
		}

		return result;
	}
	
	private void saveStringifiedManifest( String strManifest, boolean isBackup )
	{
		Extension.debug("saving stringified manifest%s", isBackup ? " BACKUP" : "");

		InputStream fin = new ByteArrayInputStream(strManifest.getBytes());
		// isBackup picks the .bak target; otherwise the persisted manifest is overwritten.
		File file = isBackup ? getBakFile() : getFile();
		Tools.copyFile(fin, file, true);
	}

	public boolean IsInitialized()
	{
		return initialized;
	}

	/**
	 * After the .bak is removed, getFilesToDelete returns null until a new backup is made. The
	 * legacy manifest is deleted only when the current manifest asks for legacy checks.
	 */
	public void deleteBakFiles()
	{
		File bak = getBakFile();
		if (bak.exists())
			bak.delete();

		Extension.debug("manifest bak file deleted!");
		
		if( hasLegacyFiles() && hasLegacyManifest() )
		{
			getLegacyFile().delete();
			Extension.debug("legacy manifest deleted!");
		}
	}
	
	public File getBakFile()
	{
		return new File( Tools.getExternalDLCBasePath(context), getPersistedManifestName() + ".bak" );
	}
	
	public List<String> getBakFiles()
	{
		return getBakFiles(data);
	}

	/**
	 * The whole file is read into one array sized by its length. dispatchErrors only silences read
	 * errors. A JSON error still deletes the file and calls manifestCallback through
	 * parseManifestData.
	 */
	public Map<String, Object> getCachedManifestData(File manifestFile, boolean dispatchErrors)
	{
		if (manifestFile.exists())
		{
			try
			{
				FileInputStream file = new FileInputStream(manifestFile);
				byte[] bytes = new byte[(int)manifestFile.length()];
				try
				{
					file.read(bytes);
				}
				finally
				{
					file.close();
				}

				return parseManifestData(manifestFile, new String(bytes));
			}
			catch (FileNotFoundException e)
			{
				if (dispatchErrors)
					context.fatalError("com.lantatra.dlc.DLC_MANIFEST_ERROR", e.getMessage(), DLC.MANIFEST_MISSING_ERROR, getPersistedManifestName(),
							manifestFile.getAbsolutePath(), id);
			}
			catch (IOException e)
			{
				if (dispatchErrors)
					context.fatalError("com.lantatra.dlc.DLC_MANIFEST_ERROR", e.getMessage(), DLC.MANIFEST_IO_ERROR, getPersistedManifestName(),
							manifestFile.getAbsolutePath(), id);
			}
		}
		return null;
	}
	
	public String getContentUrl()
	{
		String contentUrl = getDLCUrl();
		
		@SuppressWarnings("unchecked")
		Map<String, String> dlc = (Map<String, String>)data.get("dlc");

		// The manifest can override the content location. For example, "cdn/files" becomes
		// "cdn/files/" so file names can be appended directly.
		if (dlc != null && dlc.containsKey("contentUrl"))
		{
			String newUrl = dlc.get("contentUrl");
			
			if (newUrl.lastIndexOf("/") != newUrl.length() - 1)
				newUrl += "/";

			contentUrl = newUrl;
		}
		return contentUrl;
	}
	
	public String getDLCUrl()
	{
		// For example, base "B" and version "1.2" give "B/1.2/" for the default id and
		// "B/1.2/pack/" for "pack"; with addVersion false the result is "B/pack/".
		return String.format("%s/%s%s", getBaseURL(), addVersion ? getDLCVersion(context, useFullVersion) + "/" : "", id.equals(DLCData.DEFAULT_ID) ? "" : id + "/");
	}

	public List<Map<String, String>> getDlcFiles()
	{
		return getDlcFiles(data);
	}

	public File getFile()
	{
		return new File(Tools.getExternalDLCBasePath(context), getPersistedManifestName());
	}

	/**
	 * Entries are compared as "name-@-checksum", so a file is listed when it is dropped or its
	 * checksum changes. For example, old "a.png-@-x" against new "a.png-@-y" yields "a.png".
	 * Returns null when there is no readable backup.
	 */
	public List<String> getFilesToDelete()
	{
		List<String> result = null;
		Map<String, Object> oldManifestData = getCachedManifestData(getBakFile(), false);

		if (oldManifestData != null)
		{
			result = listAllFilesWithChecksumFrom(oldManifestData);
			result.removeAll(listAllFilesWithChecksumFrom(data));

			int size = result.size();
			for (int i = 0; i < size; ++i)
			{
				// The "-@-" suffix is cut off so callers get plain file names; bak entries have no
				// suffix and stay as they are.
				int index = result.get(i).indexOf("-@-");
				if (index != -1)
					result.set(i, result.get(i).substring(0, index));
			}
		}
		return result;
	}
	
	public File getLegacyFile()
	{
		return new File( Tools.getExternalDLCBasePath(context), getPersistedLegacyManifestName() );
	}

	public boolean isInitializing()
	{
		return initializing;
	}
	
	public List<String> listAllFilesWithChecksumFrom(Map<String, Object> manifestData)
	{
		List<String> result = getBakFiles(manifestData);
		if (result == null)
			result = new ArrayList<String>();

		List<Map<String, String>> dlcFiles = getDlcFiles(manifestData);
		if (dlcFiles != null)
		{
			for (Map<String, String> file : dlcFiles)
				result.add(String.format("%s-@-%s", file.get("name"), file.containsKey("checksum") ? file.get("checksum") : ""));
		}

		return result;
	}

	/**
	 * Only the download branch completes asynchronously. In all branches onReady is skipped when
	 * the manifest can't be parsed or set, and errors come from parseManifestData or fatalError
	 * instead.
	 */
	public void load(ManifestCallback callback, boolean force)
	{
		initializing = true;
		manifestCallback = callback;

        if (config != null && config.has("manifest"))
		{
			// json manifest provided through download config.
			Extension.debug("manifest is provided by game config. converting json to map.");

			if (setManifest())
			{
				initialized = true;
				manifestCallback.onReady(false);
			}

			initializing = false;
		}
		// download when forced, or when the local manifest is missing or outdated
		else if (force || requireUpdate())
		{
			// download new manifest
			if (getFile().exists())
				backupManifest(getFile());

			// Saves under the persisted manifest name in the external DLC path; no checksum is
			// passed for the manifest itself.
			new DownloadFileTask(context,
					getPersistedManifestName(),
					createURL(),
					Tools.getExternalDLCBasePath(context).getAbsolutePath(),
					Tools.getExternalDLCBasePath(context).getAbsolutePath(),
					null,
					true,
                    canUseCellularData).execute(new ITaskCallback()
			{
				@Override
				public void onError(String message, int errorCode)
				{
					initializing = false;
					// A 404 becomes a message that names the DLC id.
					if (errorCode == 404)
						message = String.format("Manifest for dlc %s cannot be found", id);
					
					manifestCallback.onError(message, errorCode);
				}

				@Override
				public void onFinished()
				{
					if (readManifest())
					{
						// This backup takes effect only when no .bak exists yet, meaning there was
						// no previous per-id manifest to back up before the download.
						if( hasLegacyFiles() && hasLegacyManifest())
						{
							Extension.debug("using manifest legacy file");
							backupManifest(getLegacyFile());
						}
						
						
						// persist manifest version to be able to verify if new update is required next time.
						SharedPreferences.Editor editor = context.getSharedPreferences(DLC.DLC_PREFERENCES,
								Context.MODE_PRIVATE).edit();
						// The version is saved only after a successful parse, so a failed or
						// corrupt download triggers a new download on the next load.
						editor.putString(getDlcVersionKey(), getDLCVersion(context, useFullVersion));
						editor.commit();

						initialized = true;
						manifestCallback.onReady(true);
					}
					initializing = false;
				}
			});
		}
		else
		{
			Extension.debug("manifest is available and doesn't require update. reading local file.");
			if (readManifest())
			{
				initialized = true;
				manifestCallback.onReady(true);
			}
			initializing = false;
		}
	}

	/**
	 * Sets data from the config's "manifest" object and persists it. It backs up the existing
	 * per-id file, or the legacy file when there is none and the manifest asks for it. A
	 * non-object "manifest" is reported as fatal and returns false.
	 */
	public boolean setManifest()
	{
		boolean result = false;

		try
		{
            JSONObject manifest = config.getJSONObject("manifest");
			data = JSONTools.jsonToMap(manifest);

			if (getFile().exists())
			{
				backupManifest(getFile());
			}
			else if( hasLegacyFiles() && hasLegacyManifest() )
			{
				backupManifest(getLegacyFile());
			}
			
			saveStringifiedManifest(manifest.toString(), false);
			result = true;
		}
		catch (JSONException e)
		{
			context.fatalError("com.lantatra.dlc.DLC_INIT_ERROR", e.getMessage(), DLC.CONFIG_ERROR, id);
		}

		return result;
	}
}
