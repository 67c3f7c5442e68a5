/*
 * Keeps a download record per source URI: getters read its state, setters change it and may notify
 * one StatusListener, and path helpers derive where a URI's file lives in the cache directory.
 */
package com.telnovik.pelican.bird.sounds;

import com.telnovik.pelican.bird.sounds.CacheItem.Status;

public interface AudioCache
{
	CacheItem getItem(String fromUri);

	boolean hasItem(String fromUri);

	boolean isDownloaded(String fromUri);

	Status getStatus(String fromUri);

	String getPath(String fromUri);

	String getCacheDirectory();

	String getFileNameFor(String fromUri);

	String getTempPath(String fromUri);

	void setStatusListener(StatusListener listener);

	void setProgress(String fromUri, int progress);

	void setStatusAndProgress(String fromUri, int progress, Status status);

	void setStatus(String fromUri, Status status);

	void setPath(String fromUri, String path);

	void setCached(String fromUri, boolean cached);
}
