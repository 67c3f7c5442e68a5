/*
 * Downloads one URI per intent to a target path and reports through broadcasts carrying FROM_URI:
 * DOWNLOADING once the response is accepted, then either DOWNLOADED with TO_PATH and the AUTOPLAY
 * flag, or ERROR with a message. A response is refused for a status of 400 or more, or for a media
 * type in the caller's unacceptable list. The body first goes to a .part file, which is renamed
 * onto the target.
 */
package com.telnovik.pelican.bird.sounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class FileDownloader extends IntentService
{
	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String fromUri = intent.getStringExtra("com.telnovik.pelican.bird.sounds.extra.FROM_URI");
		final String toPath = intent.getStringExtra("com.telnovik.pelican.bird.sounds.extra.TO_PATH");
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.telnovik.pelican.bird.sounds.extra.UNACCEPTABLE_MIME_TYPES");
		// The body is written beside TO_PATH and replaces whatever TO_PATH holds only once it is whole.
		final File partFile = new File(toPath + ".part");
		String errorMessage = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.telnovik.pelican.bird.sounds.extra.ACCEPT_HEADER"));
			final int responseCode = connection.getResponseCode();
			final String contentType = connection.getContentType();
			// Checked in order, so an HTTP error wins over the type test. The type is compared
			// without parameters and in lower case, so "Audio/MPEG; charset=x" is matched as
			// "audio/mpeg"; with no Content-Type or no list, any type passes.
			if (responseCode >= 400){
				errorMessage = fromUri + ": HTTP " + responseCode;
			}else if ((contentType != null) && (unacceptableMimeTypes != null)
					&& unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))){
				errorMessage = fromUri + ": unacceptable content type " + contentType;
			}else{
				sendBroadcast(broadcast("DOWNLOADING", fromUri).putExtra("com.telnovik.pelican.bird.sounds.extra.TO_PATH", toPath));
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)){
					in.transferTo(out);
				}
				// Runs after the streams are closed, so the renamed file is whole; a failed rename
				// is reported as an error rather than thrown.
				if (!partFile.renameTo(new File(toPath))){
					errorMessage = fromUri + ": unable to write " + toPath;
				}
			}
		} catch (IOException e) {
			errorMessage = fromUri + ": " + e;
		} finally {
			if (connection != null){
				connection.disconnect();
			}
		}
		// Removes a leftover .part after a failure; after a successful rename no file has that
		// name, so this does nothing.
		partFile.delete();

		if (errorMessage == null){
			sendBroadcast(broadcast("DOWNLOADED", fromUri)
					.putExtra("com.telnovik.pelican.bird.sounds.extra.TO_PATH", toPath)
					.putExtra("com.telnovik.pelican.bird.sounds.extra.AUTOPLAY", intent.getBooleanExtra("com.telnovik.pelican.bird.sounds.extra.AUTOPLAY", false)));
		}else{
			sendBroadcast(broadcast("ERROR", fromUri).putExtra("com.telnovik.pelican.bird.sounds.extra.ERROR_MESSAGE", errorMessage));
		}
	}

	private Intent broadcast(String name, String fromUri)
	{
		final Intent broadcast = new Intent("com.telnovik.pelican.bird.sounds.FileDownloader.broadcast." + name);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.telnovik.pelican.bird.sounds.extra.FROM_URI", fromUri);
		return broadcast;
	}
}
