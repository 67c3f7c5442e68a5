/*
 * An Android service that keeps an in-memory map of per-URI audio cache entries and passes every
 * AudioCache query and update through to that map, giving neutral defaults when the map is null.
 * Download, delete, save and load requests arrive as start intents or direct calls, and the work
 * is handed to the FileDownloader, AudioCacheSaver and AudioCacheLoader services or a FileDeleter.
 * Their result broadcasts return through three inner receivers, which update the map and
 * re-broadcast AudioCache actions. Status changes in the map become STATUS_CHANGE broadcasts and
 * also reach an optional outside listener. Saving and loading share flags, so a load asked for
 * during a save waits until that save ends.
 */
package com.telnovik.pelican.bird.sounds;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.telnovik.pelican.bird.sounds.CacheItem.Status;
import com.telnovik.pelican.bird.sounds.FileDeleter.DeleteCallback;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache
{
	/**
	 * Set only when a load completes, and onDestroy saves back to it; while it is empty,
	 * saveCache's empty-name check skips that final save.
	 */
	String cacheFilename = "";
	/**
	 * A load requested while a save is running; empty means none is waiting, and the saver
	 * receiver starts it once the save finishes, is cancelled or fails.
	 */
	String pendingLoadFilename = "";
	/**
	 * Replaced wholesale by the parcelled map when a load completes and set to null in onDestroy,
	 * after which the delegating methods return their defaults.
	 */
	AudioCache cache;
	
    private FileDownloaderReceiver downloaderReceiver;
    private final Handler handler;
    /**
     * Outside listener, called after the STATUS_CHANGE broadcast for the same change has been
     * sent.
     */
    private StatusListener statusListener;
    
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Saving flag and filename let saveCache skip a repeat request for the same file, let the
     * saver receiver ignore results for other files, and let loadCache defer while a save runs.
     */
    private boolean saving;
    private String savingFilename;
    
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Loading flag and filename let loadCache skip a repeat request and let the loader receiver
     * accept only the result for the file it asked for.
     */
    private boolean loading;
    private String loadingFilename;
    
    public AudioCacheService()
    {
        super();
        // onCreate replaces this map only if it is null or the shared AudioCacheMap.empty
        // instance, so this one is normally kept.
        cache = new AudioCacheMap();
        
        handler = new Handler();
    }
    
    /**
     * Each query below follows the same pattern: delegate when the map exists, otherwise return an
     * empty item, false, NONE or "" so callers never see a null map.
     */
    @Override
    public CacheItem getItem(String fromUri)
    {
    	if (cache != null){
    		return cache.getItem(fromUri);
    	}else{
    		return CacheItem.empty();
    	}
    }
    
	@Override
	public boolean hasItem(String fromUri)
	{
		if (cache != null){
			return cache.hasItem(fromUri);
		}else{
			return false;
		}
	}
	
	@Override
	public boolean isDownloaded(String fromUri)
	{
		if (cache != null){
			return cache.isDownloaded(fromUri);
		}else{
			return false;
		}
	}
	
	@Override
	public Status getStatus(String fromUri)
	{
		if (cache != null){
			return cache.getStatus(fromUri);
		}else{
			return CacheItem.Status.NONE;
		}
	}
    
    @Override
    public String getPath(String fromUri)
    {
    	if (cache != null){
    		return cache.getPath(fromUri);
    	}else{
    		return "";
    	}
    }
    
    @Override
    public String getCacheDirectory()
    {
    	if (cache != null){
    		return cache.getCacheDirectory();
    	}else{
    		return "";
    	}
    }
    
    @Override
    public String getFileNameFor(String fromUri)
    {
    	if (cache != null){
    		return cache.getFileNameFor(fromUri);
    	}else{
    		return "";
    	}
    }
    
    @Override
    public String getTempPath(String fromUri)
    {
    	if (cache != null){
    		return cache.getTempPath(fromUri);
    	}else{
    		return "";
    	}
    }

	/**
	 * Only stores the listener; the map's own listener, set in onCreate and after a load, calls
	 * it.
	 */
	@Override
	public void setStatusListener(StatusListener listener)
	{
		this.statusListener = listener;
	}

	/**
	 * The setters below silently do nothing when the map is null, for example after onDestroy.
	 */
	@Override
	public void setProgress(String fromUri, int progress)
	{
		if (cache != null){
			cache.setProgress(fromUri, progress);
		}
	}

	@Override
	public void setStatusAndProgress(String fromUri, int progress, Status status)
	{
		if (cache != null){
			cache.setStatusAndProgress(fromUri, progress, status);
		}
	}

	@Override
	public void setStatus(String fromUri, Status status)
	{
		if (cache != null){
			cache.setStatus(fromUri, status);
		}
	}

	@Override
	public void setPath(String fromUri, String path)
	{
		if (cache != null){
			cache.setPath(fromUri, path);
		}
	}

	@Override
	public void setCached(String fromUri, boolean cached)
	{
		if (cache != null){
			cache.setCached(fromUri, cached);
		}
	}
    
    /**
     * Returns true when the file is already on disk (status READY and an ALREADY_IN_CACHE
     * broadcast) or when a download service was started; returns false for a null map, a null or
     * empty URI, or no connectivity.
     */
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay)
    {
    	if ((cache == null) || (fromUri == null) || (fromUri.length() <= 0)){
    		return false;
    	}

    	// With overwrite true the cached copy is ignored and a new download always starts when
    	// online.
    	if (!overwrite){
            if (cache.isDownloaded(fromUri)){
                final String path = cache.getPath(fromUri);
                final File file = new File(path);
                // The map can say downloaded while the file is gone; then this branch is skipped
                // and a new download starts, e.g. isDownloaded true with a deleted file falls
                // through to the network path.
                if (file.exists()){
                    cache.setStatus(fromUri, Status.READY);
                    
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.telnovik.pelican.bird.sounds.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.telnovik.pelican.bird.sounds.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.telnovik.pelican.bird.sounds.extra.TO_PATH", path);
                    broadcast.putExtra("com.telnovik.pelican.bird.sounds.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(broadcast);
                    return true;
                }
            }
    	}

        // When offline nothing is changed and false is returned, so the item keeps its previous
        // status.
        if (ConnectivityChecker.isConnected()){
            cache.setStatus(fromUri, Status.QUEUED);
            
            // Creates the cache directory before the downloader writes into it; the mkdirs result
            // is not checked.
            new File(cache.getCacheDirectory()).mkdirs();
            final String tempPath = cache.getTempPath(fromUri);
            // The map's path now points at the temp path; the DOWNLOADED handler does not change
            // it, so getPath later returns this same path.
            cache.setPath(fromUri, tempPath);
            
            final Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.telnovik.pelican.bird.sounds.extra.FROM_URI", fromUri);
            intent.putExtra("com.telnovik.pelican.bird.sounds.extra.TO_PATH", cache.getPath(fromUri));
            intent.putExtra("com.telnovik.pelican.bird.sounds.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.telnovik.pelican.bird.sounds.extra.AUTOPLAY", autoPlay);
            // The downloader is always told not to overwrite, whatever overwrite the caller
            // passed.
            intent.putExtra("com.telnovik.pelican.bird.sounds.extra.OVERWRITE", false);
            // text/html is sent as the one MIME type the downloader should reject.
            final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.telnovik.pelican.bird.sounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);                        
            startService(intent);
            return true;
        }
        return false;
    }
    
    /**
     * Sends an ERROR with an empty FILE extra and no message, for failures that carry no details.
     */
    void broadcastError()
    {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.telnovik.pelican.bird.sounds.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.telnovik.pelican.bird.sounds.extra.FILE", "");
		sendBroadcast(broadcast);
    }
    
    /**
     * The status travels as the enum constant's name, so receivers can turn it back with
     * Status.valueOf.
     */
    final void broadcastStatus(String fromUri, Status status)
    {
    	final Intent broadcast = new Intent();
    	broadcast.setAction("com.telnovik.pelican.bird.sounds.AudioCache.broadcast.STATUS_CHANGE");
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra("com.telnovik.pelican.bird.sounds.extra.STATUS", status.name());
    	broadcast.putExtra("com.telnovik.pelican.bird.sounds.extra.FILE", fromUri);
    	sendBroadcast(broadcast);
    }
    
    /**
     * Ignores an empty name, a null map, or the file already being saved; a different name while a
     * save runs still starts a second save and replaces savingFilename, so the first save's result
     * is then ignored.
     */
    void saveCache(String filename)
    {
		if ((filename == null) || (filename.length() <= 0) || (cache == null)){
			return;
		}

		if (filename.equals(savingFilename)){
			return;
		}
		
		final Intent intent = new Intent(this, AudioCacheSaver.class);
		// The cast throws ClassCastException if the map is any AudioCache other than an
		// AudioCacheMap.
		intent.putExtra("com.telnovik.pelican.bird.sounds.extra.AUDIO_CACHE", (AudioCacheMap)cache);
		intent.putExtra("com.telnovik.pelican.bird.sounds.extra.FILENAME", filename);
		// The flags are set before the service starts, so a loadCache arriving at once is
		// deferred.
		saving = true;
		savingFilename = filename;
		startService(intent);
    }
	
    /**
     * Example: while "a.dat" is saving, loadCache("b.dat") only records "b.dat" as pending; when
     * the SAVED broadcast for "a.dat" arrives, the receiver clears saving and calls
     * loadCache("b.dat"), which then starts the loader.
     */
    void loadCache(String filename)
    {
    	if ((filename == null) || (filename.length() <= 0) || (cache == null)){
    		return;
    	}
    	
    	// Only the file currently loading is treated as a repeat; a different name replaces
    	// loadingFilename, and the earlier load's result is then ignored.
    	if (filename.equals(loadingFilename)){
    		return;
    	}
    	
    	if (saving){
    		pendingLoadFilename = filename;
    		return;
    	}
    	
    	final Intent intent = new Intent(this, AudioCacheLoader.class);
    	intent.putExtra("com.telnovik.pelican.bird.sounds.extra.FILENAME", filename);
    	loading = true;
    	loadingFilename = filename;
    	startService(intent);
    	// Clears the pending entry when this call is the deferred load being started.
    	if (filename.equals(pendingLoadFilename)){
    		pendingLoadFilename = "";
    	}
    }
    
    /**
     * Returns false for a null map, an empty URI, or an entry not marked downloaded; otherwise
     * returns true, even when deletion is still running or the path is empty and nothing changed.
     */
    public boolean deleteCachedFile(String fromUri)
    {
		if ((cache == null) || (fromUri == null) || (fromUri.length() <= 0)){
			return false;
		}
		
		if (!cache.isDownloaded(fromUri))
		{
			return false;
		}

		final String path = cache.getPath(fromUri);
		if ((path != null) && (path.length() > 0))
		{
			if (new File(path).exists())
			{
				// Deletion runs through FileDeleter, and the map is updated only in the callback,
				// after the result is known.
				new FileDeleter(new DeleteCallback(){

					@Override
                    public void onDeleteResult(boolean success)
                    {
	                    if (success)
	                    {
	                    	// A deleted entry goes back to not cached with status READY, the same
	                    	// state as when the file was already missing.
	                    	cache.setCached(fromUri, false);
	            			cache.setStatus(fromUri, Status.READY);
	            			
	        				final Intent broadcast = new Intent();
	        				broadcast.setAction("com.telnovik.pelican.bird.sounds.AudioCache.broadcast.DELETED");
	        				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        				broadcast.putExtra("com.telnovik.pelican.bird.sounds.extra.FROM_URI", fromUri);
	        				broadcast.putExtra("com.telnovik.pelican.bird.sounds.extra.TO_PATH", path);
	        				sendBroadcast(broadcast);
	                    }
	                    else
	                    {
	    					final Intent broadcast = new Intent();
	    					broadcast.setAction("com.telnovik.pelican.bird.sounds.AudioCache.broadcast.ERROR");
	    					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    					// The error message is a localized string formatted with the path that
	    					// could not be deleted.
	    					broadcast.putExtra("com.telnovik.pelican.bird.sounds.extra.ERROR_MESSAGE", AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
	    					broadcast.putExtra("com.telnovik.pelican.bird.sounds.extra.FILE", fromUri);
	    					sendBroadcast(broadcast);
	                    }
                    }}).execute(path);
				return true;
			}
			else
			{
				// The file is already gone, so the map is updated at once; only the status
				// listener broadcasts, and no DELETED broadcast is sent.
				cache.setCached(fromUri, false);
				cache.setStatus(fromUri, Status.READY);
				return true;
			}
		}
		else
		{
			// With no stored path nothing is changed, but the call still reports true.
			return true;
		}
    }
    
	/**
	 * Shared by the saver and loader receivers; the extra holds the cache filename, not a URI.
	 */
	void broadcastCancelled(String filename)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction("com.telnovik.pelican.bird.sounds.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.telnovik.pelican.bird.sounds.extra.FILENAME", filename);
		sendBroadcast(broadcast);		
	}
    
    @Override
    public IBinder onBind(Intent intent)
    {
        // Bound clients get a ServiceBinder wrapping this instance and can call its methods
        // directly.
        return new ServiceBinder<AudioCacheService>(this);
    }
    
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks Android to call onRebind when clients bind again later.
        return true;
    }
    
    @Override
    public void onCreate()
    {
    	if ((cache == null) || (cache == AudioCacheMap.empty))
    	{
    		cache = new AudioCacheMap();
    	}
    	
    	// Every status change in the map is broadcast as STATUS_CHANGE and then passed to the
    	// outside listener; a loaded map gets the same wrapper again.
    	cache.setStatusListener(new StatusListener(){

			@Override
            public void onStatusChanged(String fromUri, Status newStatus)
            {
				broadcastStatus(fromUri, newStatus);

				if (statusListener != null){
					statusListener.onStatusChanged(fromUri, newStatus);
				}
            }});
    	
		// Each receiver is registered only if its field is null, so one instance does not register
		// twice; saving and loading state is reset together with registration.
		if (downloaderReceiver == null){
	        final IntentFilter downloaderFilter = new IntentFilter("com.telnovik.pelican.bird.sounds.FileDownloader.broadcast.DOWNLOADED");
	        downloaderFilter.addAction("com.telnovik.pelican.bird.sounds.FileDownloader.broadcast.DOWNLOADING");
	        downloaderFilter.addAction("com.telnovik.pelican.bird.sounds.FileDownloader.broadcast.CANCELLED");
	        downloaderFilter.addAction("com.telnovik.pelican.bird.sounds.FileDownloader.broadcast.ERROR");
	        downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        downloaderReceiver = new FileDownloaderReceiver();
	        if (downloaderReceiver != null){
	        	registerReceiver(downloaderReceiver, downloaderFilter);
	        }
		}
		
		if (saverReceiver == null){
        	final IntentFilter saverFilter = new IntentFilter("com.telnovik.pelican.bird.sounds.AudioCacheSaver.broadcast.SAVED");
        	saverFilter.addAction("com.telnovik.pelican.bird.sounds.AudioCacheSaver.broadcast.CANCELLED");
        	saverFilter.addAction("com.telnovik.pelican.bird.sounds.AudioCacheSaver.broadcast.ERROR");
        	saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	saverReceiver = new AudioCacheSaverReceiver();
        	if (saverReceiver != null){
        		registerReceiver(saverReceiver, saverFilter);
        		saving = false;
        		savingFilename = "";
        	}
		}
		
		if (loaderReceiver == null){
			final IntentFilter loaderFilter = new IntentFilter("com.telnovik.pelican.bird.sounds.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.telnovik.pelican.bird.sounds.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.telnovik.pelican.bird.sounds.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null){
				registerReceiver(loaderReceiver, loaderFilter);
				loading = false;
				loadingFilename = "";
			}
		}
    }
    
    /**
     * Receivers are unregistered first, so this service gets no result for the final save started
     * below.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null){
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        
        if (saverReceiver != null){
        	unregisterReceiver(saverReceiver);
        	saverReceiver = null;
        	// savingFilename is cleared before saveCache so its same-file check cannot block the
        	// final save.
        	saving = false;
        	savingFilename = "";
        }
        
        if (loaderReceiver != null){
        	unregisterReceiver(loaderReceiver);
        	loaderReceiver = null;
        	loading = false;
        	loadingFilename = "";
        }

        // Runs while the map is still set, because saveCache returns early on a null map.
        saveCache(cacheFilename);
        
        if (cache != null){
            cache.setStatusListener(null);
        }
        
        // After this, queries return defaults and setters do nothing.
        cache = null;
    }
    
	/**
	 * Every path ends in START_NOT_STICKY, so Android does not recreate the service after killing
	 * it unless new start intents are waiting.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();
		if (action.equals("com.telnovik.pelican.bird.sounds.AudioCache.action.START")){
		}else if (action.equals("com.telnovik.pelican.bird.sounds.AudioCache.action.SAVE_CACHE")){
			String filename = intent.getStringExtra("com.telnovik.pelican.bird.sounds.extra.FILENAME");
			if ((filename == null) || (filename.length() == 0)){
				// When no filename is given, save and load both fall back to the same default
				// file.
				filename = "com.telnovik.pelican.bird.sounds_cache.dat";
			}
			saveCache(filename);
		}else if (action.equals("com.telnovik.pelican.bird.sounds.AudioCache.action.LOAD_CACHE")){
			String filename = intent.getStringExtra("com.telnovik.pelican.bird.sounds.extra.FILENAME");
			if ((filename == null) || (filename.length() == 0)){
				filename = "com.telnovik.pelican.bird.sounds_cache.dat";
			}
			loadCache(filename);
		}else if (action.equals("com.telnovik.pelican.bird.sounds.AudioCache.action.SET_ITEM")){
		
		}else if (action.equals("com.telnovik.pelican.bird.sounds.AudioCache.action.DOWNLOAD")){
			final String fromUri = intent.getStringExtra("com.telnovik.pelican.bird.sounds.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.telnovik.pelican.bird.sounds.extra.OVERWRITE", false);
			final boolean autoPlay = intent.getBooleanExtra("com.telnovik.pelican.bird.sounds.extra.AUTOPLAY", false);
			startDownload(fromUri, overwrite, autoPlay);
		}else if (action.equals("com.telnovik.pelican.bird.sounds.AudioCache.action.DELETE")){
			final String fromUri = intent.getStringExtra("com.telnovik.pelican.bird.sounds.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}
		return Service.START_NOT_STICKY;
	}
	
	
	/**
	 * Forwards FileDownloader results into the map and re-broadcasts them under AudioCache
	 * actions; results for URIs not in the map are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if ("com.telnovik.pelican.bird.sounds.FileDownloader.broadcast.DOWNLOADING".equals(action)){
				final String fromUri = intent.getStringExtra("com.telnovik.pelican.bird.sounds.extra.FROM_URI");
				// The map is used without a null check; onDestroy unregisters this receiver before
				// clearing the map.
				if ((fromUri == null) || (fromUri.length() <= 0) || !cache.hasItem(fromUri)){
					return;
				}

				final String toPath = intent.getStringExtra("com.telnovik.pelican.bird.sounds.extra.TO_PATH");
				cache.setStatus(fromUri, Status.DOWNLOADING);

				final Intent downloadingIntent = new Intent();
				downloadingIntent.setAction("com.telnovik.pelican.bird.sounds.AudioCache.broadcast.DOWNLOADING");
				downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				downloadingIntent.putExtra("com.telnovik.pelican.bird.sounds.extra.FROM_URI", fromUri);
				downloadingIntent.putExtra("com.telnovik.pelican.bird.sounds.extra.TO_PATH", toPath);
				sendBroadcast(downloadingIntent);
			}
			
			if ("com.telnovik.pelican.bird.sounds.FileDownloader.broadcast.DOWNLOADED".equals(action)){
				final String fromUri = intent.getStringExtra("com.telnovik.pelican.bird.sounds.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0) || !cache.hasItem(fromUri)){
					return;
				}
				
				final String toPath = intent.getStringExtra("com.telnovik.pelican.bird.sounds.extra.TO_PATH");
				// Marks the entry cached before the status change, so listeners reacting to
				// DOWNLOADED already see isDownloaded true.
				cache.setCached(fromUri, true);
				cache.setStatus(fromUri, Status.DOWNLOADED);

				// The autoplay flag came from startDownload through the downloader and is passed
				// on unchanged.
				final boolean autoPlay = intent.getBooleanExtra("com.telnovik.pelican.bird.sounds.extra.AUTOPLAY", false);
				final Intent broadcast = new Intent();
				broadcast.setAction("com.telnovik.pelican.bird.sounds.AudioCache.broadcast.DOWNLOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.telnovik.pelican.bird.sounds.extra.FROM_URI", fromUri);
				broadcast.putExtra("com.telnovik.pelican.bird.sounds.extra.TO_PATH", toPath);
				broadcast.putExtra("com.telnovik.pelican.bird.sounds.extra.AUTOPLAY", autoPlay);
				sendBroadcast(broadcast);
				return;
			}

			if ("com.telnovik.pelican.bird.sounds.FileDownloader.broadcast.CANCELLED".equals(action)){
				final String fromUri = intent.getStringExtra("com.telnovik.pelican.bird.sounds.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && cache.hasItem(fromUri)){
					// Cancellation only changes status; the status listener produces the only
					// broadcast for it.
					cache.setStatus(fromUri, Status.CANCELLED);
				}
				return;
			}

			if ("com.telnovik.pelican.bird.sounds.FileDownloader.broadcast.ERROR".equals(action)){
				final String fromUri = intent.getStringExtra("com.telnovik.pelican.bird.sounds.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && cache.hasItem(fromUri)){
					cache.setStatus(fromUri, Status.ERROR);

					final String errorMessage = intent.getStringExtra("com.telnovik.pelican.bird.sounds.extra.ERROR_MESSAGE");
					// With no message from the downloader a generic error is sent, otherwise the
					// message and the URI are passed on.
					if ((errorMessage == null) || (errorMessage.length() <= 0)){
						broadcastError();
					} else {
						final Intent errorIntent = new Intent();
						errorIntent.setAction("com.telnovik.pelican.bird.sounds.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.telnovik.pelican.bird.sounds.extra.ERROR_MESSAGE", errorMessage);
						errorIntent.putExtra("com.telnovik.pelican.bird.sounds.extra.FILE", fromUri);
						sendBroadcast(errorIntent);
					}
				}
			}
		}
	}
	
	/**
	 * Handles the saver's three outcomes the same way: accept only the current savingFilename,
	 * broadcast, clear saving state, then start any deferred load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if ("com.telnovik.pelican.bird.sounds.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String filename = intent.getStringExtra("com.telnovik.pelican.bird.sounds.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFilename))
				{
					final Intent broadcast = new Intent();
					broadcast.setAction("com.telnovik.pelican.bird.sounds.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.telnovik.pelican.bird.sounds.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					
					saving = false;
					savingFilename = "";
					if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0))
					{
						// If the pending name equals the file already loading, loadCache returns
						// early and the pending request is still cleared, so it is dropped.
						loadCache(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
				return;
			}

			if ("com.telnovik.pelican.bird.sounds.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.telnovik.pelican.bird.sounds.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFilename))
				{
					broadcastCancelled(filename);
					
					saving = false;
					savingFilename = "";
					if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0))
					{
						loadCache(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
				return;
			}

			if ("com.telnovik.pelican.bird.sounds.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.telnovik.pelican.bird.sounds.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFilename))
				{
					broadcastError();
					
					saving = false;
					savingFilename = "";
					if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0))
					{
						loadCache(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
				return;
			}
		}
		
	}

	/**
	 * Accepts only results for loadingFilename; a cancelled or failed load leaves the current map
	 * in place.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if ("com.telnovik.pelican.bird.sounds.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("com.telnovik.pelican.bird.sounds.extra.FILENAME");
				if ((filename != null) && filename.equals(loadingFilename))
				{
					// Recording the filename makes onDestroy save back to the file that was
					// loaded.
					cacheFilename = filename;
					// The whole map is replaced by the one parcelled in the broadcast, so earlier
					// in-memory entries and their listener are dropped.
					cache = intent.getParcelableExtra("com.telnovik.pelican.bird.sounds.extra.AUDIO_CACHE");
					if (filename.equals(pendingLoadFilename))
					{
						pendingLoadFilename = "";
					}
					// The new map has no listener yet; without this, status changes after a load
					// would produce no broadcasts.
					cache.setStatusListener(new StatusListener(){

						@Override
                        public void onStatusChanged(String fromUri, Status newStatus)
                        {
            				broadcastStatus(fromUri, newStatus);

            				if (statusListener != null){
            					statusListener.onStatusChanged(fromUri, newStatus);
            				}
                        }});

					final Intent broadcast = new Intent();
					broadcast.setAction("com.telnovik.pelican.bird.sounds.AudioCache.broadcast.LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.telnovik.pelican.bird.sounds.extra.FILENAME", filename);
					sendBroadcast(broadcast);

					loading = false;
					loadingFilename = "";
				}
				return;
			}

			if ("com.telnovik.pelican.bird.sounds.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.telnovik.pelican.bird.sounds.extra.FILENAME");
				if ((filename != null) && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);
					
					loading = false;
					loadingFilename = "";
				}
				return;
			}

			if ("com.telnovik.pelican.bird.sounds.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.telnovik.pelican.bird.sounds.extra.FILENAME");
				if ((filename != null) && filename.equals(loadingFilename))
				{
					broadcastError();
					
					loading = false;
					loadingFilename = "";
				}
				return;
			}
		}
		
	}
	
}
