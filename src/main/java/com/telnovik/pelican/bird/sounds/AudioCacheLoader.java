/*
 * Turns a file in the app's private storage back into an AudioCacheMap and broadcasts it as
 * LOADED, or as ERROR on any failure; both carry the file name, and intents are handled one at a
 * time on the worker thread.
 */
package com.telnovik.pelican.bird.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileInputStream;

public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String filename = intent.getStringExtra("com.telnovik.pelican.bird.sounds.extra.FILENAME");
		final Intent broadcast = new Intent("com.telnovik.pelican.bird.sounds.AudioCacheLoader.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.telnovik.pelican.bird.sounds.extra.FILENAME", filename);
		final Parcel parcel = Parcel.obtain();
		try (FileInputStream in = openFileInput(filename)){
			final byte[] data = in.readAllBytes();
			parcel.unmarshall(data, 0, data.length);
			// Rewind first: unmarshall leaves the position at the end of the data, and
			// createFromParcel reads from the current position.
			parcel.setDataPosition(0);
			broadcast.putExtra("com.telnovik.pelican.bird.sounds.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
		} catch (Exception e) {
			// Only the action changes, so the FILENAME extra put above still tells receivers which
			// file failed.
			broadcast.setAction("com.telnovik.pelican.bird.sounds.AudioCacheLoader.broadcast.ERROR");
		}
		parcel.recycle();
		sendBroadcast(broadcast);
	}
}
