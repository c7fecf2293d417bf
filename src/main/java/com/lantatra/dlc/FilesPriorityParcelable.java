/*
 * Carries a map of file names to FileDownloadPriority across a Parcel. Only the values are
 * written, preceded by their count. On reading, each value is keyed by its getFilename(), so an
 * entry stored under a key other than its file name comes back under the file name.
 */
package com.lantatra.dlc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class FilesPriorityParcelable implements Parcelable {
	private final Map<String, FileDownloadPriority> map;
	
	private FilesPriorityParcelable(final Parcel in) {
        map = new HashMap<String, FileDownloadPriority>();
        final int size = in.readInt();
        for (int i = 0; i < size; i++) {
        	final FileDownloadPriority file = in.readParcelable(FileDownloadPriority.class.getClassLoader());
            getMap().put(file.getFilename(), file);
        }
    }
	
	/**
	 * Holds the caller's map object, so edits made after build() are included when the object is
	 * written.
	 */
	private FilesPriorityParcelable(final Map<String, FileDownloadPriority> map) {
        this.map = map;
    }
	
	@Override
    public int describeContents() {
        return 0;
    }
	
	public static FilesPriorityParcelable build(final Map<String, FileDownloadPriority> map) {
    	return new FilesPriorityParcelable(map);
    }
	
	public Map<String, FileDownloadPriority> getMap() {
		return map;
	}

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(getMap().size());
        // Values are written in the map's iteration order. Two values with the same file name
        // collapse into a single entry when read back, so the read map can be smaller than the
        // written count.
        for (final FileDownloadPriority file : getMap().values()) {
            dest.writeParcelable(file, 0);
        }
    }

    public static final Parcelable.Creator<FilesPriorityParcelable> CREATOR = new Parcelable.Creator<FilesPriorityParcelable>() {

        @Override
        public FilesPriorityParcelable createFromParcel(final Parcel in) {
            return new FilesPriorityParcelable(in);
        }

        @Override
        public FilesPriorityParcelable[] newArray(final int size) {
            return new FilesPriorityParcelable[size];
        }
    };
}
