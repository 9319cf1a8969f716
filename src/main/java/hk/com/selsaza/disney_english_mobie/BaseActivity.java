/*
 * Base screen that loads the stored login, binds the Bluetooth service and shows an app-update
 * prompt. onCreate builds the dialog registry, asks the user to switch Bluetooth on if the device
 * supports Bluetooth LE, binds BluetoothService, then reads the saved User from a file under the
 * app's data directory and hands off to LoginActivity when no token is stored. Once the service
 * connects, this instance registers as its callback, the subclass hook runs and scanning starts.
 * Between onResume and onStop a receiver waits for the new-version broadcast, then fills and shows
 * the dialog kept under NEW_VERSION_DIALOG_ID.
 */
package hk.com.selsaza.disney_english_mobie;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;
import android.view.WindowManager;
import android.widget.Toast;

import hk.com.selsaza.disney_english_mobie.bean.User;
import hk.com.selsaza.disney_english_mobie.service.BluetoothService;
import hk.com.selsaza.disney_english_mobie.service.UpgradeService;
import hk.com.selsaza.disney_english_mobie.util.Tools;
import hk.com.selsaza.disney_english_mobie.view.NewVersionDialog;

import java.io.File;

/**
 * @description: 应用程序界面的基类
 */
@SuppressLint("NewApi")
public class BaseActivity extends PermissionsActivity implements
        BluetoothService.BluetoothServiceCallback {
    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Set only when the device reports Bluetooth LE; onDestroy treats a non-null value as the sign
     * that the service was bound.
     */
    private BluetoothManager bleMgr;
    private BluetoothAdapter bleAdapter;
    protected static final int BASE_DIALOG_ID = 0;
    protected static final int NEW_VERSION_DIALOG_ID = 1;
    /**
     * Null until onServiceConnected runs and again after a disconnect, so subclasses must check it
     * before use.
     */
    protected BluetoothService bluetoothServie;
    protected User currUser;
    private File fileUserInfo;

    /**
     * Dialogs keyed by the *_DIALOG_ID constants; created in initDialog and read without a null
     * check by the show, dismiss and destroy helpers.
     */
    protected SparseArray<Dialog> mDialogSparseArray;

    private ServiceConnection serviceConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.v(TAG, "onServiceConnected");
            // The binder is cast to BluetoothService.BluetoothServiceBinder, so this only works
            // for the in-process service bound in onCreate.
            bluetoothServie = ((BluetoothService.BluetoothServiceBinder) service).getService();
            // The key is BaseActivity's class name, not the subclass's, so every screen built on
            // this class registers under the same string.
            bluetoothServie.setBluetoothServiceCallback(
                    BaseActivity.class.getName(), BaseActivity.this);
            // The hook runs after the callback is in place and before scanning starts, so a
            // subclass can set up state that the scan results will need.
            onBuletoothServiceConnected();
            bluetoothServie.startScanBluetoothDevices();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bluetoothServie = null;
        }
    };

    /**
     * Empty hook for subclasses, called on each connection of the Bluetooth service.
     */
    protected void onBuletoothServiceConnected() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
        // set keep screen always on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initView();

        if (getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            bleMgr = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bleAdapter = bleMgr.getAdapter();
            // 打开蓝牙
            if (null == bleAdapter || false == bleAdapter.isEnabled()) {
                // A device with no adapter or with Bluetooth off gets the system enable prompt
                // under request code 135; the service below is bound whatever the user answers.
                Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent,
                        135);
            }
            // 绑定服务
            Intent intent = new Intent(this, BluetoothService.class);
            bindService(intent, serviceConn, BIND_AUTO_CREATE);
        }
        // On a device whose data directory is /data this gives
        // /data/data/<package>/login_account.txt.
        fileUserInfo = new File(Environment.getDataDirectory() + "/data/"
                + getPackageName() + "/"
                + "login_account.txt");
        // On first run the file is seeded with an empty User, so the read below has a file to
        // parse.
        if (!fileUserInfo.exists()) {
            fileUserInfo.getParentFile().mkdirs();
            Tools.writeUser(new User(), fileUserInfo);
        }
        currUser = Tools.readUser(fileUserInfo);
        Log.e(TAG, "read cur user:" + currUser);
        // A missing user, a null token or one that is blank after trimming (such as "  ") counts
        // as logged out: the login screen opens and this one finishes.
        if (null == currUser || null == currUser.getToken()
                || "".equals(currUser.getToken().trim())) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }

    /**
     * 初始化界面视图
     */
    private void initView() {
        initDialog();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                        int newState) {
    }

    @Override
    public void onDataReceived(int code) {
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi,
                         byte[] scanRecord) {
    }

    /**
     * Posts to the UI thread so it can be called from Bluetooth callbacks that run on other
     * threads.
     */
    private void toastText(final String str) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, str,
                        2000).show();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Repeats the registration made at connect time; before the first connection this is
        // skipped and onServiceConnected registers instead.
        if (bluetoothServie != null) {
            bluetoothServie.setBluetoothServiceCallback(
                    BaseActivity.class.getName(), this);
        }
        // Registered on resume and unregistered in onStop, so the update prompt only appears while
        // the screen is in view.
        registerReceivers();
        super.onResume();
    }

    @Override
    protected void onStop() {
        unregisterReceivers();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Bound in onCreate whenever the phone has Bluetooth LE, connected or not
        if (bleMgr != null) {
            unbindService(serviceConn);
        }
        // Dismisses registered dialogs and drops them from the registry, taking the key at each
        // index.
        for (int i = 0; i < mDialogSparseArray.size(); i++) {
            destoryCustomDialog(mDialogSparseArray.keyAt(i));
        }
        super.onDestroy();
    }

    /**
     * 初始化自定义的对话框
     */
    protected void initDialog() {
        // An override of initDialog must call this or create the registry itself, since onDestroy
        // and the helpers below use it without a null check.
        mDialogSparseArray = new SparseArray<>();
        // 更新新版本对话框
        NewVersionDialog newVersionDialog = new NewVersionDialog.Builder(this)
                .setPositiveButton(
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The positive button opens the download screen and then closes
                                // the prompt; the negative button only closes it.
                                startActivity(new Intent(
                                        BaseActivity.this,
                                        DownloadApkActivity.class));
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }).create();
        mDialogSparseArray.put(NEW_VERSION_DIALOG_ID,
                newVersionDialog);

    }

    /**
     * 显示自定义的对话框
     *
     * @param id DIALOG ID
     */
    protected void showCustomDialog(int id) {
        // An unknown id returns null and is ignored; a dialog already on screen is not shown a
        // second time.
        Dialog dialog = mDialogSparseArray.get(id);
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * 隐藏指定ID的Dialog
     *
     * @param id DIALOG ID
     */
    protected void dismissCustomDialog(int id) {
        Dialog dialog = mDialogSparseArray.get(id);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * 隐藏所有的Dialog
     */
    protected void dismissAllCustomDialog() {
        for (int i = 0; i < mDialogSparseArray.size(); i++) {
            dismissCustomDialog(mDialogSparseArray.keyAt(i));
        }
    }

    /**
     * 释放指定ID的Dialog
     *
     * @param id DIALOG ID
     */
    protected void destoryCustomDialog(int id) {
        dismissCustomDialog(id);
        mDialogSparseArray.remove(id);
    }

    /**
     * 注册广播接收者
     */
    protected void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UpgradeService.ACTION_NEW_VERSION);
        // From Android 13 a receiver must declare whether other apps may reach it;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }
    }

    /**
     * 销毁广播接收者
     */
    protected void unregisterReceivers() {
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }

    /**
     * 自定义的广播接收者
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // An absent extra comes back as null and is passed on as is to the builder and to the
            // version format string.
            if (intent.getAction().equals(UpgradeService.ACTION_NEW_VERSION)) {
                String desc = intent
                        .getStringExtra("upgrade_desc");
                String versionName = intent
                        .getStringExtra("version_name");
                NewVersionDialog newVersionDialog = (NewVersionDialog) mDialogSparseArray
                        .get(NEW_VERSION_DIALOG_ID);
                if (newVersionDialog != null) {
                    // The one dialog instance is reused: its builder is refilled with the latest
                    // description and a formatted version label before it is shown.
                    newVersionDialog.getBuilder().setUpdateContent(desc);
                    newVersionDialog.getBuilder().setVersionInfo(
                            getString(R.string.version, versionName));
                    showCustomDialog(NEW_VERSION_DIALOG_ID);
                }
            }
        }
    };

}
