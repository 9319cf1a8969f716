/*
 * Robolectric tests of the in-app upgrade flow, run against StubServer's system.upgrade and APK
 * endpoints on api.readingpen.example. Each test signs AppHost in, then either launches the app or
 * drives UpgradeService directly through check, and follows the offer into DownloadApkActivity.
 * Results are read from the views of the shown dialog or activities, from broadcasts kept by
 * Robolectric's shadow application, and from intents AppHost records for activities outside the
 * app. StubServer's version_code and apk query overrides give the older-version and
 * failed-download cases.
 */
package hk.com.selsaza.disney_english_mobie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import hk.com.selsaza.disney_english_mobie.parcel.UpgradeRequest;
import hk.com.selsaza.disney_english_mobie.service.UpgradeService;
import hk.com.selsaza.disney_english_mobie.view.NewVersionDialog;

import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
	/**
	 * StubServer answers system.upgrade only over https; with no overrides it reports version code
	 * 2, name 1.1 and reading-pen.apk.
	 */
	private static final String CHECK_URL = "https://api.readingpen.example/system.upgrade?platform=mobile";
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		host.signIn("upgrade-token");
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Wraps the URL in an UpgradeRequest under the request_params extra, then lets the service
	 * work through host.run before the caller inspects broadcasts.
	 */
	private void check(String url) throws Exception {
		UpgradeRequest request = new UpgradeRequest();
		request.setUrl(url);
		host.app.startService(new Intent(host.app, UpgradeService.class)
				.setAction("hk.com.selsaza.videopen.ACTION_UPGRADE_CHECK_VERSION").putExtra("request_params", request));
		host.run(1000);
	}

	/**
	 * The shadow keeps every broadcast since setUp, so once one ACTION_NEW_VERSION has been sent
	 * this stays true for the rest of the test.
	 */
	private boolean offered() {
		return shadowOf(host.app).getBroadcastIntents().stream()
				.anyMatch(i -> "hk.com.selsaza.videopen.ACTION_NEW_VERSION".equals(i.getAction()));
	}

	@Test
	public void newerVersionIsOfferedAndItsApkDownloadsAndInstalls() throws Exception {
		host.launch();
		assertTrue(host.runUntil(() -> host.dialog(NewVersionDialog.class) != null));
		NewVersionDialog dialog = host.dialog(NewVersionDialog.class);
		assertEquals("Version: 1.1", ((TextView) dialog.findViewById(R.id.version_textview)).getText().toString());
		dialog.findViewById(R.id.update_btn).performClick();
		assertTrue(host.runUntil(() -> !host.otherActivities.isEmpty()));
		Activity download = host.started.get(host.started.size() - 1);
		assertTrue(download instanceof DownloadApkActivity);
		assertEquals(host.app.getString(R.string.download_success), text(download, R.id.title_textview));
		Intent install = host.otherActivities.get(0);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("content", install.getData().getScheme());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		try (InputStream apk = host.app.getContentResolver().openInputStream(install.getData())) {
			// StubServer's apk() is 64 * 1024 = 65536 bytes, so this shows the whole download
			// reached the content URI handed to the installer.
			assertEquals(65536, apk.readAllBytes().length);
		}
		assertTrue(host.front() instanceof HomeActivity);
	}

	@Test
	public void versionThatIsNotNewerIsNotOffered() throws Exception {
		// The version_code=1 check has to come first: after the default check offers code 2,
		// offered() would be true whatever this one did.
		check(CHECK_URL + "&version_code=1");
		assertTrue(!offered());
		check(CHECK_URL);
		assertTrue(offered());
	}

	@Test
	public void failedDownloadOffersToDownloadAgain() throws Exception {
		// With apk=missing.apk the reported apk_url points at a path StubServer answers with 404,
		// so the download fails and the activity shows its fail title and redownload button.
		check(CHECK_URL + "&apk=missing.apk");
		Activity download = host.start(new Intent(host.app, DownloadApkActivity.class));
		assertTrue(host.runUntil(() -> download.findViewById(R.id.redownload_btn).getVisibility() == View.VISIBLE));
		assertEquals(host.app.getString(R.string.download_fail), text(download, R.id.title_textview));
		download.findViewById(R.id.cancel_btn).performClick();
		assertTrue(download.isFinishing());
	}

	@Test
	public void checkVersionActivityShowsTheOfferAndOpensTheDownload() throws Exception {
		check(CHECK_URL);
		// CheckVersionActivity shows the description and version name it is given as extras.
		Activity offer = host.start(new Intent(host.app, CheckVersionActivity.class)
				.putExtra("upgrade_desc", "New books").putExtra("version_name", "1.1"));
		assertEquals("New books", text(offer, R.id.update_content_textview));
		assertEquals("1.1", text(offer, R.id.version_textview));
		offer.findViewById(R.id.update_btn).performClick();
		assertTrue(host.runUntil(() -> !host.otherActivities.isEmpty()));
		assertTrue(host.started.get(host.started.size() - 1) instanceof DownloadApkActivity);
		assertNotNull(host.otherActivities.get(0).getData());
	}
}
