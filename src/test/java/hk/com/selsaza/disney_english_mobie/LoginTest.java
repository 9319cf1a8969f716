/*
 * Covers three ways in: a QR code the sign-in screen waits on, a code typed on the keypad of
 * AuthorizeCodeDialog, and a stored token that skips sign-in. Each test starts with the user file
 * deleted. It then checks which activity is in front and the token prefix that ends up in that
 * file.
 */
package hk.com.selsaza.disney_english_mobie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.GridView;
import android.widget.ImageView;

import hk.com.selsaza.disney_english_mobie.util.Tools;
import hk.com.selsaza.disney_english_mobie.view.AuthorizeCodeDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		// Without the user file, the start leads to LoginActivity.
		host.userFile().delete();
	}

	/** The sign-in screen that the start shows, once its QR code is in and polling has begun. */
	private Activity loginWithQrCode() throws Exception {
		host.launch();
		host.pump();
		Activity login = host.front();
		assertTrue(login instanceof LoginActivity);
		ImageView qr = login.findViewById(R.id.iv_qr);
		// Waits until the QR image has been set.
		assertTrue(host.runUntil(() -> qr.getDrawable() != null));
		return login;
	}

	@Test
	public void qrCodeScanStoresTheTokenAndOpensHome() throws Exception {
		loginWithQrCode();
		assertTrue(host.runUntil(() -> host.front() instanceof HomeActivity));
		// The stored token starts with qr- when the QR path signed in.
		assertTrue(Tools.readUser(host.userFile()).getToken().startsWith("qr-"));
	}

	@Test
	public void typedCodeSignsInAfterARefusedOne() throws Exception {
		host.launch();
		host.pump();
		host.front().findViewById(R.id.btn_wechat_login).performClick();
		AuthorizeCodeDialog dialog = (AuthorizeCodeDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		// 9999 is refused: a toast shows and LoginActivity stays in front. After 600 ms the first
		// digit box is blank again for a new try.
		type(dialog, "9999");
		String refused = host.app.getString(R.string.authorize_fail);
		assertTrue(host.runUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(host.front() instanceof LoginActivity);
		host.run(600);
		assertEquals("", ((android.widget.TextView) dialog.findViewById(R.id.code_btn1)).getText().toString());

		type(dialog, "1234");
		assertTrue(host.runUntil(() -> host.front() instanceof HomeActivity));
		// A typed code that is accepted stores a token starting with code-.
		assertTrue(Tools.readUser(host.userFile()).getToken().startsWith("code-"));
	}

	@Test
	public void leavingTheSignInScreenStopsItsWork() throws Exception {
		host.launch();
		host.pump();
		host.front().finish();
		host.pump();
		Activity login = loginWithQrCode();
		login.finish();
		host.run(8000);
		assertSame(login, host.started.get(host.started.size() - 1));
	}

	@Test
	public void storedTokenGoesStraightHome() throws Exception {
		host.signIn("stored-token");
		host.launch();
		host.pump();
		assertTrue(host.front() instanceof HomeActivity);
		assertTrue(!host.front().isFinishing());
	}

	/** Taps the keypad keys of the digits, in order. */
	static void type(AuthorizeCodeDialog dialog, String digits) {
		GridView keypad = dialog.findViewById(R.id.grid_view);
		for (char digit : digits.toCharArray()) {
			// Keys 1 to 9 sit at positions 0 to 8 and key 0 at position 9, so '1' maps to 0 and
			// '0' to 9.
			int position = digit == '0' ? 9 : digit - '1';
			keypad.getAdapter().getView(position, null, keypad).findViewById(R.id.number_btn).performClick();
		}
	}
}
