/*
 * Writes the AudioCacheMap passed in the intent to a private app file, replacing what it held,
 * then broadcasts SAVED or ERROR with the file name.
 */
package com.telnovik.pelican.bird.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;

public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String filename = intent.getStringExtra("com.telnovik.pelican.bird.sounds.extra.FILENAME");
		final AudioCacheMap cache = intent.getParcelableExtra("com.telnovik.pelican.bird.sounds.extra.AUDIO_CACHE");
		String result = "SAVED";
		final Parcel parcel = Parcel.obtain();
		try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)){
			cache.writeToParcel(parcel, 0);
			out.write(parcel.marshall());
		} catch (Exception e) {
			// Any exception, such as a null cache extra or a failed write, selects the ERROR
			// action.
			result = "ERROR";
		}
		// Recycled on both paths so that the pooled parcel is returned.
		parcel.recycle();

		final Intent broadcast = new Intent("com.telnovik.pelican.bird.sounds.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.telnovik.pelican.bird.sounds.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}
}
