/*
 * Mutable per-URI record of a download: file path, Status, progress value and whether the file is
 * cached.
 */
package com.telnovik.pelican.bird.sounds;

public class CacheItem
{
	public enum Status
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
	}

	public String path = "";
	public Status status = Status.NONE;
	public int progress;
	public boolean cached;

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
