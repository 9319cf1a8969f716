/*
 * Downloads the app update through UpgradeService and hands the file to the system installer.
 * onCreate binds the service over its AIDL interface; on connection the activity registers its
 * callback and starts the download into Constants.APK_SAVE_PATH, while a handler loop polls the
 * service every 50 ms to move the progress bar and percentage. Success launches the installer and
 * closes the screen; failure shows a redownload button that restarts the same path. onDestroy
 * stops the polling, asks the service to stop a download still running and unbinds.
 */
package hk.com.selsaza.disney_english_mobie;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import hk.com.selsaza.disney_english_mobie.aidl.IUpgradeCallback;
import hk.com.selsaza.disney_english_mobie.aidl.IUpgradeService;
import hk.com.selsaza.disney_english_mobie.service.UpgradeService;
import hk.com.selsaza.disney_english_mobie.util.Constants;

import java.io.File;

public class DownloadApkActivity extends PermissionsActivity implements
		View.OnClickListener {
	private static final String TAG = DownloadApkActivity.class
			.getSimpleName();
	private static final int MSG_UPDATE_PROGRESS = 1;
	private static final long UPDATE_INTERVAL = 50;

	private TextView mTitleTextView;
	private TextView mPercentTextView;
	private ProgressBar mProgressBar;
	private Button mCancelButton;
	private Button mRedownloadBtn;
	private ImageButton mCloseButton;

	/**
	 * Built with no Looper argument, so it runs on the thread that creates the activity, the main
	 * thread, which lets the callbacks below touch views through it.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_PROGRESS:
				// Clearing pending ticks first keeps a single polling chain even when download()
				// queues a fresh message on retry.
				mHandler.removeMessages(MSG_UPDATE_PROGRESS);
				if (mUpgradeService != null) {
					try {
						// Sizes are read from the service as longs and cast to int for the bar.
						mProgressBar.setMax((int) mUpgradeService
								.getTotalSize());
						mProgressBar.setProgress((int) mUpgradeService
								.getDownloadedSize());
						// Example: 2,500,000 of 10,000,000 bytes gives 0.25 × 100 = 25, shown
						// through the R.string.percent format.
						int percent = (int) ((mUpgradeService
								.getDownloadedSize() * 1.0 / mUpgradeService
								.getTotalSize()) * 100);
						mPercentTextView.setText(getString(R.string.percent,
								percent));
					} catch (RemoteException e) {
						Log.e(TAG, e.toString());
					}
				}
				// Reschedules itself whether or not the service is connected; only onDestroy
				// removes the pending tick and ends the loop.
				mHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS,
						UPDATE_INTERVAL);
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_apk);
		initView();
		bindService(new Intent(DownloadApkActivity.this, UpgradeService.class),
				mServiceConnect, BIND_AUTO_CREATE);
	}

	private void initView() {
		mCancelButton = (Button) findViewById(R.id.cancel_btn);
		mCloseButton = (ImageButton) findViewById(R.id.close_btn);
		mRedownloadBtn = (Button) findViewById(R.id.redownload_btn);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mTitleTextView = (TextView) findViewById(R.id.title_textview);
		mPercentTextView = (TextView) findViewById(R.id.percent_textview);

		mCancelButton.setOnClickListener(this);
		mCloseButton.setOnClickListener(this);
		mRedownloadBtn.setOnClickListener(this);
	}

	private IUpgradeService mUpgradeService = null;
	private ServiceConnection mServiceConnect = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mUpgradeService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mUpgradeService = IUpgradeService.Stub.asInterface(service);
			if (mUpgradeService != null) {
				try {
					// The callback is registered before the download is started, so finish and
					// error reports for this download reach the screen.
					mUpgradeService.registerCallback(mUpgradeCallback);
					download();
				} catch (RemoteException e) {
					Log.e(TAG, e.toString());
				}
			}
		}
	};
	/**
	 * Callback methods may arrive on a binder thread, so each one posts its UI work to mHandler.
	 */
	private IUpgradeCallback mUpgradeCallback = new IUpgradeCallback.Stub() {

		@Override
		public void onFinish(final String path) throws RemoteException {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mTitleTextView.setText(R.string.download_success);
					installNewVersion(path);
					finish();
				}
			});
		}

		@Override
		public void onError(int errorNo) throws RemoteException {
			Log.v(TAG, "Download fail:" + errorNo);
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mTitleTextView.setText(R.string.download_fail);
					// Polling keeps running after an error; the button lets the user call
					// download() again.
					mRedownloadBtn.setVisibility(View.VISIBLE);
				}
			});
		}
	};

	@Override
	protected void onDestroy() {
		// stop the progress polling loop
		mHandler.removeMessages(MSG_UPDATE_PROGRESS);
		if (mUpgradeService != null) {
			try {
				// Only a download still running is stopped; the unbind sits inside the null check,
				// so it runs only while the service connection is held.
				if (!mUpgradeService.isStopDownload()) {
					mUpgradeService.stopDownload();
				}
			} catch (RemoteException e) {
				Log.e(TAG, e.toString());
			}
			unbindService(mServiceConnect);
		}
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

	/**
	 * Resets the title and hides the redownload button so a retry from the error state looks like
	 * a fresh start, then starts the polling loop.
	 */
	private void download() {
		if (mUpgradeService != null) {
			try {
				mTitleTextView.setText(R.string.downloading_apk);
				mRedownloadBtn.setVisibility(View.GONE);
				mUpgradeService.download(Constants.APK_SAVE_PATH);
				mHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
			} catch (RemoteException e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	private void installNewVersion(String path) {
		File file = new File(path);
		// A missing file leaves the method without doing anything.
		if (file.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// From Android 7 a file is handed to the installer through the app's FileProvider
			intent.setDataAndType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
					? FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file) : Uri.fromFile(file),
					"application/vnd.android.package-archive");
			// The read grant lets the installer open the content URI; the authority built above is
			// the package name plus ".fileprovider" and has to match the provider declared for
			// this app.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// A device with no app for the package MIME type only logs the failure.
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.redownload_btn:
			download();
			break;
		case R.id.close_btn:
		// Cancel does not stop the download here; finishing leads to onDestroy, which does.
		case R.id.cancel_btn:
			finish();
			break;
		}
	}

}
