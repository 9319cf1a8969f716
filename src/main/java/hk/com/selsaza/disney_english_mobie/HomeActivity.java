/*
 * Turns codes from a Bluetooth device or from the launching intent into video playback, with a
 * device picker and a version check on start. Every code is posted to mHandler as MSG_HANDLE_CODE,
 * so handleCode always runs on the main thread, whichever thread delivered the code. handleCode
 * lets dispatchCode consume the volume and play/pause codes. For any other code it looks up local
 * media in the BookDataLoader code map, then falls back to an online URL, and otherwise shows the
 * not-found dialog. Each successfully started item is reported once through
 * UploadReadingRecordTask: as unfinished when a later code arrives, or as finished on completion.
 * While no connection exists, the Bluetooth button blinks between two backgrounds.
 */
package hk.com.selsaza.disney_english_mobie;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.com.selsaza.disney_english_mobie.loader.BookDataLoader;
import hk.com.selsaza.disney_english_mobie.model.CodeInfoMapModel;
import hk.com.selsaza.disney_english_mobie.model.ReadingRecordModel;
import hk.com.selsaza.disney_english_mobie.parcel.UpgradeRequest;
import hk.com.selsaza.disney_english_mobie.service.UpgradeService;
import hk.com.selsaza.disney_english_mobie.task.UploadReadingRecordTask;
import hk.com.selsaza.disney_english_mobie.util.NetUtils;
import hk.com.selsaza.disney_english_mobie.view.ResourceNotFoundDialog;
import hk.com.selsaza.disney_english_mobie.view.VideoView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@SuppressLint("NewApi")
public class HomeActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	
	/**
	 * Control codes that dispatchCode handles before any media lookup, so they never reach the
	 * code map or change the current item.
	 */
	private static final int PEN_CODE_VOLUME_UP = 299502;

	private static final int PEN_CODE_VOLUME_DOWN = 299501;
	
	private static final int PEN_CODE_PLAY_PAUSE = 299503;
	
	/**
	 * Gap in pixels that showPopupWindow leaves between the popup's bottom edge and the top of the
	 * anchor button.
	 */
	private static final int MARGIN = 10;

	/**
	 * Key under which initDialog stores the ResourceNotFoundDialog in mDialogSparseArray, for
	 * showCustomDialog and dismissCustomDialog.
	 */
	protected static final int RESOURCE_NOT_FOUND_DIALOG_ID = 2;
	
	private static final long UPDATE_PRGRESS_INTERVAL = 500;
	
	private static final String TAG = HomeActivity.class.getSimpleName();
	private Button mBlueToothBtn, mParentModeBtn;
	private ImageButton mCloseBtn;
	private BluetoothDevice currConnDevice;
	private LinearLayout mLoadingLayout;
	private VideoView mVideoView;
	private RelativeLayout mPlayerContainer;
	private RelativeLayout.LayoutParams mNormalLayoutParams;
	private RelativeLayout.LayoutParams mFullScreenLayoutParams;
	private GestureDetector mGestureDetector;

	private DeviceAdapter mDeviceAdapter;
	/**
	 * mCurrentCode is the last code whose media started and is the code sent in its reading
	 * record. mCurrentLanguageNo picks the language entry in each code's SparseArray, and nothing
	 * in this class reassigns it from 1.
	 */
	private int mCurrentCode = 1, mCurrentLanguageNo = 1;
	private BookDataLoader mDataLoader;
	/**
	 * Set by onStop when a video was playing; onResume restarts playback once and clears it.
	 */
	private boolean mIsResumePlay = false;
	/**
	 * True from a successful start in handleCode until that item's record is sent, so each started
	 * item produces at most one record.
	 */
	private boolean mPostDataEnable = false;
	/**
	 * Container padding captured in initView, so leaving full screen can restore it after full
	 * screen zeroed it.
	 */
	private int mContainerPaddingLeft = 0, mContainerPaddingTop = 0, mContainerPaddingRight = 0, mContainerPaddingBottom = 0;
	private boolean mIsFullScreenMode = false;

	
	/**
	 * Last BluetoothProfile state seen. It stays -1 until the service connects, and for -1
	 * getConnState returns an empty string.
	 */
	private int currConnState = -1;
	private PopupWindow mScanDevicePopupWindow;
	/**
	 * Toggled by mUpdateBlueToothBtnRunnable to make the button blink, and pinned to STATE_ACTIVED
	 * while connected.
	 */
	private int mCurrentBluetoothBtnState = STATE_UNACTIVED;
	private static final int STATE_UNACTIVED = 1;
	private static final int STATE_ACTIVED = 2;
	private static final long HIDE_DEVICE_SCAN_WINDOW_INTERVAL = 3000;
	private static final long UPDATE_INTERVAL = 500;
	private static final int MSG_HANDLE_CODE = 1;
	private static final int MSG_EXIT_FULL_SCREEN = 2;
	private static final long EXIT_FULL_SCREEN_INTERVAL = 5000;
	private UploadReadingRecordTask mTask;

	/**
	 * Created during construction on the main thread with no explicit Looper, so it handles
	 * messages and runnables on the main thread.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Every code, including the volume and play/pause keys, first closes the device popup
			// and the new-version dialog.
			case MSG_HANDLE_CODE:
				hidePopupWindow();
				dismissCustomDialog(NEW_VERSION_DIALOG_ID);
				handleCode(msg.arg1);
				break;
			case MSG_EXIT_FULL_SCREEN:
				// Drops any other queued exit request, so one leave from full screen is not
				// followed by stale ones.
				mHandler.removeMessages(MSG_EXIT_FULL_SCREEN);
				switchScreenMode(false);
				break;

			default:
				break;
			}
		}
		
	};

	/**
	 * Each run flips the button state, repaints it and reschedules itself, so the button
	 * alternates every UPDATE_INTERVAL (500 ms) until a connection removes the callback.
	 */
	private Runnable mUpdateBlueToothBtnRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Clears any other pending copy first, so posts from service connection and
			// disconnection never stack into two blink loops.
			mHandler.removeCallbacks(mUpdateBlueToothBtnRunnable);
			switch (mCurrentBluetoothBtnState) {
			case STATE_UNACTIVED:
				mCurrentBluetoothBtnState = STATE_ACTIVED;
				break;
			case STATE_ACTIVED:
				mCurrentBluetoothBtnState = STATE_UNACTIVED;
				break;
			default:
				break;
			}
			stateChanged(mCurrentBluetoothBtnState);
			mHandler.postDelayed(mUpdateBlueToothBtnRunnable,
					UPDATE_INTERVAL);
		}
	};

	/**
	 * Closes the device popup; onConnectionStateChange posts it 3000 ms after a connection
	 * succeeds.
	 */
	private Runnable mHideDeviceScanWindowRunnable = new Runnable() {
		@Override
		public void run() {
			mHandler.removeCallbacks(mHideDeviceScanWindowRunnable);
			hidePopupWindow();
		}
	};
	/**
	 * Registered only between onResume and onStop, so mTask is the task created in the latest
	 * onResume.
	 */
	private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				if(NetUtils.isNetworkConnected(context)) {
					Log.v(TAG, "CONNECTIVITY_ACTION:Network connected!");
					// Needs a logged-in token. The upload is called with a null record, not a new
					// model.
					if(mTask != null && !TextUtils.isEmpty(currUser.getToken())) {
						String url = "https://api.readingpen.example/course.send?access-token="
								+ currUser.getToken();
						mTask.upload(url, null);
					}
				} else {
					Log.w(TAG, "CONNECTIVITY_ACTION:Network not connected!");
				}
			}
		}
	};

	/**
	 * Seeds the connection state and device list from the service. The adapter holds the service's
	 * list object itself, so later notifyDataSetChanged calls show whatever the service has added
	 * to it.
	 */
	@Override
	protected void onBuletoothServiceConnected() {
		super.onBuletoothServiceConnected();
		this.currConnDevice = bluetoothServie.getCurrentDevice();
		currConnState = bluetoothServie.getCurrentState();
		mDeviceAdapter = new DeviceAdapter(bluetoothServie.getDeviceList());
		// Any state other than connected starts the blinking; connected shows the solid active
		// background.
		if (bluetoothServie.getCurrentState() != BluetoothProfile.STATE_CONNECTED) {
			mHandler.post(mUpdateBlueToothBtnRunnable);
			mCurrentBluetoothBtnState = STATE_UNACTIVED;
		} else {
			mHandler.removeCallbacks(mUpdateBlueToothBtnRunnable);
			mCurrentBluetoothBtnState = STATE_ACTIVED;
		}
		stateChanged(mCurrentBluetoothBtnState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_home);
		initView();

		// A code to play at start. It is -1 when the extra is absent, which handleCode also
		// ignores.
		final int code = getIntent().getIntExtra("transfer_code", -1);
		// The loader is shared through getInstance. If its data is not loaded yet, the code is
		// posted only from onComplete after update(); otherwise it is posted at once.
		mDataLoader = BookDataLoader.getInstance(this).setOnLoadListener(
				new BookDataLoader.OnLoadListener() {

					@Override
					public void onComplete() {
						Log.v(TAG, "Load data complete!");
						if (code != -1) {
							mHandler.sendMessage(mHandler.obtainMessage(
									MSG_HANDLE_CODE, code, 0));
						}
					}
				});

		if (!mDataLoader.isLoaded()) {
			mDataLoader.update();
		} else {
			if (code != -1) {
				mHandler.sendMessage(mHandler.obtainMessage(MSG_HANDLE_CODE,
						code, 0));
			}
		}
		
		// Starts the version check in UpgradeService, passing the request parcel under
		// "request_params".
		Intent checkIntent = new Intent(this, UpgradeService.class);
		checkIntent.setAction(UpgradeService.ACTION_UPGRADE_CHECK_VERSION);
		UpgradeRequest request = new UpgradeRequest();
		request.setUrl("https://api.readingpen.example/system.upgrade?platform=mobile");
		checkIntent.putExtra("request_params", request);
		startService(checkIntent);
	}

	private void initView() {

		mBlueToothBtn = (Button) findViewById(R.id.bt_btn);
		mBlueToothBtn.setOnClickListener(this);

		mParentModeBtn = (Button) findViewById(R.id.parent_mode_btn);
		mParentModeBtn.setOnClickListener(this);
		mCloseBtn = (ImageButton) findViewById(R.id.close_btn);
		mCloseBtn.setOnClickListener(this);
		mLoadingLayout = (LinearLayout) findViewById(R.id.loading_layout);
		mPlayerContainer = (RelativeLayout) findViewById(R.id.playerContainer);
		mNormalLayoutParams = (RelativeLayout.LayoutParams) mPlayerContainer.getLayoutParams();

		// Keeps only the normal width and height; the (width, height) constructor carries none of
		// the normal params' margins or relative rules.
		mFullScreenLayoutParams = new RelativeLayout.LayoutParams(mNormalLayoutParams.width,
				mNormalLayoutParams.height);
		mFullScreenLayoutParams.setMargins(0, 0, 0, 0);

		mContainerPaddingLeft = mPlayerContainer.getPaddingLeft();
		mContainerPaddingTop = mPlayerContainer.getPaddingTop();
		mContainerPaddingRight = mPlayerContainer.getPaddingRight();
		mContainerPaddingBottom = mPlayerContainer.getPaddingBottom();
		
		mVideoView = (VideoView) findViewById(R.id.videoView);
		mVideoView
				.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						Log.v(TAG, "Play onPrepared!");
						mLoadingLayout.setVisibility(View.GONE);
						mVideoView.start();
						mHandler.removeMessages(MSG_EXIT_FULL_SCREEN);
						switchScreenMode(true);
					}
				});

		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						Log.v(TAG, "Play complete!");
						// A natural end is reported with the completed flag set, which then blocks
						// the unfinished report that handleCode would otherwise send.
						mVideoView.stopPlayback();
						// Report the progress of courseware learning
						if (mPostDataEnable) {
							uploadReadingRecord(mCurrentCode, true);
							mPostDataEnable = false;
						}

					}
				});

		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e(TAG, "Play error = " + what + ",extra=" + extra);
				mLoadingLayout.setVisibility(View.GONE);
				switchScreenMode(false);
				mCloseBtn.setVisibility(View.GONE);
				// Set after switchScreenMode(false), because that call always makes the container
				// visible again.
				mPlayerContainer.setVisibility(View.INVISIBLE);
				showCustomDialog(RESOURCE_NOT_FOUND_DIALOG_ID);
				return true;
			}
		});

		mVideoView
				.setOnInfoListener(new MediaPlayer.OnInfoListener() {

					@Override
					public boolean onInfo(MediaPlayer mp, int what,
							int extra) {
						// Shows the loading layout while buffering and hides it afterwards;
						// returning false leaves the event unconsumed.
						if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
							
							mLoadingLayout.setVisibility(View.VISIBLE);
						} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
							mLoadingLayout.setVisibility(View.GONE);
						}
						return false;
					}
				});
		mGestureDetector = new GestureDetector(this, new GestureListener());
	}

	protected void scanDevice() {
		if (bluetoothServie != null) {
			Log.v(TAG, "scanDevice");
			// Redraws the list with the devices found so far before the service starts another
			// scan.
			mDeviceAdapter.notifyDataSetChanged();
			bluetoothServie.startScanBluetoothDevices();
		}
	}

	/**
	 * The row position indexes the same service list that the adapter shows. Any running scan is
	 * stopped before connecting.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (bluetoothServie != null) {
			if (bluetoothServie.isScaning())
				bluetoothServie.stopScanBluetoothDevices();

			BluetoothDevice dev = bluetoothServie.getDeviceList().get(
					position);
			if (dev != null) {
				bluetoothServie.connBluetoothDevice(dev);
				Log.e(TAG, "click " + dev.getName());
			}
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Pairs with onStop: the receiver is registered and a fresh task created on each resume.
	 * Between onStop and onResume, mTask is null and uploadReadingRecord drops its record.
	 */
	@Override
	protected void onResume() {

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mConnectivityReceiver, filter);

		if (mIsResumePlay) {
			mVideoView.start();
			mIsResumePlay = false;
		}
		mTask = new UploadReadingRecordTask(this);
		super.onResume();
	}

	@Override
	protected void onStop() {
		if (mVideoView.isPlaying()) {
			mIsResumePlay = true;
			mVideoView.pause();
		}
		unregisterReceiver(mConnectivityReceiver);
		if (mTask != null) {
			// Lets the task write out its records before the reference is dropped.
			mTask.writeRecord();
			mTask = null;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Ends the blinking and any pending popup close with the activity
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	
	/**
	 * Moves the music stream one step up or down and shows the system volume UI.
	 */
	private void adjustVolume(boolean isRaiseVolume) {
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		am.adjustStreamVolume(AudioManager.STREAM_MUSIC, isRaiseVolume ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
	}
	
	/**
	 * Returns true only for the three control codes. Play/pause toggles the current video, and
	 * every other code returns false.
	 */
	private boolean dispatchCode(int code) {
		boolean isHandled = false;
		switch (code) {
		case PEN_CODE_VOLUME_DOWN:
			isHandled = true;
			adjustVolume(false);
			break;
		case PEN_CODE_VOLUME_UP:
			isHandled = true;
			adjustVolume(true);
			break;
		case PEN_CODE_PLAY_PAUSE:
			isHandled = true;
			if (mVideoView.isPlaying()) {
				mVideoView.pause();
			} else {
				mVideoView.start();
			}
			break;

		default:
			break;
		}
		return isHandled;
	}

	/**
	 * Ignored while data is not loaded, for -1, and for control codes. Otherwise the previous item
	 * is reported as unfinished before the lookup, even if the new code then turns out to have no
	 * media.
	 */
	private void handleCode(int code) {
		Log.v(TAG, "The code is " + code);
		if (!mDataLoader.isLoaded() || (code == -1)
				|| dispatchCode(code)) {
			return;
		}

		// Report the progress of courseware learning
		if (mPostDataEnable) {
			uploadReadingRecord(mCurrentCode, false);
			mPostDataEnable = false;
		}

		boolean isExsit = false;
		// The code map gives, per code, media items keyed by language number. A code with no entry
		// skips straight to the online fallback.
		SparseArray<CodeInfoMapModel.MediaItem> data = mDataLoader.getCodeInfoMapModel().getCodeMap().get(code);

		if (data != null) {
			CodeInfoMapModel.MediaItem mediaItem = data.get(mCurrentLanguageNo);
			if (mediaItem != null) {
				isExsit = playMedia(mediaItem);
				if(!isExsit) {
					Log.w(TAG, "Not found media!");
				}
			} else {
				Log.w(TAG, "Language code " + mCurrentLanguageNo + " has not media data!");
			}
		} else {
			Log.w(TAG, "None content for code " + code);
		}
		// Local lookup failed, so try the online URL map. If that also fails, hide the player and
		// show the not-found dialog.
		if(!isExsit) {
			isExsit = playNetworkMedia(code);
			if(!isExsit) {
				switchScreenMode(false);
				mCloseBtn.setVisibility(View.GONE);
				mPlayerContainer.setVisibility(View.INVISIBLE);
				showCustomDialog(RESOURCE_NOT_FOUND_DIALOG_ID);
			}
		}
		// Example: code 1234 with no local entry but "1234" in the URL map streams online, sets
		// mCurrentCode to 1234 and arms its record.
		if (isExsit) {
			mCurrentCode = code;
			mPostDataEnable = true;
		}
	}

	/**
	 * The URL map is keyed by the code as a decimal string. On a hit, the loading layout stays
	 * visible until onPrepared or onError hides it. switchScreenMode(true) here goes full screen
	 * only if an earlier video is still playing; otherwise onPrepared does it after start.
	 */
	private boolean playNetworkMedia(int code) {
		HashMap<String, String> urlMap = mDataLoader.getVideoUrlMap();
		if(urlMap == null) {
			Log.e(TAG, "Online video url is null!");
			return false;
		}
		String url = urlMap.get(String.valueOf(code));
		Log.v(TAG, "playNetworkMedia:" + url);
		if(url != null) {
			mLoadingLayout.setVisibility(View.VISIBLE);
			dismissCustomDialog(RESOURCE_NOT_FOUND_DIALOG_ID);
			switchScreenMode(true);
			mVideoView.setVisibility(View.VISIBLE);
			// Passes offset and length 0, where playMedia passes a resource's own offset and
			// length.
			mVideoView.setVideoURI(Uri.parse(url),
					0, 0);
			return true;
		}
		return false;
	}

	/**
	 * Plays the first resource whose type is 3, as a segment of mediaItem.path given by that
	 * resource's offset and length. It returns false when there is no such resource, so handleCode
	 * falls back to the network.
	 */
	private boolean playMedia(CodeInfoMapModel.MediaItem mediaItem) {
		boolean isExsit = false;
		for (int i = 0; i < mediaItem.resList.size(); i++) {
			CodeInfoMapModel.ResourceItem item = mediaItem.resList.get(i);
			if (item.type == 3) {
				mLoadingLayout.setVisibility(View.GONE);
				dismissCustomDialog(RESOURCE_NOT_FOUND_DIALOG_ID);
				switchScreenMode(true);
				mVideoView.setVisibility(View.VISIBLE);
				mVideoView.setVideoURI(Uri.parse(mediaItem.path),
						item.offset, item.len);
				isExsit = true;
				break;
			}
		}
		return isExsit;
	}

	/**
	 * In full screen, Back only leaves full screen; otherwise it takes the default action.
	 */
	@Override
	public void onBackPressed() {
		if(mIsFullScreenMode) {
			switchScreenMode(false);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only double taps matter here, through GestureListener.
		return mGestureDetector.onTouchEvent(event);
	}
	
	/**
	 * Leaving full screen always applies. Entering needs a playing video, otherwise it is a no-op
	 * except for the final visibility. Both paths make the container visible, which is why callers
	 * that hide it do so afterwards.
	 */
	public void switchScreenMode(boolean isFullScreenMode) {
		if(!isFullScreenMode) {
			mPlayerContainer.setPadding(mContainerPaddingLeft, mContainerPaddingTop, mContainerPaddingRight, mContainerPaddingBottom);
			mPlayerContainer.setLayoutParams(mNormalLayoutParams);
			mIsFullScreenMode = isFullScreenMode;
			mCloseBtn.setVisibility(View.VISIBLE);
		} else {
			if (mVideoView.isPlaying()) {
				mPlayerContainer.setPadding(0, 0, 0, 0);
				mPlayerContainer.setLayoutParams(mFullScreenLayoutParams);
				mIsFullScreenMode =true;
				mCloseBtn.setVisibility(View.GONE);
			}
		}
		mPlayerContainer.setVisibility(View.VISIBLE);
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Stops any playback and hides the player without sending a reading record.
		case R.id.close_btn:
			if (mVideoView.isPlaying()) {
				mVideoView.stopPlayback();
			}
			mPlayerContainer.setVisibility(View.INVISIBLE);
			mCloseBtn.setVisibility(View.GONE);
			break;
		case R.id.bt_btn:
			showPopupWindow(view);
			// Opens the picker, and starts a scan only if one is not already running.
			if(!bluetoothServie.isScaning()) {
				scanDevice();
			}
			break;
		case R.id.parent_mode_btn:
			Intent intent = new Intent(this, ParentModeActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}

	}

	/**
	 * Scan results land in the service's list; this only redraws it on the main thread.
	 */
	@Override
	public void onLeScan(BluetoothDevice device, final int rssi,
			byte[] scanRecord) {

		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mDeviceAdapter.notifyDataSetChanged();
			}
		});

	}

	@Override
	public void onConnectionStateChange(final BluetoothGatt gatt,
			final int status, final int newState) {
		Log.v(TAG, "onConnectionStateChange:" + newState);
		// Runs on the main thread because the state fields, handler posts and adapter are touched
		// there.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				currConnDevice = gatt.getDevice();
				currConnState = newState;
				// Connected stops the blinking, fixes the active background and closes the picker
				// 3 s later. Disconnected restarts the blinking after 500 ms and cancels that
				// close. Other states only update the row text.
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					mHandler.removeCallbacks(mUpdateBlueToothBtnRunnable);
					mCurrentBluetoothBtnState = STATE_ACTIVED;
					mHandler.postDelayed(mHideDeviceScanWindowRunnable,
							HIDE_DEVICE_SCAN_WINDOW_INTERVAL);
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					mCurrentBluetoothBtnState = STATE_UNACTIVED;
					mHandler.postDelayed(mUpdateBlueToothBtnRunnable,
							UPDATE_INTERVAL);
					mHandler.removeCallbacks(mHideDeviceScanWindowRunnable);
				}
				stateChanged(mCurrentBluetoothBtnState);
				mDeviceAdapter.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public void onDataReceived(int data) {
		super.onDataReceived(data);
		// Hands the code to mHandler so it is handled on the main thread.
		mHandler.sendMessage(mHandler.obtainMessage(MSG_HANDLE_CODE, data, 0));
		

	}
	
	/**
	 * Any state other than the two constants leaves the background unchanged.
	 */
	@SuppressWarnings("deprecation")
	protected void stateChanged(int newState) {
		switch(newState) {
		case  STATE_UNACTIVED:
			mBlueToothBtn.setBackgroundResource(R.drawable.ic_bt_btn_unactive);
			break;
		case STATE_ACTIVED:
			mBlueToothBtn.setBackgroundResource(R.drawable.ic_bt_btn_active);
			break;
		}
	}
	
	@Override
	protected void initDialog() {
		super.initDialog();
		// The dialog's only button dismisses it; nothing else is reset.
		ResourceNotFoundDialog resourceNotFoundDialog = new ResourceNotFoundDialog.Builder(
				this).setNegativeButton(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create();
		mDialogSparseArray.put(RESOURCE_NOT_FOUND_DIALOG_ID,
				resourceNotFoundDialog);
	}
	
	/**
	 * Builds a new popup each time and cancels any pending auto-close first. Height is two thirds
	 * of the screen: on a 1920-pixel-high display it is 1280, placed so its bottom sits 10 px
	 * above the button's top.
	 */
	private void showPopupWindow(View anchor) {
		mHandler.removeCallbacks(mHideDeviceScanWindowRunnable);
		View contentView = LayoutInflater.from(this).inflate(R.layout.popup_scan_device, null);
		Button button = (Button) contentView.findViewById(R.id.search_btn);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!bluetoothServie.isScaning()) {
					scanDevice();
				}
			}
		});
		ListView deviceListView = (ListView) contentView.findViewById(R.id.listview);
		deviceListView.setAdapter(mDeviceAdapter);
		deviceListView.setOnItemClickListener(this);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int height = dm.heightPixels * 2 / 3;
		Log.e(TAG, "popup height = " + height);
		mScanDevicePopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
				height, true);
		mScanDevicePopupWindow.setTouchable(true);
		// A transparent background, together with outside-touchable, lets a tap outside the popup
		// close it.
		mScanDevicePopupWindow.setBackgroundDrawable(new ColorDrawable(0));
		mScanDevicePopupWindow.setFocusable(true);
		mScanDevicePopupWindow.setOutsideTouchable(true);
		// Show above the anchor button
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		mScanDevicePopupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY,
				location[0], location[1] - height - MARGIN);
	}
	
	/**
	 * Safe to call when the popup was never created or is already closed.
	 */
	private void hidePopupWindow() {
		if(mScanDevicePopupWindow != null && mScanDevicePopupWindow.isShowing()) {
			mScanDevicePopupWindow.dismiss();
		}
	}
	
	/**
	 * A double tap on the activity toggles full screen, and entering still requires a playing
	 * video.
	 */
	class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			Log.v(TAG, "onDoubleTap");
			switchScreenMode(!mIsFullScreenMode);
			return true;
		}
	}
	
	/**
	 * Sends nothing without a user token. The record id is the current time in milliseconds, and
	 * the date field is that same instant as "yyyy-MM-dd HH:mm:ss". When online the record is
	 * uploaded; when offline it is added to the task's cache, and in both cases only if a task
	 * exists.
	 */
	protected void uploadReadingRecord(int code, boolean isPlayCompleted) {
		if (!TextUtils.isEmpty(currUser.getToken())) {
			String url = "https://api.readingpen.example/course.send?access-token="
					+ currUser.getToken();
			SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			final long time = System.currentTimeMillis();
			String date = fm.format(new Date(time));
			ReadingRecordModel model = new ReadingRecordModel();
			model.setId(time);
			model.setCode(code);
			model.setReadingComplete(isPlayCompleted ? 1 : 0);
			model.setDateTime(date);
			if (NetUtils.isNetworkConnected(this)) {
				Log.v(TAG, "Upload record:" + code);
				if(mTask != null) {
					mTask.upload(url, model);
				}
			} else {
				Log.v(TAG, "Add record to cache:" + code);
				if(mTask != null) {
					mTask.addRecordItem(model);
				}
			}
		}
	}
	/**
	 * Lists the service's devices. Only the row whose address matches currConnDevice shows the
	 * live connection state; every other row shows unconnected.
	 */
	private class DeviceAdapter extends BaseAdapter {

		private List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
		private LayoutInflater inflater;

		public DeviceAdapter(List<BluetoothDevice> devices) {
			// Replaces the empty list from the field initializer with the caller's list object.
			this.devices = devices;
			inflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int position) {
			return devices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			// Reuses recycled rows through the Holder stored as the view's tag, inflating and
			// looking up views only for new rows.
			if (convertView == null) {
				holder = new Holder();
				convertView = inflater.inflate(R.layout.item_ble_list, null);
				holder.ble_name = (TextView) convertView
						.findViewById(R.id.ble_name);
				holder.ble_uuid = (TextView) convertView
						.findViewById(R.id.ble_uuid);
				holder.ble_bond_state = (TextView) convertView
						.findViewById(R.id.ble_bond_state);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			BluetoothDevice dev = devices.get(position);
			holder.ble_name.setText(dev.getName());
			holder.ble_uuid.setText(dev.getAddress());
			if (currConnDevice != null
					&& dev.getAddress()
							.equals(currConnDevice.getAddress())) {
				
				holder.ble_bond_state.setText(getConnState(currConnState));
			} else {
				holder.ble_bond_state.setText(R.string.state_unconnected);
			}
			return convertView;
		}

		/**
		 * Maps the four BluetoothProfile states to strings; any other value, such as the initial
		 * -1, gives an empty string.
		 */
		private String getConnState(int connectionState) {
			return connectionState == BluetoothProfile.STATE_CONNECTING ? getString(R.string.state_connecting)
					: (connectionState == BluetoothProfile.STATE_CONNECTED ? getString(R.string.state_connected)
							: (connectionState == BluetoothProfile.STATE_DISCONNECTING ? getString(R.string.state_disconnecting)
									: (connectionState == BluetoothProfile.STATE_DISCONNECTED ? getString(
											R.string.state_disconnected)
											: "")));
		}

		private class Holder {
			TextView ble_name, ble_uuid, ble_bond_state;
		}
	}
}
