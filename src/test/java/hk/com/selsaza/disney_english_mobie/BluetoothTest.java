/*
 * Drives the home screen's Bluetooth pen features through Robolectric. Each test starts a fresh
 * AppHost, signs in a user, launches the app and makes a fake pen device. openDeviceList taps the
 * Bluetooth button and feeds the pen into the app's LE scan callback. The tests check the device
 * list's rows and the button's blinking while the pen is not connected. They also check that codes
 * the pen sends over GATT play a video on the home screen and bring the app back from parent mode.
 */
package hk.com.selsaza.disney_english_mobie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
	private AppHost host;
	private HomeActivity home;
	private BluetoothDevice pen;
	/**
	 * The data source the app last handed to a media player, recorded by the media info provider
	 * in the playback test.
	 */
	private DataSource played;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		host.signIn("pen-token");
		// The cast relies on the launcher activity being HomeActivity for a signed-in user.
		home = (HomeActivity) host.launch();
		host.pump();
		// The fake pen, with a fixed address and a name that the list rows are checked against.
		pen = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(pen).setName("Reading Pen");
	}

	private ListView openDeviceList() throws Exception {
		home.findViewById(R.id.bt_btn).performClick();
		host.pump();
		PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// Reports the pen once to the single LE scan callback the app registered, with signal
		// strength -40 and an empty scan record.
		shadowOf(((BluetoothManager) host.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter())
				.getSingleLeScanCallback().onLeScan(pen, -40, new byte[0]);
		host.pump();
		return popup.getContentView().findViewById(R.id.listview);
	}

	private static String row(ListView list, int id) {
		// Builds the first row's view afresh, with no view to reuse, so it shows the adapter's
		// current data.
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
	}

	/** The Bluetooth button's looks, seen over two seconds. */
	private Set<Integer> buttonLooks() throws Exception {
		// Eight samples 250 ms apart cover two seconds. A blinking button shows two background
		// resources, and a steady one shows one.
		Set<Integer> looks = new HashSet<>();
		for (int i = 0; i < 8; i++) {
			host.run(250);
			looks.add(shadowOf(home.findViewById(R.id.bt_btn).getBackground()).getCreatedFromResId());
		}
		return looks;
	}

	@Test
	public void buttonOpensTheListOfDevicesFound() throws Exception {
		ListView list = openDeviceList();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Reading Pen", row(list, R.id.ble_name));
		assertEquals("00:11:22:33:44:55", row(list, R.id.ble_uuid));
		assertEquals(host.app.getString(R.string.state_unconnected), row(list, R.id.ble_bond_state));
	}

	@Test
	public void tappingADeviceConnectsAndTheButtonBlinksOnlyWhileNotConnected() throws Exception {
		ListView list = openDeviceList();
		// Found but not connected, the button blinks between two looks.
		assertEquals(2, buttonLooks().size());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		host.pump();
		// Tapping the row opens exactly one GATT connection to the pen.
		assertEquals(1, shadowOf(pen).getBluetoothGatts().size());
		shadowOf(pen).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		host.pump();
		assertEquals(host.app.getString(R.string.state_connected), row(list, R.id.ble_bond_state));
		// Once connected, the button stays on the active drawable.
		assertEquals(Set.of(R.drawable.ic_bt_btn_active), buttonLooks());
		shadowOf(pen).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		// run pumps the looper, so the disconnection reaches the app inside buttonLooks.
		assertEquals(2, buttonLooks().size());
		home.finish();
		host.pump();
		// After the home screen is finished and destroyed, the button no longer changes.
		assertEquals(1, buttonLooks().size());
	}

	/**
	 * Delivers a notification on the pen's first GATT connection, with the code as four big-endian
	 * bytes: 200001 becomes 00 03 0D 41. The characteristic gets a random UUID on each call.
	 */
	private void penSends(int code) throws Exception {
		BluetoothGatt gatt = shadowOf(pen).getBluetoothGatts().get(0);
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic,
				ByteBuffer.allocate(4).putInt(code).array());
		host.pump();
	}

	@Test
	public void codeFromThePenPlaysOnHomeAndLeavesParentMode() throws Exception {
		// Records each source the app plays and reports it as 60 seconds long.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played = source;
			return new ShadowMediaPlayer.MediaInfo(60000, 0);
		});
		ListView list = openDeviceList();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		shadowOf(pen).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		// Waits up to 10 seconds for the home screen, its video view and the book data to be ready
		// before the pen sends a code.
		assertTrue(host.runUntil(() -> host.front() == home && home.findViewById(R.id.videoView) != null
				&& hk.com.selsaza.disney_english_mobie.loader.BookDataLoader.getInstance(host.app).isLoaded()));
		penSends(200001);
		assertTrue(host.runUntil(() -> played != null));
		// The first code has to play HomeTest's online URL.
		assertEquals(DataSource.toDataSource(HomeTest.ONLINE_URL), played);

		home.findViewById(R.id.parent_mode_btn).performClick();
		host.pump();
		assertTrue(host.front() instanceof ParentModeActivity);
		ParentModeActivity parent = (ParentModeActivity) host.front();
		// A code sent while parent mode is in front finishes it. A HomeActivity then comes forward
		// carrying the code in its transfer_code extra, with the Bluetooth button visible.
		penSends(200002);
		assertTrue(parent.isDestroyed());
		assertTrue(host.front() instanceof HomeActivity);
		assertEquals(200002, host.front().getIntent().getIntExtra("transfer_code", -1));
		assertEquals(View.VISIBLE, host.front().findViewById(R.id.bt_btn).getVisibility());
	}
}
