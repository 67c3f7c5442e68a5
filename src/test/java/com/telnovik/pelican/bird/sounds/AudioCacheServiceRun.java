package com.telnovik.pelican.bird.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays Android's part for AudioCacheService under Robolectric, its host here:
 * mvn -q test -Dtest=AudioCacheServiceRun -Dcommands=FILE, FILE holding one command a line
 * (START, DOWNLOAD uri [overwrite] [autoplay], DELETE uri, SAVE_CACHE [file], LOAD_CACHE [file], STOP).
 * The tests drive the service through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceRun
{
	static final String EXTRA = "com.telnovik.pelican.bird.sounds.extra.";

	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private int startId;
	private int printed;
	private final AtomicInteger backgroundTasks = new AtomicInteger();

	@Test
	public void run() throws Exception
	{
		final Set<String> uris = new LinkedHashSet<String>();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("commands")))){
			final String[] words = line.trim().split("\\s+");
			if (words[0].isEmpty()){
				continue;
			}
			if ((words.length > 1) && !words[0].endsWith("_CACHE")){
				uris.add(words[1]);
			}
			System.out.println("> " + line.trim());
			command(line);
			settle();
			final List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
			for (Intent broadcast : broadcasts.subList(printed, broadcasts.size())){
				final Bundle extras = broadcast.getExtras();
				final StringBuilder text = new StringBuilder("  " + broadcast.getAction());
				for (String key : (extras == null) ? new TreeSet<String>() : new TreeSet<String>(extras.keySet())){
					text.append(' ').append(key.replace(EXTRA, "")).append('=').append(extras.get(key));
				}
				System.out.println(text);
			}
			printed = broadcasts.size();
		}
		for (String uri : uris){
			System.out.println(uri + ": status " + service().getStatus(uri) + ", downloaded " + service().isDownloaded(uri)
					+ ", path " + service().getPath(uri));
		}
	}

	/** The bound service, created as Android creates it for its first start or bind. */
	public AudioCacheService service()
	{
		if (service == null){
			// AsyncTasks run on threads of their own, counted so that settle() knows when they are done.
			ShadowPausedAsyncTask.overrideExecutor(task -> {
				backgroundTasks.incrementAndGet();
				new Thread(() -> {
					try {
						task.run();
					} finally {
						backgroundTasks.decrementAndGet();
					}
				}).start();
			});
			controller = Robolectric.buildService(AudioCacheService.class).create();
			service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(controller.getIntent())).getService();
		}
		return service;
	}

	/** Sends one command line as its start intent, or destroys the service for STOP. */
	public void command(String line)
	{
		final String[] words = line.trim().split("\\s+");
		if (words[0].equals("STOP")){
			if (controller != null){
				controller.destroy();
			}
			controller = null;
			service = null;
		}else{
			final Intent intent = new Intent("com.telnovik.pelican.bird.sounds.AudioCache.action." + words[0]);
			if (words.length > 1){
				intent.putExtra(EXTRA + (words[0].endsWith("_CACHE") ? "FILENAME" : "FROM_URI"), words[1]);
			}
			for (int i = 2; i < words.length; i++){
				intent.putExtra(EXTRA + words[i].toUpperCase(Locale.ROOT), true);
			}
			service();
			controller.withIntent(intent).startCommand(0, ++startId);
		}
	}

	/** Runs every service the app starts and every broadcast it sends until nothing is left to do. */
	public void settle() throws Exception
	{
		final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
		final List<ServiceController<? extends Service>> running = new ArrayList<ServiceController<? extends Service>>();
		final long deadline = System.currentTimeMillis() + 60000;
		for (;;){
			mainLooper.idle();
			Intent started;
			while ((started = application.getNextStartedService()) != null){
				final Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
				running.add(Robolectric.buildService(type, started).create().startCommand(0, 1));
			}
			for (Iterator<ServiceController<? extends Service>> helpers = running.iterator(); helpers.hasNext();){
				final ServiceController<? extends Service> helper = helpers.next();
				if (shadowOf(helper.get()).isStoppedBySelf()){
					helper.destroy();
					helpers.remove();
				}
			}
			if (running.isEmpty() && (backgroundTasks.get() == 0) && mainLooper.isIdle()){
				return;
			}
			if (System.currentTimeMillis() > deadline){
				throw new IllegalStateException("the app is still busy after a minute: " + running);
			}
			Thread.sleep(10);
		}
	}
}
