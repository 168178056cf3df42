/*
 * Robolectric tests of the feed path, where a local HTTP server serves the sample folder and is
 * set as the HTTP proxy so the app's feed request reaches it. The tests check that MainActivity
 * saves the fetched feed into the feedxml file and that no file appears without the server. They
 * also check that InfoActivity reads that file into stored preferences and into a list of apps
 * with downloaded thumbnails.
 */
package gsg.satnhue.musical.tabla;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import appfeed.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class FeedTest
{
	private final File sample = new File("stubs/appfeed/sample/gsg.satnhue.musical.tabla.xml");
	private Context app = RuntimeEnvironment.getApplication();
	private File feed = new File(app.getFilesDir(), "feedxml");
	private HttpServer server;

	@Before
	public void setUp () throws Exception
	{
		// Runs AsyncTask background work at once on the calling thread; the results posted to the
		// main looper still wait until it is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system pick a free port, and the proxy port below is read back from the
		// server.
		server = FeedServer.start(0, sample.getParentFile());
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void tearDown ()
	{
		// Clearing the proxy properties keeps later tests in the same JVM from routing HTTP to a
		// stopped server.
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private ListView openMoreApps ()
	{
		InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
		// Idling lets the posted task results, such as the thumbnail bitmaps, reach the adapter
		// before the list is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return activity.findViewById(R.id.listApps);
	}

	@Test
	public void theStartFetchesThisAppsFeedIntoFeedxml () throws Exception
	{
		Robolectric.buildActivity(MainActivity.class).setup();
		assertArrayEquals(Files.readAllBytes(sample.toPath()), Files.readAllBytes(feed.toPath()));
	}

	@Test
	public void withNoServerTheAppGoesOnAndWritesNoFile ()
	{
		// Stopping the server before the start makes the connection fail, so the fetch takes its
		// error path.
		server.stop(0);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertFalse(feed.exists());
	}

	@Test
	public void theMoreAppsScreenStoresParamsListsAppsWithThumbnailsAndOpensATappedOne () throws Exception
	{
		// An empty value removes its key
		Files.writeString(feed.toPath(), Files.readString(sample.toPath()).replace("Mw2k37ef-sample-unit-0002ghR5yN", ""));
		SharedPreferences prefs = app.getSharedPreferences(InfoActivity.PREFS_NAME, 0);
		prefs.edit().putString("nilsub2", "old").commit();
		ListView list = openMoreApps();
		assertEquals("Xr4t91ab-sample-unit-0001cdQ8zL", prefs.getString("nilsub1", null));
		assertFalse(prefs.contains("nilsub2"));
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Play a bansuri flute", ((TextView) list.getChildAt(1).findViewById(R.id.description)).getText().toString());
		// The 64 px thumbnail has replaced the 48 px placeholder
		assertEquals(64, ((ImageView) list.getChildAt(1).findViewById(R.id.list_image)).getDrawable().getIntrinsicWidth());
		// Row 1 is the flute app, and tapping it must start a view intent for its link rather than
		// an activity in this app.
		shadowOf(list).performItemClick(1);
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://apps.example/flute", view.getDataString());
	}

	@Test
	public void withNoFeedFileTheMoreAppsListIsEmpty ()
	{
		// No test start has written feedxml here, so the list has no rows.
		assertEquals(0, openMoreApps().getAdapter().getCount());
	}
}
