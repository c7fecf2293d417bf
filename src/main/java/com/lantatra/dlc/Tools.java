/*
 * Static file helpers for the DLC downloader: stream copies and moves, whole-file reads, MD5 hex
 * checksums, relative paths and the choice of base storage directory. The storage choice is made
 * once per process by evaluateInternalStorageUsage and cached in two static flags.
 * getExternalDLCBasePath and the dlc and .dlc folder getters build on that choice, and they fall
 * back to the app's internal files directory when the external folder cannot be created.
 */
package com.lantatra.dlc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.mivofen.ane.Extension;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class Tools {
	
	/**
	 * Cached storage decision, meaningful only once useInternalStorageChecked is true. It is never
	 * re-evaluated, so a permission or mount change later in the process is not picked up.
	 */
	private static boolean useInternalStorage = false;
	private static boolean useInternalStorageChecked = false;
	
	/**
	 * Emits two lowercase hex digits per byte, high nibble first, because the do-while body runs
	 * twice. Masking with 0x0F after the shift discards sign-extension bits, so negative bytes
	 * still give digits 0 to 15. Example: byte 0xA3 gives halfbyte 10 and then 3, producing "a3".
	 */
	private static String convertToHex(final byte[] data) {
		final StringBuilder buf = new StringBuilder();
		for (final byte element : data) {
			int halfbyte = (element >>> 4) & 0x0F;
			int two_halfs = 0;
			do {
				buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
				halfbyte = element & 0x0F;
			} while(two_halfs++ < 1);
		}
		return buf.toString();
	}
	
	/**
	 * Returns false when src is missing or an I/O error occurs. Errors are logged rather than
	 * thrown.
	 */
	public static boolean copyFile(final File src, final File dst, final boolean overwrite) {
		boolean copied = false;
		try {
			if (!src.exists()) {
				Extension.debug("Can't copy file. src file doesn't exists at %s", src.getAbsolutePath());
			} else {
				final InputStream in = new FileInputStream(src);
				copied = copyFile(in, dst, overwrite);
				in.close();
			}
		} catch (final IOException e) {
			Extension.warn(e.getMessage());
		}
		return copied;
	}
	
	/**
	 * With overwrite false an existing dst is left untouched and false is returned. The caller
	 * owns and closes the input stream.
	 */
	public static boolean copyFile(final InputStream in, final File dst, final boolean overwrite) {
        boolean copied = false;
        try {
			if (dst.exists()) {
				if(!overwrite) {
					Extension.debug("file at %s already exists", dst.getAbsolutePath());
					return copied;
				} else {
					// Deleting dst first means an error later in the copy leaves dst partly
					// written or absent, and false is returned.
					dst.delete();
				} 
			} 
			final byte[] buf = new byte[4096];
			int len;
			final OutputStream out = new FileOutputStream(dst);
			try {
				while ((len = in.read(buf)) != -1){
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
            copied = true;
		} catch (final IOException e) {
			Extension.warn(e.getMessage());
		}
		return copied;
    }
	
	/**
	 * Creates each candidate storage directory, which gives getExternalDLCBasePath a second chance
	 * when its first mkdirs fails.
	 */
	private static void createExternalDirs(final Context context) {
		for (final File storage : getStorageDirectories(context)) {
	        if (!storage.exists()) storage.mkdirs();
	    }
	}
	
	private static void evaluateInternalStorageUsage(final Context context) {
		if (!useInternalStorageChecked) {
			boolean permissionAllowed = (context.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == 
					PackageManager.PERMISSION_GRANTED);
			// Below API 19 the decision follows WRITE_EXTERNAL_STORAGE permission, the same rule
			// MigrationTool uses. From API 19 on it depends only on whether external storage is
			// mounted.
			useInternalStorage = (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) ? !permissionAllowed : !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			Extension.debug("Tools - %s storage will be used", useInternalStorage ? "INTERNAL" : "EXTERNAL");
			useInternalStorageChecked = true;
		}
	}
	
	/**
	 * Reads the whole file into memory. A large file can raise OutOfMemoryError, which is declared
	 * so callers can catch it.
	 */
	public static byte[] fileToByteArray(final File file) throws IOException, OutOfMemoryError {
	    final byte[] b = new byte[4096];
	    final ByteArrayOutputStream bao = new ByteArrayOutputStream();
	    final InputStream in = new FileInputStream(file);
	    int len;
	    try {
	    	while( (len = in.read(b)) != -1) {    
	    		bao.write(b, 0, len);
	    	}
	    } finally {
	    	in.close();
	    }
	    bao.close();
	    return bao.toByteArray();
	}
	
	/**
	 * Returns the MD5 digest as 32 lowercase hex characters, or null if MD5 is unavailable.
	 */
	public static String getChecksum(final byte[] bytes) {
		String hashString = null;
		try {
			final MessageDigest md5sum = MessageDigest.getInstance("MD5");
			final byte[] hash = md5sum.digest(bytes);
			hashString = convertToHex(hash);
		} catch (final NoSuchAlgorithmException e) {
			Extension.warn(e.getMessage());
		}
		return hashString;
	}
	
	public static final File getExternalDLCBasePath(final Context context) {
		evaluateInternalStorageUsage(context);
		File dlcBasePath;
		// For the external path, this tries mkdirs, then creates the storage directories and
		// retries. If the folder still does not exist, control falls through to internal storage,
		// which is also used directly when the cached decision says so.
		if (!useInternalStorage) {
			dlcBasePath = getExternalStorage(context);
			dlcBasePath.mkdirs();
			if (!dlcBasePath.exists()) {
				createExternalDirs(context);
				dlcBasePath.mkdirs();
			}
			
			if (dlcBasePath.exists()) {
				return dlcBasePath;
			}
		} 
		
		dlcBasePath = getInternalStorage(context);
		dlcBasePath.mkdirs();
		
		return dlcBasePath;
	}
	
	public static final File getExternalDLCPath(final Context context) {
		final File path = new File(getExternalDLCBasePath(context), "dlc");
		// mkdir, not mkdirs, is used because the call above has already tried to create the base
		// directory.
		path.mkdir();
		return path;
	}
	
	public static final File getExternalDLCTempPath(final Context context) {
		// Hidden sibling of the dlc folder under the same base directory.
		final File path = new File(getExternalDLCBasePath(context), ".dlc");
		path.mkdir();
		return path;
	}
	
	/**
	 * Builds the path <external root>/Android/data/<package name> without creating anything.
	 */
	public static File getExternalStorage(final Context context) {
		return new File(new File(new File(Environment
				.getExternalStorageDirectory(), "Android"), "data"), context
				.getPackageName());
	}
	
	public static File getInternalStorage(final Context context) {
		return context.getFilesDir();
	}
	
	/**
	 * Returns targetPath relative to basePath as a URI path. For example, base /a/b, an existing
	 * directory, and target /a/b/c/d.json give c/d.json. A target outside base comes back as its
	 * full absolute URI path.
	 */
	public static final String getRelativePath(final File targetPath, final File basePath) {
		return basePath.toURI().relativize(targetPath.toURI()).getPath();
	}
	
	@SuppressLint("NewApi")
	private static List<File> getStorageDirectories(final Context context) {
	    List<File> results = new ArrayList<File>();
	    try{
		    final String rawSecondaryStorageStr = System.getenv("SECONDARY_STORAGE");
		    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
		        if (rawSecondaryStorageStr != null && !rawSecondaryStorageStr.isEmpty()) {
		            final String[] rawSecondaryStorage = rawSecondaryStorageStr.split(File.pathSeparator);
		            for (int i = 0; i < rawSecondaryStorage.length; i++) {
		            	results.add(new File(rawSecondaryStorage[i]));
		            }
		        }
		        
		    } else {
		        final File[] externalFilesDirs = context.getExternalFilesDirs(null);
		    	for(final File f : externalFilesDirs) {
		    		if (f != null) {
				        final String[] splitedPath = f.getPath().split("/Android"); 
			    		final String splitedPathString = splitedPath[0];
			            if (meetEnvironmentConditions(f) || (rawSecondaryStorageStr != null && rawSecondaryStorageStr.contains(splitedPathString)))
			                results.add(f);
		    		}
			    }
		    }
	    } catch(final Exception e) {
	    	Extension.warn(e, e.toString());
	    }
	    return results;
	}
	
	@SuppressLint("NewApi")
	private static Boolean meetEnvironmentConditions(final File f) {
	    return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
	        ? false
	        : (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
	        ? Environment.getStorageState(f).equals(Environment.MEDIA_MOUNTED)
	        : Environment.isExternalStorageRemovable(f)
	    );
	}
	
	public static boolean moveFile(final File src, final File dst) {
		// Never overwrites: if dst exists, nothing is copied or deleted and false is returned.
		return moveFile(src, dst, false);
	}
	
	public static boolean moveFile(final File src, final File dst, final boolean overwrite) {
		// src is deleted only after a reported successful copy. The returned value reflects the
		// copy alone, because the delete's own result is not checked.
		final boolean copied = copyFile(src, dst, overwrite);
		if (copied) {
			src.delete();
		}
		
		return copied;
	}
}
