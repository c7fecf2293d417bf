/*
 * Holds a file name fragment and a download priority, parcelable so it can cross process or
 * component boundaries. DLCQueueManager applies it to the first download task whose file name
 * contains the fragment, and lower priorities run first.
 */
package com.lantatra.dlc;

import android.os.Parcel;
import android.os.Parcelable;

public class FileDownloadPriority implements Parcelable
{
	private String filename;
	private int priority;

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	private FileDownloadPriority(Parcel in)
	{
		filename = in.readString();
		priority = in.readInt();
	}

	public static final Parcelable.Creator<FileDownloadPriority> CREATOR = new Parcelable.Creator<FileDownloadPriority>()
	{
		public FileDownloadPriority createFromParcel(Parcel in)
		{
			return new FileDownloadPriority(in);
		}

		public FileDownloadPriority[] newArray(int size)
		{
			return new FileDownloadPriority[size];
		}
	};

	public FileDownloadPriority(String filename, int priority)
	{
		this.filename = filename;
		this.priority = priority;
	}

	public static FileDownloadPriority create(String filename, int priority)
	{
		return new FileDownloadPriority(filename, priority);
	}

	public int describeContents()
	{
		return 0;
	}

	public String getFilename()
	{
		return this.filename;
	}

	public int getPriority()
	{
		return this.priority;
	}

	// Writes the fields in the order the parcel constructor reads them
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(this.filename);
		out.writeInt(this.priority);
	}
}
