/*
 * Drives HomeActivity with a signed-in host and one book file on primary storage that holds code
 * 100001, then checks what the media player is given. Each test starts Home with a transfer_code
 * extra and waits for BookDataLoader to finish loading. It then inspects the player's data
 * sources, the VideoView and the layout. Control codes and touch events go straight into the
 * activity, and host.run advances time so that posted work takes place.
 */
package hk.com.selsaza.disney_english_mobie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import hk.com.selsaza.disney_english_mobie.loader.BookDataLoader;
import hk.com.selsaza.disney_english_mobie.util.StorageUtils;
import hk.com.selsaza.disney_english_mobie.view.ResourceNotFoundDialog;
import hk.com.selsaza.disney_english_mobie.view.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * The address the tests expect Home to play for code 200001, which is absent from the book
	 * file.
	 */
	static final String ONLINE_URL = "http://api.readingpen.example/media/200001.mp4";
	private AppHost host;
	/**
	 * Every data source handed to the shadow media player, in order; the last one is what Home
	 * played most recently.
	 */
	private final List<DataSource> played = new ArrayList<>();
	private long videoOffset;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		host.signIn("home-token");
		// File-descriptor sources become the text file@ followed by their offset, so a played byte
		// range can be compared as a plain data source.
		DataSource.setFileDescriptorTransform((fd, offset) -> "file@" + offset);
		// Each source is recorded and reports a 60-second length, long enough that nothing ends
		// during a test.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(60000, 0);
		});
		// One language, code 100001 and one 64-byte video. Its data starts at byte 55, after the
		// 18-byte header, the language and code pairs and the 21-byte resource header.
		DataFile file = new DataFile("SMARTPEN", 1).lang(1, 1).code(100001, 1).video(64);
		videoOffset = file.lastOffset;
		file.writeTo(new File(StorageUtils.getPrimaryStoragePath(), "smartpen/book.spd"));
	}

	private HomeActivity homeWith(int code) throws Exception {
		HomeActivity home = (HomeActivity) host.start(new Intent(host.app, HomeActivity.class).putExtra("transfer_code", code));
		assertTrue(host.runUntil(() -> BookDataLoader.getInstance(host.app).isLoaded()));
		// The extra 200 ms lets Home act on the code it was started with.
		host.run(200);
		return home;
	}

	/**
	 * Full screen means the close button is gone and the player container has no left padding.
	 */
	private static boolean fullScreen(HomeActivity home) {
		return home.findViewById(R.id.close_btn).getVisibility() == View.GONE
				&& home.findViewById(R.id.playerContainer).getPaddingLeft() == 0;
	}

	@Test
	public void codeInTheBookDataPlaysItsByteRangeFullScreen() throws Exception {
		HomeActivity home = homeWith(100001);
		assertEquals(DataSource.toDataSource("file@" + videoOffset), played.get(played.size() - 1));
		assertTrue(((VideoView) home.findViewById(R.id.videoView)).isPlaying());
		assertTrue(fullScreen(home));
	}

	@Test
	public void codeOnlyInTheOnlineMapPlaysItsUrl() throws Exception {
		HomeActivity home = homeWith(200001);
		assertEquals(DataSource.toDataSource(ONLINE_URL), played.get(played.size() - 1));
		assertTrue(((VideoView) home.findViewById(R.id.videoView)).isPlaying());
	}

	@Test
	public void unknownCodeShowsResourceNotFound() throws Exception {
		homeWith(123456);
		assertNotNull(host.dialog(ResourceNotFoundDialog.class));
		assertTrue(played.isEmpty());
	}

	@Test
	public void controlCodesChangeVolumeAndPauseOrResume() throws Exception {
		HomeActivity home = homeWith(100001);
		VideoView video = home.findViewById(R.id.videoView);
		AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
		// With the stream at 5, code 299501 lowers it one step, to 4.
		int volume = 5;
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		home.onDataReceived(299501);
		host.run(100);
		assertEquals(volume - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Two presses of 299502 go from 4 to 6, one above the starting volume.
		home.onDataReceived(299502);
		home.onDataReceived(299502);
		host.run(100);
		assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// 299503 toggles between pause and resume.
		home.onDataReceived(299503);
		host.run(100);
		assertFalse(video.isPlaying());
		home.onDataReceived(299503);
		host.run(100);
		assertTrue(video.isPlaying());
		// Resuming keeps the same source, so the player was given a source only once.
		assertEquals(1, played.size());
	}

	@Test
	public void onlyPlaybackRunningWhenHomeStoppedResumes() throws Exception {
		HomeActivity home = homeWith(100001);
		VideoView video = home.findViewById(R.id.videoView);
		// Playback that was running when Home stopped runs again when Home returns, while paused
		// playback stays paused.
		leaveAndComeBack();
		assertTrue(video.isPlaying());
		home.onDataReceived(299503);
		host.run(100);
		leaveAndComeBack();
		assertFalse(video.isPlaying());
	}

	/**
	 * Another activity is brought to the front and closed, which stops Home and then brings it
	 * back.
	 */
	private void leaveAndComeBack() throws Exception {
		host.start(new Intent(host.app, CheckVersionActivity.class)).finish();
		host.pump();
	}

	@Test
	public void doubleTapTogglesFullScreenBackLeavesItAndCloseStops() throws Exception {
		HomeActivity home = homeWith(100001);
		assertTrue(fullScreen(home));
		doubleTap(home);
		assertFalse(fullScreen(home));
		doubleTap(home);
		assertTrue(fullScreen(home));
		// Back first leaves full screen without finishing Home. The close button then stops
		// playback and hides the container while keeping its space in the layout.
		home.onBackPressed();
		assertFalse(fullScreen(home));
		assertFalse(home.isFinishing());
		home.findViewById(R.id.close_btn).performClick();
		assertFalse(((VideoView) home.findViewById(R.id.videoView)).isPlaying());
		assertEquals(View.INVISIBLE, home.findViewById(R.id.playerContainer).getVisibility());
	}

	/**
	 * Two taps 100 ms apart, each held for 50 ms at the same point and sharing one down time.
	 */
	private static void doubleTap(HomeActivity home) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 2; i++) {
			home.onTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_DOWN, 100, 100, 0));
			home.onTouchEvent(MotionEvent.obtain(t, t + i * 100 + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		}
	}
}
