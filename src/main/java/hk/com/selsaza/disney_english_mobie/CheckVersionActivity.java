/*
 * Standalone screen form of the new-version prompt, built on the same layout as the dialog. It
 * fills the description and version name from the launching intent's extras; the close button just
 * finishes, while the update button opens DownloadApkActivity and finishes so Back does not return
 * here.
 */
package hk.com.selsaza.disney_english_mobie;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

public class CheckVersionActivity extends PermissionsActivity implements View.OnClickListener {
	private static final String TAG = CheckVersionActivity.class
			.getSimpleName();

	private Button mUpdateButton = null;
	private ImageButton mCloseButton;
	private TextView mContentTextView = null;
	private TextView mVersionTextView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_new_version);
		initView();
		Intent intent = getIntent();
		// If either extra is absent, getStringExtra returns null and that view is left without
		// text.
		if (intent != null) {
			String desc = intent.getStringExtra("upgrade_desc");
			String versionName = intent.getStringExtra("version_name");
			mContentTextView.setText(desc);
			// The version name is shown raw here, whereas BaseActivity wraps it in the
			// R.string.version format.
			mVersionTextView.setText(versionName);
		}
	}

	private void initView() {
		mCloseButton = (ImageButton) findViewById(R.id.close_btn);
		mUpdateButton = (Button) findViewById(R.id.update_btn);
		mContentTextView = (TextView) findViewById(R.id.update_content_textview);
		mVersionTextView = (TextView) findViewById(R.id.version_textview);
		mCloseButton.setOnClickListener(this);
		mUpdateButton.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close_btn:
			finish();
			break;
		case R.id.update_btn:
			startActivity(new Intent(CheckVersionActivity.this, DownloadApkActivity.class));
			finish();
			break;

		}

	}

}
