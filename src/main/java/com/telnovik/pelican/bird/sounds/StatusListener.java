/*
 * Callback for a URI's status change, given the new status.
 */
package com.telnovik.pelican.bird.sounds;

import com.telnovik.pelican.bird.sounds.CacheItem.Status;

public interface StatusListener
{
	void onStatusChanged(String fromUri, Status newStatus);
}
