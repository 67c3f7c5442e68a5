/*
 * Holds an in-memory AudioCache as a concurrent map from source URI to a mutable CacheItem, and is
 * Parcelable so that AudioCacheSaver and AudioCacheLoader can store it as bytes. Reads never add
 * entries: a URI with no entry yields a fresh default item. Setters create the entry on demand,
 * and setStatus alone calls the listener, only when the status really changes. The parcel holds a
 * count followed by five fields per entry, which CREATOR reads back in the same order.
 */
package com.telnovik.pelican.bird.sounds;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.telnovik.pelican.bird.sounds.CacheItem.Status;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheMap implements AudioCache, Parcelable
{
	public static final AudioCacheMap empty = new AudioCacheMap();

	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
	private StatusListener statusListener;

	/**
	 * Get-or-create, used by every setter and by CREATOR, so writing to an unknown URI adds its
	 * entry.
	 */
	private CacheItem item(String fromUri)
	{
		return items.computeIfAbsent(fromUri, uri -> new CacheItem());
	}

	@Override
	public CacheItem getItem(String fromUri)
	{
		final CacheItem item = items.get(fromUri);
		// For a URI with no entry this returns a new default item (status NONE, empty path, not
		// cached) that is not stored, so changes made to it are lost.
		return (item != null) ? item : CacheItem.empty();
	}

	@Override
	public boolean hasItem(String fromUri)
	{
		return items.containsKey(fromUri);
	}

	@Override
	public boolean isDownloaded(String fromUri)
	{
		return getItem(fromUri).cached;
	}

	@Override
	public Status getStatus(String fromUri)
	{
		return getItem(fromUri).status;
	}

	@Override
	public String getPath(String fromUri)
	{
		return getItem(fromUri).path;
	}

	@Override
	public String getCacheDirectory()
	{
		return Environment.getExternalStorageDirectory() + "/Android/data/com.telnovik.pelican.bird.sounds/cache";
	}

	@Override
	public String getFileNameFor(String fromUri)
	{
		// Name-based (version 3) UUID of the URI's UTF-8 bytes: the same URI always maps to the
		// same file name, and different URIs almost surely map to different ones.
		return UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)).toString();
	}

	@Override
	public String getTempPath(String fromUri)
	{
		return getCacheDirectory() + "/" + getFileNameFor(fromUri);
	}

	@Override
	public void setStatusListener(StatusListener listener)
	{
		this.statusListener = listener;
	}

	@Override
	public void setProgress(String fromUri, int progress)
	{
		item(fromUri).progress = progress;
	}

	@Override
	public void setStatusAndProgress(String fromUri, int progress, Status status)
	{
		setProgress(fromUri, progress);
		setStatus(fromUri, status);
	}

	@Override
	public void setStatus(String fromUri, Status status)
	{
		final CacheItem item = item(fromUri);
		// An equal status is a no-op, so setting the same status twice notifies the listener once.
		if (item.status != status){
			item.status = status;
			if (statusListener != null){
				statusListener.onStatusChanged(fromUri, status);
			}
		}
	}

	@Override
	public void setPath(String fromUri, String path)
	{
		item(fromUri).path = path;
	}

	@Override
	public void setCached(String fromUri, boolean cached)
	{
		item(fromUri).cached = cached;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// A copy, so that the count written matches the items written while the service adds more.
		final List<Map.Entry<String, CacheItem>> entries = new ArrayList<Map.Entry<String, CacheItem>>(items.entrySet());
		out.writeInt(entries.size());
		for (Map.Entry<String, CacheItem> entry : entries){
			final CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.path);
			// Stored by name, so CREATOR's valueOf throws if a saved name is not a constant of
			// Status.
			out.writeString(item.status.name());
			out.writeInt(item.progress);
			out.writeInt(item.cached ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			final AudioCacheMap map = new AudioCacheMap();
			// Fields are read in writeToParcel's order; a count of zero or less yields an empty
			// map.
			for (int count = in.readInt(); count > 0; count--){
				final CacheItem item = map.item(in.readString());
				item.path = in.readString();
				item.status = Status.valueOf(in.readString());
				item.progress = in.readInt();
				item.cached = in.readInt() != 0;
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
