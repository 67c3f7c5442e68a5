/*
 * Deletes paths off the main thread, then tells the callback whether all of the deletions
 * succeeded.
 */
package com.telnovik.pelican.bird.sounds;

import android.os.AsyncTask;

import java.io.File;

public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onDeleteResult(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;
		for (String path : paths){
			// &= still tries every path after a failure; any false makes the result false, and no
			// paths at all gives true.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		callback.onDeleteResult(success);
	}
}
