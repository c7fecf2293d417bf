/*
 * Wraps a two-level map, from an outer string key to an inner map of file names to
 * FileDownloadPriority, so it can cross an Android Parcel. Writing emits the entry count and then,
 * for each outer key, the key string followed by its inner map wrapped as a
 * FilesPriorityParcelable. The Parcel constructor reads them back in exactly that order, so reader
 * and writer must change together.
 */
package com.lantatra.dlc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class FilesPriorityContainerParcelable implements Parcelable {
	private final Map<String, Map<String, FileDownloadPriority>> map;
	
	/**
	 * Rebuilds into a fresh HashMap, so the entry order the writer used does not matter because
	 * entries are looked up by key. The count read first bounds the loop, and a count of 0 yields
	 * an empty map.
	 */
	private FilesPriorityContainerParcelable(final Parcel in) {
        map = new HashMap<String, Map<String, FileDownloadPriority>>();
        final int size = in.readInt();
        for (int i = 0; i < size; i++) {
        	final String key = in.readString();
        	final FilesPriorityParcelable filesPriority = in.readParcelable(FilesPriorityParcelable.class.getClassLoader());
            map.put(key, filesPriority.getMap());
        }
    }
	
	/**
	 * Keeps the caller's map object itself, so later changes made by the caller show through
	 * getMap and in what gets written.
	 */
	private FilesPriorityContainerParcelable(final Map<String, Map<String, FileDownloadPriority>> map) {
        this.map = map;
    }
	
	@Override
    public int describeContents() {
        return 0;
    }
	
	public static FilesPriorityContainerParcelable build(final Map<String, Map<String, FileDownloadPriority>> map) {
    	return new FilesPriorityContainerParcelable(map);
    }
	
	public Map<String, Map<String, FileDownloadPriority>> getMap() {
		return map;
	}

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(map.size());
        for (final String key : map.keySet()) {
        	// Each inner map is wrapped on the fly, and FilesPriorityParcelable decides how that
        	// map is written.
        	final FilesPriorityParcelable filesPriorities = FilesPriorityParcelable.build(map.get(key));
        	dest.writeString(key);
        	dest.writeParcelable(filesPriorities, 0);
        }
    }

    public static final Parcelable.Creator<FilesPriorityContainerParcelable> CREATOR = new Parcelable.Creator<FilesPriorityContainerParcelable>() {

        @Override
        public FilesPriorityContainerParcelable createFromParcel(final Parcel in) {
            return new FilesPriorityContainerParcelable(in);
        }

        @Override
        public FilesPriorityContainerParcelable[] newArray(final int size) {
            return new FilesPriorityContainerParcelable[size];
        }
    };
}
