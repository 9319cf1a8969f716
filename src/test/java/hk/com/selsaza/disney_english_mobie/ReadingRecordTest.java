/*
 * Checks that finishing a video on Home sends a reading record to the server. When online the
 * record goes at once; when offline it is kept in a file and sent after the network returns. Each
 * test signs in with a new random token, so the server's list for that token starts empty. The
 * list is read back over HTTP for comparison.
 */
package hk.com.selsaza.disney_english_mobie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import hk.com.selsaza.disney_english_mobie.loader.BookDataLoader;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ReadingRecordTest {
	private AppHost host;
	private final String token = "records-" + UUID.randomUUID();

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		host.signIn(token);
		// Every video lasts 300 ms, so it ends within the 600 ms that watch runs.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
	}

	/** The records the server took for this test's user. */
	private JSONArray recordsOnServer() throws Exception {
		// The list comes from course.list with the token as access-token, under the records key of
		// the JSON reply.
		try (InputStream in = new URL("https://api.readingpen.example/course.list?access-token=" + token).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("records");
		}
	}

	/**
	 * Any failure counts as -1, so runUntil keeps waiting instead of stopping on an exception.
	 */
	private int recordCount() {
		try {
			return recordsOnServer().length();
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Sets the active network to a Wi-Fi connection in the connected or disconnected state.
	 */
	private void network(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/** Plays an online video to its end on a new Home screen. */
	private HomeActivity watch(int code) throws Exception {
		HomeActivity home = (HomeActivity) host.start(new Intent(host.app, HomeActivity.class).putExtra("transfer_code", code));
		assertTrue(host.runUntil(() -> BookDataLoader.getInstance(host.app).isLoaded()));
		host.run(600);
		return home;
	}

	@Test
	public void watchedVideoIsSentWhenOnline() throws Exception {
		watch(200001);
		assertTrue(host.runUntil(() -> recordCount() == 1));
		JSONObject record = recordsOnServer().getJSONObject(0);
		assertEquals(200001, record.getInt("code"));
		// The record marks the reading as complete.
		assertEquals(1, record.getInt("reading_complete"));
	}

	@Test
	public void offlineRecordIsKeptWrittenOnStopAndSentOnReconnect() throws Exception {
		network(false);
		HomeActivity home = watch(200002);
		// Going to parent mode stops Home, after which the unsent record is found in the
		// reading_records file.
		home.findViewById(R.id.parent_mode_btn).performClick();
		host.pump();
		assertTrue(new File(host.app.getFilesDir(), "reading_records").length() > 0);
		assertEquals(0, recordsOnServer().length());

		// Home comes back before the network returns, and the connectivity broadcast then sends
		// the kept record.
		host.front().findViewById(R.id.btn_home_layout).performClick();
		host.pump();
		network(true);
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(host.runUntil(() -> recordCount() == 1));
		assertEquals(200002, recordsOnServer().getJSONObject(0).getInt("code"));
	}
}
