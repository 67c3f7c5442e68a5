/*
 * Robolectric tests that drive AudioCacheService through AudioCacheServiceRun's command and settle
 * against a local HTTP server, checking status changes, files on disk and the broadcasts sent.
 * Each test starts with three served paths, and any other path gets 404.
 */
package com.telnovik.pelican.bird.sounds;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.telnovik.pelican.bird.sounds.CacheItem.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private static final String EXTRA = AudioCacheServiceRun.EXTRA;

	private final AudioCacheServiceRun app = new AudioCacheServiceRun();
	/**
	 * Maps a path to {content type, body}; a test may replace an entry to change what the server
	 * returns next.
	 */
	private final Map<String, String[]> served = new ConcurrentHashMap<String, String[]>();
	private HttpServer server;
	private String site;

	@Before
	public void serve() throws Exception
	{
		served.put("/robin.mp3", new String[] {"audio/mpeg", "robin song"});
		served.put("/wren.ogg", new String[] {"audio/ogg", "wren song"});
		served.put("/page.html", new String[] {"text/html", "<html></html>"});
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final String[] page = served.get(exchange.getRequestURI().getPath());
			if (page == null){
				exchange.sendResponseHeaders(404, -1);
			}else{
				final byte[] body = page[1].getBytes(UTF_8);
				exchange.getResponseHeaders().set("Content-Type", page[0]);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		site = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServing()
	{
		server.stop(0);
	}

	/**
	 * Sends DOWNLOAD for site plus line, a path optionally followed by words such as overwrite or
	 * autoplay, settles, and returns the full URI: "/robin.mp3 autoplay" returns site +
	 * "/robin.mp3".
	 */
	private String download(String line) throws Exception
	{
		app.command("DOWNLOAD " + site + line);
		app.settle();
		return site + line.split(" ")[0];
	}

	/** The last broadcast the app sent as com.telnovik.pelican.bird.sounds.AudioCache.broadcast.NAME, or null. */
	private Intent broadcast(String name)
	{
		// Broadcasts stay recorded across commands, so keeping the last match gives the latest one
		// of that name.
		Intent last = null;
		for (Intent broadcast : shadowOf(application()).getBroadcastIntents()){
			if (broadcast.getAction().equals("com.telnovik.pelican.bird.sounds.AudioCache.broadcast." + name)){
				last = broadcast;
			}
		}
		return last;
	}

	private static Application application()
	{
		return RuntimeEnvironment.getApplication();
	}

	private static String read(String path) throws Exception
	{
		return new String(Files.readAllBytes(Paths.get(path)), UTF_8);
	}

	@Test
	public void startRegistersTheReceiversAndBindingHandsOutTheService() throws Exception
	{
		// Checked before any settle: START alone is expected to register receivers for the three
		// helpers' result broadcasts.
		app.command("START");
		for (String helper : new String[] {"FileDownloader.broadcast.DOWNLOADED", "AudioCacheSaver.broadcast.SAVED", "AudioCacheLoader.broadcast.LOADED"}){
			assertTrue(shadowOf(application()).hasReceiverForIntent(new Intent("com.telnovik.pelican.bird.sounds." + helper)));
		}
		final List<Status> heard = new ArrayList<Status>();
		app.service().setStatusListener((fromUri, status) -> heard.add(status));
		// A status change is expected to reach both the listener and a STATUS_CHANGE broadcast
		// carrying the status name.
		app.service().setStatus("robin", Status.QUEUED);
		app.settle();
		assertEquals(List.of(Status.QUEUED), heard);
		assertEquals("QUEUED", broadcast("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
		assertEquals(Status.NONE, app.service().getStatus("wren"));
	}

	@Test
	public void downloadFetchesEachSoundOnceUnlessOverwritten() throws Exception
	{
		final List<Status> heard = new ArrayList<Status>();
		app.service().setStatusListener((fromUri, status) -> heard.add(status));
		final String robin = download("/robin.mp3 autoplay");
		// One download is expected to pass through QUEUED, DOWNLOADING and DOWNLOADED, each heard
		// once.
		assertEquals(List.of(Status.QUEUED, Status.DOWNLOADING, Status.DOWNLOADED), heard);
		// The autoplay word becomes a true AUTOPLAY extra, expected back on the service's
		// DOWNLOADED broadcast.
		assertTrue(broadcast("DOWNLOADED").getBooleanExtra(EXTRA + "AUTOPLAY", false));
		assertTrue(app.service().isDownloaded(robin));
		assertEquals("robin song", read(app.service().getPath(robin)));
		final String wren = download("/wren.ogg");
		assertEquals("wren song", read(app.service().getPath(wren)));
		assertNotEquals(app.service().getPath(robin), app.service().getPath(wren));

		// The server now returns a new body, so the file's content shows whether a later download
		// really fetched it.
		served.put("/robin.mp3", new String[] {"audio/mpeg", "new robin song"});
		download("/robin.mp3");
		// Without overwrite, a cached URI is expected to give ALREADY_IN_CACHE and READY and to
		// leave the old file.
		assertEquals(robin, broadcast("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(Status.READY, app.service().getStatus(robin));
		assertEquals("robin song", read(app.service().getPath(robin)));
		download("/robin.mp3 overwrite");
		assertEquals("new robin song", read(app.service().getPath(robin)));
	}

	@Test
	public void downloadOfAPageOrAMissingSoundIsAnError() throws Exception
	{
		// The page is expected to be refused by its text/html type and the missing sound by its
		// 404; both must end in ERROR with no file at the path.
		for (String name : new String[] {"/page.html", "/missing.mp3"}){
			final String uri = download(name);
			assertEquals(Status.ERROR, app.service().getStatus(uri));
			assertTrue(broadcast("ERROR").getStringExtra(EXTRA + "FILE").contains(name));
			assertFalse(new File(app.service().getPath(uri)).exists());
		}
		// An empty URI is expected to be refused at once: false is returned and no service is
		// started.
		assertFalse(app.service().startDownload("", false, false));
		assertNull(shadowOf(application()).getNextStartedService());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception
	{
		final String robin = download("/robin.mp3");
		final String path = app.service().getPath(robin);
		app.command("DELETE " + robin);
		app.settle();
		assertFalse(new File(path).exists());
		assertEquals(path, broadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(app.service().isDownloaded(robin));
		// Deleting clears the cached flag but leaves the status READY, and a second delete is
		// expected to return false.
		assertEquals(Status.READY, app.service().getStatus(robin));
		assertFalse(app.service().deleteCachedFile(robin));
	}

	@Test
	public void deleteThatFailsNamesTheFile() throws Exception
	{
		final String robin = download("/robin.mp3");
		final String path = app.service().getPath(robin);
		// A non-empty directory put in the file's place makes File.delete fail, which drives the
		// error path.
		new File(path).delete();
		new File(path, "inside").mkdirs();
		app.command("DELETE " + robin);
		app.settle();
		final Intent error = broadcast("ERROR");
		// The message is the app's unable_to_delete_file string formatted with the path.
		assertEquals(application().getString(R.string.unable_to_delete_file, path), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals(robin, error.getStringExtra(EXTRA + "FILE"));
	}

	@Test
	public void savedCacheLoadsIntoANewService() throws Exception
	{
		final String robin = download("/robin.mp3");
		final String path = app.service().getPath(robin);
		// With no file name given, save and load are expected to use the same default file,
		// checked through their FILENAME extras.
		app.command("SAVE_CACHE");
		app.settle();
		assertEquals("com.telnovik.pelican.bird.sounds_cache.dat", broadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
		// STOP drops the service, so LOAD_CACHE runs against a new instance, and the state seen
		// afterwards can only have come from the file.
		app.command("STOP");
		app.command("LOAD_CACHE");
		app.settle();
		assertEquals("com.telnovik.pelican.bird.sounds_cache.dat", broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(Status.DOWNLOADED, app.service().getStatus(robin));
		assertEquals(path, app.service().getPath(robin));
		assertTrue(app.service().isDownloaded(robin));
	}

	@Test
	public void loadAskedDuringASaveWaitsForIt() throws Exception
	{
		final String robin = download("/robin.mp3");
		// No settle between the two commands, so the load is asked for before the save has run.
		app.command("SAVE_CACHE sounds.dat");
		app.command("LOAD_CACHE sounds.dat");
		final List<Intent> started = shadowOf(application()).getAllStartedServices();
		// The last started helper is still the saver, so the load has not started AudioCacheLoader
		// yet and waits for SAVED.
		assertEquals(AudioCacheSaver.class.getName(), started.get(started.size() - 1).getComponent().getClassName());
		app.settle();
		assertEquals("sounds.dat", broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(app.service().isDownloaded(robin));
	}

	@Test
	public void loadOfAMissingFileKeepsTheCache() throws Exception
	{
		final String robin = download("/robin.mp3");
		// The loader broadcasts ERROR for a missing file; the service is expected to report it
		// with an empty FILE and keep its entries.
		app.command("LOAD_CACHE nothing.dat");
		app.settle();
		assertEquals("", broadcast("ERROR").getStringExtra(EXTRA + "FILE"));
		assertTrue(app.service().isDownloaded(robin));
	}

	@Test
	public void stopUnregistersAndSavesToTheFileItLoaded() throws Exception
	{
		final String robin = download("/robin.mp3");
		app.command("SAVE_CACHE sounds.dat");
		// Loading sounds.dat makes it the file that STOP is expected to save to.
		app.command("LOAD_CACHE sounds.dat");
		app.settle();
		// State changed after the load lets the later reload tell whether STOP saved it.
		app.command("DELETE " + robin);
		app.settle();
		assertEquals("READY", broadcast("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
		app.command("STOP");
		app.settle();
		assertFalse(shadowOf(application()).hasReceiverForIntent(new Intent("com.telnovik.pelican.bird.sounds.AudioCacheSaver.broadcast.SAVED")));
		app.command("LOAD_CACHE sounds.dat");
		app.settle();
		// The reload shows the state after DELETE, so STOP saved to sounds.dat.
		assertEquals(Status.READY, app.service().getStatus(robin));
		assertFalse(app.service().isDownloaded(robin));
	}
}
