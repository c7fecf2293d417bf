/*
 * Moves downloaded content between the app's internal files directory and its folder on external
 * storage when write permission to external storage differs from what the last migration assumed,
 * but only while the stored or current API level is below 19. start() chooses a direction from the
 * stored API level, the last recorded direction and the current permission. It then copies the
 * selected files and finally stores the current API level in the DLC shared preferences. The
 * direction is persisted before any copying, so the same direction is not chosen again until the
 * opposite one has run.
 */
package com.lantatra.dlc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.mivofen.ane.Extension;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MigrationTool {
	private Context context = null;
	
	private static final String TO_INTERNAL = "toInternal";
	private static final String TO_EXTERNAL = "toExternal";
	private static final String NONE = "none";
	/**
	 * Keys in the DLC preferences file for the last migration direction and the API level seen on
	 * the last run. Both values are stored as strings.
	 */
	private static final String PREVIOUS_MIGRATION = "pM";
	private static final String MIGRATION_SO_VERSION = "mSOV";
	
	/**
	 * At the storage root, this accepts entries whose lowercase name contains manifest.json and
	 * directories named exactly dlc. All other root content is left where it is.
	 */
	public class DLCRootContentsFilter implements FileFilter {
		private final String DLC_MANIFEST_SUFFIX = "manifest.json";
		private final String DLC_FOLDER_NAME = "dlc";
		
		@Override
		public boolean accept(final File pathname) {
			return pathname.getName().toLowerCase().contains(DLC_MANIFEST_SUFFIX) || 
					(pathname.isDirectory() && pathname.getName().equals(DLC_FOLDER_NAME));
		}
	}
	
	public MigrationTool (final Context context) {
		this.context = context;
	}
	
	/**
	 * Streams source to dest in 1 KB chunks, replacing dest's contents. Both streams are closed
	 * even when a read or write throws, and the exception then propagates to copyFiles.
	 */
	private void copyFileUsingFileStreams(final File source, final File dest) throws IOException {
	    InputStream input = null;
	    OutputStream output = null;
	    try {
	        input = new FileInputStream(source);
	        output = new FileOutputStream(dest);
	        byte[] buf = new byte[1024];
	        int bytesRead;
	        while ((bytesRead = input.read(buf)) > 0) {
	            output.write(buf, 0, bytesRead);
	        }
	    } finally {
	        if (input != null) {
	            input.close();
	        }
	        if (output != null) {
	            output.close();
	        }
	    }
	}
	
	/**
	 * Copies src into dst recursively and creates dst first. Files that already exist at the
	 * destination are skipped and their source is kept, so a rerun resumes rather than redoing
	 * work. With deleteSrc, each source file is removed only after its own copy succeeds.
	 * Directories themselves are never removed.
	 */
	private void copyFiles(final File src, final File dst, final boolean deleteSrc, final boolean escapeFirstLevelFiles) {
		dst.mkdirs();
	    final String path = dst.getAbsolutePath();
	    // The root filter applies only at the top level. The recursive call passes false, so
	    // everything inside a selected dlc folder is copied.
	    final File[] files = src.listFiles((escapeFirstLevelFiles) ? new DLCRootContentsFilter() : null);
	    File file;
	    for (int i = 0; i < files.length; i++) {
	    	Extension.debug("MigrationTool - file to copy -> [%s]", files[i].getAbsolutePath());
	    	if(files[i].isFile()){
				file = new File(path + File.separator + files[i].getName());
				if(!file.exists()){
					try{
						copyFileUsingFileStreams(files[i], file);
						if(deleteSrc) { 
							files[i].delete();
							Extension.debug("MigrationTool - [%s] deleted from internal storage", files[i].getAbsolutePath());
						}
					} catch (final IOException e) {
						// A partial copy is not kept; the downloader finds the file missing and
						// fetches it again.
						file.delete();
						Extension.warn(e.getMessage());
			            e.printStackTrace();
					}
				}
			} else {
				copyFiles(files[i], new File(dst, File.separator + files[i].getName()), deleteSrc, false);
			}
	    }
	}
	
	private String getMigrationType(){
		String migrationType = NONE;
		boolean permissionAllowed;
		final SharedPreferences preferences = context.getSharedPreferences(DLC.DLC_PREFERENCES, Context.MODE_PRIVATE);
		// Reads the API level saved by the previous start(). On a first run it defaults to the
		// current level, so a fresh install on API 19 or higher never migrates.
		final int previousSOVersion = Integer.valueOf(preferences.getString(MIGRATION_SO_VERSION, String.valueOf(Build.VERSION.SDK_INT)));
		
		// Example: an app last run on API 18 and now running on API 21 still enters this branch
		// once, because the level read here is the stored 18. start() then stores 21, so later
		// runs skip the branch.
		if (previousSOVersion < Build.VERSION_CODES.KITKAT) {
			Extension.debug("MigrationTool - API level < 19 found on current or previous installation");
			
			final String previousMigration = preferences.getString(PREVIOUS_MIGRATION, NONE);
			Extension.debug("MigrationTool - Last migration type -> %s", previousMigration);
				
			permissionAllowed = (context.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == 
					PackageManager.PERMISSION_GRANTED);
			
			// If permission is granted and internal storage exists, content moves out. If
			// permission is absent and the external folder exists, content moves in. Recording the
			// last direction stops either move from running twice in a row.
			if (permissionAllowed && !previousMigration.equals(TO_EXTERNAL) && 
					Tools.getInternalStorage(context).exists()) {
				migrationType = TO_EXTERNAL;
				persistPreviousMigration(TO_EXTERNAL);
			} else if (!permissionAllowed && !previousMigration.equals(TO_INTERNAL) && 
					Tools.getExternalStorage(context).exists()) {
				migrationType = TO_INTERNAL;
				persistPreviousMigration(TO_INTERNAL);
			}
		}
		
		return migrationType;
	}
	
	private void migrateFiles(final boolean toExternal) {
		// Source and destination swap according to the direction.
		final File src = (toExternal ? Tools.getInternalStorage(context) : Tools.getExternalStorage(context));
		final File dst = (toExternal ? Tools.getExternalStorage(context) : Tools.getInternalStorage(context));
	    Extension.debug("MigrationTool - migrating files to %s", (toExternal ? "external storage" : "internal storage"));
	    // Source files are deleted only when moving to external storage. A move back to internal
	    // storage leaves the copies on external storage.
	    copyFiles(src, dst, toExternal, true); 
	}
	
	private void persistPreviousMigration(final String migrationType) {
		final SharedPreferences preferences = context.getSharedPreferences(DLC.DLC_PREFERENCES, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putString(PREVIOUS_MIGRATION, migrationType);
		editor.commit();
	}
	
	private void persistSOVersion() {
		final SharedPreferences preferences = context.getSharedPreferences(DLC.DLC_PREFERENCES, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putString(MIGRATION_SO_VERSION, String.valueOf(Build.VERSION.SDK_INT));
		editor.commit();
	}

	public void start() {
		final String migrationType = getMigrationType();
		if (migrationType.equals(NONE)){
			Extension.debug("MigrationTool - No migration is required");
		} else {
			migrateFiles(migrationType.equals(TO_EXTERNAL));
		}
		
		// Stored on every run, even when nothing migrated, so the next run compares against this
		// level.
		persistSOVersion();
	}
}
